// Part of the server's stand-in: the typed client APIs of one instance, computed from its server's state
// and signed in as the instance's active user.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.AccessToken;
import io.toro.integrate.core.access.Group;
import io.toro.integrate.core.access.PasswordChangePayload;
import io.toro.integrate.core.access.User;
import io.toro.integrate.core.auth.SessionApi;
import io.toro.integrate.core.broker.BrokerApi;
import io.toro.integrate.core.broker.Destination;
import io.toro.integrate.core.deployment.RemoteServer;
import io.toro.integrate.core.deployment.RemoteServerApi;
import io.toro.integrate.core.deployment.RemoteServerSearchParam;
import io.toro.integrate.core.fs.FileSystemApi;
import io.toro.integrate.core.fs.PathListing;
import io.toro.integrate.core.monitor.MonitorApi;
import io.toro.integrate.core.monitor.Rule;
import io.toro.integrate.core.search.CodeSearchApi;
import io.toro.integrate.core.search.CodeSearchParam;
import io.toro.integrate.core.search.code.ReferenceSearchResult;
import io.toro.integrate.core.search.code.TextSearchResult;
import io.toro.integrate.core.system.SystemApi;
import io.toro.integrate.marketplace.MarketplaceApi;
import io.toro.integrate.core.invocation.AccessControl;
import io.toro.integrate.core.invocation.InvocableServiceApi;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invocation.ServiceGroupSearchParam;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.integrate.logging.Logger;

public class ApiFactory implements IntegrateApiFactory {
	/** The one marketplace every instance reaches. */
	private static final Marketplace MARKETPLACE = new Marketplace();
	private final StandInServer server;
	private final IntegrateUser user;

	public ApiFactory(StandInServer server, IntegrateUser user) {
		this.server = server;
		this.user = user;
	}

	private void checkRunning() {
		if (!server.isRunning()) {
			throw new IllegalStateException("The Integrate instance on port " + server.getPort() + " is not running");
		}
	}

	@Override
	public InvocableServiceApi getInvocableServiceApi() {
		return new InvocableServiceApi() {
			@Override
			public CompletableFuture<AccessControl> getAccessControlAsync(ServiceGroup group) {
				return call(() -> {
					Map<String, List<String>> stored = server.accessControl(key(group));
					return AccessControl.builder().users(stored.get("users")).groups(stored.get("groups")).build();
				});
			}

			@Override
			public CompletableFuture<AccessControl> saveAccessControlAsync(ServiceGroup group, AccessControl accessControl) {
				return call(() -> {
					server.setAccessControl(key(group), Map.of("users", accessControl.users(), "groups", accessControl.groups()));
					server.getLog().write("INFO", "access", "Invoke permissions of " + key(group) + " saved");
					return accessControl;
				});
			}

			@Override
			public CompletableFuture<Page<ServiceGroup>> getServiceGroupsAsync(String packageName, ServiceGroupSearchParam param, Pageable pageable) {
				return call(() -> new Services(server.getHome()).groups(packageName, param, pageable));
			}

			private String key(ServiceGroup group) {
				return group.packageName() + ":" + group.type() + ":" + group.name();
			}
		};
	}

	@Override
	public MarketplaceApi getMarketplaceApi() {
		return new MarketplaceApi() {
			@Override
			public CompletableFuture<Page<MarketItem>> searchItemsAsync(String keyword, MarketItem.Type type, Pageable pageable) {
				return CompletableFuture.supplyAsync(() -> {
					checkRunning();
					return MARKETPLACE.search(keyword, type, pageable);
				});
			}

			@Override
			public void installItem(MarketItem item) {
				installItem(item, null);
			}

			@Override
			public void installItem(MarketItem item, InstallConfig config) {
				checkRunning();
				MARKETPLACE.install(server.getHome(), item, config);
			}
		};
	}

	@Override
	public BrokerApi getBrokerApi() {
		return new BrokerApi() {
			@Override
			public CompletableFuture<List<Destination>> getDestinationsAsync() {
				return CompletableFuture.supplyAsync(() -> {
					checkRunning();
					return server.destinations().stream().map(Destination::create).collect(Collectors.toList());
				});
			}

			@Override
			public CompletableFuture<Void> sendStringAsync(Destination destination, String content) {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					server.deliver(destination.qualifiedName(), "text", content);
				});
			}

			@Override
			public CompletableFuture<Void> sendObjectAsync(Destination destination, InputStream content) {
				try {
					String bytes = Base64.getEncoder().encodeToString(content.readAllBytes());
					return CompletableFuture.runAsync(() -> {
						checkRunning();
						server.deliver(destination.qualifiedName(), "bytes", bytes);
					});
				} catch (IOException e) {
					return CompletableFuture.failedFuture(e);
				}
			}
		};
	}

	@Override
	public RemoteServerApi getRemoteServerApi() {
		return new RemoteServerApi() {
			@Override
			public CompletableFuture<List<RemoteServer>> getRemoteServersAsync(RemoteServerSearchParam param) {
				return CompletableFuture.supplyAsync(() -> {
					checkRunning();
					return server.remoteServers().stream().map(r -> RemoteServer.create(r.get("name"), URI.create(r.get("uri"))))
							.filter(param::matches).collect(Collectors.toList());
				});
			}

			@Override
			public CompletableFuture<Void> registerRemoteServerAsync(RemoteServer remote) {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					List<Map<String, String>> servers = server.remoteServers();
					servers.removeIf(r -> r.get("name").equals(remote.name()));
					servers.add(Map.of("name", remote.name(), "uri", remote.uri().toString()));
					server.setRemoteServers(servers);
					server.getLog().write("INFO", "deployment", "Remote server '" + remote.name() + "' registered at " + remote.uri());
				});
			}

			@Override
			public CompletableFuture<Void> deleteRemoteServerAsync(RemoteServer remote) {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					List<Map<String, String>> servers = server.remoteServers();
					servers.removeIf(r -> r.get("name").equals(remote.name()));
					server.setRemoteServers(servers);
					server.getLog().write("INFO", "deployment", "Remote server '" + remote.name() + "' removed");
				});
			}
		};
	}

	/** The server's machine is this one: its directories are listed. */
	@Override
	public FileSystemApi getFileSystemApi() {
		return (path, directoriesOnly, showHidden) -> CompletableFuture.supplyAsync(() -> {
			checkRunning();
			File[] files = new File(path).listFiles();
			List<String> children = files == null ? new ArrayList<>()
					: Arrays.stream(files).filter(f -> !directoriesOnly || f.isDirectory()).filter(f -> showHidden || !f.isHidden())
							.map(File::getName).sorted().collect(Collectors.toList());
			return new PathListing(children);
		});
	}

	@Override
	public AccessControlApi getAccessControlApi() {
		Accounts accounts = server.getAccounts();
		return new AccessControlApi() {
			@Override
			public Page<User> getUsers(Pageable pageable) {
				checkRunning();
				return Page.of(accounts.users(), pageable);
			}

			@Override
			public CompletableFuture<User> getUserByUsernameAsync(String username) {
				return call(() -> accounts.user(username).orElse(null));
			}

			@Override
			public CompletableFuture<User> saveUserAsync(Object payload) {
				return call(() -> log(accounts.save(payload), "User '%s' saved"));
			}

			@Override
			public CompletableFuture<User> updateUserAsync(String username, Object payload) {
				return call(() -> log(accounts.save(payload), "User '%s' updated"));
			}

			@Override
			public CompletableFuture<Void> deleteByUsernameAsync(String username) {
				return call(() -> {
					accounts.delete(username);
					server.getLog().write("INFO", "access", "User '" + username + "' deleted");
					return null;
				});
			}

			@Override
			public CompletableFuture<Void> enableUserAsync(String username) {
				return call(() -> {
					accounts.setEnabled(username, true);
					return null;
				});
			}

			@Override
			public CompletableFuture<Void> changeUserPasswordAsync(String username, PasswordChangePayload payload) {
				return call(() -> {
					accounts.changePassword(username, payload.oldPassword(), payload.newPassword());
					return null;
				});
			}

			@Override
			public Page<Group> getGroups(Pageable pageable) {
				checkRunning();
				return Page.of(accounts.groups(), pageable);
			}

			@Override
			public CompletableFuture<Group> getGroupAsync(String name) {
				return call(() -> accounts.group(name).orElse(null));
			}

			@Override
			public CompletableFuture<Group> createGroupAsync(String name) {
				return call(() -> accounts.createGroup(name));
			}

			@Override
			public CompletableFuture<Void> deleteGroupAsync(String name) {
				return call(() -> {
					accounts.deleteGroup(name);
					return null;
				});
			}

			@Override
			public CompletableFuture<AccessToken> getUserTokenAsync(String username) {
				return call(() -> accounts.token(username, false));
			}

			@Override
			public AccessToken getUserToken(String username) {
				checkRunning();
				return accounts.token(username, false);
			}

			@Override
			public CompletableFuture<AccessToken> generateAccessTokenAsync(String username) {
				return call(() -> accounts.token(username, true));
			}
		};
	}

	@Override
	public MonitorApi getMonitorApi() {
		MonitorRules rules = server.getMonitorRules();
		return new MonitorApi() {
			@Override
			public CompletableFuture<Page<Rule>> getRulesByUserAsync(User user, Pageable pageable) {
				return call(() -> Page.of(rules.forUser(user), pageable));
			}

			@Override
			public List<Rule> getRules() {
				checkRunning();
				return rules.all();
			}

			@Override
			public Rule saveRule(Rule rule) {
				checkRunning();
				Rule saved = rules.save(rule);
				server.getLog().write("INFO", "monitor", "Monitoring rule '" + saved.name() + "' saved");
				return saved;
			}

			@Override
			public void deleteRuleById(String id) {
				checkRunning();
				rules.delete(id);
				server.getLog().write("INFO", "monitor", "Monitoring rule " + id + " deleted");
			}
		};
	}

	private User log(User user, String message) {
		server.getLog().write("INFO", "access", String.format(message, user.username()));
		return user;
	}

	/** The work, done asynchronously while the server runs. */
	private <T> CompletableFuture<T> call(java.util.function.Supplier<T> work) {
		return CompletableFuture.supplyAsync(() -> {
			checkRunning();
			return work.get();
		});
	}

	@Override
	public CodeSearchApi getCodeSearchApi() {
		CodeSearch search = new CodeSearch(server.getHome());
		return new CodeSearchApi() {
			@Override
			public CompletableFuture<TextSearchResult> searchTextAsync(String text, CodeSearchParam param) {
				return call(() -> search.searchText(text, param));
			}

			@Override
			public CompletableFuture<ReferenceSearchResult> searchReferenceAsync(String namespace, List<String> contentTypes) {
				return call(() -> search.searchReference(namespace, contentTypes));
			}
		};
	}

	@Override
	public SessionApi getSessionApi() {
		return () -> {
			String id = server.login(user.getName(), user.getPassword());
			if (id == null) {
				throw new IllegalStateException("Cannot sign in to the Integrate instance on port " + server.getPort());
			}
			return () -> id;
		};
	}

	@Override
	public SystemApi getSystemApi() {
		return new SystemApi() {
			@Override
			public CompletableFuture<Void> shutdownAsync() {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					server.stop();
				});
			}

			@Override
			public CompletableFuture<Void> restartAsync() {
				return CompletableFuture.runAsync(() -> {
					checkRunning();
					server.stop();
					try {
						Thread.sleep(2000); // the time a server takes to come back
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					server.start();
				});
			}

			@Override
			public Page<Logger> getLogger(Pageable pageable) {
				checkRunning();
				List<Logger> loggers = new TreeMap<>(server.loggers()).entrySet().stream()
						.map(e -> Logger.create(e.getKey(), e.getValue())).collect(Collectors.toList());
				return Page.of(loggers, pageable);
			}

			@Override
			public CompletableFuture<Logger> saveLoggerAsync(Logger logger) {
				return CompletableFuture.supplyAsync(() -> {
					checkRunning();
					Map<String, String> loggers = server.loggers();
					loggers.put(logger.name(), logger.level());
					server.setLoggers(loggers);
					server.getLog().write("INFO", "logging", "Logger '" + logger.name() + "' set to " + logger.level());
					return logger;
				});
			}

			@Override
			public CompletableFuture<Boolean> deleteLoggerAsync(String name) {
				return CompletableFuture.supplyAsync(() -> {
					checkRunning();
					Map<String, String> loggers = server.loggers();
					boolean removed = loggers.remove(name) != null;
					server.setLoggers(loggers);
					server.getLog().write("INFO", "logging", "Logger '" + name + "' removed");
					return removed;
				});
			}

			@Override
			public void tailLogs(OutputStream out, LocalDate date, int lines) throws IOException {
				checkRunning();
				List<String> all = server.getLog().lines(date);
				List<String> last = new ArrayList<>(all.subList(Math.max(0, all.size() - lines), all.size()));
				Collections.reverse(last);
				write(out, last);
			}

			@Override
			public void headLogs(OutputStream out, LocalDate date, int lines) throws IOException {
				checkRunning();
				List<String> all = server.getLog().lines(date);
				write(out, all.subList(0, Math.min(lines, all.size())));
			}

			@Override
			public void downloadLogs(OutputStream out, LocalDate until) throws IOException {
				checkRunning();
				for (LocalDate day = until; !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
					write(out, server.getLog().lines(day));
				}
			}
		};
	}

	private static void write(OutputStream out, List<String> lines) throws IOException {
		for (String line : lines) {
			out.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
		}
	}
}
