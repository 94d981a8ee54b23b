// Stand-in for the IDE's io.toro.coder.ui editable table of elements: the table over an observable
// list (its input), with Add, Edit and Remove beside it. Subclasses make new elements, edit them and
// configure the table's columns.
package io.toro.coder.ui.control;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import io.toro.coder.ui.CoderUIPlugin;

public abstract class GenericTableViewer<T> {
	protected Control control;
	/** The input list (empty until an input is set); Add, Edit and Remove change it. */
	protected IObservableList<T> elements = new WritableList<>();
	protected final IObservableValue<IObservableList<T>> input = new WritableValue<>();
	/** The table's selection; replacing its elements selects them. */
	protected List<T> selection;
	private final TableViewer tableViewer;
	private final ToolItem addItem;
	private final ToolItem editItem;
	private final ToolItem removeItem;

	protected GenericTableViewer(Composite parent, int style) {
		init();
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		Composite tableComposite = new Composite(composite, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tableComposite.setLayout(new TableColumnLayout());
		tableViewer = new TableViewer(tableComposite, style | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new ObservableListContentProvider<T>());
		IObservableList<T> observedSelection = ViewerProperties.<TableViewer, T>multipleSelection().observe(tableViewer);
		WritableList<T> selected = new WritableList<>();
		new DataBindingContext().bindList(observedSelection, selected);
		selection = selected;
		control = composite;
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.VERTICAL);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		ToolItem add = addItem = new ToolItem(toolBar, SWT.PUSH);
		add.setImage(CoderUIPlugin.getImage("add"));
		add.addListener(SWT.Selection, e -> add());
		ToolItem edit = editItem = new ToolItem(toolBar, SWT.PUSH);
		edit.setImage(CoderUIPlugin.getImage("edit"));
		edit.addListener(SWT.Selection, e -> {
			if (!selection.isEmpty()) {
				edit(selection.get(0));
			}
		});
		ToolItem remove = removeItem = new ToolItem(toolBar, SWT.PUSH);
		remove.setImage(CoderUIPlugin.getImage("delete"));
		remove.addListener(SWT.Selection, e -> elements.removeAll(new ArrayList<>(selection)));
		ISideEffect.create(() -> {
			boolean any = !selected.isEmpty();
			if (!toolBar.isDisposed()) {
				edit.setEnabled(any);
				remove.setEnabled(any);
			}
		});
		tableViewer.getTable().addListener(SWT.KeyUp, e -> {
			if (e.keyCode == SWT.DEL) {
				elements.removeAll(new ArrayList<>(selection));
			}
		});
		setElementLabel("");
		configureTableViewer(tableViewer);
	}

	/** Runs before the controls are made. */
	public void init() {
	}

	/** Makes the columns; by default one column, edited by createEditingSupport. */
	public void configureTableViewer(TableViewer viewer) {
		org.eclipse.jface.viewers.TableViewerColumn column = new org.eclipse.jface.viewers.TableViewerColumn(viewer, SWT.NONE);
		column.setLabelProvider(new org.eclipse.jface.viewers.ColumnLabelProvider());
		column.setEditingSupport(createEditingSupport(viewer));
		((TableColumnLayout) viewer.getTable().getParent().getLayout()).setColumnData(column.getColumn(),
				new org.eclipse.jface.viewers.ColumnWeightData(100, false));
	}

	public EditingSupport createEditingSupport(TableViewer viewer) {
		return null;
	}

	/** A new element for Add, null for none. */
	public abstract T makeNewElement();

	/** The element of an edited cell's value. */
	public abstract T convert(Object value);

	public void add() {
		T element = makeNewElement();
		if (element != null) {
			elements.add(element);
			tableViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(element), true);
			edit(element);
		}
	}

	/** Edits the element in its row. */
	public void edit(T element) {
		if (element != null) {
			tableViewer.editElement(element, 0);
		}
	}

	public void setInput(IObservableList<T> list) {
		elements = list;
		input.setValue(list);
		tableViewer.setInput(list);
	}

	public void setSelection(ISelection selection) {
		tableViewer.setSelection(selection, true);
	}

	/** Names the elements in the buttons' tool tips. */
	public void setElementLabel(String elementLabel) {
		addItem.setToolTipText(("Add " + elementLabel).trim());
		editItem.setToolTipText(("Edit " + elementLabel).trim());
		removeItem.setToolTipText(("Remove " + elementLabel).trim());
	}

	public Control getControl() {
		return control;
	}

	protected TableViewer getTableViewer() {
		return tableViewer;
	}
}
