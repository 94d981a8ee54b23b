// Part of the stand-in for the IDE's io.toro.coder.ui data binding: the validation of one observable
// by validator functions (DataBindingContext.validate). It validates again whenever the observable or
// any other observable a validator reads changes.
package io.toro.coder.ui.databind;

import java.util.function.Function;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.IObservableCollection;
import org.eclipse.core.databinding.observable.Observables;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IStatus;

class ObservableValidator extends ValidationStatusProvider {
	private final IObservable observable;
	private final IObservableValue<IStatus> status;

	@SuppressWarnings("rawtypes")
	ObservableValidator(IObservable observable, Function[] validators) {
		this.observable = observable;
		this.status = ComputedValue.create(() -> DataBindingContext.firstFailure(read(), validators));
	}

	/** The observable as the validators take it (a value's value, else the observable), read so that it is tracked. */
	private Object read() {
		if (observable instanceof IObservableValue) {
			return ((IObservableValue<?>) observable).getValue();
		}
		if (observable instanceof IObservableCollection) {
			((IObservableCollection<?>) observable).size();
		} else if (observable instanceof IObservableMap) {
			((IObservableMap<?, ?>) observable).size();
		}
		return observable;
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
