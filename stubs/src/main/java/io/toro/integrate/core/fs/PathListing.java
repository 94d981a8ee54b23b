// Stand-in for the server's client library: the entries of a directory.
package io.toro.integrate.core.fs;

import java.util.List;

public final class PathListing {
	private final List<String> children;

	public PathListing(List<String> children) {
		this.children = children;
	}

	public List<String> children() {
		return children;
	}
}
