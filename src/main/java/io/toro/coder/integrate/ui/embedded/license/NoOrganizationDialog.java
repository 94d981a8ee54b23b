/*
 * A modal dialog telling the given user they belong to no organisation. Its message is a wrapping
 * Link. Clicking the link opens the portal's organisation-assignment page in the system's default
 * handler, with the username as the email query value. Only an OK button is offered, and the
 * initial size is fixed. LicenseInstallationWizard opens it when the license job finds no
 * organisation.
 */
package io.toro.coder.integrate.ui.embedded.license;

import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.xtend.common.ui.control.Controls;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
@Accessors(AccessorType.NONE)
class NoOrganizationDialog extends Dialog {
  /**
   * Appears in the message text and is appended as the email parameter of the address opened on
   * click.
   */
  private final String username;

  /**
   * Renames the dialog.
   */
  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(IntegrateMessages.noOrgTitle());
  }

  /**
   * Initializes the size of the dialog.
   * @return the initial size of the dialog.
   */
  @Override
  protected Point getInitialSize() {
    // Fixed at 350 by 150 pixels. The wrapping row layout in createDialogArea keeps the message
    // inside that width.
    return new Point(350, 150);
  }

  /**
   * Creates a {@code Link} inside a layout {@code Composite} to allow for easily wrapping the text.
   */
  @Override
  protected Control createDialogArea(final Composite parent) {
    Composite _xblockexpression = null;
    {
      final Control superArea = super.createDialogArea(parent);
      final Composite area = ((Composite) superArea);
      // The composite fills the dialog area. RowLayout with wrap enabled lets the SWT.WRAP link
      // break across lines instead of widening the dialog.
      final Procedures.Procedure1<Composite> _function = (Composite it) -> {
        Controls.grabBoth(Controls.fillGridData(it));
        final RowLayout layout = new RowLayout();
        final Procedures.Procedure1<RowLayout> _function_1 = (RowLayout it_1) -> {
          it_1.wrap = true;
        };
        final RowLayout rowLayout = ObjectExtensions.<RowLayout>operator_doubleArrow(layout, _function_1);
        it.setLayout(rowLayout);
        final Procedures.Procedure1<Link> _function_2 = (Link link) -> {
          final Procedures.Procedure1<SelectionEvent> _function_3 = (SelectionEvent it_1) -> {
            StringConcatenation _builder = new StringConcatenation();
            _builder.append("https://portal.example/membership/assign/organisation?email=");
            _builder.append(this.username);
            // Program.launch passes the built address to the operating system's default handler.
            Program.launch(_builder.toString());
          };
          Controls.onSelection(link, _function_3);
        };
        Controls.newLink(it, IntegrateMessages.noOrg(this.username), SWT.WRAP, _function_2);
      };
      Controls.newComposite(area, _function);
      _xblockexpression = area;
    }
    return _xblockexpression;
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // Only one default button, with id 0 (the OK id). There is no cancel button, because the
    // dialog only acknowledges.
    this.createButton(parent, 0, IDialogConstants.OK_LABEL, true);
  }

  public NoOrganizationDialog(final Shell parentShell, final String username) {
    super(parentShell);
    this.username = username;
  }
}
