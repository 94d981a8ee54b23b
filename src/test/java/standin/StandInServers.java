// Test helper: free ports of this machine, stand-in Integrate servers started on one over a fresh tree, and
// the instance manager that reaches one as admin.
package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.IntegrateApiFactory;

public final class StandInServers {
	private StandInServers() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A new server, not yet started. */
	public static StandInServer onFreePort() throws IOException {
		return new StandInServer(freePort(), Files.createTempDirectory("integrate"));
	}

	public static StandInServer started() throws IOException {
		StandInServer server = onFreePort();
		server.start();
		return server;
	}

	/** Registers an instance manager whose every instance is the server, reached as admin. */
	public static void registerInstanceManager(StandInServer server) {
		CoderServiceUtil.register(IntegrateInstanceManager.class, new IntegrateInstanceManager(new IntegrateInstanceStore(null) {
			@Override
			public List<IntegrateInstance> getInstances() {
				return List.of();
			}
		}) {
			@Override
			public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
				return Optional.of(new ApiFactory(server, new IntegrateUser("admin", "admin")));
			}
		});
	}
}
