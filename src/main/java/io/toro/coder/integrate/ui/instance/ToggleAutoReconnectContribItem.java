/*
 * Adds an Auto Reconnect check item to a menu for the instance behind the navigator's selected
 * resource. The item is created disabled each time the menu fills, and is enabled only when both
 * services exist, the selection is an instance project and the store has an instance with that
 * resource's name. Clicking flips the instance's flag and writes it back to the store.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.navigator.CoderNavigatorService;
import io.toro.coder.ui.util.ISelectionListener;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

public class ToggleAutoReconnectContribItem extends ContributionItem {

  public void fill(Menu menu, int index) {
    // Nothing is added unless the parent is a menu manager.
    if (getParent() instanceof IMenuManager) {
      MenuItem item = new MenuItem(menu, SWT.CHECK, index);
      item.setText("Auto Reconnect");
      // The item stays disabled and unchecked when any lookup below fails.
      item.setEnabled(false);
      item.setToolTipText("Automatically attempt to reconnect the TORO Integrate instance ");
      CoderNavigatorService navService = PlatformUI.getWorkbench().getService(CoderNavigatorService.class);
      IntegrateInstanceStore store = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
      if (navService != null && store != null) {
        navService.getSelectedResource().ifPresent(resource -> {
           if (CoderResourceUtil.isIntegrateInstanceProject(resource)) {
             store.getInstanceByName(resource.getName()).ifPresent(instance -> {
               item.setEnabled(true);
               // The check mark reflects the stored flag at the moment the menu fills.
               item.setSelection(instance.isAutoReconnect());
               item.addSelectionListener((ISelectionListener) e -> {
                 // The new value comes from the instance's flag rather than the item's check
                 // state, and putInstance stores the change.
                 instance.setAutoReconnect(!instance.isAutoReconnect());
                 store.putInstance(instance);
               });
             });
           }
        });
      }
    }
  }
}
