// Stand-in for the server's client library: how to search the server's code.
package io.toro.integrate.core.search;

import java.util.List;

public final class CodeSearchParam {
	private final boolean caseSensitive;
	private final List<String> contentTypes;

	private CodeSearchParam(boolean caseSensitive, List<String> contentTypes) {
		this.caseSensitive = caseSensitive;
		this.contentTypes = contentTypes;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean caseSensitive() {
		return caseSensitive;
	}

	/** The file types to search (file extensions such as groovy or gloop); empty for all. */
	public List<String> contentTypes() {
		return contentTypes;
	}

	public static final class Builder {
		private boolean caseSensitive;
		private List<String> contentTypes = List.of();

		public Builder caseSensitive(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
			return this;
		}

		public Builder contentType(List<String> contentTypes) {
			this.contentTypes = List.copyOf(contentTypes);
			return this;
		}

		public CodeSearchParam build() {
			return new CodeSearchParam(caseSensitive, contentTypes);
		}
	}
}
