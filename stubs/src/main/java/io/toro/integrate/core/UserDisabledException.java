// Stand-in for the server's client library: the server refuses a disabled user.
package io.toro.integrate.core;

public class UserDisabledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserDisabledException(String message) {
		super(message);
	}
}
