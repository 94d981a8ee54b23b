// Stand-in for the server's client library: the files that refer to a namespace, and where.
package io.toro.integrate.core.search.code;

import java.util.List;
import java.util.Objects;

public final class ReferenceSearchResult {
	private final List<Match> matches;

	public ReferenceSearchResult(List<Match> matches) {
		this.matches = matches;
	}

	public List<Match> matches() {
		return matches;
	}

	public int totalMatches() {
		return matches.stream().mapToInt(m -> m.entries().size()).sum();
	}

	public static final class Match {
		private final String location;
		private final String contentType;
		private final List<Entry> entries;

		public Match(String location, String contentType, List<Entry> entries) {
			this.location = location;
			this.contentType = contentType;
			this.entries = entries;
		}

		public String location() {
			return location;
		}

		public String contentType() {
			return contentType;
		}

		public List<Entry> entries() {
			return entries;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Match && location.equals(((Match) obj).location) && Objects.equals(contentType, ((Match) obj).contentType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(location, contentType);
		}

		public static final class Entry {
			private final Position begin;
			private final Position end;

			public Entry(Position begin, Position end) {
				this.begin = begin;
				this.end = end;
			}

			public Position begin() {
				return begin;
			}

			public Position end() {
				return end;
			}
		}
	}
}
