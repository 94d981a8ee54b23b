/*
 * Drives the cache configuration completion processor through a dynamic-proxy ITextViewer whose
 * only real answer is getDocument. The tests check which proposals appear for the text before the
 * caret and what applying a proposal writes into the document.
 */
package io.toro.coder.integrate.ui.cacheconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.junit.jupiter.api.Test;

/** Completion in a cache configuration file. */
class CacheConfContentAssistProcessorTest {
	private static List<String> proposals(String text) {
		IDocument document = new Document(text);
		// Every other viewer method returns null; if the processor called one with a primitive
		// return type, the proxy would throw a NullPointerException.
		ITextViewer viewer = (ITextViewer) Proxy.newProxyInstance(ITextViewer.class.getClassLoader(),
				new Class<?>[] { ITextViewer.class }, (proxy, method, args) -> "getDocument".equals(method.getName()) ? document : null);
		// The caret sits at the end of the text, so the prefix is the word the text ends with.
		ICompletionProposal[] proposals = new CacheConfContentAssistProcessor().computeCompletionProposals(viewer, text.length());
		return Arrays.stream(proposals).map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
	}

	@Test
	void theTypedWordFiltersKeywordsAndTemplates() {
		// The prefix EXP matches case-insensitively, and the two expireAfter keywords come back in
		// this order.
		assertEquals(List.of("expireAfterWrite", "expireAfterAccess"), proposals("cache {\n    EXP"));
		assertEquals(1, proposals("gu").size());
		// After whitespace the prefix is empty, so nothing is filtered out.
		assertEquals(13, proposals("cache {\n    ").size(), "8 keywords and 5 templates after white space");
	}

	@Test
	void anAppliedKeywordOrTemplateReplacesThePrefix() {
		IDocument document = new Document("heap = 1\nexpireAfterW");
		ITextViewer viewer = (ITextViewer) Proxy.newProxyInstance(ITextViewer.class.getClassLoader(),
				new Class<?>[] { ITextViewer.class }, (proxy, method, args) -> "getDocument".equals(method.getName()) ? document : null);
		// Applying the first proposal replaces the typed expireAfterW, so the keyword appears once
		// rather than appended after the prefix.
		new CacheConfContentAssistProcessor().computeCompletionProposals(viewer, document.getLength())[0].apply(document);
		assertEquals("heap = 1\nexpireAfterWrite", document.get());

		document.set("heap = 1\nke");
		((ICompletionProposalExtension2) new CacheConfContentAssistProcessor().computeCompletionProposals(viewer, 11)[0])
				.apply(viewer, '\0', 0, 11);
		assertTrue(document.get().startsWith("heap = 1\nkey {\n"), document.get());
	}
}
