// Stand-in for the IDE's io.toro.coder.filesystem file store: a file of an instance's tree, read and
// written in the server stand-in's folder for that instance.
package io.toro.coder.filesystem.resources;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

import standin.Servers;

public class CoderFileStore extends FileStore {
	private final URI uri;
	private final Path path;

	public CoderFileStore(URI uri) {
		this.uri = uri;
		this.path = new Path(uri.getPath() == null ? "/" : uri.getPath());
	}

	private IFileStore local() {
		java.nio.file.Path home = Servers.homeOfInstance(path.segment(0));
		return EFS.getLocalFileSystem().getStore(new Path(home.toString()).append(path.removeFirstSegments(1)));
	}

	/** Drops what the store remembers of the remote tree: nothing, as it reads the disk each time. */
	public void refresh() {
	}

	@Override
	public String[] childNames(int options, IProgressMonitor monitor) throws CoreException {
		return local().childNames(options, monitor);
	}

	@Override
	public IFileInfo fetchInfo(int options, IProgressMonitor monitor) throws CoreException {
		return local().fetchInfo(options, monitor);
	}

	@Override
	public void putInfo(IFileInfo info, int options, IProgressMonitor monitor) throws CoreException {
		local().putInfo(info, options, monitor);
	}

	@Override
	public IFileStore getChild(String name) {
		return new CoderFileStore(CoderResourceUtil.toURI(path.segment(0), path.removeFirstSegments(1).append(name).toString()));
	}

	@Override
	public String getName() {
		return path.segmentCount() == 0 ? "" : path.lastSegment();
	}

	@Override
	public IFileStore getParent() {
		return path.segmentCount() <= 1 ? null
				: new CoderFileStore(CoderResourceUtil.toURI(path.segment(0), path.removeFirstSegments(1).removeLastSegments(1).toString()));
	}

	@Override
	public InputStream openInputStream(int options, IProgressMonitor monitor) throws CoreException {
		return local().openInputStream(options, monitor);
	}

	@Override
	public OutputStream openOutputStream(int options, IProgressMonitor monitor) throws CoreException {
		return local().openOutputStream(options, monitor);
	}

	@Override
	public IFileStore mkdir(int options, IProgressMonitor monitor) throws CoreException {
		local().mkdir(options, monitor);
		return this;
	}

	@Override
	public void delete(int options, IProgressMonitor monitor) throws CoreException {
		local().delete(options, monitor);
	}

	@Override
	public java.io.File toLocalFile(int options, IProgressMonitor monitor) throws CoreException {
		return local().toLocalFile(options, monitor);
	}

	@Override
	public URI toURI() {
		return uri;
	}
}
