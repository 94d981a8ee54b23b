// Part of the server's stand-in: the older generation of its client APIs (io.toro.martini: throttling
// and monitoring rules, invoke permissions, service validation), over the same server state as the
// current one. Monitoring rules are the records of monitoring-rules.json that MonitorRules keeps (id, name,
// description, enabled, priority, invocableService, cost, matcher: userFilter, users, groups, packages,
// services, urlPatterns), with this generation's filter kind and endpoint names and types kept by rule id
// in monitoring-rule-filters.json;
// throttling rules are records of the same shape in <state>/throttling-rules.json, with their rolling or
// calendar limits. Invoke permissions are the access-control records the Invoke Permissions page edits.
package standin;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.invocation.AccessControl;
import io.toro.martini.invocation.InvocableServiceApi;
import io.toro.martini.invocation.ServiceGroup;
import io.toro.martini.invocation.ServiceValidateParam;
import io.toro.martini.monitor.AbstractApiRuleMetadata;
import io.toro.martini.monitor.EndpointFilterRuleMetadata;
import io.toro.martini.monitor.FilterRuleMetadata;
import io.toro.martini.monitor.GenericFilterMetadata;
import io.toro.martini.monitor.HttpFilterRuleMetadata;
import io.toro.martini.monitor.MonitorApi;
import io.toro.martini.monitor.MonitorRuleMetadata;
import io.toro.martini.monitor.UserFilter;
import io.toro.martini.throttling.CalendarInvocationRule;
import io.toro.martini.throttling.ChronoPeriodDuration;
import io.toro.martini.throttling.InvocationRule;
import io.toro.martini.throttling.RollingInvocationRule;
import io.toro.martini.throttling.ThrottlingApi;
import io.toro.martini.throttling.ThrottlingRuleMetadata;

public final class OlderGenerationApis {
	static final String THROTTLING = "throttling-rules.json";
	static final String MONITORING = "monitoring-rules.json";
	/** This generation's own fields of the monitoring rules, by rule id: the newer generation rewrites the rules without them. */
	static final String MONITORING_FILTERS = "monitoring-rule-filters.json";
	private static final List<String> FILTER_KEYS = List.of("filter", "endpointNames", "endpointTypes");

	private OlderGenerationApis() {
	}

	/** The API of that type of a running server. */
	@SuppressWarnings("unchecked")
	public static <T> T create(StandInServer server, Class<T> type) {
		if (type == ThrottlingApi.class) {
			return (T) new ThrottlingApi() {
				@Override
				public Page<ThrottlingRuleMetadata> getRules(Pageable pageable) {
					return Page.of(read(server, THROTTLING, OlderGenerationApis::throttlingRule), pageable);
				}

				@Override
				public ThrottlingRuleMetadata saveRule(ThrottlingRuleMetadata rule) {
					return throttlingRule(save(server, THROTTLING, rule, r -> {
						Map<String, Object> limits = new LinkedHashMap<>();
						InvocationRule invocation = rule.getInvocationRule();
						if (invocation instanceof CalendarInvocationRule) {
							((CalendarInvocationRule) invocation).getInvocationLimits().forEach((u, l) -> limits.put(u.name(), l));
							r.put("calendar", limits);
							r.remove("rolling");
						} else {
							((RollingInvocationRule) invocation).getInvocationLimits().forEach((p, l) -> {
								Map.Entry<ChronoUnit, Long> unit = p.toChronoUnits().entrySet().iterator().next();
								limits.put(unit.getValue() + " " + unit.getKey().name(), l);
							});
							r.put("rolling", limits);
							r.remove("calendar");
						}
					}));
				}

				@Override
				public void deleteRules(String... names) {
					delete(server, THROTTLING, names);
				}
			};
		}
		if (type == MonitorApi.class) {
			return (T) new MonitorApi() {
				@Override
				public Page<MonitorRuleMetadata> getRules(Pageable pageable) {
					return Page.of(read(server, MONITORING, OlderGenerationApis::monitorRule), pageable);
				}

				@Override
				public MonitorRuleMetadata saveRule(MonitorRuleMetadata rule) {
					return monitorRule(save(server, MONITORING, rule, r -> r.put("cost", rule.getCost())));
				}

				@Override
				public void deleteRules(String... names) {
					delete(server, MONITORING, names);
				}
			};
		}
		if (type == InvocableServiceApi.class) {
			return (T) new InvocableServiceApi() {
				@Override
				public AccessControl getAccessControl(ServiceGroup group) {
					checkRunning(server);
					Map<String, List<String>> stored = server.accessControl(key(group));
					return AccessControl.builder().users(stored.get("users")).groups(stored.get("groups")).build();
				}

				@Override
				public void saveAccessControl(ServiceGroup group, AccessControl accessControl) {
					checkRunning(server);
					server.setAccessControl(key(group), Map.of("users", accessControl.users(), "groups", accessControl.groups()));
					server.getLog().write("INFO", "access", "Invoke permissions of " + key(group) + " saved");
				}

				@Override
				public CompletableFuture<Map<String, Boolean>> validateAsync(String packageName, ServiceValidateParam param) {
					return CompletableFuture.supplyAsync(() -> {
						checkRunning(server);
						Map<String, Boolean> result = new LinkedHashMap<>();
						param.services().forEach(service -> result.put(service, exists(server.getHome().resolve(packageName), service)));
						return result;
					});
				}
			};
		}
		throw new IllegalArgumentException("No Integrate API of type " + type.getName());
	}

	private static String key(ServiceGroup group) {
		return group.packageName() + ":" + group.type() + ":" + group.name();
	}

	/** A service "[package://]a.b.Class[.method]" exists when its code file is in the package's code folder. */
	private static boolean exists(Path packageFolder, String service) {
		String name = service.contains("://") ? service.substring(service.indexOf("://") + 3) : service;
		Path code = packageFolder.resolve("code");
		for (String candidate = name; !candidate.isEmpty(); candidate = candidate.contains(".")
				? candidate.substring(0, candidate.lastIndexOf('.')) : "") {
			Path base = code.resolve(candidate.replace('.', '/'));
			try (var files = Files.list(base.getParent() == null ? code : base.getParent())) {
				String file = base.getFileName().toString();
				if (files.anyMatch(f -> f.getFileName().toString().startsWith(file + "."))) {
					return true;
				}
			} catch (Exception e) {
				// no such folder: try the enclosing name
			}
		}
		return false;
	}

	private static void checkRunning(StandInServer server) {
		if (!server.isRunning()) {
			throw new IllegalStateException("The Integrate instance on port " + server.getPort() + " is not running");
		}
	}

	private static <T> List<T> read(StandInServer server, String file, Function<Map<String, Object>, T> convert) {
		checkRunning(server);
		List<Map<String, Object>> records = server.records(file);
		if (MONITORING.equals(file)) {
			Map<String, Map<String, Object>> filters = server.records(MONITORING_FILTERS).stream()
					.collect(Collectors.toMap(OlderGenerationApis::id, f -> f, (a, b) -> b));
			records.forEach(r -> FILTER_KEYS.forEach(k -> r.putIfAbsent(k, filters.getOrDefault(id(r), Map.of()).get(k))));
		}
		return records.stream().map(convert).collect(Collectors.toList());
	}

	/** Writes the rule's fields into its record (a new one without an id), keeping the record's other fields. */
	private static Map<String, Object> save(StandInServer server, String file, AbstractApiRuleMetadata rule,
			java.util.function.Consumer<Map<String, Object>> own) {
		checkRunning(server);
		if (rule.getName() == null || rule.getName().isBlank()) {
			throw new IllegalArgumentException("A rule needs a name");
		}
		synchronized (server) {
			List<Map<String, Object>> records = server.records(file);
			Map<String, Object> record = records.stream().filter(r -> rule.getId() != null && rule.getId().equals(id(r)))
					.findFirst().orElse(null);
			if (record == null) {
				if (records.stream().anyMatch(r -> rule.getName().equals(r.get("name")))) {
					throw new IllegalArgumentException("A rule named '" + rule.getName() + "' already exists");
				}
				record = new LinkedHashMap<>();
				record.put("id", UUID.randomUUID().toString());
				records.add(record);
			}
			record.put("id", id(record));
			record.put("name", rule.getName());
			record.put("description", rule.getDescription() == null ? "" : rule.getDescription());
			record.put("enabled", rule.isEnabled());
			record.put("priority", rule.getPriority());
			record.put("invocableService", rule.getInvokeService() == null ? "" : rule.getInvokeService());
			FilterRuleMetadata filter = rule.getFilterRuleMetadata();
			Map<String, Object> matcher = new LinkedHashMap<>();
			matcher.put("userFilter", filter.getUserFilter() == UserFilter.USERS ? "INTEGRATE_USERS" : filter.getUserFilter().name());
			matcher.put("users", sorted(filter.getWatchedUsers()));
			matcher.put("groups", sorted(filter.getWatchedUserGroups()));
			matcher.put("packages", sorted(filter.getWatchedPackages()));
			matcher.put("services", sorted(filter.getWatchedServices()));
			matcher.put("urlPatterns", filter instanceof HttpFilterRuleMetadata ? sorted(((HttpFilterRuleMetadata) filter).getWatchedUrlPatterns()) : List.of());
			record.put("matcher", matcher);
			record.put("filter", filter instanceof EndpointFilterRuleMetadata ? "ENDPOINT" : filter instanceof HttpFilterRuleMetadata ? "HTTP" : "GENERIC");
			record.put("endpointNames", filter instanceof EndpointFilterRuleMetadata ? sorted(((EndpointFilterRuleMetadata) filter).getWatchedEndpointNames()) : List.of());
			record.put("endpointTypes", filter instanceof EndpointFilterRuleMetadata ? sorted(((EndpointFilterRuleMetadata) filter).getWatchedEndpointTypes()) : List.of());
			record.remove("users");
			own.accept(record);
			if (MONITORING.equals(file)) {
				Map<String, Object> kept = new LinkedHashMap<>(Map.of("id", id(record)));
				for (String key : FILTER_KEYS) {
					kept.put(key, record.remove(key));
				}
				List<Map<String, Object>> filters = server.records(MONITORING_FILTERS);
				filters.removeIf(f -> kept.get("id").equals(id(f)));
				filters.add(kept);
				server.setRecords(MONITORING_FILTERS, filters);
				server.setRecords(file, records);
				record.putAll(kept);
			} else {
				server.setRecords(file, records);
			}
			server.getLog().write("INFO", "rules", "Rule '" + rule.getName() + "' saved in " + file);
			return record;
		}
	}

	private static void delete(StandInServer server, String file, String... names) {
		checkRunning(server);
		synchronized (server) {
			List<Map<String, Object>> records = server.records(file);
			records.removeIf(r -> Arrays.asList(names).contains(r.get("name")));
			server.setRecords(file, records);
			if (MONITORING.equals(file)) {
				Set<String> kept = records.stream().map(OlderGenerationApis::id).collect(Collectors.toSet());
				List<Map<String, Object>> filters = server.records(MONITORING_FILTERS);
				filters.removeIf(f -> !kept.contains(id(f)));
				server.setRecords(MONITORING_FILTERS, filters);
			}
			server.getLog().write("INFO", "rules", "Rules " + Arrays.toString(names) + " deleted from " + file);
		}
	}

	private static List<String> sorted(Set<String> values) {
		return values.stream().sorted().collect(Collectors.toList());
	}

	private static String id(Map<String, Object> record) {
		return record.get("id") != null ? (String) record.get("id") : (String) record.get("name");
	}

	@SuppressWarnings("unchecked")
	private static Set<String> set(Map<String, Object> record, String key) {
		Object value = record.get(key);
		return value instanceof List ? new LinkedHashSet<>((List<String>) value) : new LinkedHashSet<>();
	}

	/**
	 * The rule's common fields from its record. A record without a matcher (a name and users) watches those
	 * Integrate users; one without a filter kind (written by the newer generation) is an HTTP filter when it
	 * has URL patterns, an endpoint filter when it names endpoints.
	 */
	@SuppressWarnings("unchecked")
	private static <B extends AbstractApiRuleMetadata.Builder<B>> B common(B builder, Map<String, Object> r) {
		builder.id(id(r));
		// the records keep a missing description as "" (the newer generation's rules always have one)
		builder.description(r.get("description") == null || ((String) r.get("description")).isBlank() ? null : (String) r.get("description"));
		builder.priority(r.get("priority") instanceof Number ? ((Number) r.get("priority")).intValue() : 0);
		builder.invokeService(r.get("invocableService") == null ? "" : (String) r.get("invocableService"));
		if (!Boolean.FALSE.equals(r.get("enabled"))) {
			builder.enable();
		}
		Map<String, Object> matcher = r.get("matcher") instanceof Map ? (Map<String, Object>) r.get("matcher")
				: Map.of("userFilter", "INTEGRATE_USERS", "users", r.getOrDefault("users", List.of()));
		Object kind = r.get("filter");
		if (kind == null) {
			kind = !set(r, "endpointNames").isEmpty() || !set(r, "endpointTypes").isEmpty() ? "ENDPOINT"
					: !set(matcher, "urlPatterns").isEmpty() ? "HTTP" : "GENERIC";
		}
		FilterRuleMetadata.Builder<?> filter;
		if ("ENDPOINT".equals(kind)) {
			filter = new EndpointFilterRuleMetadata.Builder().watchedEndpointNames(set(r, "endpointNames")).watchedEndpointTypes(set(r, "endpointTypes"));
		} else if ("HTTP".equals(kind)) {
			filter = new HttpFilterRuleMetadata.Builder().watchedUrlPatterns(set(matcher, "urlPatterns"));
		} else {
			filter = new GenericFilterMetadata.Builder();
		}
		Object userFilter = matcher.getOrDefault("userFilter", "EVERYONE");
		filter.userFilter("INTEGRATE_USERS".equals(userFilter) ? UserFilter.USERS : UserFilter.valueOf((String) userFilter));
		filter.watchedPackages(set(matcher, "packages")).watchedServices(set(matcher, "services")).watchedUsers(set(matcher, "users"))
				.watchedUserGroups(set(matcher, "groups"));
		builder.filterRuleMetadata(filter.build());
		return builder;
	}

	@SuppressWarnings("unchecked")
	static ThrottlingRuleMetadata throttlingRule(Map<String, Object> r) {
		InvocationRule invocation;
		if (r.get("calendar") instanceof Map) {
			Map<ChronoUnit, Long> limits = new LinkedHashMap<>();
			((Map<String, Number>) r.get("calendar")).forEach((u, l) -> limits.put(ChronoUnit.valueOf(u), l.longValue()));
			invocation = new CalendarInvocationRule(limits);
		} else {
			Map<ChronoPeriodDuration, Long> limits = new LinkedHashMap<>();
			((Map<String, Number>) r.getOrDefault("rolling", Map.of())).forEach((p, l) -> {
				String[] period = p.split(" ");
				limits.put(ChronoPeriodDuration.of(Long.parseLong(period[0]), ChronoUnit.valueOf(period[1])), l.longValue());
			});
			invocation = new RollingInvocationRule(limits);
		}
		return common(new ThrottlingRuleMetadata.Builder((String) r.get("name"), invocation), r).build();
	}

	static MonitorRuleMetadata monitorRule(Map<String, Object> r) {
		BigDecimal cost = r.get("cost") == null ? BigDecimal.ZERO : new BigDecimal(r.get("cost").toString());
		return common(new MonitorRuleMetadata.Builder((String) r.get("name"), cost), r).build();
	}
}
