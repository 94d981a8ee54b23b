// Stand-in for the server's client library: a page of the given content, of a listing of the given total.
package io.toro.common.data;

import java.util.List;

public class DefaultPage<T> implements Page<T> {
	private final List<T> content;
	private final Pageable pageable;
	private final long total;

	public DefaultPage(List<T> content, Pageable pageable, long total) {
		this.content = List.copyOf(content);
		this.pageable = pageable;
		this.total = total;
	}

	@Override
	public List<T> getContent() {
		return content;
	}

	@Override
	public long getTotalElements() {
		return total;
	}

	@Override
	public int getNumber() {
		return pageable.getPageNumber();
	}

	@Override
	public int getSize() {
		return pageable.getPageSize();
	}
}
