// Stand-in for the server's client library: a remote server an instance deploys packages to.
package io.toro.integrate.core.deployment;

import java.net.URI;
import java.util.Objects;

public final class RemoteServer {
	private final String name;
	private final URI uri;

	private RemoteServer(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	public static RemoteServer create(String name, URI uri) {
		return new RemoteServer(name, uri);
	}

	public String name() {
		return name;
	}

	public URI uri() {
		return uri;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RemoteServer && name.equals(((RemoteServer) obj).name) && Objects.equals(uri, ((RemoteServer) obj).uri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, uri);
	}
}
