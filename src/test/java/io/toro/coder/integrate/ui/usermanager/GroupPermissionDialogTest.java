/*
 * Creates the group "team" on the StandInServer, then opens GroupPermissionDialog without
 * blocking, inside this display's realm, with bounds settings kept in memory. It selects the
 * second row of the dialog's table, presses OK in code and checks that only "team" is answered.
 */
package io.toro.coder.integrate.ui.usermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.access.AccessControlApi;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** The group picker (Add group(s) of a user's details): it answers the names of the chosen groups. */
class GroupPermissionDialogTest {
	@Test
	void answersTheChosenGroupsNames() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			api.createGroupAsync("team").get();
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				GroupPermissionDialog dialog = new GroupPermissionDialog(new Shell(display), api) {
					@Override
					protected IDialogSettings getDialogBoundsSettings() {
						return new DialogSettings("outside the workbench");
					}
				};
				dialog.setBlockOnOpen(false);
				dialog.open();
				// Two rows are awaited: "team" and one group the server already has.
				Table table = UserPermissionDialogTest.filledTable(dialog.getShell(), 2);
				table.setSelection(1);
				// okPressed is called directly, since no one clicks the button; the selection is
				// read from the dialog afterwards.
				dialog.okPressed();
				assertEquals(List.of("team"), dialog.getSelectedGroupsAsString());
			});
		} finally {
			server.stop();
		}
	}
}
