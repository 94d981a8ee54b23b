/*
 * Supplies content-assist proposals for cache configuration text. getPrefix scans back from the
 * caret to the nearest character in CacheConfPresentationReconciler.NON_STRING_CHARS, and the
 * range of the word it finds becomes the region that every proposal replaces. Proposals combine
 * one plain completion per entry of CacheConfPresentationReconciler.KEYWORDS, with its description
 * as extra info, and five fixed templates whose ${...} variables become editable fields after
 * insertion. When a word was typed, only proposals whose display string starts with it, ignoring
 * case, are returned. This processor offers no context information and names no auto-activation
 * characters.
 */
package io.toro.coder.integrate.ui.cacheconf;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;

public class CacheConfContentAssistProcessor implements IContentAssistProcessor {

    /**
     * Generic skeleton: the provider value is left as a template variable, so the user fills in
     * guava or ehcache after inserting it.
     */
    private static final String CACHE_TEMPLATE = "${cacheName} {\n" + 
            "    provider = ${providerName}  // (required) Cache impletation either \"guava\" or \"ehcache\"\n" + 
            "}";

    /**
     * Guava variant with the provider fixed; the comment lines inside the string are inserted into
     * the user's document along with the settings.
     */
    private static final String GUAVA_CACHE_TEMPLATE = "${cacheName} {\n" + 
            "    provider = \"guava\"  // (required)\n" + 
            "    // Specifies that each entry should be automatically removed from the cache once a fixed duration has elapsed\n" + 
            "    // after the entry's creation, or the most recent replacement of its value.\n" + 
            "    expireAfterWrite = ${expireAfterWrite}  // (optional) <long>ns | us | ms | s | m | h | d default is ms\n" + 
            "    // Each entry should be automatically removed from the cache once a fixed duration has elapsed \n" + 
            "    // after the entry's creation, the most recent replacement of its value, or its last access.\n" + 
            "    expireAfterAccess = ${expireAfterAccess}  // (optional) <long>ns | us | ms | s | m | h | d default is ms\n\n" + 
            "    // Sets the minimum total size for the internal hash tables.\n" + 
            "    initialCapacity = ${initialCapacity}  // (optional)\n" + 
            "    // Specifies the maximum number of entries the cache may contain.\n" + 
            "    heap = ${heap}  // (optional)\n" + 
            "}";

    /**
     * Ehcache variant that also nests key and value blocks with default types, the same blocks
     * KEY_TEMPLATE and VALUE_TEMPLATE insert on their own.
     */
    private static final String EHCACHE_TEMPLATE =  "${cacheName} {\n" + 
            "    provider = \"ehcache\"  // (required)\n" + 
            "    // Specifies that each entry should be automatically removed from the cache once a fixed duration has elapsed\n" + 
            "    // after the entry's creation, or the most recent replacement of its value.\n" + 
            "    expireAfterWrite = ${expireAfterWrite} // (optional) <long>ns | us | ms | s | m | h | d default is ms\n" + 
            "    // Each entry should be automatically removed from the cache once a fixed duration has elapsed \n" + 
            "    // after the entry's creation, the most recent replacement of its value, or its last access.\n" + 
            "    expireAfterAccess = ${expireAfterAccess} // (optional) <long>ns | us | ms | s | m | h | d default is ms\n\n" + 
            "    // Entry key type and serializer.\n" + 
            "    key {\n" + 
            "        type = \"java.lang.String\"  // (default)\n" + 
            "        serializer = \"serializer\"  // classname\n" + 
            "    }\n\n" + 
            "    // Entry value type and serializer.\n" + 
            "    value {\n" + 
            "        type = \"java.io.Serializable\"  // (default)\n" + 
            "        serializer = \"serializer\"  //classname\n" + 
            "    }\n" + 
            "    \n" + 
            "    // Heap size, not persistable, serialization not required.\n" + 
            "    heap = ${heap}  // defaults to max number of entries, may append B | kB | MB | GB | TB | PB\n" + 
            "    // Offheap size, not persistable, serialization required.\n" + 
            "    offHeap = ${offHeap}  // defaults to B (bytes), may append B | kB | MB | GB | TB | PB\n" + 
            "    // Disk overflow size, persistable, serialization required.\n" + 
            "    disk = ${disk}  // defaults to B (bytes), may append B | kB | MB | GB | TB | PB\n" + 
            "    diskStore = ${diskStore}  // Sets the directory to be used for disk overflows\n" + 
            "}";
    
    /**
     * The inner lines carry a tab plus four spaces and the closing brace a tab, so the block sits
     * one level inside a cache block; the trailing newline ends the closing line.
     */
    private static final String KEY_TEMPLATE = "key {\n" + 
            "\t    type = \"java.lang.String\"  // (default)\n" + 
            "\t    serializer = \"serializer\"  // classname\n" + 
            "\t}\n";

    private static final String VALUE_TEMPLATE = "value {\n" + 
            "\t    type = \"java.io.Serializable\"  // (default)\n" + 
            "\t    serializer = \"serializer\"  //classname\n" + 
            "\t}\n";

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        IDocument document = viewer.getDocument();
        // Example: in "a = prov" with the caret at offset 8, getPrefix returns "prov", so the
        // replacement region starts at 4 with length 4 and an accepted proposal overwrites the
        // four typed letters.
        String prefix = getPrefix(document, offset);
        int replacementOffset = Math.max(0, offset - prefix.length());
        int replacementLength = offset - replacementOffset;
        List<ICompletionProposal> proposals = new ArrayList<>();
        // configuration keywords.
        CacheConfPresentationReconciler.KEYWORDS.forEach((keyword, desc) -> {
            CompletionProposal proposal = new CompletionProposal(
                    keyword, replacementOffset, replacementLength, keyword.length(), 
                    null, keyword, null, desc); 
            proposals.add(proposal);
        });
        // configuration templates.
        TemplateContextType templateContextType = new TemplateContextType();
        // The template context covers the prefix region, which an applied template replaces.
        DocumentTemplateContext context = new DocumentTemplateContext(
                templateContextType, viewer.getDocument(), new Position(replacementOffset, replacementLength));
        // Templates are rebuilt on every request; each name leads its proposal's display string,
        // and the pattern is the text inserted.
        List<Template> templates = new ArrayList<>();
        templates.add(
                new Template("cache", "Cache configuration template", "", CACHE_TEMPLATE, false));
        templates.add(new Template("guava cache", "Guava cache configuration template", "",
                GUAVA_CACHE_TEMPLATE, false));
        templates.add(new Template("ehcache cache", "Ehcache cache configuration template", "",
                EHCACHE_TEMPLATE, false));
        templates.add(new Template("key", "Key configuration (Ehcache only)", "", KEY_TEMPLATE,
                false));
        templates.add(new Template("value", "Value configuration (Ehcache only)", "", VALUE_TEMPLATE,
                false));
        // Every template proposal shares the one context and replaces the same prefix region as
        // the keyword proposals.
        templates.forEach(template -> {
            TemplateProposal proposal =
                    new TemplateProposal(template, context, new Region(replacementOffset, replacementLength), null);
            proposals.add(proposal);
        });
        // Filtering is a case-insensitive prefix match on display strings: "EXP" keeps
        // expireAfterWrite and expireAfterAccess, while "cache" keeps only the "cache" template,
        // since "guava cache" and "ehcache cache" start differently and no keyword starts with it.
        if (StringUtils.isNotBlank(prefix)) {
            String filter = prefix.toLowerCase();
            return proposals.stream()
                    .filter(proposal -> proposal.getDisplayString().toLowerCase().startsWith(filter))
                    .toArray(ICompletionProposal[]::new);
        } else {
            // Whitespace is a delimiter, so a blank prefix is an empty one; then all keyword
            // proposals, followed by all templates, are returned.
            return proposals.toArray(new ICompletionProposal[0]);
        }
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        // Returning null here and in the methods below means no context information, no
        // auto-activation characters, no error message and no validator are offered.
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        return null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }
    
    /**
     * Walks back from offset - 1 until it meets a delimiter or index 0, then returns the text from
     * just after that point up to offset. Example: "a = prov" at offset 8 stops at the space at
     * index 3 and returns "prov"; a delimiter right before the caret gives an empty string.
     */
    private String getPrefix(IDocument document, int offset) {
        String prefix = "";
        for (int i = offset == 0 ? 0 : offset - 1; i >= 0; i--) {
            try {
                char c = document.getChar(i);
                if (i == 0 || CacheConfPresentationReconciler.NON_STRING_CHARS.contains(c)) {
                    // Step past the delimiter. At index 0 without one, the prefix starts at the
                    // document start.
                    i = i == 0 && !CacheConfPresentationReconciler.NON_STRING_CHARS.contains(c) ? i : i + 1;
                    // When the caret sits at the document end right after a delimiter, i equals
                    // the length and the prefix stays empty.
                    if (i < document.getLength()) {
                        prefix = document.get(i, offset - i);
                    }
                    break;
                }
            } catch (BadLocationException e) {
                // A position that cannot be read, as in an empty document where index 0 does not
                // exist, ends the scan with the prefix still empty.
                break;
            }
        }
        return prefix;
    }

}
