// Stand-in for the marketplace client's subscriptions of the signed-in account in one of its organisations.
package io.toro.marketplace.core.licensing;

import java.util.List;

public class UserSubscriptions {
	private final String organisationCode;
	private final String organisationName;
	private final List<Subscription> subscriptions;

	public UserSubscriptions(String organisationCode, String organisationName, List<Subscription> subscriptions) {
		this.organisationCode = organisationCode;
		this.organisationName = organisationName;
		this.subscriptions = subscriptions;
	}

	public String organisationCode() {
		return organisationCode;
	}

	public String organisationName() {
		return organisationName;
	}

	public List<Subscription> subscriptions() {
		return subscriptions;
	}
}
