/*
 * Joins host, path and an always-empty query with no separators, e.g. host "a" and path "/b" give
 * "a/b"; build throws URISyntaxException when host or path is unset.
 */
package jp.co.zenvanex.sdk;

import java.net.URISyntaxException;

class UriBuilder {

	private String host = null;
	private String path = null;
	private String query = "";

	public void setHost(String host) {
		this.host = host;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String build() throws URISyntaxException {
		if (host == null || path == null) {
			throw new URISyntaxException("", "");
		}

		return host + path + query;
	}
}
