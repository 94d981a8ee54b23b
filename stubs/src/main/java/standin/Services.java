// Part of the server's stand-in: the invocable services of a server's packages, read from the code files
// in each package's code folder. A file is a service group of the kind of its extension
// (ServiceGroup.Type.of), named by its namespace. A Gloop or Flux file (JSON: "description", "input": [{
// "name", "type", "array", "description" }]) is one service; a Groovy or Java file holds one service per
// non-private method of its class, documented by the method's doc comment (@param for its parameters),
// hidden (advanced) when @Deprecated. Untyped Groovy values are java.lang.Object.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.documentation.Documentation;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invocation.ServiceGroupSearchParam;

public class Services {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern METHOD = Pattern.compile("(/\\*\\*((?:(?!\\*/).)*)\\*/\\s*)?((?:@\\w+\\s*)*)"
			+ "((?:(?:public|protected|private|static|final|synchronized|abstract)\\s+)*)([\\w.$\\[\\]]+(?:<[^(){};]*>)?(?:\\[\\])*)\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*(?:throws [\\w., ]+)?\\{",
			Pattern.DOTALL);
	private static final List<String> NO_TYPES = List.of("else", "return", "new", "throw", "class", "case");
	private final Path home;

	public Services(Path home) {
		this.home = home;
	}

	/** The page of the package's service groups that match the search, by name; a group keeps the services that match. */
	public Page<ServiceGroup> groups(String packageName, ServiceGroupSearchParam param, Pageable pageable) {
		Path code = home.resolve(packageName).resolve("code");
		List<ServiceGroup> groups = new ArrayList<>();
		if (Files.isDirectory(code)) {
			try (Stream<Path> files = Files.walk(code)) {
				for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
					String name = code.relativize(file).toString().replace('\\', '/');
					Optional<ServiceGroup.Type> type = ServiceGroup.Type.of(name.substring(name.lastIndexOf('.') + 1));
					String namespace = name.replaceFirst("\\.[^./]*$", "").replace('/', '.');
					if (type.isEmpty() || param.type() != null && param.type() != type.get()
							|| param.name() != null && !param.name().equals(namespace)) {
						continue;
					}
					List<Service> services = servicesOf(type.get(), namespace, Files.readString(file, StandardCharsets.UTF_8)).stream()
							.filter(s -> param.includeAdvanced() || !s.advanced()).filter(s -> matches(param.serviceName(), s.name()))
							.collect(Collectors.toList());
					if (!services.isEmpty()) {
						groups.add(ServiceGroup.builder().packageName(packageName).name(namespace).type(type.get()).services(services).build());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		groups.sort(Comparator.comparing(ServiceGroup::name));
		return Page.of(groups, pageable);
	}

	/** A blank search matches all; * stands for any text, ? for one character; case is ignored. */
	static boolean matches(String search, String name) {
		if (search == null || search.isBlank()) {
			return true;
		}
		String regex = Stream.of(search.trim().split("", -1)).map(c -> c.equals("*") ? ".*" : c.equals("?") ? "." : Pattern.quote(c))
				.collect(Collectors.joining());
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).find();
	}

	/** The services of the code file of a namespace and kind, from its source. */
	public static List<Service> servicesOf(ServiceGroup.Type type, String namespace, String source) {
		if (type == ServiceGroup.Type.GLOOP || type == ServiceGroup.Type.FLUX) {
			return List.of(new Service(type, namespace, namespace, false, flowDocumentation(source)));
		}
		List<Service> services = new ArrayList<>();
		Matcher m = METHOD.matcher(source);
		while (m.find()) {
			String returnType = m.group(5);
			if (depth(source, m.start()) != 1 || m.group(4).contains("private") || NO_TYPES.contains(returnType)) {
				continue;
			}
			List<String> parameterTypes = new ArrayList<>();
			for (String parameter : splitParameters(m.group(7))) {
				String[] parts = parameter.trim().split("\\s+(?=[\\w$]+(\\s*=.*)?$)", 2);
				parameterTypes.add(parts.length == 2 ? type(parts[0].replaceFirst("^final\\s+", "")) : "java.lang.Object");
			}
			String name = type(returnType) + " " + namespace + "." + m.group(6) + "(" + String.join(", ", parameterTypes) + ")";
			services.add(new Service(type, namespace, name, m.group(3).contains("@Deprecated"), methodDocumentation(m.group(2))));
		}
		return services;
	}

	private static String type(String written) {
		return written.equals("def") ? "java.lang.Object" : written.trim();
	}

	private static int depth(String source, int end) {
		int depth = 0;
		for (int i = 0; i < end; i++) {
			char c = source.charAt(i);
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
		}
		return depth;
	}

	private static List<String> splitParameters(String parameters) {
		List<String> split = new ArrayList<>();
		int angle = 0;
		StringBuilder current = new StringBuilder();
		for (char c : parameters.toCharArray()) {
			angle += c == '<' ? 1 : c == '>' ? -1 : 0;
			if (c == ',' && angle == 0) {
				split.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		if (!current.toString().isBlank()) {
			split.add(current.toString());
		}
		return split;
	}

	private static Documentation methodDocumentation(String comment) {
		StringBuilder description = new StringBuilder();
		List<Documentation.Parameter> parameters = new ArrayList<>();
		if (comment != null) {
			for (String line : comment.split("\n")) {
				String text = line.trim().replaceFirst("^\\*\\s?", "");
				if (text.startsWith("@param ")) {
					String[] parts = text.substring(7).trim().split("\\s+", 2);
					parameters.add(new Documentation.Parameter(parts[0], parts.length > 1 ? parts[1] : ""));
				} else if (!text.startsWith("@") && parameters.isEmpty()) {
					description.append(text).append('\n');
				}
			}
		}
		return new Documentation(description.toString().trim(), parameters);
	}

	private static Documentation flowDocumentation(String source) {
		try {
			JsonNode json = MAPPER.readTree(source);
			List<Documentation.Parameter> parameters = new ArrayList<>();
			for (JsonNode input : json.path("input")) {
				parameters.add(new Documentation.Parameter(input.path("name").asText(), input.path("type").asText()
						+ (input.path("array").asBoolean() ? "[]" : "") + (input.hasNonNull("description") ? " - " + input.get("description").asText() : "")));
			}
			return new Documentation(json.path("description").asText(""), parameters);
		} catch (IOException e) {
			return new Documentation("", List.of());
		}
	}
}
