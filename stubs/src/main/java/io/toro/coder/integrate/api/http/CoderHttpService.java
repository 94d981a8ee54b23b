// Stand-in for the IDE's io.toro.coder.integrate.api HTTP service: real HTTP calls (OkHttp) with JSON
// bodies (Jackson), answered asynchronously, timed out after the requestTimeout preference (seconds).
package io.toro.coder.integrate.api.http;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CoderHttpService {
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	private final OkHttpClient client = new OkHttpClient();
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public RequestBuilder make() {
		return new RequestBuilder();
	}

	public class RequestBuilder {
		private final Request.Builder request = new Request.Builder();
		private String method = "GET";
		private RequestBody body;

		public RequestBuilder url(URI url) {
			request.url(url.toString());
			return this;
		}

		public RequestBuilder url(Consumer<CoderURIBuilder> url) {
			CoderURIBuilder builder = CoderURIBuilder.make();
			url.accept(builder);
			return url(builder.build());
		}

		public RequestBuilder header(String name, String value) {
			request.header(name, value);
			return this;
		}

		public RequestBuilder acceptJSON() {
			return header("Accept", "application/json");
		}

		public RequestBuilder get() {
			method = "GET";
			return this;
		}

		public RequestBuilder post() {
			method = "POST";
			return this;
		}

		public RequestBuilder bodyJSON(Object value) {
			try {
				body = RequestBody.create(JSON, mapper.writeValueAsBytes(value));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		/** Completes with the answer; a failure completes with status -1 and the error as cause. */
		public <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(Class<T> type) {
			CompletableFuture<CoderHttpResponse<T>> future = new CompletableFuture<>();
			long timeout = Platform.getPreferencesService() == null ? 30
					: Platform.getPreferencesService().getLong("io.toro.coder", "requestTimeout", 30, null);
			Call call = client.newBuilder().callTimeout(timeout, TimeUnit.SECONDS).build().newCall(request.method(method, "POST".equals(method) && body == null
					? RequestBody.create(JSON, new byte[0]) : body).build());
			future.whenComplete((r, e) -> {
				if (future.isCancelled()) {
					call.cancel();
				}
			});
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call c, IOException e) {
					future.complete(new CoderHttpResponse<>(-1, e.getMessage(), null, new CompletionException(e)));
				}

				@Override
				public void onResponse(Call c, Response response) {
					try (ResponseBody responseBody = response.body()) {
						String text = responseBody == null ? "" : responseBody.string();
						T content = text.isBlank() ? null : mapper.readValue(text, type);
						future.complete(new CoderHttpResponse<>(response.code(), response.message(), content, null));
					} catch (IOException e) {
						future.complete(new CoderHttpResponse<>(-1, e.getMessage(), null, new CompletionException(e)));
					}
				}
			});
			return future;
		}
	}
}
