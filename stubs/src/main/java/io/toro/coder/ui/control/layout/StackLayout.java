// Stand-in for the IDE's io.toro.coder.ui stack layout: children kept under keys, the one of the top
// key shown and filling the composite, the others hidden.
package io.toro.coder.ui.control.layout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class StackLayout<K> extends Layout {
	private final Composite composite;
	private final Map<K, Control> controls = new LinkedHashMap<>();
	private Control top;

	public StackLayout(Composite composite) {
		this.composite = composite;
	}

	public void put(K key, Control control) {
		controls.put(key, control);
		control.setVisible(control == top);
	}

	public void setTopControl(K key) {
		top = controls.get(key);
		for (Control control : controls.values()) {
			control.setVisible(control == top);
		}
		if (!composite.isDisposed()) {
			composite.requestLayout();
		}
	}

	@Override
	protected Point computeSize(Composite parent, int wHint, int hHint, boolean flushCache) {
		int width = 0;
		int height = 0;
		for (Control child : parent.getChildren()) {
			Point size = child.computeSize(wHint, hHint, flushCache);
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}
		return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
	}

	@Override
	protected void layout(Composite parent, boolean flushCache) {
		Rectangle area = parent.getClientArea();
		for (Control child : parent.getChildren()) {
			child.setBounds(area);
		}
	}
}
