// Stand-in for the IDE's io.toro.coder.integrate.api JSON answer of the coder API: a message.
package io.toro.coder.integrate.api.http;

public class APIResponse {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
