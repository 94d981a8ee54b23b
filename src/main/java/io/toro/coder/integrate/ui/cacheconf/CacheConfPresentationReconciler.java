/*
 * Colors cache configuration text with one rule-based scanner, registered as damager and repairer
 * for the default content type. The scanner marks quoted text as strings, numbers, and // or #
 * comments running to line end. It also reads words, where a word is any run of characters outside
 * NON_STRING_CHARS, and words listed in KEYWORDS get the keyword color. NON_STRING_CHARS and
 * KEYWORDS are shared with CacheConfContentAssistProcessor, which uses the first to find the word
 * being typed and the second for its keyword proposals and their descriptions.
 */
package io.toro.coder.integrate.ui.cacheconf;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class CacheConfPresentationReconciler extends PresentationReconciler {

    public CacheConfPresentationReconciler() {

        IToken stringToken = new Token(new TextAttribute(CoderUIPlugin.getColor(
                "CODER_COLOR_STRING")));
        IToken numberToken = new Token(new TextAttribute(CoderUIPlugin.getColor(
                "CODER_COLOR_NUMBER")));
        IToken commentToken = new Token(
                new TextAttribute(Display.getDefault().getSystemColor(SWT.COLOR_GRAY)));
        IToken keywordToken = new Token(new TextAttribute(CoderUIPlugin.getColor(
                "CODER_COLOR_KEYWORD")));

        RuleBasedScanner scanner = new RuleBasedScanner();

        // At each position the rules are tried in list order and the first match wins, so a
        // keyword inside quotes stays a string, and in "100ms" the number rule takes "100" before
        // the word rule reads "ms".
        List<IRule> rules = new ArrayList<>();
        rules.add(new SingleLineRule("\'", "\'", stringToken));
        rules.add(new SingleLineRule("\"", "\"", stringToken));
        rules.add(new NumberRule(numberToken));
        // Comment rules end at the line end, and breaksOnEOF also closes a comment on the last
        // line. Because '/' and '#' are delimiters, "heap// x" reads as the keyword heap followed
        // by a comment.
        rules.add(new SingleLineRule("//", null, commentToken, (char) 0, true));
        rules.add(new SingleLineRule("#", null, commentToken, (char) 0, true));
        
        // isWordStart delegates to isWordPart, so any character that is not a delimiter can start
        // or continue a word.
        WordRule wordRule = new WordRule(new IWordDetector() {
            @Override
            public boolean isWordStart(char c) {
                return isWordPart(c);
            }

            @Override
            public boolean isWordPart(char c) {
                return !NON_STRING_CHARS.contains(c);
            }
        }, Token.OTHER);
        KEYWORDS.keySet().forEach(keyword -> {
            wordRule.addWord(keyword, keywordToken);
        });
        rules.add(wordRule);
        
        scanner.setRules(rules.toArray(new IRule[0]));
        // The same scanner-backed object both finds the damaged region after an edit and recolors
        // it.
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
        this.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        this.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);

    }
    
    /**
     * These characters end a word both for highlighting and for prefix detection in content
     * assist, so "a=b" splits into the words a and b around the delimiter.
     */
    public static Set<Character> NON_STRING_CHARS = ImmutableSet.of(' ', '\n', '\t', '\\', '"', '$', 
             '{', '}', '[', ']', ':', '=', '|', '+', '#', '`', '^', '?', '!', '@', '*', '&', '/', ',');
    
    /**
     * Keys that get the keyword color and are offered as completions, each paired with the
     * description shown beside its proposal; Guava's ImmutableMap keeps insertion order, so
     * keyword proposals appear in this order.
     */
    public static Map<String, String> KEYWORDS = ImmutableMap.<String, String>builder()
            .put("provider", "Cache impletation either \"guava\" or \"ehcache\".")
            .put("expireAfterWrite", "Specifies that each entry should be automatically removed from the cache once a fixed duration has elapsed after the entry's creation, "
                    + "or the most recent replacement of its value.")
            .put("expireAfterAccess", "Each entry should be automatically removed from the cache once a fixed duration has elapsed after the entry's creation, "
                    + "the most recent replacement of its value, or its last access.")
            .put("initialCapacity", "(Guava only) Sets the minimum total size for the internal hash tables.")
            .put("heap", "Guava:\nSpecifies the maximum number of entries the cache may contain.\nEhcache:\nHeap size, not persistable, serialization not required."
                    + "\nDefaults to max number of entries, may append B | kB | MB | GB | TB | PB")
            .put("offHeap", "(Ehcache only) Offheap size, not persistable, serialization required."
                    + "\nDefaults to B (bytes), may append B | kB | MB | GB | TB | PB")
            .put("disk", "(Ehcache only) Disk overflow size, persistable, serialization required."
                    + "\nDefaults to B (bytes), may append B | kB | MB | GB | TB | PB")
            .put("diskStore", "(Ehcache only) Sets the directory to be used for disk overflows")
            .build();
    
}
