// Stand-in for the IDE's io.toro.coder.core URI helpers.
package io.toro.coder.core.util;

import java.net.URI;

public final class URIUtil {
	private URIUtil() {
	}

	/** The same scheme, host and port (paths aside, and a missing port as the scheme's default). */
	public static boolean equals(URI a, URI b) {
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost() != null
				&& a.getHost().equalsIgnoreCase(b.getHost()) && port(a) == port(b);
	}

	private static int port(URI uri) {
		return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/** An address of this machine: localhost or a loopback address. */
	public static boolean isLocal(URI uri) {
		String host = uri.getHost();
		return host != null && (host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("[::1]"));
	}
}
