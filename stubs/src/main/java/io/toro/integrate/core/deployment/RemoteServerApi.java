// Stand-in for the server's client library: the remote servers an instance deploys to.
package io.toro.integrate.core.deployment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface RemoteServerApi {
	CompletableFuture<List<RemoteServer>> getRemoteServersAsync(RemoteServerSearchParam param);

	/** Adds the server, or replaces the one of its name. */
	CompletableFuture<Void> registerRemoteServerAsync(RemoteServer server);

	CompletableFuture<Void> deleteRemoteServerAsync(RemoteServer server);
}
