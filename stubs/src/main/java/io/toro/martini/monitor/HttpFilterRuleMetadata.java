// Stand-in for the older generation of the server's client library: a rule filter that also matches
// the invocation's URL against patterns.
package io.toro.martini.monitor;

import java.util.LinkedHashSet;
import java.util.Set;

public class HttpFilterRuleMetadata extends FilterRuleMetadata {
	private final Set<String> watchedUrlPatterns;

	protected HttpFilterRuleMetadata(Builder builder) {
		super(builder);
		this.watchedUrlPatterns = Set.copyOf(builder.watchedUrlPatterns);
	}

	public Set<String> getWatchedUrlPatterns() {
		return watchedUrlPatterns;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && watchedUrlPatterns.equals(((HttpFilterRuleMetadata) obj).watchedUrlPatterns);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + watchedUrlPatterns.hashCode();
	}

	public static class Builder extends FilterRuleMetadata.Builder<Builder> {
		private Set<String> watchedUrlPatterns = new LinkedHashSet<>();

		public Builder watchedUrlPatterns(Set<String> patterns) {
			this.watchedUrlPatterns = patterns;
			return this;
		}

		@Override
		public HttpFilterRuleMetadata build() {
			return new HttpFilterRuleMetadata(this);
		}
	}
}
