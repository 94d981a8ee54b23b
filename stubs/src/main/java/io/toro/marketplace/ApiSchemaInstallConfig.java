// Stand-in for the marketplace client's install options of an API schema: the package and the folder in it.
package io.toro.marketplace;

public final class ApiSchemaInstallConfig implements InstallConfig {
	private final String destinationPackage;
	private final String destinationPath;

	private ApiSchemaInstallConfig(String destinationPackage, String destinationPath) {
		this.destinationPackage = destinationPackage;
		this.destinationPath = destinationPath;
	}

	public static ApiSchemaInstallConfig create(String destinationPackage, String destinationPath) {
		return new ApiSchemaInstallConfig(destinationPackage, destinationPath);
	}

	public String destinationPackage() {
		return destinationPackage;
	}

	/** A folder of the package, such as "/code". */
	public String destinationPath() {
		return destinationPath;
	}
}
