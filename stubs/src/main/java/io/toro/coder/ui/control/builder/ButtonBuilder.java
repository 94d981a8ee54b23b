// Stand-in for the IDE's io.toro.coder.ui fluent builder of SWT buttons.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ButtonBuilder {
	private final Button button;

	private ButtonBuilder(Composite parent, int style, String text) {
		button = new Button(parent, style);
		if (text != null) {
			button.setText(text);
		}
	}

	public static ButtonBuilder newButton(Composite parent, String text) {
		return new ButtonBuilder(parent, SWT.PUSH, text);
	}

	public static ButtonBuilder newButton(Composite parent, int style) {
		return new ButtonBuilder(parent, style, null);
	}

	public static ButtonBuilder newButton(Composite parent, int style, String text) {
		return new ButtonBuilder(parent, style, text);
	}

	public ButtonBuilder enabled(boolean enabled) {
		button.setEnabled(enabled);
		return this;
	}

	public ButtonBuilder image(Image image) {
		button.setImage(image);
		return this;
	}

	public ButtonBuilder layoutData(Object layoutData) {
		button.setLayoutData(layoutData);
		return this;
	}

	public ButtonBuilder selected(boolean selected) {
		button.setSelection(selected);
		return this;
	}

	public ButtonBuilder selectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
		return this;
	}

	public ButtonBuilder toolTipText(String text) {
		button.setToolTipText(text);
		return this;
	}

	public Button build() {
		return button;
	}
}
