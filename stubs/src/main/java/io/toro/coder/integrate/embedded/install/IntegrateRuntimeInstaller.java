// Stand-in for the IDE's installer of the embedded Integrate runtime: writes the runtime's files (the
// runtime/ folder of this bundle, its version in version.txt) into the runtime's home, and updates an
// installed one of another version, keeping the files the update options protect.
package io.toro.coder.integrate.embedded.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class IntegrateRuntimeInstaller {
	private static final String VERSION = "version.txt";
	private static final List<String> FILES = List.of("conf/properties/application.properties", "conf/log4j.properties",
			"conf/MartiniGroovyCompilerConfig.groovy", "packages/examples/application.properties", VERSION);

	public boolean isInstalled(Path home) {
		return Files.isRegularFile(home.resolve(VERSION));
	}

	/** Whether the installed runtime is of another version than this installer's. */
	public boolean checkForUpdates(Path home) {
		try {
			return !Files.readString(home.resolve(VERSION)).equals(new String(read(VERSION), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return true;
		}
	}

	public void install(Path home, IProgressMonitor monitor) {
		write(home, null, monitor);
	}

	public void update(Path home, UpdateOptions options, IProgressMonitor monitor) {
		write(home, options, monitor);
	}

	private void write(Path home, UpdateOptions options, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, FILES.size());
		try {
			for (String file : FILES) {
				Path target = home.resolve(file);
				if (options == null || !Files.exists(target) || options.mayOverwrite(file)) {
					Files.createDirectories(target.getParent());
					Files.write(target, read(file));
				}
				progress.worked(1);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write the Integrate runtime into " + home, e);
		}
	}

	private static byte[] read(String file) throws IOException {
		try (InputStream in = IntegrateRuntimeInstaller.class.getResourceAsStream("/runtime/" + file)) {
			return in.readAllBytes();
		}
	}
}
