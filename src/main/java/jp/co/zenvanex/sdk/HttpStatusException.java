package jp.co.zenvanex.sdk;

import java.io.IOException;

// An answer outside 2xx (status -1 when no answer came); thrown out of HttpRequestExecutor's ResponseHandler.
class HttpStatusException extends IOException {
	final int status;
	final String body;

	public HttpStatusException(String message, int status, String body) {
		// The message ends with the status, e.g. "post failed (500)".
		super(message + " (" + status + ")");
		this.status = status;
		this.body = body;
	}
}
