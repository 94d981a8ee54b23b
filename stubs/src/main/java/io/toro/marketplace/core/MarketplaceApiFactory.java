// Stand-in for the marketplace client's API factory: real HTTP calls (the JDK's client, JSON by Jackson) to
// the account service at the builder's URI, as the builder's account; a request that cannot reach the
// service is tried again after each wait of the builder's back-off.
package io.toro.marketplace.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.licensing.LicenseRequest;
import io.toro.marketplace.core.licensing.LicensingApi;
import io.toro.marketplace.core.licensing.Subscription;
import io.toro.marketplace.core.licensing.SubscriptionParams;
import io.toro.marketplace.core.licensing.UserSubscriptions;
import io.toro.shaded.util.BackOffExecution;

public class MarketplaceApiFactory implements AutoCloseable {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final MarketplaceApiFactoryBuilder settings;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private volatile String accessToken;

	MarketplaceApiFactory(MarketplaceApiFactoryBuilder settings) {
		this.settings = settings;
	}

	public OAuthApi getOAuthApi() {
		return new OAuthApi() {
			@Override
			public OAuthToken login() throws IOException {
				JsonNode answer = send("POST", "/oauth/token", Map.of("username", String.valueOf(settings.username),
						"password", String.valueOf(settings.password), "product", String.valueOf(settings.productName)));
				accessToken = answer.path("access_token").asText();
				return new OAuthToken(accessToken);
			}

			@Override
			public void logout(String token) throws IOException {
				accessToken = token;
				send("POST", "/oauth/logout", null);
				accessToken = null;
			}
		};
	}

	public LicensingApi getLicensingApi() {
		return new LicensingApi() {
			@Override
			public CompletableFuture<List<UserSubscriptions>> getAvailableSubscriptionsAsync(SubscriptionParams params) {
				String query = params.toQuery().entrySet().stream()
						.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
						.collect(Collectors.joining("&"));
				return async("GET", "/licensing/subscriptions?" + query, null).thenApply(MarketplaceApiFactory::organisations);
			}

			@Override
			public CompletableFuture<Boolean> generateLicenseAsync(LicenseRequest request) {
				return async("POST", "/licensing/licenses", request.toJson()).thenApply(answer -> answer.path("generated").asBoolean());
			}

			@Override
			public CompletableFuture<String> fetchLicenseAsync(String productKey) {
				return async("GET", "/licensing/licenses/" + URLEncoder.encode(productKey, StandardCharsets.UTF_8), null)
						.thenApply(answer -> answer.path("license").asText());
			}
		};
	}

	private static List<UserSubscriptions> organisations(JsonNode answer) {
		List<UserSubscriptions> result = new ArrayList<>();
		for (JsonNode organisation : answer) {
			List<Subscription> subscriptions = new ArrayList<>();
			for (JsonNode s : organisation.path("subscriptions")) {
				subscriptions.add(Subscription.builder().id(s.path("id").asLong()).name(s.path("name").asText())
						.planName(s.path("planName").asText()).type(Subscription.Type.valueOf(s.path("type").asText()))
						.edition(Subscription.Edition.valueOf(s.path("edition").asText())).build());
			}
			result.add(new UserSubscriptions(organisation.path("organisationCode").asText(),
					organisation.path("organisationName").asText(), subscriptions));
		}
		return result;
	}

	private CompletableFuture<JsonNode> async(String method, String path, Object body) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return send(method, path, body);
			} catch (IOException e) {
				throw new CompletionException(e);
			}
		});
	}

	private JsonNode send(String method, String path, Object body) throws IOException {
		if (settings.serverUri == null) {
			throw new ConnectException("No account service is set (io.toro.marketplace.url)");
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(settings.serverUri.replaceAll("/$", "") + path))
				.timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
		if (accessToken != null) {
			request.header("Authorization", "Bearer " + accessToken);
		}
		HttpResponse<String> response = null;
		BackOffExecution backOff = null;
		while (response == null) {
			try {
				response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				backOff = backOff == null ? settings.retryBackOff.start() : backOff;
				long wait = backOff.nextBackOff();
				if (wait == BackOffExecution.STOP) {
					throw e;
				}
				pause(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(e.getMessage());
			}
		}
		JsonNode answer = response.body().isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(response.body());
		if (response.statusCode() == 401) {
			throw new ApiAuthenticationException(answer.path("message").asText("Invalid username or password"));
		}
		if (response.statusCode() >= 300) {
			throw new IllegalStateException(answer.path("message").asText("HTTP " + response.statusCode()));
		}
		return answer;
	}

	private static void pause(long millis) throws InterruptedIOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}
	}

	@Override
	public void close() {
		accessToken = null;
	}
}
