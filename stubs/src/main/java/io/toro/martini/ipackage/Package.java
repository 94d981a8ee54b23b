// Stand-in for the older generation of the server's client library: an Integrate package. It is the
// newer generation's package too (the IDE's package manager hands out one list to callers of both).
package io.toro.martini.ipackage;

public class Package extends io.toro.integrate.core.ipackage.Package {
	public Package(String name) {
		super(name);
	}
}
