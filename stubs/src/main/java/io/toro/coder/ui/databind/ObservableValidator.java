// Part of the stand-in for the IDE's io.toro.coder.ui data binding: the validation of one observable
// by validator functions (DataBindingContext.validate).
package io.toro.coder.ui.databind;

import java.util.function.Function;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.Observables;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;

class ObservableValidator extends ValidationStatusProvider {
	private final IObservable observable;
	@SuppressWarnings("rawtypes")
	private final Function[] validators;
	private final WritableValue<IStatus> status = new WritableValue<>(null, IStatus.class);

	@SuppressWarnings("rawtypes")
	ObservableValidator(IObservable observable, Function[] validators) {
		this.observable = observable;
		this.validators = validators;
		revalidate();
	}

	void revalidate() {
		Object value = observable instanceof IObservableValue ? ((IObservableValue<?>) observable).getValue() : observable;
		status.setValue(DataBindingContext.firstFailure(value, validators));
	}

	@Override
	public IObservableValue<IStatus> getValidationStatus() {
		return status;
	}

	@Override
	public IObservableList<IObservable> getTargets() {
		return Observables.staticObservableList(java.util.List.of(observable));
	}

	@Override
	public IObservableList<IObservable> getModels() {
		return Observables.emptyObservableList();
	}
}
