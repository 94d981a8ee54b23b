package io.toro.coder.integrate.ui.usermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.layout.FillLayout;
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

/** The user list of the user manager, over the server's stand-in. */
class UserTableViewerTest {
	@Test
	void listsTheServersUsersSortedByName() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			api.saveUserAsync(User.builder().username("zoe").password("secret").build().toPayload()).get();
			api.saveUserAsync(User.builder().username("bob").password("secret").build().toPayload()).get();
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				UserTableViewer viewer = new UserTableViewer(shell, api, false);
				shell.setSize(400, 400);
				shell.open();
				long end = System.currentTimeMillis() + 5000;
				while (System.currentTimeMillis() < end
						&& (viewer.getTable().getItemCount() < 3 || viewer.getTable().getItem(2).getText().isEmpty())) {
					while (display.readAndDispatch()) {
					}
				}
				assertEquals(3, viewer.getTable().getItemCount());
				assertEquals("admin", viewer.getTable().getItem(0).getText());
				assertEquals("zoe", viewer.getTable().getItem(2).getText());
				shell.dispose();
			});
		} finally {
			server.stop();
		}
	}

	/** The rows arrive before the table has a size (the dialog is not open yet); they show once it opens. */
	@Test
	void fillsTheRowsFetchedBeforeItIsShown() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				UserTableViewer viewer = new UserTableViewer(shell, api, false);
				shell.setSize(400, 400);
				shell.open();
				long end = System.currentTimeMillis() + 2000;
				while (System.currentTimeMillis() < end) {
					while (display.readAndDispatch()) {
					}
				}
				// the row's element, as drawn; its text would ask the viewer again
				assertEquals("admin", ((UserWrapper) viewer.getTable().getItem(0).getData()).getUser().username());
				shell.dispose();
			});
		} finally {
			server.stop();
		}
	}

	/** A list longer than its table opens at its top and, scrolled to its end, shows its last row. */
	@Test
	void opensAtTheTopAndFillsTheLastRowScrolledToTheEnd() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			for (int i = 1; i <= 24; i++) {
				api.saveUserAsync(User.builder().username(String.format("vs%02d", i)).password("secret").build().toPayload()).get();
			}
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				UserTableViewer viewer = new UserTableViewer(shell, api, false);
				shell.setSize(300, 300);
				shell.open();
				Table table = viewer.getTable();
				long end = System.currentTimeMillis() + 2000;
				while (System.currentTimeMillis() < end) {
					while (display.readAndDispatch()) {
					}
				}
				assertEquals(0, table.getTopIndex());
				table.setTopIndex(table.getItemCount() - 1);
				end = System.currentTimeMillis() + 2000;
				while (System.currentTimeMillis() < end) {
					while (display.readAndDispatch()) {
					}
				}
				// the row's element, as drawn
				UserWrapper last = (UserWrapper) table.getItem(table.getItemCount() - 1).getData();
				assertEquals("vs24", last == null ? null : last.getUser().username());
				shell.dispose();
			});
		} finally {
			server.stop();
		}
	}
}
