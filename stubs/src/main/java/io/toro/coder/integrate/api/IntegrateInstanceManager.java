// Stand-in for the IDE's io.toro.coder.integrate.api connection manager. Connecting signs in to the
// instance's server (the server's stand-in, standin.Servers) as its active user and opens its project;
// disconnecting closes it. When a server stops, its instances are disconnected; when it starts again,
// those with auto-reconnect (the instance's flag or the autoReconnect preference) are reconnected.
package io.toro.coder.integrate.api;

import java.util.Optional;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.integrate.core.IntegrateApiFactory;
import org.eclipse.core.runtime.Path;
import standin.ApiFactory;
import standin.OlderGenerationApis;
import standin.Projects;
import standin.Servers;
import standin.StandInServer;

public class IntegrateInstanceManager {
	private final IntegrateInstanceStore store;

	public IntegrateInstanceManager(IntegrateInstanceStore store) {
		this.store = store;
		Servers.addListener(this::serverChanged);
	}

	public IntegrateInstanceStore getIntegrateInstanceStore() {
		return store;
	}

	public void connect(String name) throws IntegrateInstanceException {
		IntegrateInstance instance = store.getInstanceByName(name)
				.orElseThrow(() -> new IntegrateInstanceException("No Integrate instance named '" + name + "'"));
		StandInServer server = Servers.forAddress(instance.getAddress());
		if (server == null || !server.isRunning()) {
			throw new IntegrateInstanceException("Failed to establish connection to " + instance.getAddress());
		}
		IntegrateUser user = store.getActiveUser(instance)
				.orElseThrow(() -> new IntegrateInstanceException("Integrate instance '" + name + "' has no active TORO user"));
		if (!server.authenticate(user.getName(), user.getPassword())) {
			throw new IntegrateInstanceException("Invalid username or password for TORO user '" + user.getName() + "'");
		}
		try {
			Projects.setOpen(name, true);
		} catch (CoreException e) {
			throw new IntegrateInstanceException("Cannot open the files of '" + name + "'", e);
		}
	}

	public void disconnect(String name) throws CoreException {
		Projects.setOpen(name, false);
	}

	public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
		StandInServer server = Servers.forAddress(instance.getAddress());
		if (server == null || !server.isRunning() || !Projects.isOpen(instance.getName())) {
			return Optional.empty();
		}
		return store.getActiveUser(instance).map(user -> new ApiFactory(server, user));
	}

	/** A client API of the older generation (io.toro.martini) of a connected instance. */
	public <T> T getApi(String name, Class<T> type) {
		IntegrateInstance instance = store.getInstanceByName(name)
				.orElseThrow(() -> new IllegalStateException("No Integrate instance named '" + name + "'"));
		StandInServer server = Servers.forAddress(instance.getAddress());
		if (server == null || !Projects.isOpen(name)) {
			throw new IllegalStateException("Integrate instance '" + name + "' is not connected");
		}
		return OlderGenerationApis.create(server, type);
	}

	/** The API factory of the instance owning a workspace path such as "/dev/core". */
	public Optional<IntegrateApiFactory> getApiFactoryFromPath(String path) {
		return store.getInstanceByName(CoderResourceUtil.getInstanceName(new Path(path))).flatMap(this::getApiFactory);
	}

	private void serverChanged(StandInServer server) {
		boolean autoReconnect = Platform.getPreferencesService() != null
				&& Platform.getPreferencesService().getBoolean("io.toro.coder", "autoReconnect", false, null);
		long delay = Platform.getPreferencesService() == null ? 0
				: Platform.getPreferencesService().getLong("io.toro.coder", "autoReconnectDelay", 1000, null);
		for (IntegrateInstance instance : store.getInstances()) {
			if (Servers.forAddress(instance.getAddress()) != server) {
				continue;
			}
			if (!server.isRunning() && instance.isConnected()) {
				schedule("Disconnecting " + instance.getName(), () -> disconnect(instance.getName()), 0);
			} else if (server.isRunning() && !instance.isConnected() && (autoReconnect || instance.isAutoReconnect())) {
				schedule("Reconnecting " + instance.getName(), () -> connect(instance.getName()), delay);
			}
		}
	}

	private interface Action {
		void run() throws Exception;
	}

	private static void schedule(String name, Action action, long delay) {
		Job job = Job.create(name, monitor -> {
			try {
				action.run();
				return Status.OK_STATUS;
			} catch (Exception e) {
				return new Status(IStatus.WARNING, "io.toro.coder.ui", e.getMessage(), e);
			}
		});
		job.schedule(delay);
	}
}
