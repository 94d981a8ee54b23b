// Stand-in for the marketplace client's builder: the account service's URI, the product, the account's
// login and the back-off between retries of a request that could not reach the service.
package io.toro.marketplace.core;

import io.toro.shaded.util.BackOff;
import io.toro.shaded.util.BackOffExecution;

public class MarketplaceApiFactoryBuilder {
	String serverUri;
	String productName;
	String username;
	String password;
	BackOff retryBackOff = () -> () -> BackOffExecution.STOP;

	public static MarketplaceApiFactoryBuilder create() {
		return new MarketplaceApiFactoryBuilder();
	}

	public MarketplaceApiFactoryBuilder serverUri(String serverUri) {
		this.serverUri = serverUri;
		return this;
	}

	public MarketplaceApiFactoryBuilder productName(String productName) {
		this.productName = productName;
		return this;
	}

	public MarketplaceApiFactoryBuilder usernameAndPassword(String username, String password) {
		this.username = username;
		this.password = password;
		return this;
	}

	public MarketplaceApiFactoryBuilder retryBackOff(BackOff retryBackOff) {
		this.retryBackOff = retryBackOff;
		return this;
	}

	public MarketplaceApiFactory build() {
		return new MarketplaceApiFactory(this);
	}
}
