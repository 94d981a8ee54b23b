// Stand-in for the IDE's io.toro.coder.ui validation helpers: the control a binding or validation
// belongs to.
package io.toro.coder.ui.databind;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.swt.widgets.Control;

public final class ValidationStatusUtil {
	static final Map<ValidationStatusProvider, Control> CONTROLS = new WeakHashMap<>();

	private ValidationStatusUtil() {
	}

	public static Control getControl(ValidationStatusProvider provider) {
		return CONTROLS.get(provider);
	}
}
