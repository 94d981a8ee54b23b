// Stand-in for the marketplace client's request for a licence of a product key for an organisation.
package io.toro.marketplace.core.licensing;

import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseRequest {
	public enum Type {
		FREE, PURCHASED
	}

	private final Map<String, Object> fields;

	private LicenseRequest(Map<String, Object> fields) {
		this.fields = fields;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** The request as the account service's JSON body names it. */
	public Map<String, Object> toJson() {
		return fields;
	}

	public static class Builder {
		private final Map<String, Object> fields = new LinkedHashMap<>();

		public Builder productKey(String productKey) {
			fields.put("productKey", productKey);
			return this;
		}

		public Builder cores(int cores) {
			fields.put("cores", cores);
			return this;
		}

		public Builder applicationCode(String applicationCode) {
			fields.put("applicationCode", applicationCode);
			return this;
		}

		public Builder organisationCode(String organisationCode) {
			fields.put("organisationCode", organisationCode);
			return this;
		}

		public Builder type(Type type) {
			fields.put("type", type.name());
			return this;
		}

		public LicenseRequest build() {
			return new LicenseRequest(new LinkedHashMap<>(fields));
		}
	}
}
