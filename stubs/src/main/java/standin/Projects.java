// Part of the host's stand-in: each registered instance is a workspace project of its name whose
// location is coder:/<name>/ (see CoderFileSystem). An open project is a connected instance.
package standin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;

public final class Projects {
	private Projects() {
	}

	private static IWorkspace workspace() {
		try {
			return ResourcesPlugin.getWorkspace();
		} catch (IllegalStateException e) {
			return null; // no workspace outside the workbench
		}
	}

	/**
	 * Creates a project for each instance that has none, opening those of connected instances (as one
	 * just verified in the instance dialog), and deletes the projects of instances that are gone.
	 */
	public static void sync(List<IntegrateInstance> instances) {
		IWorkspace workspace = workspace();
		if (workspace == null) {
			return;
		}
		Set<String> names = instances.stream().map(IntegrateInstance::getName).collect(Collectors.toSet());
		Set<String> connected = instances.stream().filter(IntegrateInstance::isConnected).map(IntegrateInstance::getName)
				.collect(Collectors.toSet());
		try {
			workspace.run(monitor -> {
				IWorkspaceRoot root = workspace.getRoot();
				for (IProject project : root.getProjects()) {
					if (CoderResourceUtil.isIntegrateInstanceProject(project) && !names.contains(project.getName())) {
						project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, monitor);
					}
				}
				for (String name : names) {
					IProject project = root.getProject(name);
					if (!project.exists()) {
						IProjectDescription description = workspace.newProjectDescription(name);
						description.setLocationURI(CoderResourceUtil.toURI(name, ""));
						project.create(description, monitor);
					}
					if (connected.contains(name) && !project.isOpen()) {
						project.open(monitor);
					}
				}
			}, workspace.getRoot(), IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static boolean isOpen(String name) {
		IWorkspace workspace = workspace();
		return workspace != null && workspace.getRoot().getProject(name).isOpen();
	}

	public static void setOpen(String name, boolean open) throws CoreException {
		IWorkspace workspace = workspace();
		if (workspace == null) {
			return;
		}
		IProject project = workspace.getRoot().getProject(name);
		if (!project.exists()) {
			return;
		}
		if (open) {
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} else if (project.isOpen()) {
			project.close(null);
		}
	}
}
