// Stand-in for the IDE's io.toro.coder.filesystem EFS file system (scheme "coder"): coder:/<instance>/<path>
// is the file <path> in that instance's tree, kept on disk by the server's stand-in (standin.Servers).
package io.toro.coder.filesystem.resources;

import java.net.URI;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;

public class CoderFileSystem extends FileSystem {
	@Override
	public IFileStore getStore(URI uri) {
		return new CoderFileStore(uri);
	}

	/** The store of an instance's root. Stores read the disk each time, so none is cached. */
	public CoderFileStore getProjectStore(String instanceName) {
		return new CoderFileStore(CoderResourceUtil.toURI(instanceName, ""));
	}

	/** Forgets a cached root store: nothing to do, as no store is cached. */
	public void removeRootStore(CoderFileStore store) {
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canDelete() {
		return true;
	}
}
