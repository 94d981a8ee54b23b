/*
 * Covers two logger dialogs. ConfigureLoggersDialog fills its table from a StandInServer through
 * an ApiFactory's system API, and CreateLoggerDialog must catch a name changed just before OK.
 * Both override getDialogBoundsSettings with a new DialogSettings, so their bounds go to a
 * throwaway settings object.
 */
package io.toro.coder.integrate.ui.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.logging.Logger;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** The logger dialog over the server's stand-in: it lists the server's loggers; a new logger's name is checked. */
class ConfigureLoggersDialogTest {
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	private static <T> T control(Shell shell, Class<T> type) {
		// Returns the first control of the given type in depth-first order, and throws if there is
		// none.
		return controls(shell).filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	@Test
	void listsTheServersLoggers() throws IOException {
		StandInServer server = StandInServers.started();
		try {
			ConfigureLoggersDialog dialog = new ConfigureLoggersDialog(new Shell(Display.getDefault()),
					new ApiFactory(server, new IntegrateUser("admin", "admin")).getSystemApi()) {
				@Override
				protected IDialogSettings getDialogBoundsSettings() {
					return new DialogSettings("outside the workbench");
				}
			};
			dialog.setBlockOnOpen(false);
			dialog.open();
			Table table = control(dialog.getShell(), Table.class);
			// Each row is joined as name=level, so the check covers both columns and the row
			// order, ROOT first.
			assertEquals("ROOT=INFO, io.toro.integrate=INFO", Arrays.stream(table.getItems())
					.map(item -> item.getText(0) + "=" + item.getText(1)).collect(Collectors.joining(", ")));
			dialog.close();
		} finally {
			server.stop();
		}
	}

	@Test
	void aNameChangedJustBeforeOkIsCheckedFirst() throws InterruptedException {
		CreateLoggerDialog dialog = new CreateLoggerDialog(new Shell(Display.getDefault()), List.of(Logger.create("ROOT", "INFO"))) {
			@Override
			protected IDialogSettings getDialogBoundsSettings() {
				return new DialogSettings("outside the workbench");
			}
		};
		dialog.setBlockOnOpen(false);
		dialog.open();
		Text name = control(dialog.getShell(), Text.class);
		name.setText("audit");
		// OK is enabled once the name is checked, 300 ms after it changed.
		for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end;) {
			// Pumps events for 600 ms, twice the check delay, and sleeps only when the queue is
			// empty.
			if (!Display.getDefault().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// ROOT already exists; okPressed runs before the delayed check for this text can fire, so
		// OK has to check the name itself.
		name.setText("ROOT");
		dialog.okPressed();
		// A null logger means the duplicate name was refused.
		assertNull(dialog.getLogger());
		dialog.close();
	}
}
