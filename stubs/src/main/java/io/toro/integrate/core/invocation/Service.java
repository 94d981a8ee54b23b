// Stand-in for the server's client library: one invocable service of a service group. Its name is the
// signature of a code method ("java.lang.String examples.Greeting.greet(java.lang.String)") or the
// namespace of a Gloop/Flux file; its qualified name "<type prefix>:<group>/<name>".
package io.toro.integrate.core.invocation;

import io.toro.integrate.core.documentation.Documentation;

public final class Service {
	private final ServiceGroup.Type type;
	private final String groupName;
	private final String name;
	private final boolean advanced;
	private final Documentation documentation;

	public Service(ServiceGroup.Type type, String groupName, String name, boolean advanced, Documentation documentation) {
		this.type = type;
		this.groupName = groupName;
		this.name = name;
		this.advanced = advanced;
		this.documentation = documentation;
	}

	public ServiceGroup.Type type() {
		return type;
	}

	public String groupName() {
		return groupName;
	}

	public String name() {
		return name;
	}

	public String qualifiedName() {
		return type.getPrefix() + ":" + groupName + "/" + name;
	}

	/** Hidden unless asked for. */
	public boolean advanced() {
		return advanced;
	}

	public Documentation documentation() {
		return documentation;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Service && qualifiedName().equals(((Service) o).qualifiedName());
	}

	@Override
	public int hashCode() {
		return qualifiedName().hashCode();
	}
}
