// Stand-in for the server's client library: operations on the server itself.
package io.toro.integrate.core.system;

import java.util.concurrent.CompletableFuture;

public interface SystemApi {
	CompletableFuture<Void> shutdownAsync();

	CompletableFuture<Void> restartAsync();
}
