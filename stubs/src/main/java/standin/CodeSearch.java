// Part of the server's stand-in: searching the code files of a server's tree (*.groovy, *.gloop,
// *.flux, *.model), for a text or for the places that name a namespace.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.toro.integrate.core.search.CodeSearchParam;
import io.toro.integrate.core.search.code.Marker;
import io.toro.integrate.core.search.code.Position;
import io.toro.integrate.core.search.code.ReferenceSearchResult;
import io.toro.integrate.core.search.code.TextSearchResult;

public class CodeSearch {
	private static final List<String> CODE_TYPES = List.of("groovy", "gloop", "flux", "model");
	private final Path home;

	public CodeSearch(Path home) {
		this.home = home;
	}

	public TextSearchResult searchText(String text, CodeSearchParam param) {
		Pattern pattern = Pattern.compile(Pattern.quote(text), param.caseSensitive() ? 0 : Pattern.CASE_INSENSITIVE);
		List<TextSearchResult.Match> matches = new ArrayList<>();
		for (Path file : files(param.contentTypes())) {
			List<TextSearchResult.Match.Entry> entries = new ArrayList<>();
			List<String> lines = lines(file);
			for (int i = 0; i < lines.size(); i++) {
				Matcher matcher = pattern.matcher(lines.get(i));
				while (matcher.find()) {
					Marker line = new Marker(i + 1, lines.get(i), matcher.start() + 1, matcher.end() + 1);
					entries.add(new TextSearchResult.Match.Entry(List.of(line),
							new Marker(matcher.start() + 1, matcher.group(), matcher.start() + 1, matcher.end() + 1)));
				}
			}
			if (!entries.isEmpty()) {
				matches.add(new TextSearchResult.Match(location(file), type(file), entries));
			}
		}
		return new TextSearchResult(matches);
	}

	/** The places that name the namespace, whole, outside the file that declares it. */
	public ReferenceSearchResult searchReference(String namespace, List<String> contentTypes) {
		Pattern pattern = Pattern.compile("(?<![\\w.])" + Pattern.quote(namespace) + "(?![\\w])");
		String declaration = namespace.replace('.', '/');
		List<ReferenceSearchResult.Match> matches = new ArrayList<>();
		for (Path file : files(List.of())) {
			String location = location(file);
			if (location.matches("[^/]+/code/" + Pattern.quote(declaration) + "\\.[^/.]+")) {
				continue;
			}
			List<ReferenceSearchResult.Match.Entry> entries = new ArrayList<>();
			List<String> lines = lines(file);
			for (int i = 0; i < lines.size(); i++) {
				Matcher matcher = pattern.matcher(lines.get(i));
				while (matcher.find()) {
					entries.add(new ReferenceSearchResult.Match.Entry(Position.create(i + 1, matcher.start() + 1),
							Position.create(i + 1, matcher.end() + 1)));
				}
			}
			if (!entries.isEmpty()) {
				matches.add(new ReferenceSearchResult.Match(location, type(file), entries));
			}
		}
		return new ReferenceSearchResult(matches);
	}

	private List<Path> files(List<String> types) {
		List<String> wanted = types.isEmpty() ? CODE_TYPES : types;
		try (Stream<Path> paths = Files.walk(home)) {
			return paths.filter(Files::isRegularFile).filter(p -> wanted.contains(type(p))).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String location(Path file) {
		return home.relativize(file).toString().replace('\\', '/');
	}

	private static String type(Path file) {
		String name = file.getFileName().toString();
		return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
	}

	private static List<String> lines(Path file) {
		try {
			return Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return List.of();
		}
	}
}
