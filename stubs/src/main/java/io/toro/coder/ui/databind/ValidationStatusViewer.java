// Stand-in for the IDE's io.toro.coder.ui validation status line: the message of a context's first
// failing validation, with its severity's icon.
package io.toro.coder.ui.databind;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ValidationStatusViewer {
	private final CLabel label;

	private ValidationStatusViewer(Composite parent, DataBindingContext context) {
		label = new CLabel(parent, SWT.NONE);
		ISideEffect.create(() -> {
			ValidationStatusProvider provider = context.getValidationStatus().getValue();
			IStatus status = provider == null ? null : provider.getValidationStatus().getValue();
			if (!label.isDisposed()) {
				label.setText(status == null ? "" : status.getMessage());
				label.setImage(status == null || !PlatformUI.isWorkbenchRunning() ? null
						: PlatformUI.getWorkbench().getSharedImages().getImage(status.getSeverity() == IStatus.ERROR
								? ISharedImages.IMG_OBJS_ERROR_TSK : ISharedImages.IMG_OBJS_WARN_TSK));
				label.requestLayout();
			}
		});
		Dialog.applyDialogFont(label);
	}

	public static ValidationStatusViewer newStatusViewer(Composite parent, DataBindingContext context) {
		return new ValidationStatusViewer(parent, context);
	}

	public Control getControl() {
		return label;
	}
}
