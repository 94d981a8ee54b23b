// Stand-in for the IDE's io.toro.coder.ui stylers of StyledStrings.
package io.toro.coder.ui.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

public final class CoderStyler {
	private CoderStyler() {
	}

	public static StyledString.Styler getGrayStyler() {
		return StyledString.QUALIFIER_STYLER;
	}

	public static StyledString.Styler getYellowBackground() {
		return new StyledString.Styler() {
			@Override
			public void applyStyles(TextStyle style) {
				style.background = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
			}
		};
	}

	public static StyledString.Styler getBoldStyler() {
		return new StyledString.Styler() {
			@Override
			public void applyStyles(TextStyle style) {
				style.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}
		};
	}

	/** Return types of services: void and primitives as qualifiers, others as types. */
	public static StyledString.Styler getReturnTypeStyler(String returnType) {
		return returnType == null || returnType.equals("void") || returnType.matches("[a-z]+") ? StyledString.QUALIFIER_STYLER
				: StyledString.DECORATIONS_STYLER;
	}
}
