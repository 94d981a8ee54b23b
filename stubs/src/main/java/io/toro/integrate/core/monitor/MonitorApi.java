// Stand-in for the server's client library: the server's monitoring rules.
package io.toro.integrate.core.monitor;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.access.User;

public interface MonitorApi {
	/** The rules that monitor the user's invocations. */
	CompletableFuture<Page<Rule>> getRulesByUserAsync(User user, Pageable pageable);

	List<Rule> getRules();

	/** Creates the rule (one without id gets one) or replaces the rule of its id; gives the saved rule. */
	Rule saveRule(Rule rule);

	void deleteRuleById(String id);
}
