// Stand-in for the server's client library: an OAuth2 access token.
package io.toro.integrate.core.ipackage.deployment;

public final class OAuth2Credential implements AccessTokenCredential {
	private final String accessToken;

	private OAuth2Credential(String accessToken) {
		this.accessToken = accessToken;
	}

	public static OAuth2Credential create(String accessToken) {
		return new OAuth2Credential(accessToken);
	}

	public String accessToken() {
		return accessToken;
	}
}
