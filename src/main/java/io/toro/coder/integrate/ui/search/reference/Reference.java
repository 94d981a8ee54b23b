package io.toro.coder.integrate.ui.search.reference;

import java.util.Objects;

/**
 * Something other code can refer to: its namespace and its type (a file extension, or "code" for a
 * Groovy class).
 */
public class Reference {
	private final String namespace;
	private final String type;

	public Reference(final String namespace, final String type) {
		this.namespace = namespace;
		this.type = type;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Reference && Objects.equals(namespace, ((Reference) obj).namespace)
				&& Objects.equals(type, ((Reference) obj).type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, type);
	}
}
