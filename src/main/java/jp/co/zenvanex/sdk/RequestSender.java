package jp.co.zenvanex.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

// Sends the module's requests to the push server (cypush_config ServerUrl) through the command queue.
class RequestSender extends BasePushComponent {

	private final Context context;
	private final CommandQueue queue;
	private final RequestTracker requestTracker;
	private final String host;

	public RequestSender(Context context, CommandQueue queue, RequestTracker requestTracker, String host) {
		this.context = context;
		this.queue = queue;
		this.requestTracker = requestTracker;
		this.host = host;
	}

	public void send(Command command, CommandCallback callback, int priority) {
		// A lower priority number runs sooner.
		queue.enqueue(command, callback, priority);
	}

	// Posts the form, with the device's user id, to the path; returns the answer, or null when it failed.
	public String post(String path, List<NameValuePair> params) {
		try {
			// Adds to the caller's list, which must therefore accept additions.
			params.add(new BasicNameValuePair("user_id", new PushPreferences(context).getUserId()));
			UriBuilder uriBuilder = new UriBuilder();
			uriBuilder.setHost(host);
			uriBuilder.setPath(path);
			HttpPost request = new HttpPost(uriBuilder.build());
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Blocks until the answer comes; call only off the main thread.
			return new HttpRequestExecutor().execute(requestTracker, request);
		} catch (IOException e) {
			Log.w("CyPush", String.format("Push Notification: %s failed: %s", path, e.getMessage()));
		} catch (URISyntaxException e) {
			// Reached when no url can be built from ServerUrl.
			Log.w("CyPush", "Push Notification: no ServerUrl in cypush_config.");
		}
		// Failures are logged only; callers get null.
		return null;
	}
}
