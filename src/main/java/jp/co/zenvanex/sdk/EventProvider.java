/*
 * Posts a tag and a JSON record as form fields to the push server's /events path, on the caller's
 * thread.
 */
package jp.co.zenvanex.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

// Sends tagged records (crash reports, events) to the push server.
class EventProvider extends BasePushComponent {
	public void sendRecord(String tag, JSONObject record) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", tag));
		params.add(new BasicNameValuePair("record", record.toString()));
		// post adds the user_id field and returns null on failure; the answer is discarded either
		// way.
		PushRuntime.getInstance().getRequestSender().post("/events", params);
	}
}
