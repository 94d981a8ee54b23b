// Stand-in for the IDE's io.toro.coder.xtend control extensions: widget factories that take a
// configuring lambda, grid layout and grid data helpers, listeners and label providers.
// The grid data helpers take a control or its GridData: defaultGridData, fillGridData and fillHGridData
// give the control a GridData of that kind; the others change the GridData. Each hands back what it was
// given, except hGrab and hSpan, which hand back the GridData.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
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

	// ---- widgets

	@SuppressWarnings("unchecked")
	public static <T extends Composite> T newComposite(Composite parent, Procedure1<? super T> init) {
		T composite = (T) new Composite(parent, SWT.NONE);
		init.apply(composite);
		return composite;
	}

	public static ScrolledComposite newScrolledComposite(Composite parent, Function1<? super ScrolledComposite, ? extends Control> content) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled.setContent(content.apply(scrolled));
		return scrolled;
	}

	public static SashForm newVSash(Composite parent, Procedure1<? super SashForm> init) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		init.apply(sash);
		return sash;
	}

	public static SashForm newHSash(Composite parent, Procedure1<? super SashForm> init) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		init.apply(sash);
		return sash;
	}

	public static CTabFolder newCTabFolder(Composite parent, Procedure1<? super CTabFolder> init) {
		CTabFolder folder = new CTabFolder(parent, SWT.BORDER);
		init.apply(folder);
		if (folder.getItemCount() > 0 && folder.getSelectionIndex() < 0) {
			folder.setSelection(0);
		}
		return folder;
	}

	/** A tab whose control the function makes (with the folder as its parent). */
	public static CTabItem newCTabItem(CTabFolder folder, String text, Function1<? super CTabItem, ? extends Control> control) {
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(text);
		item.setControl(control.apply(item));
		return item;
	}

	public static Label newLabel(Composite parent, String text) {
		return newLabel(parent, text, SWT.NONE, l -> {
		});
	}

	public static Label newLabel(Composite parent, String text, Procedure1<? super Label> init) {
		return newLabel(parent, text, SWT.NONE, init);
	}

	public static Label newLabel(Composite parent, String text, int style, Procedure1<? super Label> init) {
		Label label = new Label(parent, style);
		if ((style & SWT.SEPARATOR) == 0) {
			label.setText(text);
		}
		init.apply(label);
		return label;
	}

	public static Text newText(Composite parent, int style, Procedure1<? super Text> init) {
		Text text = new Text(parent, style);
		init.apply(text);
		return text;
	}

	public static Link newLink(Composite parent, String text, Procedure1<? super Link> init) {
		return newLink(parent, text, SWT.NONE, init);
	}

	public static Link newLink(Composite parent, String text, int style, Procedure1<? super Link> init) {
		Link link = new Link(parent, style);
		link.setText(text);
		init.apply(link);
		return link;
	}

	public static Spinner newSpinner(Composite parent, int style, Procedure1<? super Spinner> init) {
		Spinner spinner = new Spinner(parent, style);
		init.apply(spinner);
		return spinner;
	}

	public static Spinner min(Spinner spinner, int min) {
		spinner.setMinimum(min);
		return spinner;
	}

	public static Spinner max(Spinner spinner, int max) {
		spinner.setMaximum(max);
		return spinner;
	}

	public static Button newPushButton(Composite parent, String text) {
		return button(parent, SWT.PUSH, text, b -> {
		});
	}

	public static Button newButton(Composite parent, String text, Procedure1<? super Button> init) {
		return button(parent, SWT.PUSH, text, init);
	}

	public static Button newPushButton(Composite parent, String text, Procedure1<? super Button> init) {
		return button(parent, SWT.PUSH, text, init);
	}

	public static Button newCheckButton(Composite parent) {
		return button(parent, SWT.CHECK, "", b -> {
		});
	}

	public static Button newCheckButton(Composite parent, Procedure1<? super Button> init) {
		return button(parent, SWT.CHECK, "", init);
	}

	public static Button newRadioButton(Composite parent, String text) {
		return button(parent, SWT.RADIO, text, b -> {
		});
	}

	public static Button newRadioButton(Composite parent, String text, Procedure1<? super Button> init) {
		return button(parent, SWT.RADIO, text, init);
	}

	private static Button button(Composite parent, int style, String text, Procedure1<? super Button> init) {
		Button button = new Button(parent, style);
		button.setText(text);
		init.apply(button);
		return button;
	}

	public static ComboViewer newComboViewer(Composite parent, int style, Procedure1<? super ComboViewer> init) {
		ComboViewer viewer = new ComboViewer(parent, style);
		init.apply(viewer);
		return viewer;
	}

	public static ToolBar newFlatToolBar(Composite parent, Procedure1<? super ToolBar> init) {
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);
		init.apply(toolBar);
		return toolBar;
	}

	public static ToolBar newVFlatToolBar(Composite parent, Procedure1<? super ToolBar> init) {
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.VERTICAL);
		init.apply(toolBar);
		return toolBar;
	}

	public static ToolItem newPushToolItem(ToolBar toolBar, Procedure1<? super ToolItem> init) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		init.apply(item);
		return item;
	}

	/** A pop-up menu of the control. */
	public static Menu newMenu(Control control, Procedure1<? super Menu> init) {
		Menu menu = new Menu(control);
		control.setMenu(menu);
		init.apply(menu);
		return menu;
	}

	public static MenuItem newPushItem(Menu menu, String text, Procedure1<? super MenuItem> init) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		init.apply(item);
		return item;
	}

	@SuppressWarnings("unchecked")
	public static <V extends TableViewer> V newTable(Composite parent, int style, Procedure1<? super TableViewer> init) {
		TableViewer viewer = new TableViewer(parent, style | SWT.FULL_SELECTION);
		init.apply(viewer);
		return (V) viewer;
	}

	public static CheckboxTableViewer newCheckboxTable(Composite parent, int style, Procedure1<? super CheckboxTableViewer> init) {
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, style);
		init.apply(viewer);
		return viewer;
	}

	public static TableViewerColumn newTableViewerColumn(TableViewer viewer, String text, Procedure1<? super TableViewerColumn> init) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(text);
		init.apply(column);
		return column;
	}

	public static void tableColumnLayout(Composite composite) {
		composite.setLayout(new TableColumnLayout());
	}

	/** The column's share of its table's width (the table's parent laid out by tableColumnLayout). */
	public static void weight(TableViewerColumn column, int weight, boolean resizable) {
		Composite parent = column.getColumn().getParent().getParent();
		if (parent.getLayout() instanceof TableColumnLayout) {
			((TableColumnLayout) parent.getLayout()).setColumnData(column.getColumn(), new ColumnWeightData(weight, resizable));
		} else {
			column.getColumn().setWidth(weight * 4);
			column.getColumn().setResizable(resizable);
		}
	}

	// ---- label providers

	public static <T> ConfigurableLabelProvider<T> labelProvider(StructuredViewer viewer, Class<T> type,
			Procedure1<? super ConfigurableLabelProvider<T>> init) {
		ConfigurableLabelProvider<T> provider = new ConfigurableLabelProvider<>();
		init.apply(provider);
		viewer.setLabelProvider(provider);
		return provider;
	}

	public static <T> ConfigurableColumnLabelProvider<T> labelProvider(ViewerColumn column, Class<T> type,
			Procedure1<? super ConfigurableColumnLabelProvider<T>> init) {
		ConfigurableColumnLabelProvider<T> provider = new ConfigurableColumnLabelProvider<>();
		init.apply(provider);
		column.setLabelProvider(provider);
		return provider;
	}

	public static <T> void styledLabelProvider(StructuredViewer viewer, Class<T> type, Procedure1<? super ConfigurableLabelProvider<T>> init) {
		ConfigurableLabelProvider<T> provider = new ConfigurableLabelProvider<>();
		init.apply(provider);
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(provider));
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

	// ---- listeners

	public static <C extends Widget> C onSelection(C widget, Procedure1<? super SelectionEvent> listener) {
		SelectionListener selection = SelectionListener.widgetSelectedAdapter(listener::apply);
		if (widget instanceof Button) {
			((Button) widget).addSelectionListener(selection);
		} else if (widget instanceof MenuItem) {
			((MenuItem) widget).addSelectionListener(selection);
		} else if (widget instanceof ToolItem) {
			((ToolItem) widget).addSelectionListener(selection);
		} else if (widget instanceof Link) {
			((Link) widget).addSelectionListener(selection);
		} else if (widget instanceof CTabFolder) {
			((CTabFolder) widget).addSelectionListener(selection);
		} else {
			widget.addListener(SWT.Selection, e -> listener.apply(new SelectionEvent(e)));
		}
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

	/** Runs the listener when the key is released with exactly those modifiers. */
	public static <C extends Control> C onKeyReleased(C control, int modifiers, int key, Procedure1<? super KeyEvent> listener) {
		control.addKeyListener(KeyListener.keyReleasedAdapter(e -> {
			if ((e.stateMask & SWT.MODIFIER_MASK) == modifiers && (e.keyCode == key || Character.toLowerCase(e.keyCode) == key)) {
				listener.apply(e);
			}
		}));
		return control;
	}

	/** The runnable, run only while the widget lives (for side effects that outlive their widgets). */
	public static <W extends Widget> Runnable guard(W widget, Runnable runnable) {
		return () -> {
			if (!widget.isDisposed()) {
				runnable.run();
			}
		};
	}

	/** A key sequence such as "M1+S" as this platform shows it ("Ctrl+S"). */
	public static String formatKey(String key) {
		try {
			return KeySequence.getInstance(key).format();
		} catch (ParseException e) {
			return key;
		}
	}

	// ---- grid layouts

	public static GridLayout defaultGridLayout(Composite composite, int columns) {
		GridLayout layout = new GridLayout(columns, false);
		composite.setLayout(layout);
		return layout;
	}

	/** A grid layout without margins. */
	public static GridLayout fillGridLayout(Composite composite) {
		return fillGridLayout(composite, 1);
	}

	public static GridLayout fillGridLayout(Composite composite, int columns) {
		GridLayout layout = defaultGridLayout(composite, columns);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return layout;
	}

	public static GridLayout noSpacing(GridLayout layout) {
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		return layout;
	}

	// ---- grid data

	public static <T> T defaultGridData(Object target) {
		return set(target, new GridData());
	}

	public static <T> T fillGridData(Object target) {
		return set(target, new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	public static <T> T fillHGridData(Object target) {
		return set(target, new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	public static <T> T grabBoth(Object target) {
		GridData data = gridData(target);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		return same(target);
	}

	public static GridData hGrab(Object target) {
		GridData data = gridData(target);
		data.grabExcessHorizontalSpace = true;
		return data;
	}

	public static GridData hSpan(Object target, int span) {
		GridData data = gridData(target);
		data.horizontalSpan = span;
		return data;
	}

	public static <T> T vTop(Object target) {
		GridData data = gridData(target);
		data.verticalAlignment = SWT.TOP;
		return same(target);
	}

	public static <T> T center(Object target) {
		return align(target, SWT.CENTER, SWT.CENTER);
	}

	public static <T> T topLeft(Object target) {
		return align(target, SWT.LEFT, SWT.TOP);
	}

	public static <T> T topRight(Object target) {
		return align(target, SWT.RIGHT, SWT.TOP);
	}

	public static <T> T rightCenter(Object target) {
		return align(target, SWT.RIGHT, SWT.CENTER);
	}

	private static <T> T align(Object target, int horizontal, int vertical) {
		GridData data = gridData(target);
		data.horizontalAlignment = horizontal;
		data.verticalAlignment = vertical;
		return same(target);
	}

	private static <T> T set(Object target, GridData data) {
		if (target instanceof Control) {
			((Control) target).setLayoutData(data);
			return same(target);
		}
		GridData old = (GridData) target;
		old.horizontalAlignment = data.horizontalAlignment;
		old.verticalAlignment = data.verticalAlignment;
		return same(target);
	}

	private static GridData gridData(Object target) {
		if (target instanceof GridData) {
			return (GridData) target;
		}
		Control control = (Control) target;
		if (!(control.getLayoutData() instanceof GridData)) {
			control.setLayoutData(new GridData());
		}
		return (GridData) control.getLayoutData();
	}

	@SuppressWarnings("unchecked")
	private static <T> T same(Object target) {
		return (T) target;
	}
}
