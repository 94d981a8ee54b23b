// Part of the server's stand-in: the server's API explorer page (GET /api-explorer). It names who is
// signed in, from the credentials cookie (Base64 JSON of username and password), the access token
// cookie or the session in the query, and lists the services of the server's packages: their code
// files, by namespace.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

class ApiExplorerPage {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final StandInServer server;

	ApiExplorerPage(StandInServer server) {
		this.server = server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String user = signedIn(exchange).orElse(null);
		StringBuilder html = new StringBuilder("<html><head><title>API Explorer</title></head><body>");
		html.append("<h1>API Explorer of the Integrate instance on port ").append(server.getPort()).append("</h1>");
		html.append("<p>").append(user == null ? "Not signed in: anonymous calls" : "Signed in as <b>" + escape(user) + "</b>")
				.append("</p><h2>Services</h2><ul>");
		for (String service : services()) {
			html.append("<li><code>").append(escape(service)).append("</code></li>");
		}
		html.append("</ul></body></html>");
		byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Optional<String> signedIn(HttpExchange exchange) {
		// Typed credentials decide before the session, which is the active user's: wrong ones sign in no one.
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				List<HttpCookie> cookies = HttpCookie.parse(part.trim());
				for (HttpCookie cookie : cookies) {
					if ("toro_api_explorer_credentials".equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
						try {
							Map<?, ?> credentials = MAPPER.readValue(Base64.getDecoder().decode(cookie.getValue()), Map.class);
							String name = String.valueOf(credentials.get("username"));
							return server.authenticate(name, String.valueOf(credentials.get("password"))) ? Optional.of(name) : Optional.empty();
						} catch (IOException | IllegalArgumentException e) {
							return Optional.empty(); // not credentials: anonymous
						}
					}
					if ("toro_api_explorer_access_token".equals(cookie.getName())) {
						Optional<String> user = server.getAccounts().userOfToken(cookie.getValue());
						if (user.isPresent()) {
							return user;
						}
					}
				}
			}
		}
		String query = exchange.getRequestURI().getQuery();
		return query != null && query.startsWith("session=") ? server.userOfSession(query.substring("session=".length())) : Optional.empty();
	}

	private List<String> services() throws IOException {
		Path home = server.getHome();
		try (Stream<Path> files = Files.walk(home)) {
			return files.filter(Files::isRegularFile).map(home::relativize).map(p -> p.toString().replace('\\', '/'))
					.filter(p -> p.matches("[^/]+/code/.+\\.(groovy|gloop|flux|model)"))
					.map(p -> p.substring(p.indexOf("/code/") + 6).replaceFirst("\\.[^.]+$", "").replace('/', '.'))
					.sorted().collect(Collectors.toList());
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
