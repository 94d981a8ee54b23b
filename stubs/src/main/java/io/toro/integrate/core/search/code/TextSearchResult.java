// Stand-in for the server's client library: the files that hold a text, and where.
package io.toro.integrate.core.search.code;

import java.util.List;

public final class TextSearchResult {
	private final List<Match> matches;

	public TextSearchResult(List<Match> matches) {
		this.matches = matches;
	}

	public List<Match> matches() {
		return matches;
	}

	public int totalMatches() {
		return matches.stream().mapToInt(m -> m.entries().size()).sum();
	}

	/** One file: its path in the instance's tree, its type and each place the text stands. */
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

		/** One place: the line holding it and the found token. */
		public static final class Entry {
			private final List<Marker> lines;
			private final Marker token;

			public Entry(List<Marker> lines, Marker token) {
				this.lines = lines;
				this.token = token;
			}

			public List<Marker> lines() {
				return lines;
			}

			public Marker token() {
				return token;
			}
		}
	}
}
