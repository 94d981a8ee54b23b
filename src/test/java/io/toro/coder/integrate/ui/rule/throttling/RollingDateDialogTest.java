/*
 * Tests RollingDateDialog.createRollingDate, which blocks in its own event loop. A timer set half
 * a second ahead plays the user: it records whether OK is enabled, sets the two spinners to 2 and
 * 7, lets the dialog react, records OK again and presses it. The period of one second is passed as
 * one the rule already has, so OK starts disabled.
 */
package io.toro.coder.integrate.ui.rule.throttling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.Test;

import io.toro.martini.throttling.ChronoPeriodDuration;

/** The rolling date dialog of a throttling rule's limits. */
class RollingDateDialogTest {
	/**
	 * Depth-first, so the first spinner found is the first in the dialog.
	 */
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	@Test
	void refusesAPeriodTheRuleHasAlreadyAndGivesTheNewOne() {
		Display display = Display.getDefault();
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			Shell parent = new Shell(display);
			List<Boolean> okEnabled = new ArrayList<>();
			// Scheduled before the blocking call, so it fires inside the dialog's event loop; the
			// dialog is the parent's only child shell.
			display.timerExec(500, () -> {
				Shell dialog = parent.getShells()[0];
				Button ok = controls(dialog).filter(Button.class::isInstance).map(Button.class::cast)
						.filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow();
				okEnabled.add(ok.isEnabled());
				List<Spinner> spinners = controls(dialog).filter(Spinner.class::isInstance).map(Spinner.class::cast).toList();
				spinners.get(0).setSelection(2);
				// setSelection fires no event, so the Selection listener is called by hand for
				// each spinner.
				spinners.get(0).notifyListeners(SWT.Selection, new Event());
				spinners.get(1).setSelection(7);
				spinners.get(1).notifyListeners(SWT.Selection, new Event());
				// Drains the pending events so the dialog has checked the new values before OK is
				// read.
				while (display.readAndDispatch()) {
				}
				okEnabled.add(ok.isEnabled());
				// Pressing OK ends the dialog's loop and the call returns the chosen value.
				ok.notifyListeners(SWT.Selection, new Event());
			});
			Optional<RollingDate> created = RollingDateDialog.createRollingDate(parent,
					List.of(ChronoPeriodDuration.of(1, ChronoUnit.SECONDS)));
			assertEquals(List.of(false, true), okEnabled, "1 second is taken; 2 seconds is not");
			// Seconds with the spinner values 2 and 7, in that order.
			assertEquals(Optional.of(new RollingDate(ChronoUnit.SECONDS, 2, 7)), created);
			parent.dispose();
		});
	}
}
