/*
 * Tests DirectoryBrowserDialog outside OSGi. Through reflection it puts into CoderUIPlugin's
 * static instance field a plug-in whose dialog settings live in memory, and it resets the field at
 * the end. A repeating timer closes the "Directory Browser" window once it is visible, so the
 * blocking selectDirectory returns as if the user cancelled. The server is then stopped and the
 * dialog opened again without blocking, to check that it still opens and holds no path.
 */
package io.toro.coder.integrate.ui.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.Optional;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import standin.StandInServer;
import standin.StandInServers;

/** Browsing an instance's directories from its root: only OK selects one, and an unreachable instance still opens. */
class DirectoryBrowserDialogTest {
	@Test
	void closingWithoutOkSelectsNothingAndAnUnreachableRootOpens() throws Exception {
		StandInServer server = StandInServers.started();
		// outside OSGi no plug-in is started: one that keeps the dialog's bounds in memory
		Field plugin = CoderUIPlugin.class.getDeclaredField("instance");
		plugin.setAccessible(true);
		plugin.set(null, new CoderUIPlugin() {
			private final IDialogSettings settings = new DialogSettings("test");

			@Override
			public IDialogSettings getDialogSettings() {
				return settings;
			}
		});
		StandInServers.registerInstanceManager(server);
		IntegrateInstance dev = new IntegrateInstance("dev", "localhost:" + server.getPort(), false);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// the user closes the window once the root is listed
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				// Rearms itself every 50 ms until a visible shell with that title exists; the
				// return closes it once and stops rearming.
				for (Shell s : display.getShells()) {
					if ("Directory Browser".equals(s.getText()) && s.isVisible()) {
						s.close();
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
		// The dialog runs with this display's realm as the default realm; the blocking
		// selectDirectory runs its own event loop, where the timer fires.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			assertEquals(Optional.empty(), DirectoryBrowserDialog.selectDirectory(shell, dev, "/"));

			// With the server stopped the root can't be listed, yet the dialog must still open.
			server.stop();
			DirectoryBrowserDialog dialog = new DirectoryBrowserDialog(shell, dev, "/");
			dialog.setBlockOnOpen(false);
			dialog.open();
			assertFalse(dialog.getDirectoryPath().isPresent());
			dialog.close();
		});
		shell.dispose();
		// Cleared so later tests don't see this plug-in.
		plugin.set(null, null);
	}
}
