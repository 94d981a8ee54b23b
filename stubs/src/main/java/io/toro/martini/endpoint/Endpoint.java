// Stand-in for the older generation of the server's client library: an endpoint of a package (what
// starts its services: a schedule, a watched folder, a queue...), by name and type.
package io.toro.martini.endpoint;

import java.util.Arrays;
import java.util.Objects;

public final class Endpoint {
	public enum Type {
		ANY("any"), SCHEDULER("scheduler"), FILE_WATCHER("file-watcher"), DIRECTORY_WATCHER("directory-watcher"),
		JMS_LISTENER("jms-listener"), EMAIL("email"), FTP_SERVER("ftp-server"), HTTP_FILTER("http-filter"),
		WEBSOCKET("websocket"), UNRECOGNIZED("unrecognized");

		private final String key;

		Type(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/** The type of a key, UNRECOGNIZED for an unknown one. */
		public static Type fromKey(String key) {
			return Arrays.stream(values()).filter(t -> t.key.equals(key)).findFirst().orElse(UNRECOGNIZED);
		}
	}

	private final String name;
	private final Type type;

	public Endpoint(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String name() {
		return name;
	}

	public Type type() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Endpoint && ((Endpoint) obj).name.equals(name) && ((Endpoint) obj).type == type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}
}
