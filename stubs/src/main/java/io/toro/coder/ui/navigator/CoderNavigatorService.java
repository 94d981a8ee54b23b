// Stand-in for the IDE's navigator service: what is selected in the navigator view.
package io.toro.coder.ui.navigator;

import java.util.Optional;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.util.WorkbenchUtil;

public class CoderNavigatorService {
	/** The instance of the resource active in the workbench: the editor's file or the selection's. */
	public Optional<IntegrateInstance> getActiveIntegrateInstance() {
		return WorkbenchUtil.getActiveIntegrateInstance();
	}

	/** The instance of the project of the resource selected in the navigator. */
	public Optional<IntegrateInstance> getSelectedIntegrateInstance() {
		IntegrateInstanceStore store = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
		return getSelectedResource().filter(CoderResourceUtil::isCoderResource)
				.flatMap(resource -> store.getInstanceByName(resource.getProject().getName()));
	}

	public Optional<IResource> getSelectedResource() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IViewPart view = window == null || window.getActivePage() == null ? null : window.getActivePage().findView(CoderNavigator.ID);
		if (!(view instanceof CoderNavigator)) {
			return Optional.empty();
		}
		IStructuredSelection selection = ((CoderNavigator) view).getCommonViewer().getStructuredSelection();
		return Optional.ofNullable(Adapters.adapt(selection.getFirstElement(), IResource.class));
	}
}
