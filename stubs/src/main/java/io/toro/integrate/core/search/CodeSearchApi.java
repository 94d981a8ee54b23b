// Stand-in for the server's client library: searching the server's code files.
package io.toro.integrate.core.search;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.toro.integrate.core.search.code.ReferenceSearchResult;
import io.toro.integrate.core.search.code.TextSearchResult;

public interface CodeSearchApi {
	CompletableFuture<TextSearchResult> searchTextAsync(String text, CodeSearchParam param);

	/** The places that name the namespace, in files of those types (all when empty). */
	CompletableFuture<ReferenceSearchResult> searchReferenceAsync(String namespace, List<String> contentTypes);
}
