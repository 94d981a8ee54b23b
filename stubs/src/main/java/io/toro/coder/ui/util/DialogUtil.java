// Stand-in for the IDE's io.toro.coder.ui dialog helpers.
package io.toro.coder.ui.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public final class DialogUtil {
	private DialogUtil() {
	}

	public static void errorDialog(Shell shell, String message) {
		MessageDialog.openError(shell, "Error", message);
	}
}
