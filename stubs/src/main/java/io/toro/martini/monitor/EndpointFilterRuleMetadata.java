// Stand-in for the older generation of the server's client library: a rule filter that also matches
// the endpoint (by name and type key) that started the invocation.
package io.toro.martini.monitor;

import java.util.LinkedHashSet;
import java.util.Set;

public class EndpointFilterRuleMetadata extends FilterRuleMetadata {
	private final Set<String> watchedEndpointNames;
	private final Set<String> watchedEndpointTypes;

	protected EndpointFilterRuleMetadata(Builder builder) {
		super(builder);
		this.watchedEndpointNames = Set.copyOf(builder.watchedEndpointNames);
		this.watchedEndpointTypes = Set.copyOf(builder.watchedEndpointTypes);
	}

	public Set<String> getWatchedEndpointNames() {
		return watchedEndpointNames;
	}

	public Set<String> getWatchedEndpointTypes() {
		return watchedEndpointTypes;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && watchedEndpointNames.equals(((EndpointFilterRuleMetadata) obj).watchedEndpointNames)
				&& watchedEndpointTypes.equals(((EndpointFilterRuleMetadata) obj).watchedEndpointTypes);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + watchedEndpointNames.hashCode() + 7 * watchedEndpointTypes.hashCode();
	}

	public static class Builder extends FilterRuleMetadata.Builder<Builder> {
		private Set<String> watchedEndpointNames = new LinkedHashSet<>();
		private Set<String> watchedEndpointTypes = new LinkedHashSet<>();

		public Builder watchedEndpointNames(Set<String> names) {
			this.watchedEndpointNames = names;
			return this;
		}

		public Builder watchedEndpointTypes(Set<String> types) {
			this.watchedEndpointTypes = types;
			return this;
		}

		@Override
		public EndpointFilterRuleMetadata build() {
			return new EndpointFilterRuleMetadata(this);
		}
	}
}
