/*
 * A command handler that shows license details. If the license manager has no license, it first
 * runs the installation wizard and then reads the license again. The details dialog opens only
 * when a license exists after that step.
 */
package io.toro.coder.integrate.ui.embedded.license;

import com.toro.licensing.License;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.embedded.license.LicenseManager;

import java.util.function.Supplier;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("all")
public class OpenLicenseDetailsHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    Object _xblockexpression = null;
    {
      final LicenseManager licenseManager = CoderServiceUtil.<LicenseManager>getBundleService(LicenseManager.class);
      final Supplier<License> _function = () -> {
        License _xblockexpression_1 = null;
        {
          LicenseInstallationWizard.open();
          _xblockexpression_1 = licenseManager.getLicense().orElse(null);
        }
        return _xblockexpression_1;
      };
      // orElseGet runs the wizard only when no license is present. If the wizard is cancelled or
      // fails, the license stays null and no details dialog is shown.
      final License license = licenseManager.getLicense().orElseGet(_function);
      if ((license != null)) {
        final Shell activeShell = HandlerUtil.getActiveShell(event);
        final LicenseDetailsDialog dlg = new LicenseDetailsDialog(activeShell, license);
        dlg.open();
      }
    }
    // Always null, since nothing assigns this variable.
    return _xblockexpression;
  }
}
