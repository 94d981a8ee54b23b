// Stand-in for the IDE's embedded local Integrate runtime. Its home is a folder of the server's
// stand-in; it is never started here (starting it stops at the licence check), so it stays STOPPED.
package io.toro.coder.integrate.embedded;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class EmbeddedIntegrate {
	public enum Status {
		STARTING, STARTED, STOPPED
	}

	private final Path home;

	public EmbeddedIntegrate(Path home) {
		this.home = home;
	}

	public Path getHome() {
		return home;
	}

	public Status getStatus() {
		return Status.STOPPED;
	}

	private Path properties() {
		return home.resolve("conf").resolve("properties").resolve("application.properties");
	}

	/** Writes the runtime's properties file (nothing when it has none yet). */
	public void getProperties(OutputStream out) {
		try {
			if (Files.exists(properties())) {
				Files.copy(properties(), out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void saveProperties(InputStream in) {
		try {
			Files.createDirectories(properties().getParent());
			Files.copy(in, properties(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
