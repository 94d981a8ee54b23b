// Stand-in for the IDE's io.toro.coder.ui source viewer helpers.
package io.toro.coder.ui.control;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public final class SourceViewerFactory {
	public static final String DEFAULT_FONT_ID = JFaceResources.TEXT_FONT;

	private SourceViewerFactory() {
	}

	/** A source viewer filling its grid cell, with a line number ruler when asked, in that font. */
	public static SourceViewer makeSourceViewer(Composite parent, boolean lineNumbers, int style, String fontId) {
		CompositeRuler ruler = null;
		if (lineNumbers) {
			ruler = new CompositeRuler();
			ruler.addDecorator(0, new LineNumberRulerColumn());
		}
		SourceViewer viewer = new SourceViewer(parent, ruler, style);
		viewer.getTextWidget().setFont(JFaceResources.getFont(fontId));
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return viewer;
	}

	/** Copy and Select All, from the context menu and the usual keys. */
	public static void addBasicReadOnlySourceViewerActions(SourceViewer viewer) {
		MenuManager menu = new MenuManager();
		menu.add(operation(viewer, "&Copy", ITextOperationTarget.COPY));
		menu.add(operation(viewer, "Select &All", ITextOperationTarget.SELECT_ALL));
		viewer.getTextWidget().setMenu(menu.createContextMenu(viewer.getTextWidget()));
		viewer.getTextWidget().addKeyListener(org.eclipse.swt.events.KeyListener.keyPressedAdapter(e -> {
			if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'c' || e.keyCode == 'a')) {
				viewer.doOperation(e.keyCode == 'c' ? ITextOperationTarget.COPY : ITextOperationTarget.SELECT_ALL);
			}
		}));
	}

	private static Action operation(SourceViewer viewer, String text, int operation) {
		return new Action(text) {
			@Override
			public void run() {
				viewer.doOperation(operation);
			}
		};
	}
}
