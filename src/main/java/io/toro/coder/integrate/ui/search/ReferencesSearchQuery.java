/*
 * Runs a references search for one namespace on a single Integrate instance and stores the outcome
 * in its own ReferencesSearchResult. run gets the instance's API factory and starts an async
 * reference search filtered by content types. It waits a bounded time and puts the result into a
 * map keyed by the instance name. That map then replaces the contents of the result object. The
 * label, the result object and the query inputs are fixed at construction and reused on each
 * rerun.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.CoderJobRunner;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Query for references search
 *
 * @(#) ReferencesSearchQuery.java
 *
 */
public class ReferencesSearchQuery implements ISearchQuery {

    private IntegrateInstance integrateInstance;
    private List<String> contentTypes;
    private String namespace;
    /**
     * The instance manager is fetched from the bundle services when each query is created; run
     * uses it to get the API factory.
     */
    private IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
    private ReferencesSearchResult referencesSearchResult;
    private String label;

    /**
     * Constructor for references search with content types
     *
     * @param integrateInstance Integrate instance
     * @param namespace Namespace to search references for
     * @param contentTypes Content types to filter search results by
     */
    public ReferencesSearchQuery(IntegrateInstance integrateInstance, String namespace, List<String> contentTypes) {
        this.integrateInstance = integrateInstance;
        this.namespace = namespace;
        this.contentTypes = contentTypes;
        // The result object is created once and handed back on every call to getSearchResult; each
        // run only replaces its contents.
        this.referencesSearchResult = new ReferencesSearchResult(this);
        label = String.format("References of '%s' in TORO Integrate instance '%s'", namespace, integrateInstance.getName());
    }

    /**
     * Constructor for references search without content types
     *
     * @param integrateInstance Integrate instance
     * @param namespace Namespace to search references for
     */
    public ReferencesSearchQuery(IntegrateInstance integrateInstance, String namespace) {
        // An empty list is passed as the content-type filter.
        this(integrateInstance, namespace, Collections.emptyList());
    }

    @Override
    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
        // The total work is unknown, so the monitor shows indeterminate progress.
        monitor.beginTask(String.format("Searching references for '%s' in Integrate", namespace), IProgressMonitor.UNKNOWN);

        Map<String, ReferenceSearchResult> searchResults = new LinkedHashMap<>();
        Optional<IntegrateApiFactory> factory = instanceManager.getApiFactory(integrateInstance);
        // When the instance has no API factory, nothing is searched, the results are left as they
        // were, and OK is still returned.
        if (factory.isPresent()) {
            CompletableFuture<ReferenceSearchResult> completableResult = factory.get().getCodeSearchApi().
                    searchReferenceAsync(namespace, contentTypes);
            // The monitor and the pending future go to CoderJobRunner with a value of 100 before
            // this method blocks on the result.
            CoderJobRunner.getInstance().checkMonitorCanceled(monitor, completableResult, 100);
            try {
                // It waits at most 15 * 1000 ms, which is 15 seconds.
                searchResults.put(integrateInstance.getName(), completableResult.get(15 * 1000, TimeUnit.MILLISECONDS));
            } catch (ExecutionException | TimeoutException e) {
                // A failed or timed-out search becomes an ERROR status that carries the cause, and
                // the earlier results are kept.
                return new Status(Status.ERROR, "io.toro.coder.ui", "An error occurred during references search", e);
            } catch (InterruptedException e) {
                // An interrupted wait reports cancellation instead of an error.
                return Status.CANCEL_STATUS;
            }
            // The one-entry map replaces the results only after a successful wait.
            this.referencesSearchResult.setResults(searchResults);
        }
        return Status.OK_STATUS;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean canRerun() {
        // Reruns run the same search again with the inputs kept in the fields.
        return true;
    }

    @Override
    public boolean canRunInBackground() {
        return true;
    }

    @Override
    public ISearchResult getSearchResult() {
        return referencesSearchResult;
    }

}
