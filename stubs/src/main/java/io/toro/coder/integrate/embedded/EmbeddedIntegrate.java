// Stand-in for the IDE's embedded local Integrate runtime, installed in its home folder (see
// IntegrateRuntimeInstaller). start(debug) runs the server's stand-in on the port of the instance named
// "local" on this machine; each change of its status is posted on the event topic topic/integrate/embedded
// (property "data" the status, "exitValue" the exit value when it stopped).
package io.toro.coder.integrate.embedded;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import standin.Servers;
import standin.StandInServer;

public class EmbeddedIntegrate {
	public static final String TOPIC = "topic/integrate/embedded";

	public enum Status {
		STARTING, STARTED, STOPPED
	}

	private final Path home;
	private final IntegrateInstanceStore store;
	private volatile Status status = Status.STOPPED;
	private volatile int port = -1;

	public EmbeddedIntegrate(Path home, IntegrateInstanceStore store) {
		this.home = home;
		this.store = store;
		Servers.addListener(server -> {
			if (server.getPort() == port) {
				setStatus(server.isRunning() ? Status.STARTED : Status.STOPPED, 0);
			}
		});
	}

	public Path getHome() {
		return home;
	}

	public Status getStatus() {
		return status;
	}

	/** Starts the runtime in the background; with debug its log says so. */
	public synchronized void start(boolean debug) {
		if (status != Status.STOPPED) {
			return;
		}
		if (!Files.exists(properties())) {
			throw new IllegalStateException("The Integrate runtime is not installed in " + home);
		}
		IntegrateInstance local = store.getInstanceByName("local")
				.orElseThrow(() -> new IllegalStateException("No Integrate instance named 'local' is registered"));
		URI address = URI.create(local.getAddress().contains("://") ? local.getAddress() : "http://" + local.getAddress());
		if (!"localhost".equals(address.getHost()) || address.getPort() < 0) {
			throw new IllegalStateException("The instance 'local' is not at a port of localhost: " + local.getAddress());
		}
		port = address.getPort();
		setStatus(Status.STARTING, null);
		new Thread(() -> {
			try {
				StandInServer server = Servers.start(port);
				server.getLog().write("INFO", "main", "Embedded runtime " + home + (debug ? " in debug mode" : ""));
				setStatus(server.isRunning() ? Status.STARTED : Status.STOPPED, 1);
			} catch (RuntimeException e) {
				setStatus(Status.STOPPED, 1);
			}
		}, "embedded Integrate").start();
	}

	private synchronized void setStatus(Status newStatus, Integer exitValue) {
		if (newStatus == status) {
			return;
		}
		status = newStatus;
		EventAdmin events = CoderServiceUtil.getBundleService(EventAdmin.class);
		if (events != null) {
			Map<String, Object> properties = new HashMap<>();
			properties.put("data", newStatus);
			if (newStatus == Status.STOPPED) {
				properties.put("exitValue", exitValue);
			}
			events.postEvent(new Event(TOPIC, properties));
		}
	}

	private Path properties() {
		return home.resolve("conf").resolve("properties").resolve("application.properties");
	}

	/** Writes the runtime's properties file (nothing when it has none yet). */
	public void getProperties(OutputStream out) {
		try {
			if (Files.exists(properties())) {
				Files.copy(properties(), out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void saveProperties(InputStream in) {
		try {
			Files.createDirectories(properties().getParent());
			Files.copy(in, properties(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
