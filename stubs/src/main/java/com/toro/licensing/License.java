// Stand-in for the licensing library's licence: who holds it, for which product key, its plan and type,
// and when it was issued and stops being good (epoch milliseconds).
package com.toro.licensing;

public class License {
	private final String productKey;
	private final String licensePlanName;
	private final String licenseType;
	private final String holder;
	private final long issueDate;
	private final long goodBeforeDate;

	public License(String productKey, String licensePlanName, String licenseType, String holder, long issueDate,
			long goodBeforeDate) {
		this.productKey = productKey;
		this.licensePlanName = licensePlanName;
		this.licenseType = licenseType;
		this.holder = holder;
		this.issueDate = issueDate;
		this.goodBeforeDate = goodBeforeDate;
	}

	public String getProductKey() {
		return productKey;
	}

	public String getLicensePlanName() {
		return licensePlanName;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getHolder() {
		return holder;
	}

	public long getIssueDate() {
		return issueDate;
	}

	public long getGoodBeforeDate() {
		return goodBeforeDate;
	}
}
