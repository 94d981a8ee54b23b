/*
 * Contribution item labelled "Start" with the connected-server image; running it looks up the
 * StartEmbeddedIntegrateHandler service and calls start.
 */
package io.toro.coder.integrate.ui.embedded;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.ActionUtil;

import org.eclipse.jface.action.ActionContributionItem;

@SuppressWarnings("all")
public class StartEmbeddedIntegrateContribItem extends ActionContributionItem {
  public StartEmbeddedIntegrateContribItem() {
    super(ActionUtil.ActionBuilder.build(builder -> {
      builder.setText("Start");
      builder.setImage(CoderUIPlugin.getImageDescriptor("server_connected"));
      final Runnable _function = () -> {
        // The handler is fetched at run time, not when the item is built, so each click uses the
        // current service.
        CoderServiceUtil.getBundleService(StartEmbeddedIntegrateHandler.class).start();
      };
      builder.onRun(_function);
    }));
  }
}
