// Stand-in for the IDE's io.toro.coder.ui theme helper.
package io.toro.coder.ui.theme;

import org.eclipse.swt.widgets.ToolBar;

public final class CoderStyleUtil {
	private CoderStyleUtil() {
	}

	/** A flat tool bar blends with its parent. */
	public static void styleFlatButton(ToolBar toolBar) {
		toolBar.setBackground(toolBar.getParent().getBackground());
	}
}
