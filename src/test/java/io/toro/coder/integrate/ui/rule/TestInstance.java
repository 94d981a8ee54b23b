// Test helper: an instance "dev" over a started stand-in server, with the instance manager the rule
// screens take, reaching that server.
package io.toro.coder.integrate.ui.rule;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import standin.OlderGenerationApis;
import standin.StandInServer;
import standin.StandInServers;

/**
 * Owns a started server; close stops it, so tests hold it in try-with-resources.
 */
final class TestInstance implements AutoCloseable {
	final StandInServer server;
	final IntegrateInstance instance = new IntegrateInstance("dev", "localhost", false);
	final IntegrateInstanceManager manager;

	TestInstance() throws IOException {
		server = StandInServers.started();
		// The store, built with null, lists no instances.
		manager = new IntegrateInstanceManager(new IntegrateInstanceStore(null) {
			@Override
			public synchronized List<IntegrateInstance> getInstances() {
				return List.of();
			}
		}) {
			// Every API type is created against this server, whatever name is asked for.
			@Override
			public <T> T getApi(String name, Class<T> type) {
				return OlderGenerationApis.create(server, type);
			}
		};
	}

	/**
	 * Depth-first, each control tested before its children, so get(0) is the first of the type
	 * found.
	 */
	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(controls((Composite) child, type));
			}
		}
		return found;
	}

	/** Runs the event loop until the condition holds (at most 5 s). */
	static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Sleeps 10 ms only when no event was pending; a timeout returns without failing,
			// leaving the check to the caller.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// The interrupt is kept set for the caller instead of being thrown.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	public void close() {
		server.stop();
	}
}
