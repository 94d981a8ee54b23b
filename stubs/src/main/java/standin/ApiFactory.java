// Part of the server's stand-in: the typed client APIs of one instance, computed from its server's state
// and signed in as the instance's active user.
package standin;

import java.util.concurrent.CompletableFuture;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.auth.SessionApi;
import io.toro.integrate.core.system.SystemApi;

public class ApiFactory implements IntegrateApiFactory {
	private final StandInServer server;
	private final IntegrateUser user;

	public ApiFactory(StandInServer server, IntegrateUser user) {
		this.server = server;
		this.user = user;
	}

	private void checkRunning() {
		if (!server.isRunning()) {
			throw new IllegalStateException("The Integrate instance on port " + server.getPort() + " is not running");
		}
	}

	@Override
	public SessionApi getSessionApi() {
		return () -> {
			String id = server.login(user.getName(), user.getPassword());
			if (id == null) {
				throw new IllegalStateException("Cannot sign in to the Integrate instance on port " + server.getPort());
			}
			return () -> id;
		};
	}

	@Override
	public SystemApi getSystemApi() {
		return new SystemApi() {
			@Override
			public CompletableFuture<Void> shutdownAsync() {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					server.stop();
				});
			}

			@Override
			public CompletableFuture<Void> restartAsync() {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					server.stop();
					try {
						Thread.sleep(2000); // the time a server takes to come back
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					server.start();
				});
			}
		};
	}
}
