/*
 * Runs at workbench startup to make sure a license is installed, unless the system property
 * skipLicenseCheckOnStartup is "true". Everything after the skip check is posted to the UI thread.
 * There it builds a job that syncs the license with the credentials of the "local" instance's
 * active user. If no license is present afterwards, it opens the installation wizard. On success
 * it offers to start the embedded integrate handler, and otherwise it closes the workbench.
 */
package io.toro.coder.integrate.ui.embedded.license;

import com.toro.licensing.exception.CallbackFailure;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.embedded.license.LicenseManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.embedded.StartEmbeddedIntegrateHandler;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class LicenseCheckerStartup implements IStartup {
  public void earlyStartup() {
    // The startup check can be turned off with a system property
    Boolean _xblockexpression = null;
    {
      boolean skipValue = false;
      try {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value,
        // including the "false" default, runs the check.
        skipValue = Boolean.valueOf(System.getProperty("skipLicenseCheckOnStartup", "false"));
      } catch (final Throwable _t) {
        if (_t instanceof Exception) {
          // An Exception while reading the property, such as a SecurityException, counts as not
          // skipping; non-Exception throwables are rethrown unchecked.
          skipValue = false;
        } else {
          throw Exceptions.sneakyThrow(_t);
        }
      }
      _xblockexpression = skipValue;
    }
    final Boolean skip = _xblockexpression;
    if ((skip).booleanValue()) {
      return;
    }
    final LicenseManager licenseManager = CoderServiceUtil.<LicenseManager>getBundleService(LicenseManager.class);
    final IntegrateInstanceStore integrateInstanceStore = CoderServiceUtil.<IntegrateInstanceStore>getBundleService(IntegrateInstanceStore.class);
    final IWorkbench workbench = PlatformUI.getWorkbench();
    final Display display = workbench.getDisplay();
    // earlyStartup is called off the UI thread, so the dialogs and the wizard are run through
    // asyncExec on the display.
    final Runnable _function = () -> {
      final Procedures.Procedure1<CoderUIJobBuilder<Object>> _function_1 = (CoderUIJobBuilder<Object> it) -> {
        final Functions.Function1<IProgressMonitor, Object> _function_2 = (IProgressMonitor it_1) -> {
          final Function<IntegrateInstance, Optional<IntegrateUser>> _function_3 = (IntegrateInstance it_2) -> {
            return integrateInstanceStore.getActiveUser(it_2);
          };
          final Function<IntegrateUser, Pair<String, String>> _function_4 = (IntegrateUser user) -> {
            final String name = user.getName();
            final String password = user.getPassword();
            return Pair.<String, String>of(name, password);
          };
          // Empty when there is no "local" instance or it has no active user; the orElse below
          // then passes null for both name and password to syncLicense.
          final Optional<Pair<String, String>> mapped = integrateInstanceStore.getInstanceByName("local").flatMap(_function_3).map(_function_4);
          final Pair<String, String> fallback = Pair.<String, String>of(null, null);
          final Pair<String, String> crendentials = mapped.orElse(fallback);
          try {
            licenseManager.syncLicense(crendentials.getKey(), crendentials.getValue());
          } catch (final Throwable _t) {
            if (_t instanceof CallbackFailure) {
              final CallbackFailure e = (CallbackFailure)_t;
              // A CallbackFailure is only reported to the status manager, and the flow carries on
              // to the license check; any other throwable is rethrown unchecked.
              StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to sync license", e));
            } else {
              throw Exceptions.sneakyThrow(_t);
            }
          }
          return null;
        };
        it.runSync(_function_2);
      };
      CoderUIJobBuilder.createJob(IntegrateMessages.checkingLicense(), _function_1);
      boolean _isPresent = licenseManager.getLicense().isPresent();
      boolean _not = (!_isPresent);
      if (_not) {
        final int openResult = LicenseInstallationWizard.open();
        // Only Window.OK counts as success; cancelling or closing the wizard goes to the else
        // branch.
        final boolean succeeded = (openResult == Window.OK);
        if (succeeded) {
          // A "yes" answer starts the embedded integrate handler, while "no" leaves the workbench
          // running without starting it.
          final boolean result = MessageDialog.openQuestion(display.getActiveShell(), Messages.success(), IntegrateMessages.licenseSuccess());
          if (result) {
            CoderServiceUtil.<StartEmbeddedIntegrateHandler>getBundleService(StartEmbeddedIntegrateHandler.class).start();
          }
        } else {
          // Without a license the workbench is shut down, so the product cannot be used until one
          // is installed.
          PlatformUI.getWorkbench().close();
        }
      }
    };
    display.asyncExec(_function);
  }
}
