// Stand-in for the older generation of the server's client library: a rule filter on packages,
// services and users alone.
package io.toro.martini.monitor;

public class GenericFilterMetadata extends FilterRuleMetadata {
	protected GenericFilterMetadata(Builder builder) {
		super(builder);
	}

	public static class Builder extends FilterRuleMetadata.Builder<Builder> {
		@Override
		public GenericFilterMetadata build() {
			return new GenericFilterMetadata(this);
		}
	}
}
