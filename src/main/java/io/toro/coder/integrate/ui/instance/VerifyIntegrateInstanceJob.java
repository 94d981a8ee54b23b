/*
 * Checks that an Integrate instance accepts a user's credentials by sending an authenticated JSON
 * GET to the instance's coder API path info/core and waiting up to ten seconds for the reply.
 * executeJob starts the request and stores its future in a field, so jobCancelled can cancel a
 * request that is already in flight. Failures thrown from executeJob go to handleException, which
 * stores a short message and returns a null result. Callers that get a null result read the reason
 * through getErrorMessage.
 */
package io.toro.coder.integrate.ui.instance;

import com.fasterxml.jackson.core.JsonParseException;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.AbstractCoderJob;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyIntegrateInstanceJob extends AbstractCoderJob<CoderHttpResponse<APIResponse>>
{
	private static final Logger logger = LoggerFactory.getLogger(VerifyIntegrateInstanceJob.class);

	private IntegrateInstance instance;
	private IntegrateUser user;
	private CoderHttpService httpService;
	private String errorMessage;
	/**
	 * Stays null until executeJob starts the request, which is why jobCancelled checks it before
	 * cancelling.
	 */
	private CompletableFuture<CoderHttpResponse<APIResponse>> future;

	public VerifyIntegrateInstanceJob(IntegrateInstance instance, IntegrateUser user, CoderHttpService httpService)
	{
		this.instance = instance;
		this.user = user;
		this.httpService = httpService;
	}

	@Override
	public void jobCancelled(IProgressMonitor monitor)
	{
		super.jobCancelled(monitor);
		if (future != null) future.cancel(true);
	}

	@Override
	public CoderHttpResponse<APIResponse> executeJob(IProgressMonitor monitor) throws Exception
	{
		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);

		// Checked before the request is built, so a job cancelled while it was queued sends
		// nothing.
		if(isCanceled()) throw new OperationCanceledException();
		subMonitor.subTask("Verifying TORO User credentials");

		// The credentials travel as a Basic Authorization header taken from the user, and the
		// address is built from the instance's coder API base.
		future = httpService.make()
				.url(url -> url.instance(instance).withCoderApi().paths("info", "core"))
				.header("Authorization", "Basic " + user.getBasicAuth())
				.acceptJSON()
				.get()
				.executeAsync(APIResponse.class);

		// Blocks for at most 10000 ms. When that runs out, get throws TimeoutException, which
		// handleException turns into "Operation timeout".
		CoderHttpResponse<APIResponse> response = future.get(10000, TimeUnit.MILLISECONDS);

		// A status of -1 with a cause is a transport failure reported inside the response rather
		// than thrown. Wrapping it lets handleException reach it through getCause. Any other
		// status, including HTTP error codes, is returned for the caller to judge.
		if(response.getStatus() == -1 && response.getCause() != null) throw new Exception(response.getCause());
		return response;
	}

	@Override
	public CoderHttpResponse<APIResponse> handleException(IProgressMonitor monitor, Throwable jobException)
	{
		// Picks the message by the shape of the failure. A timeout gets its own message. A wrapped
		// CompletionException is judged by its inner cause: JSON parse failure, I/O failure, or
		// otherwise that cause's own text. Any other exception uses its cause's message. Timeouts
		// are not logged.
		if(jobException instanceof TimeoutException)
		{
			errorMessage = "Operation timeout";
		}
		else if(jobException.getCause() instanceof CompletionException)
		{
			CompletionException e = (CompletionException) jobException.getCause();
			if(e.getCause() instanceof JsonParseException)
				errorMessage = "Failed to parse response from Integrate";
			else if(e.getCause() instanceof IOException)
				errorMessage = "Failed to establish connection";
			else
				errorMessage = e.getCause().getLocalizedMessage();

			logger.error(String.format("Failed to connect to Integrate instance '%s'", instance.getName()), jobException);
		}
		else
		{
			errorMessage = jobException.getCause().getLocalizedMessage();
			logger.error(String.format("Failed to connect to Integrate instance '%s'", instance.getName()), jobException);
		}

		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
