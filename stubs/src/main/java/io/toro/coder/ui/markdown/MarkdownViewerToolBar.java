// Stand-in for the IDE's io.toro.coder.ui tool bar of a Markdown viewer: copies the viewer's Markdown.
package io.toro.coder.ui.markdown;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MarkdownViewerToolBar extends Composite {
	private MarkdownViewer viewer;

	public MarkdownViewerToolBar(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		ToolItem copy = new ToolItem(new ToolBar(this, SWT.FLAT), SWT.PUSH);
		copy.setText("Copy");
		copy.setToolTipText("Copy the Markdown");
		copy.addListener(SWT.Selection, e -> {
			if (viewer != null && !viewer.getMarkdown().isEmpty()) {
				Clipboard clipboard = new Clipboard(getDisplay());
				clipboard.setContents(new Object[] { viewer.getMarkdown() }, new Transfer[] { TextTransfer.getInstance() });
				clipboard.dispose();
			}
		});
	}

	public void setMarkdownViewer(MarkdownViewer viewer) {
		this.viewer = viewer;
	}
}
