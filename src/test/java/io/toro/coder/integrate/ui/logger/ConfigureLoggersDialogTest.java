package io.toro.coder.integrate.ui.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateUser;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** The logger dialog over the server's stand-in: it lists the server's loggers. */
class ConfigureLoggersDialogTest {
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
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
			Table table = controls(dialog.getShell()).filter(Table.class::isInstance).map(Table.class::cast).findFirst().orElseThrow();
			assertEquals("ROOT=INFO, io.toro.integrate=INFO", Arrays.stream(table.getItems())
					.map(item -> item.getText(0) + "=" + item.getText(1)).collect(Collectors.joining(", ")));
			dialog.close();
		} finally {
			server.stop();
		}
	}
}
