// Stand-in for the marketplace client's access token of a signed-in account.
package io.toro.marketplace.core.auth;

public class OAuthToken {
	private final String accessToken;

	public OAuthToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String accessToken() {
		return accessToken;
	}
}
