// Stand-in for the IDE's data-binding context: binds a widget's or a viewer's value to an observable,
// which takes a value only when every validator passes it (a validator answers null or OK to pass).
package io.toro.coder.ui.databind;

import java.util.function.Function;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Widget;

public class DataBindingContext extends org.eclipse.core.databinding.DataBindingContext {
	@SuppressWarnings("unchecked")
	public final <T> void bind(Widget widget, IObservableValue<T> model, Function<? super T, IStatus>... validators) {
		IObservableValue<?> target = widget instanceof Button ? WidgetProperties.buttonSelection().observe((Button) widget)
				: WidgetProperties.text(SWT.Modify).observe(widget);
		bind((IObservableValue<T>) target, model, validators);
	}

	@SuppressWarnings("unchecked")
	public final <T> void bind(StructuredViewer viewer, IObservableValue<T> model, Function<? super T, IStatus>... validators) {
		bind((IObservableValue<T>) ViewerProperties.singleSelection().observe(viewer), model, validators);
	}

	private <T> void bind(IObservableValue<T> target, IObservableValue<T> model, Function<? super T, IStatus>[] validators) {
		UpdateValueStrategy<T, T> toModel = new UpdateValueStrategy<T, T>().setAfterConvertValidator(value -> {
			for (Function<? super T, IStatus> validator : validators) {
				IStatus status = validator.apply(value);
				if (status != null && !status.isOK()) {
					return status;
				}
			}
			return ValidationStatus.ok();
		});
		bindValue(target, model, toModel, null);
	}

	public Function<String, IStatus> getNotBlank() {
		return value -> value == null || value.isBlank() ? ValidationStatus.error("A value is required") : null;
	}

	/** Validates every binding's current widget value again. */
	public void refreshValidationStatus() {
		getBindings().forEach(Binding::validateTargetToModel);
	}
}
