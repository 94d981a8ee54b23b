// Stand-in for the server's client library: the documentation of a service, its description and the
// text of each parameter.
package io.toro.integrate.core.documentation;

import java.util.List;

public final class Documentation {
	private final String description;
	private final List<Parameter> parameters;

	public Documentation(String description, List<Parameter> parameters) {
		this.description = description;
		this.parameters = List.copyOf(parameters);
	}

	public String description() {
		return description;
	}

	public List<Parameter> parameters() {
		return parameters;
	}

	public static final class Parameter {
		private final String name;
		private final String text;

		public Parameter(String name, String text) {
			this.name = name;
			this.text = text;
		}

		public String name() {
			return name;
		}

		public String text() {
			return text;
		}
	}
}
