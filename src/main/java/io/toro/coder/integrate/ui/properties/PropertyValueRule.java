/*
 * Marks a property value: the text after an '=' up to the end of the line, where a trailing
 * backslash carries the value onto the next line. doEvaluate relies on the scanner calling it at
 * every position in order. It keeps lastReadChar between calls, so the '=' is seen in one call and
 * the value is matched in the next.
 */
package io.toro.coder.integrate.ui.properties;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class PropertyValueRule extends SingleLineRule {
  private static final char ESCAPE_LINE = '\\';
  
  private static final String PROPERTY_VALUE_MATCHER = "=";
  
  private int lastReadChar;
  
  public PropertyValueRule(final IToken token) {
    super(PropertyValueRule.PROPERTY_VALUE_MATCHER, null, token, PropertyValueRule.ESCAPE_LINE, true, true);
  }
  
  /**
   * Try to match the character scanner, starting either from the beginning, or from a found end.
   * @return the token if evaluated successfully, otherwise the undefined token
   */
  @Override
  public IToken doEvaluate(final ICharacterScanner scanner, final boolean resume) {
    if (resume) {
      final boolean endDetected = this.endSequenceDetected(scanner);
      if (endDetected) {
        return this.fToken;
      }
    } else {
      // Example with key=v: at '=' the character is remembered and the rule returns UNDEFINED, so
      // '=' keeps the default color; at 'v' the remembered '=' lets the rule read on to the end of
      // the line.
      final int currentChar = scanner.read();
      final char _get = this.fStartSequence[0];
      boolean _equals = (currentChar == _get);
      if (_equals) {
        this.lastReadChar = currentChar;
      } else {
        final char _get_1 = this.fStartSequence[0];
        boolean _equals_1 = (this.lastReadChar == _get_1);
        if (_equals_1) {
          this.lastReadChar = currentChar;
          final boolean sequenceFound = this.sequenceDetected(scanner, this.fStartSequence, false);
          if (sequenceFound) {
            final boolean endDetectedAfterStart = this.endSequenceDetected(scanner);
            if (endDetectedAfterStart) {
              return this.fToken;
            }
          }
        }
      }
    }
    scanner.unread();
    return Token.UNDEFINED;
  }
}
