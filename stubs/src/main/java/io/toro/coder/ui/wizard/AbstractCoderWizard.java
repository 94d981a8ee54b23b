// Stand-in for the IDE's io.toro.coder.ui wizard base: knows the workbench, the instance store, the
// selected folder and the Integrate instance it works in (the selection's instance project).
package io.toro.coder.ui.wizard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

public abstract class AbstractCoderWizard extends Wizard implements INewWizard {
	protected IWorkbench workbench;
	protected IntegrateInstanceStore integrateInstanceStore;
	protected Optional<IntegrateInstance> integrateInstance = Optional.empty();
	private IStructuredSelection selection = StructuredSelection.EMPTY;

	protected AbstractCoderWizard(String title, ImageDescriptor image) {
		setWindowTitle(title);
		setDefaultPageImageDescriptor(image);
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection == null ? StructuredSelection.EMPTY : selection;
		this.integrateInstanceStore = workbench.getService(IntegrateInstanceStore.class);
		IResource resource = Adapters.adapt(this.selection.getFirstElement(), IResource.class);
		if (resource != null && CoderResourceUtil.isCoderResource(resource) && integrateInstanceStore != null) {
			integrateInstance = integrateInstanceStore.getInstanceByName(resource.getProject().getName());
		}
	}

	public <T> T getService(Class<T> type) {
		return workbench.getService(type);
	}

	public IntegrateInstanceStore getIntegrateInstanceStore() {
		return integrateInstanceStore;
	}

	public Optional<IntegrateInstance> getIntegrateInstance() {
		return integrateInstance;
	}

	public void setIntegrateInstance(IntegrateInstance instance) {
		this.integrateInstance = Optional.ofNullable(instance);
	}

	/** The selected folder, or the folder of the selected file. */
	public Optional<IFolder> getSelectedFolder() {
		IResource resource = Adapters.adapt(selection.getFirstElement(), IResource.class);
		if (resource instanceof IFile && resource.getParent() instanceof IFolder) {
			resource = resource.getParent();
		}
		return resource instanceof IFolder ? Optional.of((IFolder) resource) : Optional.empty();
	}

	/** Creates the file with that text (UTF-8). */
	public void createFile(IFile file, String content) throws CoreException {
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
	}
}
