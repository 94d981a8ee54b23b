/*
 * Reacts to embedded-runtime lifecycle events, reading a status from the event's "data" property.
 * On STARTED it schedules, on the workbench display thread, a connection to the instance named
 * "local" through the injected instance manager. On STOPPED with a non-null, non-zero "exitValue"
 * it maps the code to a readable message and, while the workbench is running, queues an error
 * dialog. Any other status, a missing exit value or an exit value of 0 produces no UI at all.
 */
package io.toro.coder.integrate.ui.embedded;

import com.google.common.base.Objects;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.instance.ConnectIntegrateInstanceHandler;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.xtext.xbase.lib.Extension;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(property = { "event.topics=topic/integrate/embedded" })
@SuppressWarnings("all")
public class EmbeddedIntegrateEventHandler implements EventHandler {
  @Extension
  @Reference
  private IntegrateInstanceManager integrateInstanceManager;

  @Override
  public void handleEvent(final Event event) {
    Object _property = event.getProperty("data");
    // A "data" value of another type fails this cast with ClassCastException; a missing one gives
    // null, and Objects.equal then matches neither status, so nothing happens.
    final EmbeddedIntegrate.Status status = ((EmbeddedIntegrate.Status) _property);
    final boolean isStarted = Objects.equal(status, EmbeddedIntegrate.Status.STARTED);
    if (isStarted) {
      final Display display = PlatformUI.getWorkbench().getDisplay();
      // The handler may be called off the UI thread, so the connect work is posted to the display;
      // the active shell is read when the runnable runs and can be null if no shell is active
      // then.
      final Runnable _function = () -> {
        Shell _activeShell = display.getActiveShell();
        ConnectIntegrateInstanceHandler.connectIntegrateInstance(this.integrateInstanceManager, "local", _activeShell);
      };
      display.asyncExec(_function);
    } else {
      final boolean isStopped = Objects.equal(status, EmbeddedIntegrate.Status.STOPPED);
      if (isStopped) {
        // Only the STOPPED branch reads "exitValue"; it must be an Integer or absent.
        Object _property_1 = event.getProperty("exitValue");
        final Integer exitValue = ((Integer) _property_1);
        boolean _notEquals = (!Objects.equal(exitValue, null));
        if (_notEquals) {
          boolean _notEquals_1 = ((exitValue).intValue() != 0);
          if (_notEquals_1) {
            // The message is built here, outside the runnable, so the lambda captures a fixed
            // string along with the code itself.
            final String exitValueMessage = this.getErrorMessage((exitValue).intValue());
            // PlatformUI.getWorkbench fails when no workbench exists, so the dialog is skipped
            // entirely in that case rather than queued.
            final boolean isWorkbenchRunning = PlatformUI.isWorkbenchRunning();
            if (isWorkbenchRunning) {
              final Display workbenchDisplay = PlatformUI.getWorkbench().getDisplay();
              final Runnable _function_1 = () -> {
                Shell _activeShell = workbenchDisplay.getActiveShell();
                String _shutdownError = IntegrateMessages.shutdownError();
                String _shutdownAbnormally = IntegrateMessages.shutdownAbnormally("local", exitValueMessage, exitValue);
                MessageDialog.openError(_activeShell, _shutdownError, _shutdownAbnormally);
              };
              workbenchDisplay.asyncExec(_function_1);
            }
          }
        }
      }
    }
  }

  // Codes 10 through 15 map to their own messages, and 0 has one too even though handleEvent never
  // passes 0; every other value, negative ones included, gets the unknown text. For example 12
  // gives exitCode12 and 16 gives exitCodeUnknown.
  private String getErrorMessage(final int exitValue) {
    String _switchResult = null;
    switch (exitValue) {
      case 0:
        _switchResult = IntegrateMessages.exitCode0();
        break;
      case 10:
        _switchResult = IntegrateMessages.exitCode10();
        break;
      case 11:
        _switchResult = IntegrateMessages.exitCode11();
        break;
      case 12:
        _switchResult = IntegrateMessages.exitCode12();
        break;
      case 13:
        _switchResult = IntegrateMessages.exitCode13();
        break;
      case 14:
        _switchResult = IntegrateMessages.exitCode14();
        break;
      case 15:
        _switchResult = IntegrateMessages.exitCode15();
        break;
      default:
        _switchResult = IntegrateMessages.exitCodeUnknown();
        break;
    }
    return _switchResult;
  }
}
