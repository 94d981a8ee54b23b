package io.toro.coder.integrate.ui.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.ui.CoderUIJobRunner;
import standin.SignInService;
import standin.StandInServer;

/** The verify job of the instance dialog against the server's stand-in listening on localhost. */
class VerifyIntegrateInstanceJobTest {
	private static StandInServer server;
	private static final CoderHttpService HTTP = new CoderHttpService();

	@BeforeAll
	static void startServer() throws IOException {
		server = new StandInServer(freePort(), Files.createTempDirectory("integrate"));
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static VerifyIntegrateInstanceJob verify(int port, String password) {
		VerifyIntegrateInstanceJob job = new VerifyIntegrateInstanceJob(
				new IntegrateInstance("dev", "localhost:" + port, false), new IntegrateUser("admin", password), HTTP);
		CoderUIJobRunner.getInstance().runUIJob("Verify", null, job, true);
		return job;
	}

	@Test
	void rightPasswordIsAccepted() {
		VerifyIntegrateInstanceJob job = verify(server.getPort(), "admin");
		assertEquals(200, job.getResult().getStatus());
		assertNull(job.getErrorMessage());
	}

	@Test
	void wrongPasswordGivesTheServersMessage() {
		VerifyIntegrateInstanceJob job = verify(server.getPort(), "wrong");
		assertEquals(401, job.getResult().getStatus());
		assertEquals("Invalid username or password", job.getResult().getContent().getMessage());
	}

	@Test
	void closedPortFailsToConnect() throws IOException {
		VerifyIntegrateInstanceJob job = verify(freePort(), "admin");
		assertNull(job.getResult());
		assertEquals("Failed to establish connection", job.getErrorMessage());
	}

	@Test
	void userValidationOfTheSignInService() throws IOException {
		String authUrl = "http://localhost:" + freePort();
		SignInService.start(authUrl);
		System.setProperty("io.toro.marketplace.auth-url", authUrl);
		VerifyIntegrateUserJob good = new VerifyIntegrateUserJob(new IntegrateUser("me@example.com", "secret"), HTTP);
		good.run(new NullProgressMonitor());
		assertEquals(200, good.getResult().getStatus());
		VerifyIntegrateUserJob empty = new VerifyIntegrateUserJob(new IntegrateUser("me@example.com", ""), HTTP);
		empty.run(new NullProgressMonitor());
		assertEquals("Invalid email or password", empty.getResult().getContent().content);
		SignInService.stop();
	}
}
