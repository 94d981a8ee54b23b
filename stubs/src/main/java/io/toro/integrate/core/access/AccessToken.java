// Stand-in for the server's client library: a user's access token.
package io.toro.integrate.core.access;

import java.util.Date;

public final class AccessToken {
	private final String accessToken;
	private final String refreshToken;
	private final Date expiryDate;

	public AccessToken(String accessToken, String refreshToken, Date expiryDate) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiryDate = expiryDate;
	}

	public String accessToken() {
		return accessToken;
	}

	public String refreshToken() {
		return refreshToken;
	}

	public Date expiryDate() {
		return expiryDate;
	}
}
