// Stand-in for the server's client library: an Integrate package of an instance.
package io.toro.integrate.core.ipackage;

public class Package {
	private final String name;

	public Package(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}
}
