// Stand-in for the IDE's io.toro.coder.ui workbench helpers.
package io.toro.coder.ui.util;

import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

public final class WorkbenchUtil {
	private WorkbenchUtil() {
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The instance of the active resource (see getActiveResource). */
	public static Optional<IntegrateInstance> getActiveIntegrateInstance() {
		IntegrateInstanceStore store = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
		return getActiveResource().filter(CoderResourceUtil::isCoderResource)
				.flatMap(resource -> store.getInstanceByName(resource.getProject().getName()));
	}

	/** The file of the active editor, or else the resource selected in the active window. */
	public static Optional<IResource> getActiveResource() {
		IEditorPart editor = page() == null ? null : page().getActiveEditor();
		IResource file = editor == null ? null : Adapters.adapt(editor.getEditorInput(), IResource.class);
		IWorkbenchPart part = page() == null ? null : page().getActivePart();
		return file != null && part == editor ? Optional.of(file) : getSelectedResource();
	}

	/** The resource selected in the active window. */
	public static Optional<IResource> getSelectedResource() {
		ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		return selection instanceof IStructuredSelection
				? Optional.ofNullable(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class))
				: Optional.empty();
	}

	/** Shows the view in the active page, if there is one. */
	public static IViewPart showView(String viewId) {
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		if (window == null || window.getActivePage() == null) {
			return null;
		}
		try {
			return window.getActivePage().showView(viewId);
		} catch (PartInitException e) {
			StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
			return null;
		}
	}

	/** Opens the input in the default editor of its file (for file inputs) or the text editor. */
	public static Optional<IEditorPart> openEditor(IEditorInput input) {
		String editorId = "org.eclipse.ui.DefaultTextEditor";
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			try {
				editorId = IDE.getEditorDescriptor(file, true, true).getId();
			} catch (PartInitException e) {
				// keep the text editor
			}
		}
		return openEditor(input, editorId);
	}

	public static Optional<IEditorPart> openEditor(IEditorInput input, String editorId) {
		try {
			return Optional.ofNullable(page().openEditor(input, editorId));
		} catch (PartInitException e) {
			StatusManager.getManager().handle(ExceptionUtil.toStatus("Cannot open " + input.getName(), e),
					StatusManager.SHOW | StatusManager.LOG);
			return Optional.empty();
		}
	}
}
