/*
 * Search query that sends a text search to each chosen TORO Integrate instance in turn and
 * publishes the non-empty results, keyed by instance name, to its result object. run checks for
 * cancellation before each instance and waits at most 15 seconds for each reply. The label naming
 * the text and the instances is fixed at construction.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.CoderJobRunner;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.search.CodeSearchParam;
import io.toro.integrate.core.search.code.TextSearchResult;

import java.util.Iterator;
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

public class IntegrateTextSearchQuery implements ISearchQuery {

  private List<IntegrateInstance> integrateInstances;

  private CodeSearchParam codeSearchParams;

  private String searchText;
  
  private IntegrateInstanceManager instanceManager;

  private IntegrateTextSearchResult integrateTextSearchResult;

  private String label;

  public IntegrateTextSearchQuery(List<IntegrateInstance> integrateInstances, String searchText, CodeSearchParam params) {
    this.instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
    this.integrateInstances = integrateInstances;
    this.searchText = searchText;
    this.codeSearchParams = params;
    // The result object is created once and reused when the query is rerun; each run replaces its
    // results through setResults.
    this.integrateTextSearchResult = new IntegrateTextSearchResult(this);
    this.label = computeLabel();
  }

  @Override
  public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
    monitor.beginTask(String.format("Searching text '%s' in Integrate", searchText), IProgressMonitor.UNKNOWN);
    // The linked map keeps the instances in the order they were searched.
    Map<String, TextSearchResult> searchResults = new LinkedHashMap<>();
    for (IntegrateInstance instance : integrateInstances) {
      if (monitor.isCanceled()) {
        throw new OperationCanceledException();
      }
      
      // Instances that have no API factory are skipped without any error.
      Optional<IntegrateApiFactory> factory = instanceManager.getApiFactory(instance);
      if (factory.isPresent()) {
        CompletableFuture<TextSearchResult> completableResult = factory.get().getCodeSearchApi().searchTextAsync(searchText, codeSearchParams);
        CoderJobRunner.getInstance().checkMonitorCanceled(monitor, completableResult, 100);
  
        try {
          // A failure or a 15-second timeout on any instance ends the whole run with an error
          // status, and results from earlier instances are not published.
          TextSearchResult result = completableResult.get(15000, TimeUnit.MILLISECONDS);
          // Instances with no matches are left out of the map.
          if (!result.matches().isEmpty()) {
            searchResults.put(instance.getName(), result);
          }
        } catch (ExecutionException | TimeoutException e) {
          return new Status(IStatus.ERROR, "io.toro.coder.ui", "An error occurred during text search", e);
        } catch (InterruptedException e) {
          return Status.CANCEL_STATUS;
        }
      }
    }

    // Listeners on the result are notified from the thread running this method.
    integrateTextSearchResult.setResults(searchResults);
    return Status.OK_STATUS;
  }

  private String computeLabel() {
	StringBuilder builder = new StringBuilder();
	// Example: text foo with instances A and B gives 'foo' in TORO Integrate instances 'A', 'B'.
	// An empty instance list leaves a trailing space after instances.
	builder.append("'").append(searchText).append("' in TORO Integrate instances ");
	Iterator<IntegrateInstance> iter = integrateInstances.iterator();
	while (iter.hasNext()) {
	  IntegrateInstance instance = iter.next();
	  builder.append("'").append(instance.getName()).append("'");
	  if (iter.hasNext()) {
		builder.append(", ");
	  } else {
		break;
	  }
	}

	return builder.toString();
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public boolean canRerun() {
    return true;
  }

  @Override
  public boolean canRunInBackground() {
    return true;
  }

  @Override
  public ISearchResult getSearchResult() {
    return integrateTextSearchResult;
  }

  public String getSearchText() {
    return searchText;
  }
}
