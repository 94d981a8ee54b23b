// Stand-in for the IDE's Xtend control builders and layout helpers (io.toro.coder.xtend.common). A layout
// helper takes a control (whose GridData it creates or changes) or a GridData, and answers the GridData.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

public final class Controls {
	private Controls() {
	}

	@SuppressWarnings("unchecked")
	private static <T> T gridData(Object target, GridData fresh) {
		if (target instanceof GridData) {
			return (T) target;
		}
		Control control = (Control) target;
		if (fresh != null || !(control.getLayoutData() instanceof GridData)) {
			control.setLayoutData(fresh != null ? fresh : new GridData());
		}
		return (T) control.getLayoutData();
	}

	public static <T> T defaultGridData(Object control) {
		return gridData(control, new GridData());
	}

	public static <T> T fillGridData(Object control) {
		return gridData(control, new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	public static <T> T fillHGridData(Object control) {
		return gridData(control, new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	public static <T> T grabBoth(Object target) {
		GridData data = gridData(target, null);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		return gridData(data, null);
	}

	public static <T> T hGrab(Object target) {
		GridData data = gridData(target, null);
		data.grabExcessHorizontalSpace = true;
		return gridData(data, null);
	}

	public static <T> T hSpan(Object target, int columns) {
		GridData data = gridData(target, null);
		data.horizontalSpan = columns;
		return gridData(data, null);
	}

	public static <T> T rightCenter(Object target) {
		GridData data = gridData(target, null);
		data.horizontalAlignment = SWT.END;
		data.verticalAlignment = SWT.CENTER;
		return gridData(data, null);
	}

	public static GridLayout defaultGridLayout(Composite composite, int columns) {
		GridLayout layout = new GridLayout(columns, false);
		composite.setLayout(layout);
		return layout;
	}

	/** A layout without margins. */
	public static GridLayout fillGridLayout(Composite composite, int columns) {
		GridLayout layout = defaultGridLayout(composite, columns);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return layout;
	}

	public static GridLayout fillGridLayout(Composite composite) {
		return fillGridLayout(composite, 1);
	}

	private static <C> C with(C control, Procedure1<? super C> init) {
		if (init != null) {
			init.apply(control);
		}
		return control;
	}

	public static Composite newComposite(Composite parent, Procedure1<? super Composite> init) {
		return with(new Composite(parent, SWT.NONE), init);
	}

	public static Label newLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	public static Text newText(Composite parent, int style, Procedure1<? super Text> init) {
		return with(new Text(parent, style), init);
	}

	public static Link newLink(Composite parent, String text, int style, Procedure1<? super Link> init) {
		Link link = new Link(parent, style);
		link.setText(text);
		return with(link, init);
	}

	public static Link newLink(Composite parent, String text, Procedure1<? super Link> init) {
		return newLink(parent, text, SWT.NONE, init);
	}

	public static Button newCheckButton(Composite parent) {
		return new Button(parent, SWT.CHECK);
	}

	public static ComboViewer newComboViewer(Composite parent, int style, Procedure1<? super ComboViewer> init) {
		return with(new ComboViewer(parent, style), init);
	}

	public static ToolBar newFlatToolBar(Composite parent, Procedure1<? super ToolBar> init) {
		return with(new ToolBar(parent, SWT.FLAT), init);
	}

	public static ToolItem newPushToolItem(ToolBar toolBar, Procedure1<? super ToolItem> init) {
		return with(new ToolItem(toolBar, SWT.PUSH), init);
	}

	public static <T> ConfigurableLabelProvider<T> labelProvider(StructuredViewer viewer, Class<T> type,
			Procedure1<? super ConfigurableLabelProvider<T>> init) {
		ConfigurableLabelProvider<T> provider = with(new ConfigurableLabelProvider<T>(), init);
		viewer.setLabelProvider(provider);
		return provider;
	}

	public static <C extends Widget> C onSelection(C widget, Procedure1<? super SelectionEvent> onSelection) {
		SelectionListener listener = SelectionListener.widgetSelectedAdapter(onSelection::apply);
		if (widget instanceof Button) {
			((Button) widget).addSelectionListener(listener);
		} else if (widget instanceof Link) {
			((Link) widget).addSelectionListener(listener);
		} else {
			((ToolItem) widget).addSelectionListener(listener);
		}
		return widget;
	}

	public static <V extends Viewer> V onSelection(V viewer, Procedure1<? super SelectionChangedEvent> onSelection) {
		viewer.addSelectionChangedListener(onSelection::apply);
		return viewer;
	}
}
