/*
 * Drives starting the embedded runtime, step by step, inside start. It first syncs the license
 * using the active user's credentials for the "local" instance, then insists on a license,
 * offering the installation wizard when none exists. Next it installs the runtime under the
 * service's home if absent, or offers an update when one is available. Finally it shows the
 * console view and starts the runtime, in debug mode if the instance-scope preference says so. A
 * cancelled dialog or a still-missing license ends the sequence early with nothing started.
 */
package io.toro.coder.integrate.ui.embedded;

import com.toro.licensing.exception.CallbackFailure;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.integrate.embedded.install.IntegrateRuntimeInstaller;
import io.toro.coder.integrate.embedded.install.UpdateOptions;
import io.toro.coder.integrate.embedded.license.LicenseManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.embedded.license.LicenseInstallationWizard;
import io.toro.coder.integrate.ui.embedded.update.IntegrateRuntimeUpdateOptionsDialog;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = StartEmbeddedIntegrateHandler.class)
@SuppressWarnings("all")
public class StartEmbeddedIntegrateHandler {
  @Reference
  private IntegrateRuntimeInstaller installer;

  @Reference
  private EmbeddedIntegrate integrate;

  @Extension
  @Reference
  private LicenseManager licenseManager;

  @Extension
  @Reference
  private IntegrateInstanceStore integrateInstanceStore;

  /**
   * Always returns null, whether the runtime starts, a step is cancelled or a launch failure is
   * reported.
   */
  public Object start() {
    CoderUIJobBuilder.createJob(IntegrateMessages.checkingLicense(), ((Procedure1<CoderUIJobBuilder<Object>>) (CoderUIJobBuilder<Object> it) -> {
      it.runSync(((Function1<IProgressMonitor, Object>) (IProgressMonitor it_1) -> {
        Optional<IntegrateInstance> _instanceByName = this.integrateInstanceStore.getInstanceByName("local");
        // getActiveUser yields an Optional, so flatMap leaves the result empty when either the
        // instance or its active user is absent.
        Optional<IntegrateUser> _flatMap = _instanceByName.flatMap(it_2 -> this.integrateInstanceStore.getActiveUser(it_2));
        Function<IntegrateUser, Pair<String, String>> _function = (IntegrateUser it_2) -> {
          String _name = it_2.getName();
          String _password = it_2.getPassword();
          return Pair.<String, String>of(_name, _password);
        };
        Optional<Pair<String, String>> _map = _flatMap.<Pair<String, String>>map(_function);
        // Without an active user for the local instance, the license is synced with empty credentials
        Pair<String, String> _orElse = Pair.<String, String>of(null, null);
        final Pair<String, String> crendentials = _map.orElse(_orElse);
        try {
          this.licenseManager.syncLicense(crendentials.getKey(), crendentials.getValue());
        } catch (final Throwable _t) {
          // A CallbackFailure is only reported through StatusManager, and start carries on to the
          // license check; any other throwable is rethrown unchecked.
          if (_t instanceof CallbackFailure) {
            final CallbackFailure e = (CallbackFailure)_t;
            StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to sync license", e));
          } else {
            throw Exceptions.sneakyThrow(_t);
          }
        }
        return null;
      }));
    }));
    // Checked after the sync so a license fetched by it counts; the wizard opens only when none is
    // present.
    boolean _isPresent = this.licenseManager.getLicense().isPresent();
    boolean _not = (!_isPresent);
    if (_not) {
      int _open = LicenseInstallationWizard.open();
      boolean _tripleNotEquals = (_open != Window.OK);
      if (_tripleNotEquals) {
        return null;
      }
      // A wizard closed with OK can still leave no license, so it is checked again before going
      // on.
      boolean _isPresent_1 = this.licenseManager.getLicense().isPresent();
      boolean _not_1 = (!_isPresent_1);
      if (_not_1) {
        return null;
      }
    }
    // The install branch and the update branch are exclusive: a fresh install never checks for
    // updates.
    boolean _isInstalled = this.installer.isInstalled(this.integrate.getHome());
    boolean _not_2 = (!_isInstalled);
    if (_not_2) {
      CoderUIJobBuilder.createJob(IntegrateMessages.installingRuntime(), ((Procedure1<CoderUIJobBuilder<Object>>) (CoderUIJobBuilder<Object> it) -> {
        it.runSync(((Function1<IProgressMonitor, Object>) (IProgressMonitor it_1) -> {
          this.installer.install(this.integrate.getHome(), it_1);
          return null;
        }));
      }));
    } else {
      boolean _checkForUpdates = this.installer.checkForUpdates(this.integrate.getHome());
      if (_checkForUpdates) {
        // Display.getCurrent is null off the UI thread, so this step needs start to run on the
        // display thread.
        final IntegrateRuntimeUpdateOptionsDialog dialog = new IntegrateRuntimeUpdateOptionsDialog(Display.getCurrent().getActiveShell(), this.integrate.getHome());
        int _open_1 = dialog.open();
        boolean _tripleNotEquals_1 = (_open_1 != Window.OK);
        // Cancelling the update dialog aborts the whole start, not just the update.
        if (_tripleNotEquals_1) {
          return null;
        }
        final UpdateOptions updateOptions = dialog.getUpdateOptions();
        CoderUIJobBuilder.createJob(IntegrateMessages.updatingRuntine(), ((Procedure1<CoderUIJobBuilder<Object>>) (CoderUIJobBuilder<Object> it) -> {
          it.runSync(((Function1<IProgressMonitor, Object>) (IProgressMonitor it_1) -> {
            this.installer.update(this.integrate.getHome(), updateOptions, it_1);
            return null;
          }));
        }));
      }
    }
    // Reads "launchEmbeddedIntegrateDebugMode" from the "io.toro.coder" instance-scope
    // preferences, defaulting to false when unset.
    final boolean debugMode = InstanceScope.INSTANCE.getNode("io.toro.coder").getBoolean("launchEmbeddedIntegrateDebugMode", false);
    try {
      // The console is shown before starting so launch output is visible; a failure in either call
      // is logged and shown to the user, while non-Exception throwables are rethrown.
      WorkbenchUtil.showView(IConsoleConstants.ID_CONSOLE_VIEW);
      this.integrate.start(debugMode);
    } catch (final Throwable _t) {
      if (_t instanceof Exception) {
        final Exception ex = (Exception)_t;
        StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to launch embedded Martini", ex), StatusManager.LOG | StatusManager.SHOW);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    return null;
  }
}
