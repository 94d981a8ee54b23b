/*
 * Fetches one page of service groups from an Integrate package through the instance's
 * invocable-service API, filtered by a search parameter. Two factory methods preset that filter:
 * one for package-lifecycle groups, one for groups of a given endpoint type. executeJob looks up
 * the instance manager, gets the API factory for the instance, and starts the async request. It
 * then hands the request's future to setFuture and blocks on it for the page.
 */
package io.toro.coder.integrate.ui.invocation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.invocation.InvocableServiceApi;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invocation.ServiceGroupSearchParam;

import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;

public class FetchServiceGroupsJob extends FutureCoderJob<Page<ServiceGroup>>
{
	private IntegrateInstance integrateInstance;
	private String packageName;
	private ServiceGroupSearchParam searchParam;
	/**
	 * Page index and size, passed unchanged to the API call.
	 */
	private Pageable page;

	public FetchServiceGroupsJob(IntegrateInstance integrateInstance,
								 String packageName,
								 ServiceGroupSearchParam searchParam,
								 Pageable page)
	{
		this.integrateInstance = integrateInstance;
		this.packageName = packageName;
		this.searchParam = searchParam;
		this.page = page;
	}

	public static FetchServiceGroupsJob makeFetchPackageEventServiceGroups(IntegrateInstance integrateInstance,
																		   String packageName,
																		   Pageable page)
	{
		// Only the lifecycle flag is set on the filter, so no name or endpoint type narrows the
		// groups.
		return new FetchServiceGroupsJob(integrateInstance, packageName,
				ServiceGroupSearchParam.builder()
						.forPackageLifecycle(true)
						.build(),
				page);
	}

	public static FetchServiceGroupsJob makeFetchEndpointServiceGroups(IntegrateInstance integrateInstance,
																		   String packageName,
																		   Endpoint.Type type,
																		   Pageable page)
	{
		// Filters the package's groups to those serving the given endpoint type.
		return new FetchServiceGroupsJob(integrateInstance, packageName,
				ServiceGroupSearchParam.builder()
						.forEndpointType(type)
						.build(),
				page);
	}

	@Override
	public Page<ServiceGroup> executeJob(IProgressMonitor monitor) throws Exception
	{
		// Resolved on every run rather than held as a field.
		IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
		// If no API factory can be made for the instance, the Optional is empty and an
		// IllegalStateException naming the instance is thrown before any request. The trailing
		// get() waits without a timeout.
		return instanceManager.getApiFactory(integrateInstance).map(apiFactory ->
		{
			InvocableServiceApi invocableServiceApi = apiFactory.getInvocableServiceApi();
			CompletableFuture<Page<ServiceGroup>> future = invocableServiceApi.getServiceGroupsAsync(packageName, searchParam, page);
			// Registered before get() blocks, so the base job holds the in-flight future while
			// this thread waits.
			setFuture(future);
			return future;
		}).orElseThrow(() -> new IllegalStateException(String.format("Could not create API factory from the Integrate instance '%s'", integrateInstance.getName()))).get();
	}
}
