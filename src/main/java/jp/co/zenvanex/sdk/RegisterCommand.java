/*
 * When executed, posts registration_id and enabled ("true" or "false") to /register, on the
 * queue's thread.
 */
package jp.co.zenvanex.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// Tells the push server the device's registration id and whether it wants notifications.
class RegisterCommand extends CallbackCommand {

	private String registrationId;
	private boolean enabled;

	public RegisterCommand(String registrationId, boolean enabled) {
		this.registrationId = registrationId;
		this.enabled = enabled;
	}

	@Override
	protected void doExecute() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", registrationId));
		params.add(new BasicNameValuePair("enabled", String.valueOf(enabled)));
		// post adds user_id and returns null on failure; the answer is dropped here.
		PushRuntime.getInstance().getRequestSender().post("/register", params);
	}
}
