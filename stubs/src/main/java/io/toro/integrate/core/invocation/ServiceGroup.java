// Stand-in for the server's client library: a group of invocable services, the code file of a package
// that holds them, by its namespace and kind.
package io.toro.integrate.core.invocation;

import java.util.Arrays;
import java.util.List;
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

		/** What a qualified service name of this kind starts with. */
		public String getPrefix() {
			return extension;
		}
	}

	private final String packageName;
	private final String name;
	private final Type type;
	private final List<Service> services;

	private ServiceGroup(String packageName, String name, Type type, List<Service> services) {
		this.packageName = packageName;
		this.name = name;
		this.type = type;
		this.services = List.copyOf(services);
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

	public List<Service> services() {
		return services;
	}

	public static final class Builder {
		private String packageName;
		private String name;
		private Type type;
		private List<Service> services = List.of();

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

		public Builder services(List<Service> services) {
			this.services = services;
			return this;
		}

		public ServiceGroup build() {
			return new ServiceGroup(packageName, name, type, services);
		}
	}
}
