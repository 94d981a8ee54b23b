// Stand-in for the server's client library: one page of a listing.
package io.toro.common.data;

import java.util.Iterator;
import java.util.List;

public interface Page<T> extends Iterable<T> {
	List<T> getContent();

	/** How many elements all pages hold together. */
	long getTotalElements();

	/** The number of this page, from 0. */
	int getNumber();

	/** The size of the pages asked for. */
	int getSize();

	default boolean hasContent() {
		return !getContent().isEmpty();
	}

	default boolean hasNext() {
		return (long) (getNumber() + 1) * getSize() < getTotalElements();
	}

	default Pageable nextPageable() {
		return Pageable.create(getNumber() + 1, getSize());
	}

	@Override
	default Iterator<T> iterator() {
		return getContent().iterator();
	}

	static <T> Page<T> empty() {
		return of(List.of(), Pageable.create(0, 1));
	}

	/** The page of all that pageable asks for. */
	static <T> Page<T> of(List<T> all, Pageable pageable) {
		List<T> content = all.subList(Math.min(all.size(), pageable.getOffset()),
				(int) Math.min(all.size(), (long) pageable.getOffset() + pageable.getPageSize()));
		return new DefaultPage<>(content, pageable, all.size());
	}
}
