// Stand-in for the server's client library: the marketplace as an instance reaches it, to search
// its items and install them into the instance.
package io.toro.integrate.marketplace;

import java.util.concurrent.CompletableFuture;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.core.market.MarketItem;

public interface MarketplaceApi {
	/** Items whose name or description hold the keyword (all for an empty one), of a type or of all (UNRECOGNIZED). */
	CompletableFuture<Page<MarketItem>> searchItemsAsync(String keyword, MarketItem.Type type, Pageable pageable);

	/** Installs with the item's default options. */
	void installItem(MarketItem item);

	void installItem(MarketItem item, InstallConfig config);
}
