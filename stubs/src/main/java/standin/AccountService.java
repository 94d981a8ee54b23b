// Part of the host's stand-in: the account service as the marketplace client reaches it (a
// plain stand-in, not a real account service). It listens on localhost when the setting
// io.toro.marketplace.url points at this machine. Its sign-in passes an e-mail address with a non-blank
// password. Its subscriptions answer unpaid: an account belongs to no organisation unless a test's own call
// to giveOrganisation says so. It is also the licence server, and that refuses every request.
//   POST /oauth/token {username, password}: {access_token}, or 401
//   POST /oauth/logout (Bearer token): ends the token
//   GET /licensing/subscriptions?productKey&cores&licenseType&editionType&appCode (Bearer token): the
//       account's organisations [{organisationCode, organisationName, subscriptions}]
//   POST /licensing/licenses, GET /licensing/licenses/<product key> (Bearer token): 403
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AccountService {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, List<Map<String, Object>>> ORGANISATIONS = new ConcurrentHashMap<>();
	private static HttpServer http;

	private AccountService() {
	}

	public static synchronized void start(String url) {
		URI uri = url == null ? null : URI.create(url);
		if (http != null || uri == null || !"localhost".equals(uri.getHost())) {
			return;
		}
		try {
			http = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot start the account service on " + url, e);
		}
		String base = uri.getPath().replaceAll("/$", "");
		http.createContext(base + "/oauth/token", AccountService::login);
		http.createContext(base + "/oauth/logout", exchange -> respond(exchange, user(exchange) == null ? 401 : 200,
				Map.of("loggedOut", TOKENS.remove(token(exchange)) != null)));
		http.createContext(base + "/licensing/subscriptions", exchange -> {
			String user = user(exchange);
			respond(exchange, user == null ? 401 : 200, user == null ? Map.of() : ORGANISATIONS.getOrDefault(user, List.of()));
		});
		http.createContext(base + "/licensing/licenses", exchange -> respond(exchange, user(exchange) == null ? 401 : 403,
				Map.of("message", "The licence server refuses to license this installation")));
		http.start();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		TOKENS.clear();
		ORGANISATIONS.clear();
	}

	/** For tests only: the account belongs to that organisation, with no purchased subscription. */
	public static void giveOrganisation(String user, String code, String name) {
		ORGANISATIONS.computeIfAbsent(user, u -> new ArrayList<>())
				.add(Map.of("organisationCode", code, "organisationName", name, "subscriptions", List.of()));
	}

	private static void login(HttpExchange exchange) throws IOException {
		Map<?, ?> body = MAPPER.readValue(exchange.getRequestBody(), Map.class);
		String user = String.valueOf(body.get("username"));
		String password = String.valueOf(body.get("password"));
		if (!user.matches("[^@\\s]+@[^@\\s]+") || body.get("password") == null || password.isBlank()) {
			respond(exchange, 401, Map.of("message", "Invalid username or password"));
			return;
		}
		String token = UUID.randomUUID().toString();
		TOKENS.put(token, user);
		respond(exchange, 200, Map.of("access_token", token));
	}

	private static String token(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
	}

	private static String user(HttpExchange exchange) {
		return TOKENS.get(token(exchange));
	}

	private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
		StandInServer.respond(exchange, status, body);
	}
}
