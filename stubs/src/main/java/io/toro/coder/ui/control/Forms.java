// Stand-in for the IDE's io.toro.coder.ui form helpers: reset menus on field labels, tool bars of
// actions, relayout after controls were shown or hidden.
package io.toro.coder.ui.control;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure0;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import io.toro.coder.ui.util.ActionUtil;

public final class Forms {
	private Forms() {
	}

	/** The label's context menu: Reset (back to value) and Reset to Default (to defaultValue). */
	public static <T> void reset(Label label, T value, T defaultValue, IObservableValue<T> observable) {
		resetMenu(label, () -> observable.setValue(value), () -> observable.setValue(defaultValue));
	}

	/** The label's context menu: Reset runs reset, Reset to Default runs toDefault. */
	public static void resetMenu(Label label, Procedure0 reset, Procedure0 toDefault) {
		Menu menu = new Menu(label);
		MenuItem resetItem = new MenuItem(menu, SWT.PUSH);
		resetItem.setText("Reset");
		resetItem.addListener(SWT.Selection, e -> reset.apply());
		MenuItem defaultItem = new MenuItem(menu, SWT.PUSH);
		defaultItem.setText("Reset to Default");
		defaultItem.addListener(SWT.Selection, e -> toDefault.apply());
		label.setMenu(menu);
	}

	public static ToolBarManager newToolBar(Composite parent, Procedure1<? super ToolBarManager> init) {
		ToolBarManager manager = new ToolBarManager(SWT.FLAT);
		init.apply(manager);
		manager.createControl(parent);
		return manager;
	}

	public static void newPushAction(IContributionManager manager, String text, Procedure1<? super ActionUtil.ActionBuilder> init) {
		ActionUtil.ActionBuilder builder = ActionUtil.newAction(text);
		init.apply(builder);
		manager.add(builder.build());
		manager.update(true);
	}

	/**
	 * Lays the composite out again, and its ancestors up to the scrolled composite holding it (whose minimum
	 * height then follows its content) or the shell.
	 */
	public static void updateLayout(Composite composite) {
		if (composite.isDisposed()) {
			return;
		}
		composite.layout(true, true);
		for (Composite parent = composite.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ScrolledComposite && ((ScrolledComposite) parent).getContent() != null) {
				ScrolledComposite scrolled = (ScrolledComposite) parent;
				scrolled.setMinHeight(scrolled.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
				scrolled.layout(true, true);
				break;
			}
			parent.layout(true, false);
		}
	}
}
