/*
 * Fetches the broker destinations of one IntegrateInstance as a background job. executeJob looks
 * up the instance's API factory through the IntegrateInstanceManager service, starts an
 * asynchronous destinations request on its broker API, and blocks until that request completes,
 * returning the list it produces.
 */
package io.toro.coder.integrate.ui.jms;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.broker.BrokerApi;
import io.toro.integrate.core.broker.Destination;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;

public class FetchDestinationsJob extends FutureCoderJob<List<Destination>> {

	private IntegrateInstance integrateInstance;
	public FetchDestinationsJob(IntegrateInstance integrateInstance) {
		this.integrateInstance = integrateInstance;
	}

	@Override
	public List<Destination> executeJob(IProgressMonitor monitor) throws Exception {
		// An empty Optional means the manager has no API factory for this instance.
		Optional<IntegrateApiFactory> integrateApiFactory = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class)
			.getApiFactory(integrateInstance);

		if (integrateApiFactory.isPresent()) {
			BrokerApi brokerApi = integrateApiFactory.get().getBrokerApi();
			CompletableFuture<List<Destination>> future = brokerApi.getDestinationsAsync();
			// The pending future is handed to the base job before blocking.
			setFuture(future);
			// If the request completes exceptionally, get throws an ExecutionException, which
			// propagates out of executeJob.
			return future.get(); // Wait for the result
		} else {
			// Without a factory the job fails with an error that names the instance.
			throw new IllegalStateException(String.format("Could not create API factory from the Integrate instance '%s'", integrateInstance.getName()));
		}
	}
	
}
