/*
 * Base search result that holds a query and a result value of type R. It keeps a label derived
 * from the results and tells its listeners whenever new results are set.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;

public abstract class CoderSearchResult<Q extends ISearchQuery, R> implements ISearchResult {

  protected Q query;
  
  protected R results;

  protected List<ISearchResultListener> listeners;

  protected String label;

  public CoderSearchResult(Q query) {
    this.query = query;
    this.listeners = new ArrayList<>();
    // This text is shown until the first setResults call replaces it with computeLabel's text.
    this.label = "0 matches";
  }

  protected abstract String computeLabel();
  
  @Override
  public void addListener(ISearchResultListener l) {
    listeners.add(l);
  }

  @Override
  public void removeListener(ISearchResultListener l) {
    listeners.remove(l);
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getTooltip() {
    return label;
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return CoderUIPlugin.getImageDescriptor(Images.CODE_SEARCH);
  }

  @Override
  public ISearchQuery getQuery() {
    return query;
  }
  
  public Q getCoderQuery() {
    return query;
  }
  
  public R getResults() {
    return results;
  }
  
  /**
   * The label is recomputed before listeners run, so they read the new text. Listeners are called
   * synchronously on the caller's thread, in the order they were added.
   */
  public void setResults(R results) {
    this.results = results;
    this.label = computeLabel();
    CoderSearchResultEvent event = new CoderSearchResultEvent(this);
    listeners.forEach(listener -> listener.searchResultChanged(event));
  }
}
