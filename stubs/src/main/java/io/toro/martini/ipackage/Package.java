// Stand-in for the older generation of the server's client library: an Integrate package with its
// endpoints. It is the newer generation's package too (the IDE's package manager hands out one list to
// callers of both).
package io.toro.martini.ipackage;

import java.util.Set;

import io.toro.martini.endpoint.Endpoint;

public class Package extends io.toro.integrate.core.ipackage.Package {
	private final Set<Endpoint> endpoints;

	public Package(String name) {
		this(name, Set.of());
	}

	public Package(String name, Set<Endpoint> endpoints) {
		super(name);
		this.endpoints = Set.copyOf(endpoints);
	}

	public Set<Endpoint> endpoints() {
		return endpoints;
	}
}
