// Stand-in for the IDE's licence manager of the embedded runtime. It holds no licence and makes none:
// syncing asks the licence server (the account service at io.toro.marketplace.url) for the licence of this
// installation's product key, and that stand-in refuses every installation, so syncLicense fails with
// CallbackFailure. Only a test's own call to setLicense puts a licence into it.
package io.toro.coder.integrate.embedded.license;

import java.util.Optional;
import java.util.UUID;

import com.toro.licensing.License;
import com.toro.licensing.exception.CallbackFailure;

import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.MarketplaceApiFactoryBuilder;

public class LicenseManager {
	private final String productKey = UUID.randomUUID().toString().toUpperCase();
	private volatile License license;

	public String getProductKey() {
		return productKey;
	}

	public Optional<License> getLicense() {
		return Optional.ofNullable(license);
	}

	/** For tests of the steps past the licence check: no start, setting or stand-in calls it. */
	public void setLicense(License license) {
		this.license = license;
	}

	/** Fetches this installation's licence from the licence server as that account. */
	public void syncLicense(String username, String password) throws CallbackFailure {
		try (MarketplaceApiFactory factory = MarketplaceApiFactoryBuilder.create()
				.serverUri(System.getProperty("io.toro.marketplace.url")).productName("integrate")
				.usernameAndPassword(username, password).build()) {
			String token = factory.getOAuthApi().login().accessToken();
			try {
				// the licence server's stand-in refuses every product key, so this fails
				factory.getLicensingApi().fetchLicenseAsync(productKey).get();
			} finally {
				factory.getOAuthApi().logout(token);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CallbackFailure("License sync was interrupted", e);
		} catch (Exception e) {
			throw new CallbackFailure("License sync failed: " + e.getMessage(), e);
		}
	}
}
