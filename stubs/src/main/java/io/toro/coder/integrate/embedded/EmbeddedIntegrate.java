// Stand-in for the IDE's embedded local Integrate runtime, installed in its home folder (see
// IntegrateRuntimeInstaller): the server's stand-in at the address of the instance named "local" on this
// machine. start(debug) starts that server; it is STARTED while that server runs (stopped by the instance's
// Shutdown, or never started). Each change of the status is posted on the event topic topic/integrate/embedded
// (property "data" the status, "exitValue" the exit value when it stopped: 0, or 1 when it failed to start).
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
import java.util.Optional;

import org.eclipse.ui.PlatformUI;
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
	private volatile boolean starting;
	private Status posted = Status.STOPPED;

	public EmbeddedIntegrate(Path home, IntegrateInstanceStore store) {
		this.home = home;
		this.store = store;
		Servers.addListener(server -> {
			if (server.getPort() == localPort()) {
				post(0);
			}
		});
	}

	public Path getHome() {
		return home;
	}

	/** STARTED while a server answers at the address of the instance "local". */
	public Status getStatus() {
		if (starting) {
			return Status.STARTING;
		}
		StandInServer server = Servers.forAddress(localAddress().orElse(null));
		return server != null && server.isRunning() ? Status.STARTED : Status.STOPPED;
	}

	/** Starts the runtime in the background (once its status is STOPPED); with debug its log says so. */
	public void start(boolean debug) {
		int port = localPort();
		synchronized (home) {
			if (getStatus() != Status.STOPPED) {
				return;
			}
			if (!Files.exists(properties())) {
				throw new IllegalStateException("The Integrate runtime is not installed in " + home);
			}
			if (port < 0) {
				throw new IllegalStateException("No Integrate instance named 'local' at a port of localhost is registered");
			}
			starting = true;
		}
		post(null);
		new Thread(() -> {
			int exitValue = 0;
			try {
				Servers.start(port).getLog().write("INFO", "main", "Embedded runtime " + home + (debug ? " in debug mode" : ""));
			} catch (RuntimeException e) {
				exitValue = 1;
			} finally {
				starting = false;
				post(exitValue);
			}
		}, "embedded Integrate").start();
	}

	private Optional<String> localAddress() {
		return store.getInstanceByName("local").map(IntegrateInstance::getAddress);
	}

	private int localPort() {
		URI address = localAddress().map(a -> URI.create(a.contains("://") ? a : "http://" + a)).orElse(null);
		return address != null && "localhost".equals(address.getHost()) ? address.getPort() : -1;
	}

	/** Posts the status when it changed since the last post, to a running workbench. */
	private void post(Integer exitValue) {
		Status status = getStatus();
		synchronized (this) {
			if (status == posted) {
				return;
			}
			posted = status;
		}
		EventAdmin events = CoderServiceUtil.getBundleService(EventAdmin.class);
		if (events != null && PlatformUI.isWorkbenchRunning()) {
			Map<String, Object> properties = new HashMap<>();
			properties.put("data", status);
			if (status == Status.STOPPED) {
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
