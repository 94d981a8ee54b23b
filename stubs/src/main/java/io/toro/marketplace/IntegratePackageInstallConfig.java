// Stand-in for the marketplace client's install options of a package: whether its dependencies come with it.
package io.toro.marketplace;

public final class IntegratePackageInstallConfig implements InstallConfig {
	private final boolean installDependencies;

	private IntegratePackageInstallConfig(boolean installDependencies) {
		this.installDependencies = installDependencies;
	}

	public static IntegratePackageInstallConfig create(boolean installDependencies) {
		return new IntegratePackageInstallConfig(installDependencies);
	}

	public boolean installDependencies() {
		return installDependencies;
	}
}
