// Stand-in for the IDE's io.toro.coder.ui filter of deferred (lazily filled) viewers: subclasses test
// elements against the search string.
package io.toro.coder.ui.navigator.filter;

import org.eclipse.jface.viewers.IFilter;

public abstract class DeferredSearchFilter implements IFilter {
	protected String searchString = "";

	public void setSearchString(String searchString) {
		this.searchString = searchString == null ? "" : searchString;
	}
}
