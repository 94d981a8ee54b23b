// Stand-in for the IDE's io.toro.coder.ui quick outline: a pop-up listing an adapter's elements,
// filtered as one types; Enter or a double-click chooses one.
package io.toro.coder.ui.outline;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QuickContentOutlinePopup extends PopupDialog {
	private final QuickContentOutlineAdapter adapter;
	private Text filterText;
	private TableViewer viewer;

	public QuickContentOutlinePopup(Shell parent, QuickContentOutlineAdapter adapter, Object input) {
		super(parent, SWT.RESIZE, true, false, false, false, false, null, "Enter chooses");
		this.adapter = adapter;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		filterText = new Text(area, SWT.BORDER | SWT.SEARCH);
		filterText.setMessage("Filter");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filterText.addModifyListener(e -> viewer.refresh());
		filterText.addListener(SWT.DefaultSelection, e -> choose());
		viewer = new TableViewer(area, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(LabelProvider.createTextProvider(adapter::getText));
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer v, Object parentElement, Object element) {
				return adapter.getText(element).toLowerCase().contains(filterText.getText().toLowerCase());
			}
		});
		viewer.setInput(adapter.getElements());
		viewer.addDoubleClickListener(e -> choose());
		viewer.getTable().addListener(SWT.DefaultSelection, e -> choose());
		if (viewer.getTable().getItemCount() > 0) {
			viewer.getTable().select(0);
		}
		return area;
	}

	@Override
	protected Control getFocusControl() {
		return filterText;
	}

	private void choose() {
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (element == null && viewer.getTable().getItemCount() > 0) {
			element = viewer.getElementAt(0);
		}
		close();
		if (element != null) {
			adapter.select(element);
		}
	}
}
