// Stand-in for the IDE's io.toro.coder.integrate.api failure to reach or use an instance.
package io.toro.coder.integrate.api;

public class IntegrateInstanceException extends Exception {
	private static final long serialVersionUID = 1L;

	public IntegrateInstanceException(String message) {
		super(message);
	}

	public IntegrateInstanceException(String message, Throwable cause) {
		super(message, cause);
	}
}
