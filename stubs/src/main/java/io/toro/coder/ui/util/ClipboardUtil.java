// Stand-in for the IDE's io.toro.coder.ui clipboard helpers.
package io.toro.coder.ui.util;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public final class ClipboardUtil {
	private ClipboardUtil() {
	}

	public static void copyText(String text) {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			setContents(clipboard, List.of(text), List.of(TextTransfer.getInstance()));
		} finally {
			clipboard.dispose();
		}
	}

	public static void setContents(Clipboard clipboard, List<?> data, List<? extends Transfer> transfers) {
		clipboard.setContents(data.toArray(), transfers.toArray(new Transfer[0]));
	}
}
