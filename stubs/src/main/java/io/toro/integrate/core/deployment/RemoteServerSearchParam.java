// Stand-in for the server's client library: which remote servers to list (null matches all).
package io.toro.integrate.core.deployment;

public final class RemoteServerSearchParam {
	private final String name;
	private final String address;

	private RemoteServerSearchParam(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public static RemoteServerSearchParam create(String name, String address) {
		return new RemoteServerSearchParam(name, address);
	}

	/** Whether the server's name and address contain the searched ones. */
	public boolean matches(RemoteServer server) {
		return (name == null || server.name().contains(name)) && (address == null || server.uri().toString().contains(address));
	}
}
