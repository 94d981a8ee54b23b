/*
 * Checks a TORO user's email and password by POSTing them as JSON to a users/validate endpoint
 * under an auth base URL, and waits up to ten seconds for the reply. The base comes from the
 * io.toro.marketplace.auth-url system property, or a default when it is unset. executeJob keeps
 * the pending future in a field so jobCancelled can cancel it. handleException turns failures into
 * a message for getErrorMessage while the job returns a null result.
 */
package io.toro.coder.integrate.ui.instance;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.AbstractCoderJob;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class VerifyIntegrateUserJob extends AbstractCoderJob<CoderHttpResponse<VerifyIntegrateUserJob.ValidateUserResponse>>
{
	private IntegrateUser user;
	private CoderHttpService httpService;
	private String errorMessage;
	/**
	 * Null until executeJob sends the request, so jobCancelled only cancels once something is in
	 * flight.
	 */
	private CompletableFuture<CoderHttpResponse<ValidateUserResponse>> future;

	public VerifyIntegrateUserJob(IntegrateUser user, CoderHttpService httpService)
	{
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
	public CoderHttpResponse<ValidateUserResponse> executeJob(IProgressMonitor monitor) throws Exception
	{
		// Read on every run, so changing the system property affects later jobs. The path is
		// appended verbatim, so a base ending in '/' yields a doubled slash.
		URI url = URI.create(System.getProperty("io.toro.marketplace.auth-url", "https://auth.example") + "/api/v1/users/validate");

		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);

		if(isCanceled()) throw new OperationCanceledException();
		subMonitor.subTask("Verifying TORO User credentials");

		// Guava's ImmutableMap rejects null values, so a user with no name or password makes
		// build() throw before any request is sent.
		Map<String, String> body = ImmutableMap.<String, String>builder()
				.put("email", user.getName())
				.put("password", user.getPassword())
				.build();

		future = httpService.make()
				.post()
				.url(url)
				.bodyJSON(body)
				.executeAsync(ValidateUserResponse.class);

		// Marks one of the two units done once the request is under way; the wait that follows
		// reports no further work.
		subMonitor.worked(1);

		CoderHttpResponse<ValidateUserResponse> response = future.get(10000, TimeUnit.MILLISECONDS);

		// A -1 status with a cause is a failure carried in the response. It is rethrown so
		// handleException sees it; every other status is returned unchanged.
		if(response.getStatus() == -1 && response.getCause() != null) throw new Exception(response.getCause());
		return response;
	}

	@Override
	public CoderHttpResponse<ValidateUserResponse> handleException(IProgressMonitor monitor, Throwable jobException)
	{
		// Same mapping as the instance check, except that there is no JSON parse case and nothing
		// is logged. The result is null in each branch, so the message is the only outcome.
		if(jobException instanceof TimeoutException)
		{
			errorMessage = "Operation timeout";
		}
		else if(jobException.getCause() instanceof CompletionException)
		{
			CompletionException e = (CompletionException) jobException.getCause();
			if(e.getCause() instanceof IOException)
				errorMessage = "Failed to establish connection";
			else
				errorMessage = e.getCause().getLocalizedMessage();
		}
		else
			errorMessage = jobException.getCause().getLocalizedMessage();

		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	// ================================================
	// MODEL
	// ================================================

	public static class ValidateUserResponse
	{
		/**
		 * Receives the reply's content field when the JSON body is read into this type.
		 */
		public String content;
	}

}
