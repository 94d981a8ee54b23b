// Stand-in for the IDE's io.toro.coder.ui quick outline of validation problems: each failing
// validation by its message; choosing one focuses its control.
package io.toro.coder.ui.databind;

import java.util.List;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Control;

import io.toro.coder.ui.outline.QuickContentOutlineAdapter;

public class ValidationStatusProviderQuickOutlineAdapter implements QuickContentOutlineAdapter {
	private final List<ValidationStatusProvider> providers;

	public ValidationStatusProviderQuickOutlineAdapter(List<ValidationStatusProvider> providers) {
		this.providers = providers;
	}

	@Override
	public Object[] getElements() {
		return providers.stream().filter(p -> {
			IStatus status = p.getValidationStatus().getValue();
			return status != null && !status.isOK();
		}).toArray();
	}

	@Override
	public String getText(Object element) {
		return ((ValidationStatusProvider) element).getValidationStatus().getValue().getMessage();
	}

	@Override
	public void select(Object element) {
		Control control = ValidationStatusUtil.getControl((ValidationStatusProvider) element);
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	}
}
