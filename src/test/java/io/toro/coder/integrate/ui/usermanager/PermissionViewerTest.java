/*
 * Builds a PermissionViewer that shows only its group table, inside a realm bound to the default
 * display, and backs it with an instance manager whose store answers no instances. It feeds the
 * table a writable list of one group and selects that row. It then sends key-down events straight
 * to the SWT table and checks that the list still holds the same group. The shell is disposed
 * after the check.
 */
package io.toro.coder.integrate.ui.usermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

/** The user and group tables of the user manager's details. */
class PermissionViewerTest {
	/** Without its toolbar, the group table takes DEL and MOD3+A and leaves its groups as they are. */
	@Test
	void groupTableKeysWithoutTheToolbarChangeNothing() {
		Display display = Display.getDefault();
		// A WritableList made without a realm takes the default one, so the list and the viewer's
		// bindings must be built inside this runnable.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			Shell shell = new Shell(display);
			// The store is made with null, and getInstances is overridden to give an empty list.
			IntegrateInstanceManager manager = new IntegrateInstanceManager(new IntegrateInstanceStore(null) {
				@Override
				public synchronized List<IntegrateInstance> getInstances() {
					return List.of(); // it hears of every stand-in server started later
				}
			});
			PermissionViewer viewer = new PermissionViewer(shell, PermissionViewer.GROUP_TABLE, new IntegrateInstance("dev", "localhost", false), manager);
			// The ArrayList copy makes the wrapped list mutable, so a removal would show in the
			// assertion instead of throwing.
			WritableList<String> groups = new WritableList<>(new ArrayList<>(List.of("team")), String.class);
			viewer.setGroupsTableInput(groups);
			Table table = viewer.getGroupsTable().getTable();
			// Selecting row 0 gives a delete key a group to act on.
			table.setSelection(0);
			// Each pair is a keyCode and a stateMask: DEL with no modifier, then 'a' with MOD3.
			for (int[] key : new int[][] { { SWT.DEL, 0 }, { 'a', SWT.MOD3 } }) {
				Event event = new Event();
				event.keyCode = key[0];
				event.stateMask = key[1];
				// notifyListeners calls the table's KeyDown listeners directly, so the shell never
				// needs to be opened.
				table.notifyListeners(SWT.KeyDown, event);
			}
			assertEquals(List.of("team"), groups);
			shell.dispose();
		});
	}
}
