/*
 * Runs one Apache HttpClient request synchronously and returns the response body as a UTF-8
 * string. The request is registered with the RequestTracker for its whole run so it can be aborted
 * from elsewhere, and each call uses a fresh client whose connection manager is shut down
 * afterwards.
 */
package jp.co.zenvanex.sdk;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class HttpRequestExecutor {
	
	String tag = "HttpClient";
	public HttpRequestExecutor() {
	}

	public String execute(RequestTracker requestTracker, HttpUriRequest request) throws HttpStatusException {
		DefaultHttpClient client = new DefaultHttpClient();
		requestTracker.track(request);
		String response = null;

		try {
			HttpParams params = client.getParams();
			// 5000 ms to connect and 5000 ms per socket read.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			response = client.execute(request, new ResponseHandler<String>() {
				public String readResponse(HttpResponse r) throws ClientProtocolException, IOException {
					int statusCode = r.getStatusLine().getStatusCode();
					String responseBody;
					HttpEntity entity = r.getEntity();
					if (entity != null) {
						responseBody = EntityUtils.toString(r.getEntity(), "UTF-8");
					} else {
						responseBody = "";
					}

					// Any status outside 200 to 299, e.g. 404 or 302, throws with that code and
					// the body read above.
					if (statusCode < 200 || statusCode >= 300) {
						throw new HttpStatusException("failed to request", statusCode, responseBody);
					}

					return responseBody;
				}

				public String handleResponse(HttpResponse r) throws ClientProtocolException, IOException {
					return readResponse(r);
				}
			});
		} catch(HttpStatusException e) {
			throw e;
		} catch (IOException e) {
			// Other I/O failures, such as timeouts or an abort, surface as status -1 with an empty
			// body.
			throw new HttpStatusException("failed to request", -1, "");
		} finally {
			client.getConnectionManager().shutdown();
			// Untracked in finally so failed requests do not stay in the tracker.
			requestTracker.untrack(request);
		}

		return response;
	}
}
