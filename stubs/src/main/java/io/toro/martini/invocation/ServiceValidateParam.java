// Stand-in for the older generation of the server's client library: which services to validate, and
// for what use (a package's lifecycle, monitoring rules, an endpoint type).
package io.toro.martini.invocation;

import java.util.List;

import io.toro.martini.endpoint.Endpoint;

public final class ServiceValidateParam {
	private final List<String> services;
	private final boolean forPackageLifecycle;
	private final boolean forMonitorRules;
	private final Endpoint.Type forEndpointType;

	private ServiceValidateParam(Builder builder) {
		this.services = List.copyOf(builder.services);
		this.forPackageLifecycle = builder.forPackageLifecycle;
		this.forMonitorRules = builder.forMonitorRules;
		this.forEndpointType = builder.forEndpointType;
	}

	public static Builder builder() {
		return new Builder();
	}

	public List<String> services() {
		return services;
	}

	public boolean forPackageLifecycle() {
		return forPackageLifecycle;
	}

	public boolean forMonitorRules() {
		return forMonitorRules;
	}

	public Endpoint.Type forEndpointType() {
		return forEndpointType;
	}

	public static final class Builder {
		private List<String> services = List.of();
		private boolean forPackageLifecycle;
		private boolean forMonitorRules;
		private Endpoint.Type forEndpointType;

		public Builder services(List<String> services) {
			this.services = services;
			return this;
		}

		public Builder forPackageLifecycle(boolean value) {
			this.forPackageLifecycle = value;
			return this;
		}

		public Builder forMonitorRules(boolean value) {
			this.forMonitorRules = value;
			return this;
		}

		public Builder forEndpointType(Endpoint.Type type) {
			this.forEndpointType = type;
			return this;
		}

		public ServiceValidateParam build() {
			return new ServiceValidateParam(this);
		}
	}
}
