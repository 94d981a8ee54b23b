// Stand-in for the IDE's io.toro.coder.ui fluent builder of SWT composites.
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class CompositeBuilder {
	private final Composite composite;

	private CompositeBuilder(Composite parent, int style) {
		composite = new Composite(parent, style);
	}

	public static CompositeBuilder newComposite(Composite parent) {
		return new CompositeBuilder(parent, SWT.NONE);
	}

	public static CompositeBuilder newComposite(Composite parent, int style) {
		return new CompositeBuilder(parent, style);
	}

	public CompositeBuilder layout(Layout layout) {
		composite.setLayout(layout);
		return this;
	}

	public CompositeBuilder layoutData(Object layoutData) {
		composite.setLayoutData(layoutData);
		return this;
	}

	public Composite build() {
		return composite;
	}
}
