// Stand-in for the licensing library's failure of a call to the licence server.
package com.toro.licensing.exception;

public class CallbackFailure extends Exception {
	private static final long serialVersionUID = 1L;

	public CallbackFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
