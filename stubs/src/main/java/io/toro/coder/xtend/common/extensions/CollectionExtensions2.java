// Stand-in for the IDE's Xtend collection extensions.
package io.toro.coder.xtend.common.extensions;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectionExtensions2 {
	private CollectionExtensions2() {
	}

	/** Makes the target hold the source's elements (a copy is taken first, so both may be one). */
	public static <T> void replace(Collection<T> target, Collection<? extends T> source) {
		Collection<T> elements = new ArrayList<>(source);
		target.clear();
		target.addAll(elements);
	}
}
