// Stand-in for the IDE's io.toro.coder.ui viewer filter by a search pattern (wildcards, camel case).
package io.toro.coder.ui.util;

import java.util.function.BiFunction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.dialogs.SearchPattern;

public abstract class SearchPatternFilter extends ViewerFilter {
	private final SearchPattern searchPattern = new SearchPattern();
	private String pattern = "";

	/** A filter that keeps the elements of the type the matcher accepts for the pattern; all while the pattern is empty. */
	public static <T> SearchPatternFilter filter(Class<T> type, BiFunction<SearchPattern, T, Boolean> matcher) {
		return new SearchPatternFilter() {
			@Override
			public boolean select(Viewer viewer, SearchPattern pattern, Object parentElement, Object element) {
				return type.isInstance(element) && matcher.apply(pattern, type.cast(element));
			}
		};
	}

	public void setSearchPattern(String pattern) {
		this.pattern = pattern == null ? "" : pattern.trim();
		searchPattern.setPattern(this.pattern.toLowerCase());
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return pattern.isEmpty() || select(viewer, searchPattern, parentElement, element);
	}

	public abstract boolean select(Viewer viewer, SearchPattern pattern, Object parentElement, Object element);
}
