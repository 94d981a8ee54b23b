// Stand-in for the server's client library: a logger of the server and its level.
package io.toro.integrate.logging;

import java.util.Objects;

public final class Logger {
	private final String name;
	private final String level;

	private Logger(String name, String level) {
		this.name = name;
		this.level = level;
	}

	public static Logger create(String name, String level) {
		return new Logger(name, level);
	}

	public String name() {
		return name;
	}

	public String level() {
		return level;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Logger && name.equals(((Logger) obj).name) && Objects.equals(level, ((Logger) obj).level);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, level);
	}

	@Override
	public String toString() {
		return name + "=" + level;
	}
}
