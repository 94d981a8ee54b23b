// Stand-in for the marketplace client's sign-in API: signs the builder's account in and out.
package io.toro.marketplace.core.auth;

import java.io.IOException;

public interface OAuthApi {
	OAuthToken login() throws IOException;

	void logout(String accessToken) throws IOException;
}
