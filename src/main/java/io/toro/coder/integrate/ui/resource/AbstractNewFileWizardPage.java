/*
 * Base for new-file wizard pages. It checks that a chosen location is a code folder or code
 * package folder, and checks a proposed name against Java naming rules and existing files in the
 * same namespace. It also lets the user pick a location through a workspace browse dialog.
 * Subclasses supply the location, name, extension and text fields. The checks report problems
 * through updateErrorMessage and return false.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.util.Objects;
import java.util.Optional;

import javax.lang.model.SourceVersion;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractNewFileWizardPage extends AbstractCoderWizardPage {

	protected AbstractNewFileWizardPage(String pageName, String title, String description) {
		super(pageName, title, description);
	}
	
	protected boolean isValidLocation(String location) {
		// Only an existing resource that is a code folder or code package folder passes. A missing
		// path makes findMember return null, so the check fails.
		IResource folder = ResourcesPlugin.getWorkspace().getRoot().findMember(location);
		if (folder != null && (CoderResourceUtil.isCodeFolder(folder) || CoderResourceUtil.isCodePackageFolder(folder))) {
			return true;
		}
		return false;
	}
	
	protected boolean isValidateName(String name) {
		// The checks run in order and stop at the first failure, so only one message is shown; a
		// keyword such as "class" stops here.
		if (SourceVersion.isKeyword(name)) {
			updateErrorMessage("Cannot use Java keywords as name");
			return false;
		}
		// This fails only when neither isName nor isIdentifier accepts the name. isName accepts
		// dotted names such as "a.b", which is why the separate dot check follows.
		if (!SourceVersion.isName(name) && !SourceVersion.isIdentifier(name)) {
			updateErrorMessage("Not a valid name");
			return false;
		}
		if (name.contains(".")) { //$NON-NLS-1$
			updateErrorMessage("Name cannot contain dots (.)");
			return false;
		}
		// Duplicate check: the name is appended to the location path and turned into a namespace.
		// That namespace is looked up with this page's extension and with the instance and package
		// derived from the location. Only an existing file counts as a clash. The check is skipped
		// when the location is not an existing folder.
		IResource location = ResourcesPlugin.getWorkspace().getRoot().findMember(getLocation());
		if (location != null && location instanceof IFolder) {
			String namespace = CoderResourceUtil.getNamespace(location.getFullPath().append(name));
			Optional<IResource> existingResource = CoderResourceUtil.findResource(namespace, 
					getFileExtension(), 
					CoderResourceUtil.getInstanceName(location.getFullPath()), 
					CoderResourceUtil.getIntegratePackageName(location.getFullPath()));
			if (existingResource.isPresent() && existingResource.get() instanceof IFile) {
				updateErrorMessage(String.format("A file with that name already exists, conflicting namespace '%s'", namespace)); //$NON-NLS-1$
				return false;
			}
			
		}
		return true;
	}
	
	protected void setFocus() {
		// asyncExec runs the focus change after the current event has been handled. It is only
		// queued when a non-empty location and a name field exist.
		if (getLocation() != null && getNameText() != null && !getLocation().isEmpty()) {
			getContainer().getShell().getDisplay().asyncExec(() -> getNameText().setFocus());
		}
	}
	
	public abstract String getLocation();
	public abstract String getFilename();
	public abstract String getFileExtension();
	protected abstract Text getLocationText();
	protected abstract Text getNameText();
	
	protected Optional<String> selectWorkspaceLocation() {
		return selectWorkspaceLocation(false);
	}
	
	protected Optional<String> selectWorkspaceLocation(boolean limitToSelectedInstance) {
		BrowseWorkspaceDialog dlg = new BrowseWorkspaceDialog(getShell());
		// When limited and the wizard has an instance, instance projects with any other name are
		// hidden. All other elements pass this filter.
		if (limitToSelectedInstance) {
			getCoderWizard().getIntegrateInstance().ifPresent(instance -> {
				dlg.addFilter(new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						if (element instanceof IResource) {
							IResource resource = (IResource)element;
							if (CoderResourceUtil.isIntegrateInstanceProject(resource)) {
								if (!Objects.equals(instance.getName(), resource.getName())) {
									return false;
								}
							}
						}
						return true;
					}
				});
			});
		}
		// The dialog always shows code folders only and allows package creation here. A cancelled
		// dialog gives an empty result.
		dlg.setCodeFolderOnly(true);
		dlg.setPackageCreationEnabled(true);
		if (dlg.open() == Window.OK) {
			return dlg.getSelectedResourcePath();
		}
		return Optional.empty();
	}
}
