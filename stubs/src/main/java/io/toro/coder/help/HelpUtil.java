// Stand-in for the IDE's io.toro.coder.help.HelpUtil: hands a control's help context id to the
// workbench's help system (F1 / Ctrl+F1 and a dialog's ? button then show that context).
package io.toro.coder.help;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public final class HelpUtil {
	private HelpUtil() {
	}

	/** Outside a running workbench (a dialog opened by a plain test) there is no help system to tell. */
	public static void setHelp(Control control, String contextId) {
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
		}
	}
}
