package io.toro.coder.integrate.ui.monetization;

import io.toro.integrate.core.monitor.Rule;

/**
 * List element for a monitoring rule. The rule it holds is replaced when the rule is saved; the
 * wrapper itself, compared by identity, stays the list's element.
 */
public class RuleWrapper {
    private Rule rule;

    public RuleWrapper(Rule rule) {
        this.rule = rule;
    }

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }
}
