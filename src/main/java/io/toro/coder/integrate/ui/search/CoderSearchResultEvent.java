/*
 * Event that CoderSearchResult.setResults sends to its listeners; it carries only the result that
 * changed.
 */
package io.toro.coder.integrate.ui.search;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

public class CoderSearchResultEvent extends SearchResultEvent {

  private static final long serialVersionUID = 7305747934908719473L;

  protected CoderSearchResultEvent(ISearchResult searchResult) {
    super(searchResult);
  }

}
