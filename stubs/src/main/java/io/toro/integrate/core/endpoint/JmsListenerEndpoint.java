// Stand-in for the server's client library: an endpoint of a package that listens on a JMS destination.
package io.toro.integrate.core.endpoint;

import io.toro.integrate.core.broker.Destination;

public class JmsListenerEndpoint {
	private final String name;
	private final Destination destination;

	public JmsListenerEndpoint(String name, Destination destination) {
		this.name = name;
		this.destination = destination;
	}

	public String name() {
		return name;
	}

	public Destination destination() {
		return destination;
	}
}
