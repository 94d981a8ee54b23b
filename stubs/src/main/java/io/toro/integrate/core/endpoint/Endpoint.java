// Stand-in for the server's client library: an endpoint of a package, which invokes a service when its
// event happens; its kinds.
package io.toro.integrate.core.endpoint;

public class Endpoint {
	public enum Type {
		SCHEDULER, JMS_LISTENER, FILE_WATCHER, EMAIL, HTTP_FILTER
	}
}
