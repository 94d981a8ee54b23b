// Stand-in for the IDE's io.toro.coder.help helpers: a control's help context through the workbench's
// help system.
package io.toro.coder.help;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;

public final class HelpUtil {
	private HelpUtil() {
	}

	/** Gives the control a help context (none for a null id); without a running workbench, nothing. */
	public static void setHelp(Control control, String contextId) {
		if (PlatformUI.isWorkbenchRunning() && contextId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
		}
	}

	/** Shows the control's help again, so an open help tray follows a changed context. */
	public static void notifyHelpChanged(Control control) {
		control.notifyListeners(SWT.Help, new Event());
	}
}
