// Stand-in for the older generation of the server's client library: the server's throttling rules
// (implemented over the server stand-in by standin.OlderGenerationApis).
package io.toro.martini.throttling;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

public interface ThrottlingApi {
	Page<ThrottlingRuleMetadata> getRules(Pageable pageable);

	ThrottlingRuleMetadata saveRule(ThrottlingRuleMetadata rule);

	void deleteRules(String... names);
}
