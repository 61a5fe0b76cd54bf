/*
 * Holds the in-flight HTTP requests so all can be aborted at once. The set is null until init, so
 * init must run before any other call; shutdown aborts requests without removing them.
 */
package jp.co.zenvanex.sdk;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

class RequestTracker {
	private Set<HttpUriRequest> requests;

	public RequestTracker() {
		this.requests = null;
	}

	public void init() {
		this.requests = new HashSet<HttpUriRequest>();
	}

	public void shutdown() {
		abortAll();
	}

	public synchronized void track(HttpUriRequest request) {
		requests.add(request);
	}

	public synchronized void untrack(HttpUriRequest request) {
		requests.remove(request);
	}

	public synchronized void abortAll() {
		for (HttpUriRequest request : requests) {
			request.abort();
		}
	}
}
