// Stand-in for the older generation of the server's client library: a rule of the server's rule engine.
package io.toro.martini.rengine;

public abstract class RuleMetadata {
	private final String name;

	protected RuleMetadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
