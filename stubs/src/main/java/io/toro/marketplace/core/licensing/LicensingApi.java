// Stand-in for the marketplace client's licensing API of the signed-in account: its organisations'
// subscriptions, new licences, and the licence of a product key (what the licence manager syncs).
package io.toro.marketplace.core.licensing;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface LicensingApi {
	CompletableFuture<List<UserSubscriptions>> getAvailableSubscriptionsAsync(SubscriptionParams params);

	CompletableFuture<Boolean> generateLicenseAsync(LicenseRequest request);

	/** The licence text the licence server holds for the product key. */
	CompletableFuture<String> fetchLicenseAsync(String productKey);
}
