// Stand-in for the marketplace client's refusal of a sign-in or of an expired token (HTTP 401).
package io.toro.marketplace.core;

public class ApiAuthenticationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApiAuthenticationException(String message) {
		super(message);
	}
}
