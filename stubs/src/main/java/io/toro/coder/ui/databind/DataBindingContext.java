// Stand-in for the IDE's io.toro.coder.ui data binding context: binds widgets and viewers to
// observables with validators, validates observables, and tells the first failing validation.
package io.toro.coder.ui.databind;

import java.util.function.Function;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.Diffs;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.AbstractObservableValue;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class DataBindingContext extends org.eclipse.core.databinding.DataBindingContext {
	private final StatusValue status = new StatusValue();

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public final <T> void bind(Widget widget, IObservableValue<T> model, Function<? super T, IStatus>... validators) {
		IObservableValue<T> target;
		if (widget instanceof Text) {
			target = (IObservableValue<T>) WidgetProperties.text(SWT.Modify).observe(widget);
		} else if (widget instanceof Spinner) {
			target = (IObservableValue<T>) WidgetProperties.spinnerSelection().observe((Spinner) widget);
		} else if (widget instanceof Button) {
			target = (IObservableValue<T>) WidgetProperties.buttonSelection().observe((Button) widget);
		} else {
			target = (IObservableValue<T>) WidgetProperties.text().observe(widget);
		}
		register(bindValue(target, model, strategy(validators), null), (Control) widget, model, target, validators);
	}

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public final <T> void bind(StructuredViewer viewer, IObservableValue<T> model, Function<? super T, IStatus>... validators) {
		IObservableValue<T> target = (IObservableValue<T>) ViewerProperties.singleSelection().observe(viewer);
		register(bindValue(target, model, strategy(validators), null), viewer.getControl(), model, target, validators);
	}

	public <T> void bindMultiSelection(StructuredViewer viewer, IObservableList<T> list) {
		bindList(ViewerProperties.<StructuredViewer, T>multipleSelection().observe(viewer), list);
	}

	/** Validates the observable (a value, list, set or map, handed to the validators as it is) whenever it changes. */
	@SafeVarargs
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void validate(Control control, IObservable observable, Function<?, IStatus>... validators) {
		ObservableValidator validator = new ObservableValidator(observable, (Function[]) validators);
		addValidationStatusProvider(validator);
		ValidationStatusUtil.CONTROLS.put(validator, control);
		observable.addChangeListener(e -> status.update());
		validator.getValidationStatus().addChangeListener(e -> status.update());
		status.update();
	}

	public Function<String, IStatus> getNotBlank() {
		return value -> value == null || value.isBlank() ? ValidationStatus.error("The value cannot be blank") : null;
	}

	public Function<String, IStatus> length(int min, int max) {
		return value -> {
			int length = value == null ? 0 : value.length();
			return length < min || length > max
					? ValidationStatus.error("The value must have " + min + " to " + max + " characters")
					: null;
		};
	}

	/**
	 * The first provider whose status is an error, else the first one whose status is not OK; null when all are OK. It
	 * tells its listeners of every change of a bound or validated observable, even when it stays the same.
	 */
	public IObservableValue<ValidationStatusProvider> getValidationStatus() {
		return status;
	}

	public void refreshValidationStatus() {
		for (Binding binding : getBindings()) {
			binding.validateTargetToModel();
		}
		status.update();
	}

	/** Validates the binding again whenever an observable its validators read changes (not only its target). */
	@SuppressWarnings("rawtypes")
	private void register(Binding binding, Control control, IObservable model, IObservableValue<?> target, Function[] validators) {
		ValidationStatusUtil.CONTROLS.put(binding, control);
		binding.getValidationStatus().addChangeListener(e -> status.update());
		model.addChangeListener(e -> status.update());
		if (validators.length > 0) {
			IObservableValue<IStatus> tracked = ComputedValue.create(() -> firstFailure(target.getValue(), validators));
			tracked.addChangeListener(e -> {
				binding.validateTargetToModel();
				tracked.getValue();
			});
		}
		status.update();
	}

	@SafeVarargs
	private static <T> UpdateValueStrategy<T, T> strategy(Function<? super T, IStatus>... validators) {
		UpdateValueStrategy<T, T> strategy = new UpdateValueStrategy<>();
		strategy.setAfterGetValidator(value -> firstFailure(value, validators));
		return strategy;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static IStatus firstFailure(Object value, Function[] validators) {
		for (Function validator : validators) {
			IStatus result = (IStatus) validator.apply(value);
			if (result != null && !result.isOK()) {
				return result;
			}
		}
		return ValidationStatus.ok();
	}

	private final class StatusValue extends AbstractObservableValue<ValidationStatusProvider> {
		private ValidationStatusProvider current;

		@Override
		protected ValidationStatusProvider doGetValue() {
			return current = compute();
		}

		@Override
		public Object getValueType() {
			return ValidationStatusProvider.class;
		}

		private ValidationStatusProvider compute() {
			ValidationStatusProvider found = null;
			for (ValidationStatusProvider provider : getValidationStatusProviders()) {
				IStatus providerStatus = provider.getValidationStatus().getValue();
				if (providerStatus != null && providerStatus.getSeverity() == IStatus.ERROR) {
					return provider;
				}
				if (found == null && providerStatus != null && !providerStatus.isOK()) {
					found = provider;
				}
			}
			return found;
		}

		void update() {
			ValidationStatusProvider old = current;
			current = compute();
			fireValueChange(Diffs.createValueDiff(old, current));
		}
	}
}
