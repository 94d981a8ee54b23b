// Stand-in for the IDE's io.toro.coder.ui fluent builder of SWT labels.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabelBuilder {
	private final Label label;

	private LabelBuilder(Composite parent, int style, String text) {
		label = new Label(parent, style);
		if (text != null) {
			label.setText(text);
		}
	}

	public static LabelBuilder newLabel(Composite parent) {
		return new LabelBuilder(parent, SWT.NONE, null);
	}

	public static LabelBuilder newLabel(Composite parent, String text) {
		return new LabelBuilder(parent, SWT.NONE, text);
	}

	public static LabelBuilder newLabel(Composite parent, int style) {
		return new LabelBuilder(parent, style, null);
	}

	public static LabelBuilder newLabel(Composite parent, int style, String text) {
		return new LabelBuilder(parent, style, text);
	}

	public LabelBuilder font(Font font) {
		label.setFont(font);
		return this;
	}

	public LabelBuilder layoutData(Object layoutData) {
		label.setLayoutData(layoutData);
		return this;
	}

	public LabelBuilder toolTipText(String text) {
		label.setToolTipText(text);
		return this;
	}

	public Label build() {
		return label;
	}
}
