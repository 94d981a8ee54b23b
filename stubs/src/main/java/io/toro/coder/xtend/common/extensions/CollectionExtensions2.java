// Stand-in for the IDE's io.toro.coder.xtend collection extensions.
package io.toro.coder.xtend.common.extensions;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectionExtensions2 {
	private CollectionExtensions2() {
	}

	/** Makes target hold exactly the elements of source (a copy is taken first, source may be target's view). */
	public static <T> void replace(Collection<T> target, Collection<? extends T> source) {
		Collection<T> elements = new ArrayList<>(source);
		target.clear();
		target.addAll(elements);
	}
}
