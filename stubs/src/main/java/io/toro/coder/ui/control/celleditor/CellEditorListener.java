// Stand-in for the IDE's io.toro.coder.ui cell editor listener: when the editor applies or cancels, the
// focus goes back to the viewer's control, so keyboard navigation goes on from the edited row.
package io.toro.coder.ui.control.celleditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.widgets.Control;

public class CellEditorListener implements ICellEditorListener {
	private final CellEditor cellEditor;

	public CellEditorListener(CellEditor cellEditor) {
		this.cellEditor = cellEditor;
	}

	@Override
	public void applyEditorValue() {
		refocus();
	}

	@Override
	public void cancelEditor() {
		refocus();
	}

	@Override
	public void editorValueChanged(boolean oldValidState, boolean newValidState) {
	}

	private void refocus() {
		Control control = cellEditor.getControl();
		if (control != null && !control.isDisposed() && !control.getParent().isDisposed()) {
			control.getParent().setFocus();
		}
	}
}
