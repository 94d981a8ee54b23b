// Stand-in for the IDE's navigator service: what is selected in the navigator view.
package io.toro.coder.ui.navigator;

import java.util.Optional;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CoderNavigatorService {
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
