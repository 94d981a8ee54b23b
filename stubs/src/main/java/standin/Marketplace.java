// Part of the server's stand-in: the marketplace as an instance reaches it (a small working
// replacement for the online store). Its catalog is market/items.json of this bundle, each item's files
// under market/<name>/. Installing copies those files into the instance's tree: a package as the package
// folder <name> (with the packages it depends on when asked), a script into the code folder of a
// package, an API schema into a folder of a package or as a new package of its name.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.ApiSchemaInstallConfig;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.IntegratePackageInstallConfig;
import io.toro.marketplace.ScriptInstallConfig;
import io.toro.marketplace.core.market.MarketItem;

final class Marketplace {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Map<String, MarketItem> items = new LinkedHashMap<>();
	private final Map<String, List<String>> files = new LinkedHashMap<>();

	Marketplace() {
		try (InputStream in = Marketplace.class.getResourceAsStream("/market/items.json")) {
			List<Map<String, Object>> entries = MAPPER.readValue(in, new TypeReference<List<Map<String, Object>>>() {
			});
			for (Map<String, Object> entry : entries) {
				item(entry, entries);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private MarketItem item(Map<String, Object> entry, List<Map<String, Object>> entries) {
		String name = (String) entry.get("name");
		if (!items.containsKey(name)) {
			List<MarketItem> dependencies = ((List<String>) entry.getOrDefault("dependencies", List.of())).stream()
					.map(d -> item(entries.stream().filter(e -> d.equals(e.get("name"))).findFirst().orElseThrow(), entries))
					.collect(Collectors.toList());
			Number published = (Number) entry.get("publishDate");
			items.put(name, new MarketItem(name, MarketItem.Type.valueOf((String) entry.get("type")), (String) entry.get("version"),
					(String) entry.get("author"), (String) entry.get("description"), published == null ? null : published.longValue(),
					null, dependencies));
			files.put(name, (List<String>) entry.get("files"));
		}
		return items.get(name);
	}

	Page<MarketItem> search(String keyword, MarketItem.Type type, Pageable pageable) {
		String text = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
		List<MarketItem> found = items.values().stream()
				.filter(i -> type == null || type == MarketItem.Type.UNRECOGNIZED || i.type() == type)
				.filter(i -> i.name().toLowerCase(Locale.ROOT).contains(text)
						|| (i.description() != null && i.description().toLowerCase(Locale.ROOT).contains(text)))
				.sorted(Comparator.comparing(MarketItem::name, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
		return Page.of(found, pageable);
	}

	/** Installs into an instance's tree; a package without options comes with its dependencies. */
	void install(Path home, MarketItem item, InstallConfig config) {
		try {
			switch (item.type()) {
			case INTEGRATE_PACKAGE:
				copy(item, home.resolve(item.name()));
				if (config == null || ((IntegratePackageInstallConfig) config).installDependencies()) {
					for (MarketItem dependency : item.dependencies()) {
						install(home, dependency, config);
					}
				}
				break;
			case SCRIPT:
				copy(item, home.resolve(packageOf(config == null ? null : ((ScriptInstallConfig) config).destinationPackage())).resolve("code"));
				break;
			case API_SCHEMA:
				ApiSchemaInstallConfig schema = (ApiSchemaInstallConfig) config;
				String folder = schema == null ? "code" : schema.destinationPath().replaceFirst("^/+", "");
				if (schema == null || schema.destinationPackage().isEmpty()) {
					// a new package of the item's name
					Path descriptor = home.resolve(item.name()).resolve("package.xml");
					Files.createDirectories(descriptor.getParent());
					Files.writeString(descriptor, "<package name=\"" + item.name() + "\" version=\"" + item.version() + "\" state=\"STARTED\"/>\n");
					copy(item, descriptor.getParent().resolve(folder));
				} else {
					copy(item, home.resolve(schema.destinationPackage()).resolve(folder));
				}
				break;
			default:
				throw new IllegalArgumentException("Cannot install " + item.name());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String packageOf(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("No package to install into");
		}
		return name;
	}

	private void copy(MarketItem item, Path target) throws IOException {
		for (String file : files.get(item.name())) {
			Path to = target.resolve(file);
			Files.createDirectories(to.getParent());
			try (InputStream in = Marketplace.class.getResourceAsStream("/market/" + item.name() + "/" + file)) {
				Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
