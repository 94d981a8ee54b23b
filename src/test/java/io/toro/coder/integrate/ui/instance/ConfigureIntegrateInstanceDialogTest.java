/*
 * Drives the add-instance dialog end to end against a StandInServer that is started once for the
 * class on a free port. addInstance opens the dialog without blocking and fills its text fields in
 * widget order with name, address, user and password. It then pumps the display, fires Save, and
 * pumps again so the verify job's result can reach the dialog. One test expects the OK return code
 * and a connected instance; the other expects the server's error text for a wrong password.
 */
package io.toro.coder.integrate.ui.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.api.http.CoderHttpService;
import standin.StandInServer;
import standin.StandInServers;

/** The add-instance dialog, verifying through its job against the server's stand-in. */
class ConfigureIntegrateInstanceDialogTest {
	private static StandInServer server;

	@BeforeAll
	static void startServer() throws IOException {
		server = StandInServers.onFreePort();
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A user store with no users, so the dialog asks for a new one. */
	private static final IntegrateUserManager NO_USERS = new IntegrateUserManager() {
		@Override
		public synchronized List<IntegrateUser> getUsers() {
			return new ArrayList<>();
		}
	};

	/**
	 * Walks the widget tree depth first, each composite before its own children, so controls come
	 * out in the order getChildren reports them.
	 */
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	/**
	 * readAndDispatch returns false once the queue is empty; draining it twenty times gives events
	 * posted during dispatch further chances to run.
	 */
	private static void spin(Display display) {
		for (int i = 0; i < 20; i++) {
			while (display.readAndDispatch()) {
			}
		}
	}

	private ConfigureIntegrateInstanceDialog addInstance(String password) {
		Display display = Display.getDefault();
		ConfigureIntegrateInstanceDialog dialog = new ConfigureIntegrateInstanceDialog(new Shell(display), NO_USERS,
				new CoderHttpService(), null, new ArrayList<>(), new HashMap<>());
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		// Relies on the first four Text widgets being name, address, user and password in that
		// order; a dialog that adds or reorders text fields shifts every value.
		Text[] texts = controls(shell).filter(c -> c instanceof Text).map(Text.class::cast).toArray(Text[]::new);
		String[] values = { "dev", "localhost:" + server.getPort(), "admin", password };
		for (int i = 0; i < values.length; i++) {
			texts[i].setText(values[i]);
		}
		// Lets the dialog's modify listeners run so Save can become enabled before it is checked.
		spin(display);
		Button save = controls(shell).filter(c -> c instanceof Button && "Save".equals(((Button) c).getText()))
				.map(Button.class::cast).findFirst().orElseThrow();
		assertTrue(save.isEnabled());
		// Sending Selection directly runs Save's listeners without a real click; the following
		// spin lets verification finish and update the dialog.
		save.notifyListeners(SWT.Selection, null);
		spin(display);
		return dialog;
	}

	@Test
	void savesAVerifiedInstanceAsConnected() {
		ConfigureIntegrateInstanceDialog dialog = addInstance("admin");
		assertEquals(Window.OK, dialog.getReturnCode());
		IntegrateInstance instance = dialog.getIntegrateInstance();
		assertEquals("localhost:" + server.getPort(), instance.getAddress());
		assertTrue(instance.isConnected());
		assertEquals("admin", dialog.getIntegrateUser().getName());
	}

	@Test
	void showsTheServersMessageForAWrongPassword() {
		ConfigureIntegrateInstanceDialog dialog = addInstance("wrong");
		assertEquals("Invalid username or password", dialog.getErrorMessage());
		// The failed save leaves the dialog open, so it is closed here.
		dialog.close();
	}
}
