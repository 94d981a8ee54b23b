/*
 * Drives the JMS destination dialog, given one existing queue named orders, through its two modes.
 * One mode types a new name and picks Queue or Topic; the other picks a row from the table of
 * existing destinations. Buttons are found by label and fired with direct Selection events.
 * typeName waits out the dialog's delayed name check before the OK button's state is read.
 */
package io.toro.coder.integrate.ui.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import io.toro.integrate.core.broker.Destination;

/** Picking a new or an existing destination in the destination dialog of the JMS send dialog. */
class JMSQueuesAndTopicsDialogTest {
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	private static Button button(Shell shell, String text) {
		return controls(shell).filter(c -> c instanceof Button && text.equals(((Button) c).getText())).map(Button.class::cast)
				.findFirst().orElseThrow();
	}

	/**
	 * setSelection alone sends no event, so the listener is notified by hand as a click would be.
	 */
	private static void select(Button button) {
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	/** Types the name and waits out the dialog's delayed validation. */
	private static void typeName(Shell shell, String name) {
		// Takes the last Text that is not a search field, which the test uses as the name field.
		Text text = controls(shell).filter(c -> c instanceof Text && (c.getStyle() & SWT.SEARCH) == 0).map(Text.class::cast)
				.reduce((first, second) -> second).orElseThrow();
		text.setText(name);
		// 600 ms of pumping covers the validation delay; reading OK sooner would show the state
		// from before the new name.
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			while (shell.getDisplay().readAndDispatch()) {
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	void aNewTopicIsBuiltAnExistingNameIsRefusedAndAnExistingOneCanBePicked() {
		Display display = Display.getDefault();
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			JMSQueuesAndTopicsDialog dialog = new JMSQueuesAndTopicsDialog(new Shell(display),
					List.of(Destination.create("queue://orders")));
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			select(button(shell, "New JMS Queue or Topic"));
			Button ok = button(shell, IDialogConstants.OK_LABEL);

			typeName(shell, "orders");
			// orders matches the existing destination's name, so OK stays disabled.
			assertFalse(ok.isEnabled());

			typeName(shell, "events");
			// Radio buttons set in code do not clear each other, so Queue is cleared by hand
			// before Topic is selected.
			button(shell, "Queue").setSelection(false);
			select(button(shell, "Topic"));
			assertTrue(ok.isEnabled());
			// The qualified name puts the chosen kind as the scheme in front of the typed name.
			assertEquals("topic://events", dialog.getDestination().qualifiedName());

			typeName(shell, "");
			select(button(shell, "Existing JMS Queues and Topics"));
			Table table = controls(shell).filter(Table.class::isInstance).map(Table.class::cast).findFirst().orElseThrow();
			table.setSelection(0);
			// A table selection set in code fires nothing, so a Selection event is sent for the
			// dialog to take the first row.
			table.notifyListeners(SWT.Selection, new Event());
			assertTrue(ok.isEnabled());
			assertEquals("queue://orders", dialog.getDestination().qualifiedName());
			dialog.close();
		});
	}
}
