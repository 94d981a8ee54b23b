// Stand-in for the IDE's io.toro.coder.integrate.api URI builder: an instance's base URL
// (http[s]://<address>) with the coder API's prefix (/coder) and paths.
package io.toro.coder.integrate.api.http;

import java.net.URI;
import java.net.URISyntaxException;

import io.toro.coder.integrate.api.IntegrateInstance;

public class CoderURIBuilder {
	private String base = "";
	private final StringBuilder path = new StringBuilder();

	public static CoderURIBuilder make() {
		return new CoderURIBuilder();
	}

	public CoderURIBuilder instance(IntegrateInstance instance) {
		String address = instance.getAddress();
		base = address.contains("://") ? address : (instance.isSecured() ? "https://" : "http://") + address;
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return this;
	}

	public CoderURIBuilder withCoderApi() {
		return path("coder");
	}

	public CoderURIBuilder path(String segment) {
		for (String part : segment.split("/")) {
			if (!part.isEmpty()) {
				path.append('/').append(part);
			}
		}
		return this;
	}

	public CoderURIBuilder paths(String... segments) {
		for (String segment : segments) {
			path(segment);
		}
		return this;
	}

	/** The URI, its path quoted where a segment holds characters a URI may not (a service's signature). */
	public URI build() {
		URI uri = URI.create(base);
		try {
			return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath() + path, null, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
