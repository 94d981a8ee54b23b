// Stand-in for the server's client library: the server's own file system.
package io.toro.integrate.core.fs;

import java.util.concurrent.CompletableFuture;

public interface FileSystemApi {
	/** The entries of a directory of the server (directories only, when asked; hidden ones when asked). */
	CompletableFuture<PathListing> listAsync(String path, boolean directoriesOnly, boolean showHidden);
}
