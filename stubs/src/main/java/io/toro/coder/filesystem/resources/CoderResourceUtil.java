// Stand-in for the IDE's io.toro.coder.filesystem naming helpers between workspace resources and
// Integrate instances. An instance project "dev" is located at coder:/dev/ (see CoderFileSystem).
package io.toro.coder.filesystem.resources;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public final class CoderResourceUtil {
	public static final String SCHEME = "coder";

	private CoderResourceUtil() {
	}

	/** coder:/instanceName/path */
	public static URI toURI(String instanceName, String path) {
		try {
			return new URI(SCHEME, null, "/" + instanceName + (path.startsWith("/") ? path : "/" + path), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A project located at the root of an instance's tree. */
	public static boolean isIntegrateInstanceProject(IResource resource) {
		if (!(resource instanceof IProject)) {
			return false;
		}
		URI location = resource.getLocationURI();
		return location != null && SCHEME.equals(location.getScheme());
	}

	/** A resource in an instance's tree: one of an instance project. */
	public static boolean isCoderResource(IResource resource) {
		return resource != null && isIntegrateInstanceProject(resource.getProject());
	}

	/** The instance named by a coder: URI (its first path segment); null for other URIs. */
	public static String getInstanceName(URI uri) {
		if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getPath() == null) {
			return null;
		}
		String[] segments = uri.getPath().split("/");
		return segments.length > 1 ? segments[1] : null;
	}

	/** The instance of a workspace path: its project, the first segment. */
	public static String getInstanceName(IPath path) {
		return path.segmentCount() > 0 ? path.segment(0) : null;
	}

	public static Optional<IFile> findFile(String path) {
		IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		return member instanceof IFile ? Optional.of((IFile) member) : Optional.empty();
	}
}
