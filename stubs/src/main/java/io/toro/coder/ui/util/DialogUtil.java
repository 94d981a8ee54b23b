// Stand-in for the IDE's io.toro.coder.ui dialog helpers.
package io.toro.coder.ui.util;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public final class DialogUtil {
	private DialogUtil() {
	}

	/** The element chosen from a list dialog, empty when it is cancelled. */
	@SuppressWarnings("unchecked")
	public static <T, R> Optional<T> elementListDialog(Shell shell, String title, String message, List<T> elements,
			ILabelProvider labelProvider) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, labelProvider);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setElements(elements.toArray());
		dialog.setMultipleSelection(false);
		return dialog.open() == Window.OK ? Optional.ofNullable((T) dialog.getFirstResult()) : Optional.empty();
	}

	public static void errorDialog(Shell shell, String message) {
		MessageDialog.openError(shell, "Error", message);
	}
}
