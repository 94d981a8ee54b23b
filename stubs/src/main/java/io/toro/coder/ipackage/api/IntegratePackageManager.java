// Stand-in for the IDE's io.toro.coder.ipackage package manager: the Integrate packages of an instance,
// the folders of its server's tree, with the endpoints their package.xml names. Its callers read them in both generations of the server's client
// library (io.toro.martini.ipackage.Package is an io.toro.integrate.core.ipackage.Package).
package io.toro.coder.ipackage.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.toro.martini.ipackage.Package;
import standin.PackageEndpoints;
import standin.Servers;

public class IntegratePackageManager {
	/** The instance's packages by name, none when its server is unreachable. */
	public List<Package> getPackages(String instanceName) {
		Path home = Servers.homeOfInstance(instanceName);
		if (!Files.isDirectory(home)) {
			return List.of();
		}
		try (Stream<Path> folders = Files.list(home)) {
			return folders.filter(Files::isDirectory).sorted()
					.map(p -> new Package(p.getFileName().toString(), PackageEndpoints.of(p))).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
