// Stand-in for the server's client library: a place in a file (line from 1, column from 1).
package io.toro.integrate.core.search.code;

public final class Position {
	private final int line;
	private final int column;

	private Position(int line, int column) {
		this.line = line;
		this.column = column;
	}

	public static Position create(int line, int column) {
		return new Position(line, column);
	}

	public int line() {
		return line;
	}

	public int column() {
		return column;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Position && line == ((Position) obj).line && column == ((Position) obj).column;
	}

	@Override
	public int hashCode() {
		return line * 31 + column;
	}
}
