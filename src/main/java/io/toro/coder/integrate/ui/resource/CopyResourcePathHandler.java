/*
 * Command handler that copies text for the first selected resource to the system clipboard.
 * Nothing happens when that element is not a resource, and the handler keeps no state between
 * runs.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Supports Copy Resource Path command, which copies the full path of the selected resource to the clipboard,
 * or its namespace for code files and code package folders
 *
 */
public class CopyResourcePathHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		// Only the first element is used; any other elements in a multi-selection are ignored.
		if (selection.getFirstElement() instanceof IResource) {
			IResource resource = (IResource)selection.getFirstElement();
			// The clipboard holds native resources, so it is disposed right after setting its
			// contents. The copied text stays on the system clipboard.
			Clipboard clipboard = new Clipboard(Display.getCurrent());
			// The default is the workspace-relative full path, such as "/project/folder/name". It
			// is replaced by the namespace for code files and code package folders.
			String path = resource.getFullPath().toString();
			if (CoderResourceUtil.isCodeFile(resource) || CoderResourceUtil.isCodePackageFolder(resource)) {
				path = CoderResourceUtil.getNamespace(resource);
			}
			// The text is put on the clipboard in plain-text form only.
			clipboard.setContents(new Object[] {path}, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
		}
		return null;
	}

}
