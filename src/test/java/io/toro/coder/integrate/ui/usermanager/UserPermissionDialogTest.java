package io.toro.coder.integrate.ui.usermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.User;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** The user picker (Add user(s) of a permission viewer): it answers the names of the chosen users. */
class UserPermissionDialogTest {
	/** The shell's table once its first rows are filled (as drawn). */
	static Table filledTable(Shell shell, int rows) {
		// controls gives each control before its children, so this is the first Table in that
		// order; a shell without a table throws NoSuchElementException.
		Table table = controls(shell).filter(Table.class::isInstance).map(Table.class::cast).findFirst().orElseThrow();
		// The wait ends after 5000 ms even if the rows are not filled, and the table is returned
		// either way.
		long end = System.currentTimeMillis() + 5000;
		// A drawn row's item has its data set, so null data means the row is not yet filled. rows
		// must be at least 1, because getItem(rows - 1) runs once the item count reaches rows.
		while (System.currentTimeMillis() < end && (table.getItemCount() < rows || table.getItem(rows - 1).getData() == null)) {
			// readAndDispatch gives false once the queue is empty, so each pass drains every
			// pending event before the time and rows are checked again.
			while (shell.getDisplay().readAndDispatch()) {
			}
		}
		return table;
	}

	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	@Test
	void answersTheChosenUsersNames() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			// get() waits for the save, so bob exists before the dialog loads its users.
			api.saveUserAsync(User.builder().username("bob").password("secret").build().toPayload()).get();
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				// The dialog's bounds come from a fresh, empty DialogSettings held in memory.
				UserPermissionDialog dialog = new UserPermissionDialog(new Shell(display), api, true, false) {
					@Override
					protected IDialogSettings getDialogBoundsSettings() {
						return new DialogSettings("outside the workbench");
					}
				};
				// Without blocking, open returns at once, and the test drives the event loop
				// itself through filledTable.
				dialog.setBlockOnOpen(false);
				dialog.open();
				// The dialog is expected to show two rows, with bob's at index 1 for the check to
				// pass.
				filledTable(dialog.getShell(), 2).setSelection(1);
				dialog.okPressed();
				assertEquals(List.of("bob"), dialog.getSelectedUsersAsString());
			});
		} finally {
			server.stop();
		}
	}
}
