// Stand-in for the older generation of the server's client library: invoke permissions and service
// validation (implemented over the server stand-in by standin.OlderGenerationApis).
package io.toro.martini.invocation;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface InvocableServiceApi {
	AccessControl getAccessControl(ServiceGroup group);

	void saveAccessControl(ServiceGroup group, AccessControl accessControl);

	/** For each service of the package: whether it exists and suits the use the parameter names. */
	CompletableFuture<Map<String, Boolean>> validateAsync(String packageName, ServiceValidateParam param);
}
