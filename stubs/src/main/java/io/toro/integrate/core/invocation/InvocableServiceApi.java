// Stand-in for the server's client library: the invocable services of an instance and who may invoke them.
package io.toro.integrate.core.invocation;

import java.util.concurrent.CompletableFuture;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

public interface InvocableServiceApi {
	CompletableFuture<AccessControl> getAccessControlAsync(ServiceGroup group);

	/** Replaces the group's access control; gives the saved one. */
	CompletableFuture<AccessControl> saveAccessControlAsync(ServiceGroup group, AccessControl accessControl);

	/** One page of the service groups of a package that match the search. */
	CompletableFuture<Page<ServiceGroup>> getServiceGroupsAsync(String packageName, ServiceGroupSearchParam param, Pageable pageable);
}
