/*
 * Starts a background reference search for the current selection. Adapters, in the manager's
 * order, are asked about the whole selection, and the first one that yields a Reference supplies
 * the namespace and type for a ReferencesSearchQuery. The query runs against the navigator's
 * active integrate instance.
 */
package io.toro.coder.integrate.ui.search.reference;

import com.google.common.base.Strings;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.ui.search.ReferencesSearchQuery;
import io.toro.coder.ui.navigator.CoderNavigatorService;

import java.util.Arrays;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class FindReferencesHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);

        // TODO inject interface
        ReferenceAdapterExtensionManager referenceManager = HandlerUtil
                .getActiveWorkbenchWindow(event)
                .getService(ReferenceAdapterExtensionManager.class);

        for (ReferenceAdapter referenceAdapter : referenceManager.getAdapters()) {
            // Unlike OpenDeclarationHandler, this passes the whole selection, so each adapter must
            // unwrap it itself.
            if (!referenceAdapter.isReference(selection)) {
                continue;
            }
            Reference reference = referenceAdapter.getReference(selection);
            if (reference != null) {
                searchReference(reference);
                // Only the first usable reference is searched.
                break;
            }
        }

        return null;
    }

    private void searchReference(Reference reference) {
        // A null or empty namespace starts no search; neither does the absence of an active
        // instance.
        if (!Strings.isNullOrEmpty(reference.getNamespace())) {
            CoderNavigatorService navService = CoderServiceUtil.getBundleService(CoderNavigatorService.class);
            navService.getActiveIntegrateInstance().ifPresent(instance -> {
                // The search is restricted to a one-element list holding the reference's type.
                ReferencesSearchQuery query = new ReferencesSearchQuery(
                        instance,
                        reference.getNamespace(),
                        Arrays.asList(reference.getType())
                );
                // Runs the query as a background job, so the handler returns before any results
                // arrive.
                NewSearchUI.runQueryInBackground(query);
            });
        }
    }
}
