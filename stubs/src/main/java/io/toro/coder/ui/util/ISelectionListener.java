// Stand-in for the IDE's io.toro.coder.ui lambda-friendly SWT SelectionListener.
package io.toro.coder.ui.util;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

@FunctionalInterface
public interface ISelectionListener extends SelectionListener {
	@Override
	void widgetSelected(SelectionEvent e);

	@Override
	default void widgetDefaultSelected(SelectionEvent e) {
	}
}
