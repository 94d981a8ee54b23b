// Stand-in for the IDE's io.toro.coder.ui fluent builder of SWT text fields.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextBuilder {
	private final Text text;

	private TextBuilder(Composite parent, int style, String value) {
		text = new Text(parent, style);
		if (value != null) {
			text.setText(value);
		}
	}

	public static TextBuilder newText(Composite parent) {
		return new TextBuilder(parent, SWT.BORDER, null);
	}

	public static TextBuilder newText(Composite parent, int style) {
		return new TextBuilder(parent, style, null);
	}

	public static TextBuilder newText(Composite parent, int style, String value) {
		return new TextBuilder(parent, style, value);
	}

	public static TextBuilder newTextArea(Composite parent) {
		return new TextBuilder(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL, null);
	}

	public TextBuilder editable(boolean editable) {
		text.setEditable(editable);
		return this;
	}

	public TextBuilder text(String value) {
		text.setText(value);
		return this;
	}

	public TextBuilder modifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
		return this;
	}

	public TextBuilder layoutData(Object layoutData) {
		text.setLayoutData(layoutData);
		return this;
	}

	public Text build() {
		return text;
	}
}
