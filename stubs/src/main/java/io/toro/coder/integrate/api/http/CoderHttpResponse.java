// Stand-in for the IDE's io.toro.coder.integrate.api HTTP answer. Status -1 with a cause is a transport
// (or parse) failure; the cause is a CompletionException around the original error.
package io.toro.coder.integrate.api.http;

public class CoderHttpResponse<T> {
	private final int status;
	private final String statusMessage;
	private final T content;
	private final Throwable cause;

	public CoderHttpResponse(int status, String statusMessage, T content, Throwable cause) {
		this.status = status;
		this.statusMessage = statusMessage;
		this.content = content;
		this.cause = cause;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public T getContent() {
		return content;
	}

	public Throwable getCause() {
		return cause;
	}
}
