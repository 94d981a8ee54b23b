// Stand-in for the IDE's io.toro.coder.integrate.api URI builder service.
package io.toro.coder.integrate.api.http;

public interface CoderURIBuilderFactory {
	CoderURIBuilder make();
}
