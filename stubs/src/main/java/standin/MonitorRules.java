// Part of the server's stand-in: the server's monitoring rules, kept in <state>/monitoring-rules.json
// (one record a rule, its fields as the rule has them; a record of only a name and users, as the first
// seed wrote, reads as a rule of those Integrate users). A rule applies to a user when its user filter
// is EVERYONE, or INTEGRATE_USERS and the user or one of the user's groups is named (naming none names
// all Integrate users).
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.integrate.core.access.User;
import io.toro.integrate.core.monitor.Rule;
import io.toro.integrate.core.monitor.Rule.Matcher.UserFilter;

public class MonitorRules {
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final Path file;

	public MonitorRules(Path state) {
		this.file = state.resolve("monitoring-rules.json");
	}

	public synchronized void seed() {
		if (!Files.exists(file)) {
			write(List.of(Rule.builder().id(UUID.randomUUID().toString()).name("Audit administrators").description("Records the administrators' calls")
					.enabled(true).limit(Rule.Limit.builder().dateType(Rule.Limit.DateType.ROLLING).build())
					.matcher(Rule.Matcher.builder().userFilter(UserFilter.INTEGRATE_USERS).users(List.of("admin")).build()).build()));
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized List<Rule> all() {
		try {
			List<Rule> rules = new ArrayList<>();
			List<Map<String, Object>> records = Files.exists(file) ? MAPPER.readValue(file.toFile(), List.class) : List.of();
			for (Map<String, Object> record : records) {
				Map<String, Object> r = new LinkedHashMap<>(record);
				r.putIfAbsent("id", r.get("name"));
				if (!r.containsKey("matcher")) {
					r.put("matcher", Map.of("userFilter", "INTEGRATE_USERS", "users", r.getOrDefault("users", List.of())));
				}
				rules.add(MAPPER.convertValue(r, Rule.class));
			}
			return rules;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Replaces the rule of the same id, or adds it (with a new id when it has none). */
	public synchronized Rule save(Rule rule) {
		Rule saved = rule.id() == null ? rule.toBuilder().id(UUID.randomUUID().toString()).build() : rule;
		List<Rule> rules = all();
		int index = rules.stream().map(Rule::id).collect(Collectors.toList()).indexOf(saved.id());
		if (index < 0) {
			rules.add(saved);
		} else {
			rules.set(index, saved);
		}
		write(rules);
		return saved;
	}

	public synchronized void delete(String id) {
		List<Rule> rules = all();
		if (!rules.removeIf(r -> r.id().equals(id))) {
			throw new IllegalArgumentException("No monitoring rule of id " + id);
		}
		write(rules);
	}

	public List<Rule> forUser(User user) {
		return all().stream().filter(rule -> appliesTo(rule.matcher(), user)).collect(Collectors.toList());
	}

	private static boolean appliesTo(Rule.Matcher matcher, User user) {
		if (matcher.userFilter() == UserFilter.EVERYONE) {
			return true;
		}
		if (matcher.userFilter() != UserFilter.INTEGRATE_USERS) {
			return false;
		}
		return matcher.users().isEmpty() && matcher.groups().isEmpty() || matcher.users().contains(user.username())
				|| user.groups().stream().anyMatch(matcher.groups()::contains);
	}

	private void write(List<Rule> rules) {
		try {
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), rules);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
