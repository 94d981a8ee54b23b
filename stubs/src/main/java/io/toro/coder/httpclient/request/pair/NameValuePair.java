// Stand-in for the IDE's HTTP client name/value pair model (io.toro.coder.httpclient).
package io.toro.coder.httpclient.request.pair;

public class NameValuePair {
	public enum PairType {
		HEADER, QUERY, HEADER_AUTH
	}

	private final PairType pairType;

	public NameValuePair(PairType pairType) {
		this.pairType = pairType;
	}

	public PairType getPairType() {
		return pairType;
	}
}
