// Stand-in for the server's client library: the server's monitoring rules.
package io.toro.integrate.core.monitor;

import java.util.concurrent.CompletableFuture;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.access.User;

public interface MonitorApi {
	/** The rules that monitor the user's invocations. */
	CompletableFuture<Page<Rule>> getRulesByUserAsync(User user, Pageable pageable);
}
