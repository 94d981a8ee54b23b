// Stand-in for the IDE's navigator view (id io.toro.coder.ui.navigator.CoderNavigator): a Common
// Navigator over the workspace's instance projects. Double-clicks go to the contributed
// CoderNavigatorDoubleClickListeners; the help context of a selection comes from the contributed
// StructuredSelectionContextProviders (extension point io.toro.coder.help.contextProviders).
package io.toro.coder.ui.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

import io.toro.coder.help.provider.StructuredSelectionContextProvider;

public class CoderNavigator extends CommonNavigator {
	public static final String ID = "io.toro.coder.ui.navigator.CoderNavigator";
	/** Where the workbench's help system keeps a control's help context. */
	private static final String HELP_KEY = "org.eclipse.ui.help";
	private List<CoderNavigatorDoubleClickListener> doubleClickListeners;
	private List<StructuredSelectionContextProvider> contextProviders;

	@Override
	protected Object getInitialInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	@Override
	public void createPartControl(Composite parent) {
		doubleClickListeners = contributions("io.toro.coder.ui.navigatorDoubleClickListeners", CoderNavigatorDoubleClickListener.class);
		contextProviders = contributions("io.toro.coder.help.contextProviders", StructuredSelectionContextProvider.class);
		super.createPartControl(parent);
		// An element that no provider gives a context shows the view's own help: the Help view's for the part.
		getCommonViewer().getControl().addHelpListener(event -> {
			if (event.widget.getData(HELP_KEY) == null) {
				PlatformUI.getWorkbench().getHelpSystem().displayDynamicHelp();
			}
		});
		getCommonViewer().addSelectionChangedListener(event -> {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			for (StructuredSelectionContextProvider provider : contextProviders) {
				String contextId = provider.getContextId(selection.getFirstElement(), selection);
				if (contextId != null) {
					PlatformUI.getWorkbench().getHelpSystem().setHelp(getCommonViewer().getControl(), contextId);
					return;
				}
			}
			getCommonViewer().getControl().setData(HELP_KEY, null);
		});
	}

	@Override
	protected void handleDoubleClick(DoubleClickEvent event) {
		ITreeSelection selection = (ITreeSelection) event.getSelection();
		for (CoderNavigatorDoubleClickListener listener : doubleClickListeners) {
			listener.doubleClick(this, selection, selection.getFirstElement());
		}
		super.handleDoubleClick(event);
	}

	private static <T> List<T> contributions(String extensionPoint, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPoint)) {
			try {
				result.add(type.cast(element.createExecutableExtension("class")));
			} catch (CoreException e) {
				Platform.getLog(CoderNavigator.class).log(e.getStatus());
			}
		}
		return result;
	}
}
