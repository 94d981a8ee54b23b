// Stand-in for the server's client library: a JMS destination, a queue or a topic, whose qualified
// name is "queue://<name>" or "topic://<name>".
package io.toro.integrate.core.broker;

import java.util.Objects;

public final class Destination {
	public enum Type {
		QUEUE("queue"), TOPIC("topic");

		private final String key;

		Type(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		static Type fromKey(String key) {
			for (Type type : values()) {
				if (type.key.equalsIgnoreCase(key)) {
					return type;
				}
			}
			throw new IllegalArgumentException("No destination type " + key);
		}
	}

	private final Type type;
	private final String name;

	private Destination(Type type, String name) {
		this.type = type;
		this.name = name;
	}

	public static Destination create(Type type, String name) {
		return new Destination(type, name);
	}

	/** From a qualified name; a name without "queue://" or "topic://" is a queue's. */
	public static Destination create(String qualifiedName) {
		int separator = qualifiedName.indexOf("://");
		return separator < 0 ? new Destination(Type.QUEUE, qualifiedName)
				: new Destination(Type.fromKey(qualifiedName.substring(0, separator)), qualifiedName.substring(separator + 3));
	}

	public Type type() {
		return type;
	}

	public String name() {
		return name;
	}

	public String qualifiedName() {
		return type.getKey() + "://" + name;
	}

	public Builder toBuilder() {
		return new Builder(type, name);
	}

	public static final class Builder {
		private Type type;
		private String name;

		private Builder(Type type, String name) {
			this.type = type;
			this.name = name;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder typeName(String typeName) {
			this.type = Type.fromKey(typeName);
			return this;
		}

		public Destination build() {
			return new Destination(type, name);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Destination && type == ((Destination) obj).type && Objects.equals(name, ((Destination) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, name);
	}

	@Override
	public String toString() {
		return qualifiedName();
	}
}
