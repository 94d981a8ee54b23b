// Stand-in for the server's client library: which page of a listing to fetch.
package io.toro.common.data;

public interface Pageable {
	int getPageNumber();

	int getPageSize();

	/** The index of the page's first element. */
	default int getOffset() {
		return (int) Math.min(Integer.MAX_VALUE, (long) getPageNumber() * getPageSize());
	}

	static Pageable create(int pageNumber, int pageSize) {
		return new Pageable() {
			@Override
			public int getPageNumber() {
				return pageNumber;
			}

			@Override
			public int getPageSize() {
				return pageSize;
			}
		};
	}
}
