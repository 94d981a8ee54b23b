// Stand-in for the server's client library: a marked stretch of one line (line number from 1, columns from 1).
package io.toro.integrate.core.search.code;

public final class Marker {
	private final int number;
	private final String content;
	private final int start;
	private final int end;

	public Marker(int number, String content, int start, int end) {
		this.number = number;
		this.content = content;
		this.start = start;
		this.end = end;
	}

	public int number() {
		return number;
	}

	public String content() {
		return content;
	}

	public int start() {
		return start;
	}

	public int end() {
		return end;
	}
}
