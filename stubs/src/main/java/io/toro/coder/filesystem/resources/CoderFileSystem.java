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

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canDelete() {
		return true;
	}
}
