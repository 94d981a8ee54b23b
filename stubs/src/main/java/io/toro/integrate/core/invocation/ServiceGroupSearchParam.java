// Stand-in for the server's client library: which service groups of a package to list. A null type or
// blank service name matches all; the purpose flags (package lifecycle, monitor rules, an endpoint
// type) say what the services are for.
package io.toro.integrate.core.invocation;

import io.toro.integrate.core.endpoint.Endpoint;

public final class ServiceGroupSearchParam {
	private final String name;
	private final String serviceName;
	private final ServiceGroup.Type type;
	private final boolean includeAdvanced;
	private final boolean forPackageLifecycle;
	private final boolean forMonitorRules;
	private final Endpoint.Type forEndpointType;

	private ServiceGroupSearchParam(Builder b) {
		this.name = b.name;
		this.serviceName = b.serviceName;
		this.type = b.type;
		this.includeAdvanced = b.includeAdvanced;
		this.forPackageLifecycle = b.forPackageLifecycle;
		this.forMonitorRules = b.forMonitorRules;
		this.forEndpointType = b.forEndpointType;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String name() {
		return name;
	}

	public String serviceName() {
		return serviceName;
	}

	public ServiceGroup.Type type() {
		return type;
	}

	public boolean includeAdvanced() {
		return includeAdvanced;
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
		private String name;
		private String serviceName;
		private ServiceGroup.Type type;
		private boolean includeAdvanced;
		private boolean forPackageLifecycle;
		private boolean forMonitorRules;
		private Endpoint.Type forEndpointType;

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder serviceName(String serviceName) {
			this.serviceName = serviceName;
			return this;
		}

		public Builder type(ServiceGroup.Type type) {
			this.type = type;
			return this;
		}

		public Builder includeAdvanced(boolean includeAdvanced) {
			this.includeAdvanced = includeAdvanced;
			return this;
		}

		public Builder forPackageLifecycle(boolean forPackageLifecycle) {
			this.forPackageLifecycle = forPackageLifecycle;
			return this;
		}

		public Builder forMonitorRules(boolean forMonitorRules) {
			this.forMonitorRules = forMonitorRules;
			return this;
		}

		public Builder forEndpointType(Endpoint.Type forEndpointType) {
			this.forEndpointType = forEndpointType;
			return this;
		}

		public ServiceGroupSearchParam build() {
			return new ServiceGroupSearchParam(this);
		}
	}
}
