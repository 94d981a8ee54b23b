// Test helper: platform:/plugin/io.toro.coder.integrate.ui/<file> URLs read the bundle's files from the
// plug-in folder (the tests' working directory), as the running workbench reads them from the bundle.
package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;

public final class PlatformUrls {
	private static boolean installed;

	private PlatformUrls() {
	}

	public static synchronized void install() {
		if (installed) {
			return;
		}
		URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				String file = url.getPath().replaceFirst("^/plugin/io\\.toro\\.coder\\.integrate\\.ui/", "");
				return Path.of(file).toUri().toURL().openConnection();
			}
		});
		installed = true;
	}
}
