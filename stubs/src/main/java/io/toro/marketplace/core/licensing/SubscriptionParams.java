// Stand-in for the marketplace client's query of subscriptions: product key, cores, licence type,
// edition and application.
package io.toro.marketplace.core.licensing;

import java.util.LinkedHashMap;
import java.util.Map;

public class SubscriptionParams {
	private final Map<String, String> query;

	private SubscriptionParams(Map<String, String> query) {
		this.query = query;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** The parameters as the account service's query names them. */
	public Map<String, String> toQuery() {
		return query;
	}

	public static class Builder {
		private final Map<String, String> query = new LinkedHashMap<>();

		public Builder productKey(String productKey) {
			query.put("productKey", productKey);
			return this;
		}

		public Builder cores(int cores) {
			query.put("cores", String.valueOf(cores));
			return this;
		}

		public Builder licenseType(LicenseRequest.Type licenseType) {
			query.put("licenseType", licenseType.name());
			return this;
		}

		public Builder editionType(Subscription.Edition editionType) {
			query.put("editionType", editionType.name());
			return this;
		}

		public Builder appCode(String appCode) {
			query.put("appCode", appCode);
			return this;
		}

		public SubscriptionParams build() {
			return new SubscriptionParams(new LinkedHashMap<>(query));
		}
	}
}
