// Stand-in for the IDE's io.toro.coder.ui key listener that acts when Return (or keypad Enter) is pressed.
package io.toro.coder.ui.util.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

@FunctionalInterface
public interface ReturnPressedListener extends KeyListener {
	void returnPressed();

	@Override
	default void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
			returnPressed();
		}
	}

	@Override
	default void keyReleased(KeyEvent e) {
	}
}
