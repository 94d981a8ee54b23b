// Stand-in for the IDE's choice of the runtime files an update may overwrite.
package io.toro.coder.integrate.embedded.install;

public class UpdateOptions {
	private final boolean groovyCompilerConfig;
	private final boolean integrateProperties;
	private final boolean log4jProperties;
	private final boolean examplesPackage;

	public UpdateOptions(Boolean groovyCompilerConfig, Boolean integrateProperties, Boolean log4jProperties,
			Boolean examplesPackage) {
		this.groovyCompilerConfig = groovyCompilerConfig;
		this.integrateProperties = integrateProperties;
		this.log4jProperties = log4jProperties;
		this.examplesPackage = examplesPackage;
	}

	/** Whether the update may overwrite that file of the runtime's home (a path relative to it). */
	public boolean mayOverwrite(String file) {
		if (file.startsWith("packages/examples/")) {
			return examplesPackage;
		}
		switch (file) {
		case "conf/MartiniGroovyCompilerConfig.groovy":
			return groovyCompilerConfig;
		case "conf/properties/application.properties":
			return integrateProperties;
		case "conf/log4j.properties":
			return log4jProperties;
		default:
			return true;
		}
	}
}
