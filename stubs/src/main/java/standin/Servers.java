// Part of the server's stand-in: the Integrate servers running on this machine, one per port listed in
// the setting integrate.standin.ports (e.g. -Dintegrate.standin.ports=8080), with their state under
// integrate.standin.home (the workbench's metadata by default).
package standin;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

public final class Servers {
	private static final Map<Integer, StandInServer> SERVERS = new ConcurrentHashMap<>();
	private static final CopyOnWriteArrayList<Consumer<StandInServer>> LISTENERS = new CopyOnWriteArrayList<>();
	private static Path root = Paths.get(System.getProperty("integrate.standin.home",
			Paths.get(System.getProperty("java.io.tmpdir"), "integrate-standin").toString()));

	private Servers() {
	}

	/** Where the servers keep their state, unless the setting integrate.standin.home says otherwise. */
	public static void setDefaultRoot(Path defaultRoot) {
		if (System.getProperty("integrate.standin.home") == null) {
			root = defaultRoot;
		}
	}

	/**
	 * Starts a server for each port of the setting integrate.standin.ports. All are known before the first
	 * starts: its listeners may open the workspace, which then reads the files of every open instance.
	 */
	public static void startConfigured() {
		List<StandInServer> servers = new ArrayList<>();
		for (String port : System.getProperty("integrate.standin.ports", "").split(",")) {
			if (!port.isBlank()) {
				servers.add(server(Integer.parseInt(port.trim())));
			}
		}
		servers.forEach(StandInServer::start);
	}

	public static StandInServer start(int port) {
		StandInServer server = server(port);
		server.start();
		return server;
	}

	private static StandInServer server(int port) {
		return SERVERS.computeIfAbsent(port, p -> new StandInServer(p, root.resolve(String.valueOf(p))));
	}

	/** At the IDE's exit: the servers stop untold, so their instances stay connected, as a real server keeps running. */
	public static void stopAll() {
		LISTENERS.clear();
		SERVERS.values().forEach(StandInServer::stop);
	}

	/** The server answering at an instance address ("localhost:8080" or "http://localhost:8080"), or null. */
	public static StandInServer forAddress(String address) {
		if (address == null) {
			return null;
		}
		URI uri = URI.create(address.contains("://") ? address : "http://" + address);
		String host = uri.getHost();
		if (host == null || !(host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"))) {
			return null;
		}
		return SERVERS.get(uri.getPort());
	}

	/** The folder of an instance's file tree: its server's home, or an empty place when it has none. */
	public static Path homeOfInstance(String instanceName) {
		IntegrateInstanceStore store = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
		StandInServer server = store == null ? null
				: store.getInstanceByName(instanceName).map(IntegrateInstance::getAddress).map(Servers::forAddress).orElse(null);
		return server != null ? server.getHome() : root.resolve("unreachable").resolve(instanceName);
	}

	/** Told of every start and stop of a server. */
	public static void addListener(Consumer<StandInServer> listener) {
		LISTENERS.add(listener);
	}

	static void fireChanged(StandInServer server) {
		LISTENERS.forEach(l -> l.accept(server));
	}
}
