// Stand-in for the server's client library: the invocable services of an instance and who may invoke them.
package io.toro.integrate.core.invocation;

import java.util.concurrent.CompletableFuture;

public interface InvocableServiceApi {
	CompletableFuture<AccessControl> getAccessControlAsync(ServiceGroup group);

	/** Replaces the group's access control; gives the saved one. */
	CompletableFuture<AccessControl> saveAccessControlAsync(ServiceGroup group, AccessControl accessControl);
}
