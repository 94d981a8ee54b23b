// Stand-in for the server's client library: a request to change a user's password.
package io.toro.integrate.core.access;

public final class PasswordChangePayload {
	private final String oldPassword;
	private final String newPassword;

	private PasswordChangePayload(String oldPassword, String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	public static PasswordChangePayload create(String oldPassword, String newPassword) {
		return new PasswordChangePayload(oldPassword, newPassword);
	}

	public String oldPassword() {
		return oldPassword;
	}

	public String newPassword() {
		return newPassword;
	}
}
