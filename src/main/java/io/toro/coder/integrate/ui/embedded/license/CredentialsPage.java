/*
 * Collects the username and password used to install a license, pre-filling both from the active
 * user of the instance named "local" when one exists. The two fields write into observable values
 * through a shared binding context, and each binding carries the validator from getNotBlank.
 * WizardPageSupport links that context's validation status to the page's message and completion
 * state. The wizard reads the entered values back through getUsername and getPassword.
 */
package io.toro.coder.integrate.ui.embedded.license;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.ui.browser.BrowserUtil;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.wizard.WizardPageSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class CredentialsPage extends AbstractCoderWizardPage {
  private static final String FORGOT_PW_URL = "https://my.acme.example/forgot";
  
  private static final String GET_ACCOUNT_URL = "https://my.acme.example/signup";
  
  /**
   * Holds both text bindings and is handed to WizardPageSupport, so the page's status comes from
   * the validation of every binding added here.
   */
  @Extension
  private final DataBindingContext bindingContext = new DataBindingContext();
  
  /**
   * Written by the pre-fill and by the username field binding, and read by getUsername; it stays
   * null until either sets it.
   */
  private final IObservableValue<String> username = new WritableValue();
  
  private final IObservableValue<String> password = new WritableValue();
  
  protected CredentialsPage() {
    super("credentials", IntegrateMessages.licenseInstallCredsTitle(), "");
    // The page begins incomplete; completion is only reconsidered once createPage attaches
    // WizardPageSupport and refreshes the validation status.
    this.setPageComplete(false);
  }
  
  protected Composite createPage(final Composite parent) {
    Composite _xblockexpression = null;
    {
      // Needs the page to already belong to its coder wizard, because the instance store is taken
      // from it.
      final IntegrateInstanceStore instanceStore = this.getCoderWizard().getIntegrateInstanceStore();
      final Function<IntegrateInstance, Optional<IntegrateUser>> _function = (IntegrateInstance it) -> {
        return instanceStore.getActiveUser(it);
      };
      final Consumer<IntegrateUser> _function_1 = (IntegrateUser it) -> {
        this.username.setValue(it.getName());
        this.password.setValue(it.getPassword());
      };
      // flatMap makes the pre-fill a no-op when there is no "local" instance or it has no active
      // user, so both fields start empty. The values are set before the text fields are created
      // and bound.
      instanceStore.getInstanceByName("local").flatMap(_function).ifPresent(_function_1);
      Composite _xblockexpression_1 = null;
      {
        // Two columns so that each label sits beside its field, one row per credential.
        final Composite page = Controls.newComposite(parent, ((Procedures.Procedure1<Composite>) (Composite it) -> {
          Controls.<GridData>grabBoth(Controls.fillGridData(it));
          Controls.defaultGridLayout(it, 2);
          Controls.newLabel(it, "Username:");
          final Procedures.Procedure1<Text> _function_2 = (Text text) -> {
            Controls.<GridData>hGrab(Controls.fillHGridData(text));
            // Shown only while the field is empty, as a hint that the username is an email.
            text.setMessage("Email");
            // The validator from getNotBlank is attached to this binding, and its result feeds the
            // page status.
            this.bindingContext.bind(text, this.username, new Function[] { this.bindingContext.getNotBlank() });
          };
          Controls.newText(it, SWT.BORDER, _function_2);
          Controls.newLabel(it, "Password:");
          final Procedures.Procedure1<Text> _function_3 = (Text text) -> {
            Controls.<GridData>hGrab(Controls.fillHGridData(text));
            this.bindingContext.bind(text, this.password, new Function[] { this.bindingContext.getNotBlank() });
          };
          // SWT.PASSWORD masks the typed characters, and the binding reads the value as usual.
          Controls.newText(it, (SWT.PASSWORD | SWT.BORDER), _function_3);
          final Procedures.Procedure1<Composite> _function_4 = (Composite it_1) -> {
            // The link row spans both columns of the outer grid and lays out its own two columns:
            // the sign-up link on the left, the password link at the right.
            Controls.<GridData>hSpan(Controls.<GridData>grabBoth(Controls.fillGridData(it_1)), 2);
            GridLayout _fillGridLayout = Controls.fillGridLayout(it_1, 2);
            _fillGridLayout.marginTop = 10;
            final Procedures.Procedure1<Link> _function_6 = (Link it_2) -> {
              Controls.<GridData>hGrab(Controls.fillHGridData(it_2));
              final Procedures.Procedure1<SelectionEvent> _function_7 = (SelectionEvent it_3) -> {
                BrowserUtil.openUrl("https://my.acme.example/signup", true);
              };
              Controls.onSelection(it_2, _function_7);
            };
            Controls.newLink(it_1, new StringConcatenation() {
              {
                append("No Acme account yet? <a href=\"");
                append("https://my.acme.example/signup");
                append("\">Get one</a>");
                append("");
              }
            }.toString(), _function_6);
            final Procedures.Procedure1<Link> _function_7 = (Link it_2) -> {
              Controls.<GridData>rightCenter(Controls.fillHGridData(it_2));
              final Procedures.Procedure1<SelectionEvent> _function_8 = (SelectionEvent it_3) -> {
                BrowserUtil.openUrl("https://my.acme.example/forgot", true);
              };
              Controls.onSelection(it_2, _function_8);
            };
            Controls.newLink(it_1, new StringConcatenation() {
              {
                append("<a href=\"");
                append("https://my.acme.example/forgot");
                append("\">Forgot Password</a>");
                append("");
              }
            }.toString(), _function_7);
          };
          Controls.newComposite(it, _function_4);
          // Created after both bindings exist, so the page tracks the validation status of both.
          WizardPageSupport.create(this, this.bindingContext);
          // Forces an immediate check, so a blank or pre-filled form shows the right state before
          // the user types.
          this.bindingContext.refreshValidationStatus();
        }));
        _xblockexpression_1 = page;
      }
      _xblockexpression = _xblockexpression_1;
    }
    return _xblockexpression;
  }
  
  /**
   * Returns whatever the binding last stored, or null if nothing was ever set.
   */
  public String getUsername() {
    return this.username.getValue();
  }
  
  public String getPassword() {
    return this.password.getValue();
  }
}
