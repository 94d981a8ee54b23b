// Stand-in for the older generation of the server's client library: a group of invocable services,
// the code file of a package that holds them, by its namespace and kind.
package io.toro.martini.invocation;

import java.util.Arrays;
import java.util.Optional;

public final class ServiceGroup {
	public enum Type {
		GROOVY("groovy"), GLOOP("gloop"), FLUX("flux"), JAVA("java"), CLASS("class"), BEAN("bean");

		private final String extension;

		Type(String extension) {
			this.extension = extension;
		}

		/** The kind of the code files of that extension. */
		public static Optional<Type> of(String fileExtension) {
			return Arrays.stream(values()).filter(t -> t.extension.equalsIgnoreCase(fileExtension)).findFirst();
		}
	}

	private final String packageName;
	private final String name;
	private final Type type;

	private ServiceGroup(String packageName, String name, Type type) {
		this.packageName = packageName;
		this.name = name;
		this.type = type;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String packageName() {
		return packageName;
	}

	public String name() {
		return name;
	}

	public Type type() {
		return type;
	}

	public static final class Builder {
		private String packageName;
		private String name;
		private Type type;

		public Builder packageName(String packageName) {
			this.packageName = packageName;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder type(Type type) {
			this.type = type;
			return this;
		}

		public ServiceGroup build() {
			return new ServiceGroup(packageName, name, type);
		}
	}
}
