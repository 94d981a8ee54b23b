// Stand-in for the IDE's io.toro.coder.ui filter of viewer elements by a search pattern (SearchPattern:
// prefix, camel case, * and ? wildcards).
package io.toro.coder.ui.util;

import java.util.function.BiFunction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.dialogs.SearchPattern;

public abstract class SearchPatternFilter extends ViewerFilter {
	private final SearchPattern searchPattern = new SearchPattern();

	protected SearchPatternFilter() {
		searchPattern.setPattern("");
	}

	public void setSearchPattern(String pattern) {
		searchPattern.setPattern(pattern == null ? "" : pattern);
	}

	@Override
	public final boolean select(Viewer viewer, Object parentElement, Object element) {
		return select(viewer, searchPattern, parentElement, element);
	}

	public abstract boolean select(Viewer viewer, SearchPattern searchPattern, Object parentElement, Object element);

	/** A filter of the elements of a type (others pass) by a match function. */
	public static <T> SearchPatternFilter filter(Class<T> type, BiFunction<SearchPattern, T, Boolean> matcher) {
		return new SearchPatternFilter() {
			@Override
			public boolean select(Viewer viewer, SearchPattern searchPattern, Object parentElement, Object element) {
				return !type.isInstance(element) || matcher.apply(searchPattern, type.cast(element));
			}
		};
	}
}
