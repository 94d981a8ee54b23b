// Part of the server's stand-in: one Integrate server. Its file tree, the folder of its packages
// ("core" the core package), lives on disk in <state>/home,
// seeded on first start from the seed/ folder of this bundle; its users, groups and tokens in <state>
// (Accounts, seeded with admin/admin), its loggers in <state>/loggers.json, its JMS destinations and the messages sent
// to them in <state>/destinations.json and messages.json, the remote servers it deploys to in
// <state>/remote-servers.json, its monitoring rules in monitoring-rules.json (MonitorRules), who may invoke each service group
// in access-controls.json; it writes its log in <state>/logs
// (ServerLog). While running it answers on localhost:
//   GET /coder/info/core (Basic auth): the coder API's info, 401 on bad credentials
//   GET /api-explorer: the API explorer page (ApiExplorerPage)
//   GET /invoker/get/...: a service's invoker page, for a signed-in session (InvokerPage)
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final int port;
	private final Path state;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final ServerLog log;
	private final Accounts accounts;
	private final MonitorRules monitorRules;
	private HttpServer http;

	public StandInServer(int port, Path state) {
		this.port = port;
		this.state = state;
		this.log = new ServerLog(state.resolve("logs"));
		this.accounts = new Accounts(state);
		this.monitorRules = new MonitorRules(state);
	}

	public ServerLog getLog() {
		return log;
	}

	public int getPort() {
		return port;
	}

	public Path getHome() {
		return state.resolve("home");
	}

	public synchronized boolean isRunning() {
		return http != null;
	}

	public synchronized void start() {
		if (http != null) {
			return;
		}
		try {
			seed();
			http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			closeOnExec(port);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot start the Integrate server on port " + port, e);
		}
		http.createContext("/coder/info/core", this::infoCore);
		http.createContext("/api-explorer", new ApiExplorerPage(this)::handle);
		http.createContext("/invoker/get/", new InvokerPage(this)::handle);
		http.start();
		log.write("INFO", "main", "TORO Integrate started on port " + port);
		Servers.fireChanged(this);
	}

	private interface CLibrary extends Library {
		int fcntl(int fd, int command, int argument);
	}

	/**
	 * Marks this process's socket listening on the port close-on-exec (F_SETFD, FD_CLOEXEC), which the JDK
	 * leaves off: processes the workbench starts later (the browser's) would keep the port listening
	 * after a stop. The socket is found through /proc: its inode in net/tcp(6), its descriptor in self/fd.
	 */
	private static void closeOnExec(int port) throws IOException {
		Path fds = Paths.get("/proc/self/fd");
		if (!Files.isDirectory(fds)) {
			return;
		}
		List<String> sockets = new ArrayList<>();
		for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				if (fields[1].endsWith(String.format(":%04X", port)) && fields[3].equals("0A")) {
					sockets.add("socket:[" + fields[9] + "]");
				}
			}
		}
		CLibrary libc = Native.load("c", CLibrary.class);
		try (DirectoryStream<Path> links = Files.newDirectoryStream(fds)) {
			for (Path link : links) {
				try {
					if (sockets.contains(Files.readSymbolicLink(link).toString())) {
						libc.fcntl(Integer.parseInt(link.getFileName().toString()), 2, 1);
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
	}

	public synchronized void stop() {
		if (http == null) {
			return;
		}
		log.write("INFO", "main", "TORO Integrate is shutting down");
		http.stop(0);
		http = null;
		sessions.clear();
		Servers.fireChanged(this);
	}

	public Accounts getAccounts() {
		return accounts;
	}

	public MonitorRules getMonitorRules() {
		return monitorRules;
	}

	public boolean authenticate(String name, String password) {
		return name != null && password != null && accounts.authenticate(name, password);
	}

	/** The user of a current session. */
	public Optional<String> userOfSession(String sessionId) {
		return sessions.entrySet().stream().filter(e -> e.getValue().equals(sessionId)).map(Map.Entry::getKey).findFirst();
	}

	/** A new session of a user with valid credentials; null when the server is down or refuses them. */
	public String login(String name, String password) {
		if (!isRunning() || !authenticate(name, password)) {
			return null;
		}
		return sessions.computeIfAbsent(name, n -> {
			log.write("INFO", "session", "User '" + n + "' signed in");
			return UUID.randomUUID().toString();
		});
	}

	/** The server's loggers: name to level. */
	public synchronized Map<String, String> loggers() {
		return readMap("loggers.json");
	}

	public synchronized void setLoggers(Map<String, String> loggers) {
		writeJson("loggers.json", loggers);
	}

	/** The broker's destinations, by qualified name. */
	public synchronized List<String> destinations() {
		return readList("destinations.json", String.class);
	}

	/** Delivers a message to the destination (made on first use), keeping it in messages.json. */
	public synchronized void deliver(String destination, String kind, String content) {
		List<String> destinations = destinations();
		if (!destinations.contains(destination)) {
			destinations.add(destination);
			writeJson("destinations.json", destinations);
		}
		List<Map<String, String>> messages = sentMessages();
		messages.add(Map.of("destination", destination, "kind", kind, "content", content, "time", Instant.now().toString()));
		writeJson("messages.json", messages);
		log.write("INFO", "broker", "Message (" + kind + ", " + content.length() + " characters) sent to " + destination);
	}

	/** The remote servers packages are deployed to: name and URI of each. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized List<Map<String, String>> remoteServers() {
		return (List) readList("remote-servers.json", Map.class);
	}

	public synchronized void setRemoteServers(List<Map<String, String>> servers) {
		writeJson("remote-servers.json", servers);
	}

	/** Who may invoke a service group (key "<package>:<TYPE>:<namespace>"): "users" and "groups", empty when never set. */
	@SuppressWarnings("unchecked")
	public synchronized Map<String, List<String>> accessControl(String group) {
		return (Map<String, List<String>>) accessControls().getOrDefault(group, Map.of("users", List.of(), "groups", List.of()));
	}

	public synchronized void setAccessControl(String group, Map<String, List<String>> accessControl) {
		Map<String, Object> all = accessControls();
		all.put(group, accessControl);
		writeJson("access-controls.json", all);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> accessControls() {
		try {
			Path path = state.resolve("access-controls.json");
			return Files.exists(path) ? MAPPER.readValue(path.toFile(), LinkedHashMap.class) : new LinkedHashMap<>();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The records kept in a JSON file of the state folder (standin.OlderGenerationApis). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized List<Map<String, Object>> records(String file) {
		return (List) readList(file, Map.class);
	}

	public synchronized void setRecords(String file, List<Map<String, Object>> records) {
		writeJson(file, records);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized List<Map<String, String>> sentMessages() {
		return (List) readList("messages.json", Map.class);
	}

	private <T> List<T> readList(String file, Class<T> type) {
		try {
			Path path = state.resolve(file);
			return Files.exists(path) ? MAPPER.readValue(path.toFile(), TypeFactory.defaultInstance().constructCollectionType(List.class, type))
					: new ArrayList<>();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writeJson(String file, Object value) {
		try {
			MAPPER.writeValue(state.resolve(file).toFile(), value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Map<String, String> readMap(String file) {
		try {
			return MAPPER.readValue(state.resolve(file).toFile(),
					TypeFactory.defaultInstance().constructMapType(LinkedHashMap.class, String.class, String.class));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void seed() throws IOException {
		accounts.seed();
		monitorRules.seed();
		if (!Files.exists(state.resolve("destinations.json"))) {
			writeJson("destinations.json", List.of("queue://orders", "topic://news"));
		}
		if (!Files.exists(state.resolve("loggers.json"))) {
			MAPPER.writeValue(state.resolve("loggers.json").toFile(), Map.of("ROOT", "INFO", "io.toro.integrate", "INFO"));
		}
		if (Files.exists(getHome())) {
			return;
		}
		try (InputStream index = StandInServer.class.getResourceAsStream("/seed/files.txt")) {
			for (String file : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (file.isBlank()) {
					continue;
				}
				Path target = getHome().resolve(file.trim());
				Files.createDirectories(target.getParent());
				try (InputStream in = StandInServer.class.getResourceAsStream("/seed/" + file.trim())) {
					Files.copy(in, target);
				}
			}
		}
	}

	private void infoCore(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
				: new String[0];
		log.write("DEBUG", "http", "GET /coder/info/core");
		if (credentials.length == 2 && authenticate(credentials[0], credentials[1])) {
			respond(exchange, 200, Map.of("message", "TORO Integrate is running on port " + port));
		} else {
			respond(exchange, 401, Map.of("message", "Invalid username or password"));
		}
	}

	static void respond(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
