// Stand-in for the IDE's io.toro.coder.filesystem naming helpers between workspace resources and
// Integrate instances. An instance project "dev" is located at coder:/dev/ (see CoderFileSystem); its
// folders are the instance's Integrate packages ("core" is the core package), each with its code in a
// "code" folder whose sub-folders are code packages: /dev/examples/code/examples/Greeting.groovy is
// the code file of namespace "examples.Greeting" in package "examples".
package io.toro.coder.filesystem.resources;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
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

	private static final String CODE = "code";
	private static final String CORE_PACKAGE = "core";

	/** A folder directly in an instance project. */
	public static boolean isIntegratePackage(IResource resource) {
		return resource instanceof IFolder && isIntegrateInstanceProject(resource.getParent());
	}

	public static boolean isIntegrateCorePackage(IResource resource) {
		return isIntegratePackage(resource) && CORE_PACKAGE.equals(resource.getName());
	}

	/** A folder in the core package. */
	public static boolean isIntegrateCorePackageFolder(IResource resource) {
		IPath path = resource.getFullPath();
		return resource instanceof IFolder && isCoderResource(resource) && path.segmentCount() > 2
				&& CORE_PACKAGE.equals(path.segment(1));
	}

	/** The "code" folder of a package. */
	public static boolean isCodeFolder(IResource resource) {
		return resource instanceof IFolder && isCoderResource(resource) && resource.getFullPath().segmentCount() == 3
				&& CODE.equals(resource.getName());
	}

	/** A code package: a folder in a package's code folder. */
	public static boolean isCodePackageFolder(IResource resource) {
		return resource instanceof IFolder && isCoderResource(resource) && isCodePackageFolderPath(resource.getFullPath());
	}

	public static boolean isCodeFile(IResource resource) {
		return resource instanceof IFile && isCoderResource(resource) && isCodePackageFolderPath(resource.getFullPath());
	}

	/** A path in a package's code folder, the code folder included. */
	public static boolean isCodePath(IPath path) {
		return path.segmentCount() >= 3 && CODE.equals(path.segment(2));
	}

	/** A path below a package's code folder. */
	public static boolean isCodePackageFolderPath(IPath path) {
		return path.segmentCount() > 3 && CODE.equals(path.segment(2));
	}

	public static String getIntegratePackageName(IPath path) {
		return path.segmentCount() > 1 ? path.segment(1) : null;
	}

	/** The path within its package: /dev/examples/code/a to code/a. */
	public static IPath getPathFromIntegratePackage(IPath path) {
		return path.removeFirstSegments(2).makeRelative();
	}

	/** The dotted namespace of a code path (file extension dropped), or null outside code. */
	public static String getNamespace(IPath path) {
		if (!isCodePackageFolderPath(path)) {
			return null;
		}
		return String.join(".", path.removeFirstSegments(3).removeFileExtension().segments());
	}

	public static String getNamespace(IResource resource) {
		return getNamespace(resource.getFullPath());
	}

	/** The last part of a dotted namespace. */
	public static String getNameFromNamespace(String namespace) {
		return namespace.substring(namespace.lastIndexOf('.') + 1);
	}

	/** The packages of an instance, as folders of its project. */
	public static List<IFolder> getIntegratePackages(String instanceName) {
		List<IFolder> packages = new ArrayList<>();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		try {
			if (project.isOpen()) {
				for (IResource member : project.members()) {
					if (member instanceof IFolder) {
						packages.add((IFolder) member);
					}
				}
			}
		} catch (CoreException e) {
			// an unreadable project has no packages
		}
		return packages;
	}

	/**
	 * The code file of a namespace with that extension, or else its code package folder, in the named
	 * package or (packageName null) in any package of the instance.
	 */
	public static Optional<IResource> findResource(String namespace, String extension, String instanceName, String packageName) {
		if (namespace == null) {
			return Optional.empty();
		}
		String codePath = CODE + "/" + namespace.replace('.', '/');
		for (IFolder integratePackage : getIntegratePackages(instanceName)) {
			if (packageName == null || packageName.equals(integratePackage.getName())) {
				IResource file = integratePackage.findMember(codePath + "." + ("code".equals(extension) ? "groovy" : extension));
				IResource member = file != null ? file : integratePackage.findMember(codePath);
				if (member != null) {
					return Optional.of(member);
				}
			}
		}
		return Optional.empty();
	}

	public static Optional<IFile> findFile(String path) {
		IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		return member instanceof IFile ? Optional.of((IFile) member) : Optional.empty();
	}
}
