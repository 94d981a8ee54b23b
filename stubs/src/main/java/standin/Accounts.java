// Part of the server's stand-in: the server's users (users.json, seeded with admin/admin), groups
// (groups.json) and access tokens (tokens.json), in the server's state folder.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.toro.integrate.core.UserDisabledException;
import io.toro.integrate.core.access.AccessToken;
import io.toro.integrate.core.access.Group;
import io.toro.integrate.core.access.User;

public class Accounts {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;
	private final Path state;

	public Accounts(Path state) {
		this.state = state;
	}

	synchronized void seed() throws IOException {
		if (!Files.exists(state.resolve("users.json"))) {
			Files.createDirectories(state);
			write("users.json", List.of(record(User.builder().id(UUID.randomUUID().toString()).username("admin").password("admin")
					.displayName("Administrator").emailAddress("admin@localhost").enabled(true)
					.groups(List.of("administrators")).build())));
			write("groups.json", List.of("administrators"));
		}
	}

	/** The users as the server hands them out: without their passwords. */
	public synchronized List<User> users() {
		List<User> users = new ArrayList<>();
		for (User user : stored()) {
			users.add(user.toBuilder().password(null).build());
		}
		return users;
	}

	public Optional<User> user(String username) {
		return users().stream().filter(u -> u.username().equals(username)).findFirst();
	}

	private synchronized List<User> stored() {
		List<User> users = new ArrayList<>();
		for (Map<String, Object> r : read("users.json")) {
			users.add(toUser(r));
		}
		return users;
	}

	private Optional<User> stored(String username) {
		return stored().stream().filter(u -> u.username().equals(username)).findFirst();
	}

	/** Whether an enabled user has that password. */
	public boolean authenticate(String username, String password) {
		return stored(username).filter(User::enabled).filter(u -> u.password().equals(password)).isPresent();
	}

	/**
	 * Adds or (the same username) replaces a user from a User.toPayload() payload; an update without a
	 * password keeps the user's password. Answers the saved user without its password.
	 */
	@SuppressWarnings("unchecked")
	public synchronized User save(Object payload) {
		Map<String, Object> p = (Map<String, Object>) payload;
		String username = (String) p.get("username");
		if (username == null || username.isBlank()) {
			throw new IllegalArgumentException("A user needs a username");
		}
		User.Builder builder = stored(username).map(User::toBuilder).orElse(User.builder().id(UUID.randomUUID().toString()))
				.username(username).displayName((String) p.get("displayName")).emailAddress((String) p.get("emailAddress"))
				.enabled(!Boolean.FALSE.equals(p.get("enabled"))).groups((List<String>) p.getOrDefault("groups", List.of()));
		if (p.get("password") != null) {
			builder.password((String) p.get("password"));
		}
		User user = builder.build();
		if (user.password() == null || user.password().isEmpty()) {
			throw new IllegalArgumentException("User '" + username + "' needs a password");
		}
		put(user);
		return user.toBuilder().password(null).build();
	}

	public synchronized void delete(String username) {
		List<Map<String, Object>> records = read("users.json");
		records.removeIf(r -> username.equals(r.get("username")));
		write("users.json", records);
	}

	public synchronized void setEnabled(String username, boolean enabled) {
		put(existing(username).toBuilder().enabled(enabled).build());
	}

	public synchronized void changePassword(String username, String oldPassword, String newPassword) {
		User user = existing(username);
		if (oldPassword != null && !oldPassword.equals(user.password())) {
			throw new IllegalArgumentException("The old password of '" + username + "' is wrong");
		}
		put(user.toBuilder().password(newPassword).build());
	}

	public synchronized List<Group> groups() {
		List<Group> groups = new ArrayList<>();
		for (Object name : MAPPER.convertValue(readRaw("groups.json"), List.class)) {
			groups.add(group((String) name).orElseThrow());
		}
		return groups;
	}

	public Optional<Group> group(String name) {
		List<?> names = MAPPER.convertValue(readRaw("groups.json"), List.class);
		if (!names.contains(name)) {
			return Optional.empty();
		}
		List<User> members = new ArrayList<>();
		users().stream().filter(u -> u.groups().contains(name)).forEach(members::add);
		return Optional.of(Group.create(name, name, members));
	}

	public synchronized Group createGroup(String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("A group needs a name");
		}
		List<Object> names = new ArrayList<>(MAPPER.convertValue(readRaw("groups.json"), List.class));
		if (!names.contains(name)) {
			names.add(name);
			write("groups.json", names);
		}
		return group(name).orElseThrow();
	}

	public synchronized void deleteGroup(String name) {
		List<Object> names = new ArrayList<>(MAPPER.convertValue(readRaw("groups.json"), List.class));
		names.remove(name);
		write("groups.json", names);
		for (User user : stored()) {
			if (user.groups().contains(name)) {
				List<String> groups = new ArrayList<>(user.groups());
				groups.remove(name);
				put(user.toBuilder().groups(groups).build());
			}
		}
	}

	/** The user's current token, issued on first use; a disabled user gets none. */
	public synchronized AccessToken token(String username, boolean renew) {
		User user = existing(username);
		if (!user.enabled()) {
			throw new UserDisabledException("User '" + username + "' is disabled (500)");
		}
		Map<String, Object> tokens = readRaw("tokens.json") == null ? new LinkedHashMap<>()
				: MAPPER.convertValue(readRaw("tokens.json"), LinkedHashMap.class);
		@SuppressWarnings("unchecked")
		Map<String, Object> token = (Map<String, Object>) tokens.get(username);
		if (renew || token == null || ((Number) token.get("expiry")).longValue() < System.currentTimeMillis()) {
			long now = System.currentTimeMillis();
			token = Map.of("accessToken", UUID.randomUUID().toString(), "refreshToken", UUID.randomUUID().toString(), "expiry",
					now + TOKEN_LIFETIME);
			tokens.put(username, token);
			write("tokens.json", tokens);
			put(user.toBuilder().lastTokenIssuedDate(new Date(now)).tokenIssuedCounter(user.tokenIssuedCounter() + 1).build());
		}
		return new AccessToken((String) token.get("accessToken"), (String) token.get("refreshToken"),
				new Date(((Number) token.get("expiry")).longValue()));
	}

	/** The user a current access token was issued to. */
	@SuppressWarnings("unchecked")
	public synchronized Optional<String> userOfToken(String accessToken) {
		Object raw = readRaw("tokens.json");
		if (raw == null || accessToken == null || accessToken.isEmpty()) {
			return Optional.empty();
		}
		Map<String, Map<String, Object>> tokens = MAPPER.convertValue(raw, LinkedHashMap.class);
		return tokens.entrySet().stream().filter(e -> accessToken.equals(e.getValue().get("accessToken"))
				&& ((Number) e.getValue().get("expiry")).longValue() > System.currentTimeMillis()).map(Map.Entry::getKey).findFirst();
	}

	private User existing(String username) {
		return stored(username).orElseThrow(() -> new IllegalArgumentException("No user '" + username + "'"));
	}

	private void put(User user) {
		List<Map<String, Object>> records = read("users.json");
		records.removeIf(r -> user.username().equals(r.get("username")));
		records.add(record(user));
		write("users.json", records);
	}

	private static Map<String, Object> record(User user) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("id", user.id());
		r.put("username", user.username());
		r.put("password", user.password());
		r.put("displayName", user.displayName());
		r.put("emailAddress", user.emailAddress());
		r.put("enabled", user.enabled());
		r.put("groups", user.groups());
		r.put("lastTokenIssuedDate", user.lastTokenIssuedDate() == null ? null : user.lastTokenIssuedDate().getTime());
		r.put("tokenIssuedCounter", user.tokenIssuedCounter());
		return r;
	}

	@SuppressWarnings("unchecked")
	private static User toUser(Map<String, Object> r) {
		Number issued = (Number) r.get("lastTokenIssuedDate");
		return User.builder().id((String) r.get("id")).username((String) r.get("username")).password((String) r.get("password"))
				.displayName((String) r.get("displayName")).emailAddress((String) r.get("emailAddress"))
				.enabled(!Boolean.FALSE.equals(r.get("enabled"))).groups((List<String>) r.getOrDefault("groups", List.of()))
				.lastTokenIssuedDate(issued == null ? null : new Date(issued.longValue()))
				.tokenIssuedCounter(r.get("tokenIssuedCounter") == null ? 0 : ((Number) r.get("tokenIssuedCounter")).intValue())
				.build();
	}

	private List<Map<String, Object>> read(String file) {
		Object raw = readRaw(file);
		return raw == null ? new ArrayList<>()
				: MAPPER.convertValue(raw, TypeFactory.defaultInstance().constructCollectionType(List.class, Map.class));
	}

	private Object readRaw(String file) {
		try {
			Path path = state.resolve(file);
			return Files.exists(path) ? MAPPER.readValue(path.toFile(), Object.class) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(String file, Object value) {
		try {
			MAPPER.writeValue(state.resolve(file).toFile(), value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
