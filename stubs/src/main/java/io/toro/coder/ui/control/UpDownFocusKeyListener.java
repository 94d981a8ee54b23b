// Stand-in for the IDE's io.toro.coder.ui key listener: the Up or Down arrow moves the focus to a control
// (from a filter field to the list it filters).
package io.toro.coder.ui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;

public class UpDownFocusKeyListener extends KeyAdapter {
	private final Control target;

	public UpDownFocusKeyListener(Control target) {
		this.target = target;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
			target.setFocus();
		}
	}
}
