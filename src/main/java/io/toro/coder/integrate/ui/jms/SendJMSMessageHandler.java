/*
 * Handles the send-JMS command from a tree selection by working out which Integrate instance, and
 * optionally which destination, to open the send dialog for. Only the first selected element is
 * considered: either a workspace resource, or a JMS listener endpoint whose first tree-path
 * segment is a resource. The resource's full path is looked up as an instance location, and a
 * match opens the dialog with an editable destination, or with the endpoint's destination fixed. A
 * selection that yields no resource, a non-Coder resource, or an unmatched location opens nothing.
 */
package io.toro.coder.integrate.ui.jms;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.integrate.core.endpoint.JmsListenerEndpoint;

import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class SendJMSMessageHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);

        String destination = "";
        
        // The endpoint case needs tree paths to find the owning resource, so any other kind of
        // selection is ignored.
        if (!(selection instanceof ITreeSelection)) {
            return null;
        }

        ITreeSelection treeSelection = (ITreeSelection) selection;

        boolean sendToDestination = false;
        IResource resource = null;

        if (treeSelection.getFirstElement() instanceof IResource) {
            resource = (IResource) selection.getFirstElement();
        } else if (treeSelection.getFirstElement() instanceof JmsListenerEndpoint) {
            JmsListenerEndpoint endpoint = (JmsListenerEndpoint) treeSelection.getFirstElement();
            // Only the first path is used; the endpoint counts only when that path is rooted at a
            // resource, which also supplies its destination and fixes it in the dialog.
            TreePath[] treePaths = treeSelection.getPathsFor(endpoint);

            if (treePaths.length > 0) {
                TreePath path = treePaths[0];

                if (path.getFirstSegment() instanceof IResource) {
                    resource = (IResource) path.getFirstSegment();
                    destination = endpoint.destination().qualifiedName();
                    sendToDestination = true;
                }
            }
        }
        
        if (resource != null && CoderResourceUtil.isCoderResource(resource)) {
            // The instance is matched by the resource's full workspace path as a string.
            Optional<IntegrateInstance> match = instanceStore
                    .getInstanceByLocation(resource.getFullPath().toString());
            
            if (match.isPresent()) {
                IntegrateInstance integrateInstance = match.get();
                
                if (sendToDestination) {
                    SendJMSMessageDialog.sendJMSMessageToDestination(shell, integrateInstance, destination);
                } else {
                    SendJMSMessageDialog.sendJMSMessage(shell, integrateInstance);
                }
            }
        }

        return null;
    }

}
