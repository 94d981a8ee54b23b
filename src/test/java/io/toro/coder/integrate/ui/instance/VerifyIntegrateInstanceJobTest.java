/*
 * Runs the verify jobs against three failure setups and checks what each reports. The setups are a
 * port nothing listens on, an HTTP server answering HTML instead of JSON, and a sign-in service
 * checked through VerifyIntegrateUserJob. verify builds the job for a not-yet-connected instance,
 * runs it through CoderUIJobRunner and returns it for inspection.
 */
package io.toro.coder.integrate.ui.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.StandInServers.freePort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.ui.CoderUIJobRunner;
import standin.SignInService;

/** The verify jobs of the instance and user dialogs: the failures the dialogs report. */
class VerifyIntegrateInstanceJobTest {
	private static final CoderHttpService HTTP = new CoderHttpService();

	private static VerifyIntegrateInstanceJob verify(int port, String password) {
		VerifyIntegrateInstanceJob job = new VerifyIntegrateInstanceJob(
				new IntegrateInstance("dev", "localhost:" + port, false), new IntegrateUser("admin", password), HTTP);
		// The job is inspected right after runUIJob returns, so the assertions depend on the job
		// having finished by then.
		CoderUIJobRunner.getInstance().runUIJob("Verify", null, job, true);
		return job;
	}

	@Test
	void closedPortFailsToConnect() throws IOException {
		// freePort gives a port with no listener, so the connection itself fails and no result is
		// set.
		VerifyIntegrateInstanceJob job = verify(freePort(), "admin");
		assertNull(job.getResult());
		assertEquals("Failed to establish connection", job.getErrorMessage());
	}

	@Test
	void anAnswerThatIsNoJsonFailsToParse() throws IOException {
		// Port 0 lets the OS pick a free port; the port actually bound is read back from
		// getAddress.
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = "<html>not an Integrate server</html>".getBytes(StandardCharsets.UTF_8);
			// A 200 status with an HTML body gets past the connection and fails only when the body
			// is parsed.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			VerifyIntegrateInstanceJob job = verify(other.getAddress().getPort(), "admin");
			assertNull(job.getResult());
			assertEquals("Failed to parse response from Integrate", job.getErrorMessage());
		} finally {
			// stop(0) shuts down without a delay, and sits in finally so a failed assertion still
			// frees the port.
			other.stop(0);
		}
	}

	@Test
	void userValidationOfTheSignInService() throws IOException {
		String authUrl = "http://localhost:" + freePort();
		SignInService.start(authUrl);
		// The system property points the user job at the local sign-in service started just above.
		System.setProperty("io.toro.marketplace.auth-url", authUrl);
		VerifyIntegrateUserJob good = new VerifyIntegrateUserJob(new IntegrateUser("me@example.com", "secret"), HTTP);
		good.run(new NullProgressMonitor());
		assertEquals(200, good.getResult().getStatus());
		VerifyIntegrateUserJob empty = new VerifyIntegrateUserJob(new IntegrateUser("me@example.com", ""), HTTP);
		empty.run(new NullProgressMonitor());
		// An empty password still yields a result; the refusal is read from the response content
		// rather than a failed job.
		assertEquals("Invalid email or password", empty.getResult().getContent().content);
		SignInService.stop();
	}
}
