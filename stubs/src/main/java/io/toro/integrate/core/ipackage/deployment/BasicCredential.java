// Stand-in for the server's client library: a user name and password.
package io.toro.integrate.core.ipackage.deployment;

public final class BasicCredential implements AccessTokenCredential {
	private final String username;
	private final String password;

	private BasicCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public static BasicCredential create(String username, String password) {
		return new BasicCredential(username, password);
	}

	public String username() {
		return username;
	}

	public String password() {
		return password;
	}
}
