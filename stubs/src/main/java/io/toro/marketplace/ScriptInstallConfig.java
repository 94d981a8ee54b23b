// Stand-in for the marketplace client's install options of a script: the package whose code it joins.
package io.toro.marketplace;

public final class ScriptInstallConfig implements InstallConfig {
	private final String destinationPackage;

	private ScriptInstallConfig(String destinationPackage) {
		this.destinationPackage = destinationPackage;
	}

	public static ScriptInstallConfig create(String destinationPackage) {
		return new ScriptInstallConfig(destinationPackage);
	}

	public String destinationPackage() {
		return destinationPackage;
	}
}
