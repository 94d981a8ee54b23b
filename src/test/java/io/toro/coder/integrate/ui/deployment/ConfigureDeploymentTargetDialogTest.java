/*
 * Drives the modal add-target dialog from inside its own event loop. Work queued with asyncExec
 * before newDeploymentTarget blocks runs once the dialog is the active shell. That work fills in
 * the name and address, then queues a second step that records the dialog's error and either saves
 * or closes. Each run's list holds the error first and the created target's address, or none,
 * last.
 */
package io.toro.coder.integrate.ui.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** The address rules of the add-deployment-target dialog. */
class ConfigureDeploymentTargetDialogTest {
	/**
	 * Depth-first walk that yields each composite before its children, so controls come out in
	 * layout order.
	 */
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	/** Adds a target of that name and address; gives the dialog's error and the target's address. */
	private static List<Object> add(URI instance, String name, String address) {
		Display display = Display.getDefault();
		List<Object> seen = new ArrayList<>();
		display.asyncExec(() -> {
			Shell shell = display.getActiveShell();
			// Only editable texts count, so index 0 is taken as the name field and index 1 as the
			// address field.
			Text[] texts = controls(shell).filter(c -> c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0)
					.map(Text.class::cast).toArray(Text[]::new);
			texts[0].setText(name);
			texts[1].setText(address);
			// Queued instead of called directly, so the answer runs after the events raised by the
			// text changes have been handled.
			display.asyncExec(() -> answer(shell, seen));
		});
		// Blocks until the dialog closes; prod is the one existing target name the dialog checks
		// new names against.
		Optional<DeploymentTarget> target = ConfigureDeploymentTargetDialog.newDeploymentTarget(new Shell(display), instance,
				Set.of("prod"));
		// An empty Optional, as left by a refused or closed dialog, is recorded as none.
		seen.add(target.map(t -> t.getRemoteServer().uri().toString()).orElse("none"));
		return seen;
	}

	/** Notes the dialog's error message, then saves or, when saving is refused, closes. */
	private static void answer(Shell shell, List<Object> seen) {
		seen.add(controls(shell).filter(Text.class::isInstance).map(c -> ((Text) c).getText().trim())
				.filter(t -> t.startsWith("Invalid") || t.startsWith("A deployment")).findFirst().orElse("no error"));
		Button save = controls(shell).filter(c -> c instanceof Button && "Save".equals(((Button) c).getText()))
				.map(Button.class::cast).findFirst().orElseThrow();
		// A disabled Save means the input was refused, and closing the shell yields no target.
		if (save.isEnabled()) {
			save.notifyListeners(SWT.Selection, null);
		} else {
			shell.close();
		}
	}

	@Test
	void refusesTheInstancesOwnAddressAnExistingNameAndLocalTargetsOfRemoteInstances() {
		URI local = URI.create("http://localhost:8080");
		assertEquals(List.of("no error", "http://localhost:9090"), add(local, "staging", "localhost:9090"));
		assertEquals("Invalid Address. The address cannot be the same as the Integrate instance's address.",
				add(local, "staging", "localhost:8080").get(0));
		assertEquals("A deployment target with that name already exists", add(local, "prod", "example.org:8080").get(0));
		// A loopback address is refused because the instance itself is remote.
		assertEquals(List.of("Invalid Address. A local address can only used with a local Integrate instance.", "none"),
				add(URI.create("http://integrate.example.org:8080"), "staging", "127.0.0.1:9090"));
	}

	@Test
	void theCredentialChoiceShowsOnlyWhenCredentialsAreSaved() {
		Display display = Display.getDefault();
		List<Boolean> shown = new ArrayList<>();
		display.asyncExec(() -> {
			Shell shell = display.getActiveShell();
			Combo credentials = controls(shell).filter(Combo.class::isInstance).map(Combo.class::cast).findFirst().orElseThrow();
			shown.add(credentials.isVisible());
			// The last check box in layout order is taken to be the save-credentials option.
			Button save = controls(shell).filter(c -> c instanceof Button && (c.getStyle() & SWT.CHECK) != 0)
					.map(Button.class::cast).reduce((first, second) -> second).orElseThrow();
			save.setSelection(true);
			// setSelection fires no events, so the selection listener is triggered by hand to make
			// the dialog react.
			save.notifyListeners(SWT.Selection, null);
			shown.add(credentials.isVisible());
			shell.close();
		});
		ConfigureDeploymentTargetDialog.newDeploymentTarget(new Shell(display), URI.create("http://localhost:8080"), Set.of());
		assertFalse(shown.get(0));
		assertTrue(shown.get(1));
	}
}
