package io.toro.coder.integrate.ui.embedded.license;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of the license installation wizard. Its pages may go back a page themselves, so
 * backPressed is public here.
 */
@SuppressWarnings("all")
public class LicenseInstallationWizardDialog extends WizardDialog {
  public LicenseInstallationWizardDialog(final Shell parentShell, final IWizard newWizard) {
    super(parentShell, newWizard);
  }

  @Override
  public void backPressed() {
    super.backPressed();
  }
}
