/*
 * Colors properties text with a single scanner for the default content type. Values after '=' get
 * the string color, and text from '//' or '#' to the end of the line gets the comment color. The
 * constructor builds the tokens, fills the scanner inside Xtend's => blocks, and registers one
 * DefaultDamagerRepairer as both damager and repairer.
 */
package io.toro.coder.integrate.ui.properties;

import io.toro.coder.ui.CoderUIPlugin;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.Color;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class IntegratePropertiesPresentationReconciler extends PresentationReconciler {
  @SuppressWarnings("unchecked")
  public IntegratePropertiesPresentationReconciler() {
    final Color color = CoderUIPlugin.getColor("CODER_COLOR_STRING");
    final TextAttribute textAttribute = new TextAttribute(color);
    final Token propertyValueToken = new Token(textAttribute);
    final Color commentColor = CoderUIPlugin.getColor("CODER_COLOR_COMMENT");
    final TextAttribute commentAttribute = new TextAttribute(commentColor);
    final Token commentToken = new Token(commentAttribute);
    final RuleBasedScanner scanner = new RuleBasedScanner();
    // The => operator runs this block on the scanner and returns the scanner, so the nested block
    // can register the repairer on this reconciler.
    final Procedures.Procedure1<RuleBasedScanner> _function = (RuleBasedScanner it) -> {
      final PropertyValueRule propertyValueRule = new PropertyValueRule(propertyValueToken);
      // A null end sequence with the end-of-line flag set makes each comment run from its marker
      // to the end of the line.
      final SingleLineRule slashCommentRule = new SingleLineRule("//", null, commentToken, ((char) 0), true);
      final SingleLineRule hashCommentRule = new SingleLineRule("#", null, commentToken, ((char) 0), true);
      // The value rule is tried first at each position, so it sees every character before either
      // comment rule does.
      it.setRules(new IRule[] { propertyValueRule, slashCommentRule, hashCommentRule });
      final DefaultDamagerRepairer _defaultDamagerRepairer = new DefaultDamagerRepairer(it);
      final Procedures.Procedure1<DefaultDamagerRepairer> _function_1 = (DefaultDamagerRepairer it_1) -> {
        this.setDamager(it_1, IDocument.DEFAULT_CONTENT_TYPE);
        this.setRepairer(it_1, IDocument.DEFAULT_CONTENT_TYPE);
      };
      ObjectExtensions.<DefaultDamagerRepairer>operator_doubleArrow(_defaultDamagerRepairer, _function_1);
    };
    ObjectExtensions.<RuleBasedScanner>operator_doubleArrow(scanner, _function);
  }
}
