// Stand-in for the IDE's refactoring status context: a reference found while checking a refactoring.
package io.toro.coder.filesystem.resources.refactoring;

import org.eclipse.ltk.core.refactoring.RefactoringStatusContext;

import io.toro.integrate.core.search.code.ReferenceSearchResult;

public class ReferenceStatusContext extends RefactoringStatusContext {
	private final ReferenceSearchResult result;
	private final ReferenceSearchResult.Match reference;

	public ReferenceStatusContext(ReferenceSearchResult result, ReferenceSearchResult.Match reference) {
		this.result = result;
		this.reference = reference;
	}

	public ReferenceSearchResult getResult() {
		return result;
	}

	public ReferenceSearchResult.Match getReference() {
		return reference;
	}

	@Override
	public Object getCorrespondingElement() {
		return reference;
	}
}
