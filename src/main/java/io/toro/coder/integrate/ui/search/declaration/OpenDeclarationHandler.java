/*
 * Command handler that opens the declaration of each selected element. For each element, the
 * registered ReferenceAdapters are tried in the manager's order, and the first adapter that
 * recognises the element and yields a non-null Reference opens it.
 */
package io.toro.coder.integrate.ui.search.declaration;

import io.toro.coder.integrate.ui.search.reference.Reference;
import io.toro.coder.integrate.ui.search.reference.ReferenceAdapter;
import io.toro.coder.integrate.ui.search.reference.ReferenceAdapterExtensionManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenDeclarationHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // TODO inject interface
        ReferenceAdapterExtensionManager referenceManager = HandlerUtil
                .getActiveWorkbenchWindow(event)
                .getService(ReferenceAdapterExtensionManager.class);

        IStructuredSelection structuredSelection = HandlerUtil.getCurrentStructuredSelection(event);
        for (Object element : structuredSelection.toArray()) {
            for (ReferenceAdapter referenceAdapter : referenceManager.getAdapters()) {
                if (!referenceAdapter.isReference(element)) {
                    continue;
                }
                Reference reference = referenceAdapter.getReference(element);
                // An adapter that claims the element but returns null lets the following adapters
                // try.
                if (reference != null) {
                    referenceAdapter.openReference(reference);
                    // Stops after the first successful open so each element is opened only once.
                    break;
                }
            }
        }

        return null;
    }
}
