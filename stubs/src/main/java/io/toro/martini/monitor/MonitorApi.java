// Stand-in for the older generation of the server's client library: the server's monitoring rules
// (implemented over the server stand-in by standin.OlderGenerationApis).
package io.toro.martini.monitor;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

public interface MonitorApi {
	Page<MonitorRuleMetadata> getRules(Pageable pageable);

	MonitorRuleMetadata saveRule(MonitorRuleMetadata rule);

	void deleteRules(String... names);
}
