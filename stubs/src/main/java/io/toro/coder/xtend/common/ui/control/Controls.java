// Stand-in for the IDE's Xtend extension methods that build SWT/JFace controls: each newX creates the
// control in its parent and hands it to an initializer; the layout helpers set the GridData of a control
// (made on first use) or change a GridData, and give back what they were given; onX add listeners.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

public final class Controls {
	private Controls() {
	}

	/** Ticks the elements the function calls checked. */
	public static final class CheckStateConfig<T> {
		private Function1<? super T, ? extends Boolean> checked = e -> false;

		public void setChecked(Function1<? super T, ? extends Boolean> checked) {
			this.checked = checked;
		}
	}

	// layouts

	public static GridLayout fillGridLayout(Composite composite) {
		return fillGridLayout(composite, 1);
	}

	/** A GridLayout of the columns without margins. */
	public static GridLayout fillGridLayout(Composite composite, int columns) {
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		return layout;
	}

	public static void tableColumnLayout(Composite composite) {
		composite.setLayout(new TableColumnLayout());
	}

	/** The column's share of its table's width, in the TableColumnLayout of the table's parent. */
	public static void weight(TableViewerColumn column, int weight, boolean resizable) {
		Composite parent = column.getColumn().getParent().getParent();
		if (parent.getLayout() instanceof TableColumnLayout) {
			((TableColumnLayout) parent.getLayout()).setColumnData(column.getColumn(), new ColumnWeightData(weight, resizable));
		}
	}

	// layout data: a Control (its GridData) or a GridData; each gives back its argument

	private static GridData gridData(Object controlOrData) {
		if (controlOrData instanceof GridData) {
			return (GridData) controlOrData;
		}
		Control control = (Control) controlOrData;
		if (!(control.getLayoutData() instanceof GridData)) {
			control.setLayoutData(new GridData());
		}
		return (GridData) control.getLayoutData();
	}

	@SuppressWarnings("unchecked")
	private static <T> T with(Object controlOrData, Procedure1<GridData> change) {
		change.apply(gridData(controlOrData));
		return (T) controlOrData;
	}

	/** Fills its cell both ways. */
	public static <T> T fillGridData(Object controlOrData) {
		return with(controlOrData, d -> {
			d.horizontalAlignment = SWT.FILL;
			d.verticalAlignment = SWT.FILL;
		});
	}

	/** Fills its cell horizontally, centred vertically. */
	public static <T> T fillHGridData(Object controlOrData) {
		return with(controlOrData, d -> {
			d.horizontalAlignment = SWT.FILL;
			d.verticalAlignment = SWT.CENTER;
		});
	}

	public static <T> T grabBoth(Object controlOrData) {
		return with(controlOrData, d -> {
			d.grabExcessHorizontalSpace = true;
			d.grabExcessVerticalSpace = true;
		});
	}

	public static <T> T hGrab(Object controlOrData) {
		return with(controlOrData, d -> d.grabExcessHorizontalSpace = true);
	}

	public static <T> T hSpan(Object controlOrData, int columns) {
		return with(controlOrData, d -> d.horizontalSpan = columns);
	}

	public static <T> T vTop(Object controlOrData) {
		return with(controlOrData, d -> d.verticalAlignment = SWT.TOP);
	}

	public static <T> T rightCenter(Object controlOrData) {
		return with(controlOrData, d -> {
			d.horizontalAlignment = SWT.RIGHT;
			d.verticalAlignment = SWT.CENTER;
		});
	}

	// controls

	public static Composite newComposite(Composite parent, Procedure1<? super Composite> init) {
		Composite composite = new Composite(parent, SWT.NONE);
		init.apply(composite);
		return composite;
	}

	public static SashForm newVSash(Composite parent, Procedure1<? super SashForm> init) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		init.apply(sash);
		return sash;
	}

	public static Label newLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	public static Text newText(Composite parent, int style, Procedure1<? super Text> init) {
		Text text = new Text(parent, style);
		init.apply(text);
		return text;
	}

	public static Button newPushButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	public static Button newButton(Composite parent, String text, Procedure1<? super Button> init) {
		Button button = newPushButton(parent, text);
		init.apply(button);
		return button;
	}

	@SuppressWarnings("unchecked")
	public static <V extends TableViewer> V newTable(Composite parent, int style, Procedure1<? super TableViewer> init) {
		TableViewer viewer = new TableViewer(parent, style);
		init.apply(viewer);
		return (V) viewer;
	}

	public static CheckboxTableViewer newCheckboxTable(Composite parent, int style, Procedure1<? super CheckboxTableViewer> init) {
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, style);
		init.apply(viewer);
		return viewer;
	}

	public static TableViewerColumn newTableViewerColumn(TableViewer viewer, String title, Procedure1<? super TableViewerColumn> init) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		init.apply(column);
		return column;
	}

	// labels and check states

	public static <T> ConfigurableLabelProvider<T> labelProvider(StructuredViewer viewer, Class<T> type,
			Procedure1<? super ConfigurableLabelProvider<T>> init) {
		ConfigurableLabelProvider<T> provider = new ConfigurableLabelProvider<>();
		init.apply(provider);
		viewer.setLabelProvider(provider);
		return provider;
	}

	/** Labels of the column's cells with styles. */
	public static <T> void styledLabelProvider(ViewerColumn column, Class<T> type,
			Procedure1<? super ConfigurableColumnLabelProvider<T>> init) {
		ConfigurableColumnLabelProvider<T> provider = new ConfigurableColumnLabelProvider<>();
		init.apply(provider);
		column.setLabelProvider(new DelegatingStyledCellLabelProvider(provider));
	}

	@SuppressWarnings("unchecked")
	public static <T> void checkStateProvider(CheckboxTableViewer viewer, Class<T> type, Procedure1<? super CheckStateConfig<T>> init) {
		CheckStateConfig<T> config = new CheckStateConfig<>();
		init.apply(config);
		viewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return type.isInstance(element) && Boolean.TRUE.equals(config.checked.apply((T) element));
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
	}

	// listeners

	public static <C extends Widget> C onSelection(C widget, Procedure1<? super SelectionEvent> listener) {
		widget.addListener(SWT.Selection, e -> listener.apply(new SelectionEvent(e)));
		return widget;
	}

	public static <V extends Viewer> V onSelection(V viewer, Procedure1<? super SelectionChangedEvent> listener) {
		viewer.addSelectionChangedListener(listener::apply);
		return viewer;
	}

	public static <C extends Text> C onModify(C text, Procedure2<? super ModifyEvent, ? super C> listener) {
		text.addModifyListener(e -> listener.apply(e, text));
		return text;
	}

	/** Reacts to the key pressed with exactly these modifiers (0: none). */
	public static <C extends Control> C onKeyPressed(C control, int stateMask, int keyCode, Procedure1<? super KeyEvent> listener) {
		control.addKeyListener(KeyListener.keyPressedAdapter(e -> {
			if (e.keyCode == keyCode && (e.stateMask & SWT.MODIFIER_MASK) == stateMask) {
				listener.apply(e);
			}
		}));
		return control;
	}

	public static <C extends Control> C onKeyReleased(C control, int stateMask, int keyCode, Procedure1<? super KeyEvent> listener) {
		control.addKeyListener(KeyListener.keyReleasedAdapter(e -> {
			if (e.keyCode == keyCode && (e.stateMask & SWT.MODIFIER_MASK) == stateMask) {
				listener.apply(e);
			}
		}));
		return control;
	}

}
