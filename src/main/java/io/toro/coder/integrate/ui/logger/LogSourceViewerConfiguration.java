/*
 * Sets up coloring for a log viewer. One rule-based scanner repairs the whole default content
 * type, painting bracketed text, quoted strings, numbers and space-delimited log level names in
 * theme colors, and everything else in the editor's foreground color. getPresentationReconciler
 * reuses the reconciler built by the superclass and installs this scanner as both its damager and
 * its repairer.
 */
package io.toro.coder.integrate.ui.logger;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.PatternRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordPatternRule;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class LogSourceViewerConfiguration extends TextSourceViewerConfiguration {
  public LogSourceViewerConfiguration(final IPreferenceStore preferenceStore) {
    super(preferenceStore);
  }
  
  @Override
  public IPresentationReconciler getPresentationReconciler(final ISourceViewer sourceViewer) {
    // Reads the editor foreground preference and applies it to the text widget itself, so
    // unmatched text and the widget share one color; the shared color registry owns this Color.
    final RGB defaultRgb = PreferenceConverter.getColor(this.fPreferenceStore, AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND);
    final Color defaultColor = EditorsUI.getSharedTextColors().getColor(defaultRgb);
    sourceViewer.getTextWidget().setForeground(defaultColor);
    // The cast assumes the superclass returns a PresentationReconciler, which is needed to call
    // setDamager and setRepairer below.
    final PresentationReconciler pr = ((PresentationReconciler) super.getPresentationReconciler(sourceViewer));
    final RuleBasedScanner scanner = new RuleBasedScanner();
    scanner.setDefaultReturnToken(new Token(new TextAttribute(defaultColor)));
    final ArrayList<IRule> rules = new ArrayList<IRule>();
    final Token loggerNameToken = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_KEYWORD")));
    // Text from '[' to ']' takes the keyword color; with no escape character and the end-of-line
    // flag set, an unclosed bracket still colors up to the line end.
    PatternRule _patternRule = new PatternRule("[", "]", loggerNameToken, ((char) 0), true);
    rules.add(_patternRule);
    final Token stringToken = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_STRING")));
    // Quotes count as strings only when a space precedes the opening quote and another follows the
    // closing one, so ' "abc" ' is colored but "abc" at the very end of a line is not.
    SingleLineRule _singleLineRule = new SingleLineRule(" \"", "\" ", stringToken);
    rules.add(_singleLineRule);
    SingleLineRule _singleLineRule_1 = new SingleLineRule(" \'", "\' ", stringToken);
    rules.add(_singleLineRule_1);
    final Token numberToken = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_NUMBER")));
    // NumberRule colors runs of digits; it is tried after the bracket and string rules, so digits
    // inside those spans keep the span's color.
    NumberRule _numberRule = new NumberRule(numberToken);
    rules.add(_numberRule);
    // Each level needs a space on both sides and the spaces are part of the token. " INFO "
    // matches, but "INFO:" and "INFORMATION" do not: only spaces may follow the level name.
    final IWordDetector spaces = new IWordDetector() {
      @Override
      public boolean isWordStart(final char c) {
        return (c == ' ');
      }
      
      @Override
      public boolean isWordPart(final char c) {
        return (c == ' ');
      }
    };
    WordPatternRule _wordPatternRule = new WordPatternRule(spaces, " INFO", " ", 
      new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION"))));
    rules.add(_wordPatternRule);
    WordPatternRule _wordPatternRule_1 = new WordPatternRule(spaces, " WARN", " ", 
      new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_MUSTARD"))));
    rules.add(_wordPatternRule_1);
    WordPatternRule _wordPatternRule_2 = new WordPatternRule(spaces, " DEBUG", " ", 
      new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_GREEN"))));
    rules.add(_wordPatternRule_2);
    WordPatternRule _wordPatternRule_3 = new WordPatternRule(spaces, " TRACE", " ", 
      new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_GREEN"))));
    rules.add(_wordPatternRule_3);
    WordPatternRule _wordPatternRule_4 = new WordPatternRule(spaces, " ERROR", " ", 
      new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_RED"))));
    rules.add(_wordPatternRule_4);
    WordPatternRule _wordPatternRule_5 = new WordPatternRule(spaces, " FATAL", " ", 
      new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_RED"))));
    rules.add(_wordPatternRule_5);
    // RuleBasedScanner tries the rules in this list order at each position and the first match
    // wins, so moving the bracket rule later would let numbers or levels inside brackets take
    // their own colors.
    scanner.setRules(rules.toArray(new IRule[0]));
    final DefaultDamagerRepairer ddr = new DefaultDamagerRepairer(scanner);
    // One DefaultDamagerRepairer serves as both damager and repairer for the default content type,
    // replacing whatever the superclass had set for that type.
    pr.setRepairer(ddr, IDocument.DEFAULT_CONTENT_TYPE);
    pr.setDamager(ddr, IDocument.DEFAULT_CONTENT_TYPE);
    return pr;
  }
}
