// Test helper: free ports of this machine, and stand-in Integrate servers started on one over a fresh tree.
package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

public final class StandInServers {
	private StandInServers() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A new server, not yet started. */
	public static StandInServer onFreePort() throws IOException {
		return new StandInServer(freePort(), Files.createTempDirectory("integrate"));
	}

	public static StandInServer started() throws IOException {
		StandInServer server = onFreePort();
		server.start();
		return server;
	}
}
