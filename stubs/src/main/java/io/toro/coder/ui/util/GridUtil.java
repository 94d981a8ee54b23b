// Stand-in for the IDE's io.toro.coder.ui helper that shows and hides controls in a GridLayout.
package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public final class GridUtil {
	private GridUtil() {
	}

	public static void exclude(Control control) {
		setExcluded(control, true);
	}

	public static void include(Control control) {
		setExcluded(control, false);
	}

	public static void setExcluded(Control control, boolean excluded) {
		Object data = control.getLayoutData();
		GridData gridData = data instanceof GridData ? (GridData) data : new GridData();
		gridData.exclude = excluded;
		control.setLayoutData(gridData);
		control.setVisible(!excluded);
		control.getParent().layout(true, true);
	}
}
