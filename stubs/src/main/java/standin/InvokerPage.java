// Part of the server's stand-in: the service invoker's page (GET /invoker/get/<package>/<type prefix>/<service>,
// for a Groovy service <group>/<name>). It answers only a request whose SESSION cookie is a session the server
// handed out, finds the service in the package's code files (Services) and describes it: the package, the
// service, its file and the parameters its documentation gives. It does not run the service's code.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import com.sun.net.httpserver.HttpExchange;

import io.toro.common.data.Pageable;
import io.toro.integrate.core.documentation.Documentation;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invocation.ServiceGroupSearchParam;

class InvokerPage {
	private static final String PATH = "/invoker/get/";
	private final StandInServer server;

	InvokerPage(StandInServer server) {
		this.server = server;
	}

	void handle(HttpExchange exchange) throws IOException {
		Optional<String> user = session(exchange).flatMap(server::userOfSession);
		String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/", 3);
		if (user.isEmpty()) {
			answer(exchange, 401, "<p>No valid session: sign in to invoke services.</p>");
			return;
		}
		Optional<ServiceGroup.Type> type = parts.length == 3 ? ServiceGroup.Type.of(parts[1]) : Optional.empty();
		if (type.isEmpty()) {
			answer(exchange, 404, "<p>Not a service: " + escape(exchange.getRequestURI().getPath()) + "</p>");
			return;
		}
		boolean flow = type.get() == ServiceGroup.Type.GLOOP || type.get() == ServiceGroup.Type.FLUX;
		String group = flow ? parts[2] : parts[2].substring(0, Math.max(0, parts[2].indexOf('/')));
		String name = flow ? parts[2] : parts[2].substring(parts[2].indexOf('/') + 1);
		Optional<Service> service = new Services(server.getHome())
				.groups(parts[0], ServiceGroupSearchParam.builder().name(group).type(type.get()).includeAdvanced(true).build(), Pageable.create(0, Integer.MAX_VALUE))
				.getContent().stream().flatMap(g -> g.services().stream()).filter(s -> s.name().equals(name)).findFirst();
		if (service.isEmpty()) {
			answer(exchange, 404, "<p>Package '" + escape(parts[0]) + "' has no " + type.get() + " service '" + escape(parts[2]) + "'.</p>");
			return;
		}
		Documentation documentation = service.get().documentation();
		StringBuilder html = new StringBuilder("<h1>").append(escape(service.get().name())).append("</h1>")
				.append("<p>Package <b>").append(escape(parts[0])).append("</b>, file <code>").append(escape(parts[0]))
				.append("/code/").append(escape(group.replace('.', '/'))).append('.').append(type.get().getPrefix())
				.append("</code>, invoked as <b>").append(escape(user.get())).append("</b></p><p>")
				.append(escape(documentation.description())).append("</p><h2>Parameters</h2><ul>");
		for (Documentation.Parameter parameter : documentation.parameters()) {
			html.append("<li><code>").append(escape(parameter.name())).append("</code> ").append(escape(parameter.text())).append("</li>");
		}
		answer(exchange, 200, html.append("</ul>").toString());
	}

	private static Optional<String> session(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				for (HttpCookie cookie : HttpCookie.parse(part.trim())) {
					if ("SESSION".equals(cookie.getName())) {
						return Optional.of(cookie.getValue());
					}
				}
			}
		}
		return Optional.empty();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<html><head><title>Service invoker</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
