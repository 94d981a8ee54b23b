/*
 * Command handler that opens the marketplace browse dialog. It passes the active window's
 * IntegrateInstanceManager service and the marketplace wizard image, then returns null once the
 * dialog has closed.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenMarketplaceHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The checked variant throws ExecutionException when there is no active workbench window,
        // so the rest of the handler never sees a null window.
        final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        final IntegrateInstanceManager instanceManager = window.getService(
                IntegrateInstanceManager.class);
        Image titleImage = CoderUIPlugin.getImage(Images.MARKETPLACE_WIZARD);
        // The dialog is given a null parent shell.
        final BrowseMarketplaceDialog dialog = new BrowseMarketplaceDialog(null, instanceManager,
                titleImage);
        dialog.open();
        return null;
    }

}
