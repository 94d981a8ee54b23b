// Stand-in for the IDE's io.toro.coder.job rule: jobs with rules on the same key run one at a time.
package io.toro.coder.job;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class MutexSchedulingRule implements ISchedulingRule {
	private final Object key;

	public MutexSchedulingRule(Object key) {
		this.key = key;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		return isConflicting(rule);
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof MutexSchedulingRule && ((MutexSchedulingRule) rule).key == key;
	}
}
