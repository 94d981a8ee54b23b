package io.toro.coder.integrate.ui.usermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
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
			withOpenList(shell -> new UserTableViewer(shell, api, false), 400, table -> {
				dispatchUntil(() -> table.getItemCount() >= 3 && !table.getItem(2).getText().isEmpty(), 5000);
				assertEquals(3, table.getItemCount());
				assertEquals("admin", table.getItem(0).getText());
				assertEquals("zoe", table.getItem(2).getText());
			});
		} finally {
			server.stop();
		}
	}

	/**
	 * A list longer than its table, fetched before the table has a size, opens at its top with its first row
	 * filled and, scrolled to its end, shows its last row.
	 */
	@Test
	void opensAtTheTopAndFillsTheLastRowScrolledToTheEnd() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			for (int i = 1; i <= 24; i++) {
				api.saveUserAsync(User.builder().username(String.format("vs%02d", i)).password("secret").build().toPayload()).get();
			}
			withOpenList(shell -> new UserTableViewer(shell, api, false), 300, table -> {
				dispatchUntil(() -> false, 2000);
				assertEquals(0, table.getTopIndex());
				// the row's element, as drawn; its text would ask the viewer again
				assertEquals("admin", ((UserWrapper) table.getItem(0).getData()).getUser().username());
				table.setTopIndex(table.getItemCount() - 1);
				dispatchUntil(() -> false, 2000);
				UserWrapper last = (UserWrapper) table.getItem(table.getItemCount() - 1).getData();
				assertEquals("vs24", last == null ? null : last.getUser().username());
			});
		} finally {
			server.stop();
		}
	}

	/** A search that is no valid expression, such as "[", shows no user and no group. */
	@Test
	void aSearchThatIsNoExpressionShowsNoRows() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			AccessControlApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getAccessControlApi();
			for (Function<Shell, DeferredFilteredTableViewer> list : List.<Function<Shell, DeferredFilteredTableViewer>>of(
					shell -> new UserTableViewer(shell, api, false), shell -> new GroupTableViewer(shell, api, false))) {
				withOpenList(list, 300, table -> {
					dispatchUntil(() -> table.getItemCount() > 0, 5000);
					Composite search = table.getParent().getParent();
					((Text) search.getChildren()[0]).setText("[");
					dispatchUntil(() -> false, 1000);
					assertEquals(0, table.getItemCount());
				});
			}
		} finally {
			server.stop();
		}
	}

	/** Opens a user or group list in a shell of the given size, and runs the check on its table. */
	private static void withOpenList(Function<Shell, DeferredFilteredTableViewer> list, int size, Consumer<Table> check) {
		Display display = Display.getDefault();
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			Shell shell = new Shell(display);
			shell.setLayout(new FillLayout());
			DeferredFilteredTableViewer viewer = list.apply(shell);
			shell.setSize(size, size);
			shell.open();
			check.accept(viewer.getTable());
			shell.dispose();
		});
	}

	private static void dispatchUntil(BooleanSupplier done, long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			while (display.readAndDispatch()) {
			}
		}
	}
}
