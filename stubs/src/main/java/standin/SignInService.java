// Part of the host's stand-in: the sign-in service (a plain stand-in, not a real account
// service). It listens on localhost when the setting io.toro.marketplace.auth-url points at this
// machine, and answers POST /api/v1/users/validate {email, password}: any non-empty login passes.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SignInService {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static HttpServer http;

	private SignInService() {
	}

	public static synchronized void start(String authUrl) {
		URI uri = authUrl == null ? null : URI.create(authUrl);
		if (http != null || uri == null || !"localhost".equals(uri.getHost())) {
			return;
		}
		try {
			http = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot start the sign-in service on " + authUrl, e);
		}
		http.createContext(uri.getPath().replaceAll("/$", "") + "/api/v1/users/validate", SignInService::validate);
		http.start();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	private static void validate(HttpExchange exchange) throws IOException {
		Map<?, ?> body = MAPPER.readValue(exchange.getRequestBody(), Map.class);
		boolean valid = isFilled(body.get("email")) && isFilled(body.get("password"));
		StandInServer.respond(exchange, valid ? 200 : 401, Map.of("content", valid ? "Valid user" : "Invalid email or password"));
	}

	private static boolean isFilled(Object value) {
		return value != null && !value.toString().isBlank();
	}
}
