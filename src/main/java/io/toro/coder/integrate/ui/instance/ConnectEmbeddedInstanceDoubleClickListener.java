/*
 * Handles a double-click on an instance project in the navigator. doubleClick resolves the
 * instance from the project name through the site's IntegrateInstanceManager. It filters the
 * instance with canHandle and checks that the embedded runtime is STOPPED. If both hold, it calls
 * connect, which checks embedded and stopped again before starting the runtime through
 * StartEmbeddedIntegrateHandler; otherwise the superclass handles the click.
 */
package io.toro.coder.integrate.ui.instance;

import com.google.common.base.Objects;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.integrate.ui.embedded.StartEmbeddedIntegrateHandler;
import io.toro.coder.ui.navigator.CoderNavigator;

import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtext.xbase.lib.Exceptions;

public class ConnectEmbeddedInstanceDoubleClickListener
  extends ConnectInstanceDoubleClickListener
{
  /**
   * A stopped embedded instance is started; any other instance is connected as the superclass does.
   */
  @Override
  public void doubleClick(final CoderNavigator navigator, final ITreeSelection selection, final Object target)
  {
    final IntegrateInstanceManager instanceManager = navigator.getSite().<IntegrateInstanceManager>getService(IntegrateInstanceManager.class);
    // Only a project target is looked up, by its name; any other target yields an empty Optional
    // and so always goes to the superclass.
    final Optional<IntegrateInstance> instance = target instanceof IProject ? instanceManager.getIntegrateInstanceStore().getInstanceByName(((IProject) target).getName()) : Optional.empty();
    // Objects.equal is null-safe, so a null status counts as not stopped and the superclass
    // handles the click.
    if (instance.filter(this::canHandle).isPresent() && Objects.equal(navigator.getSite().<EmbeddedIntegrate>getService(EmbeddedIntegrate.class).getStatus(), EmbeddedIntegrate.Status.STOPPED))
    {
      connect(navigator, instanceManager, instance.get());
    }
    else
    {
      super.doubleClick(navigator, selection, target);
    }
  }

  // CHECKSTYLE:OFF
  protected void connect(final CoderNavigator navigator, final IntegrateInstanceManager instanceManager, final IntegrateInstance instance)
  {
    // connect is protected and can be called without canHandle, so it ignores non-embedded
    // instances itself.
    boolean _isEmbedded = instance.isEmbedded();
    boolean _not = (!_isEmbedded);
    if (_not)
    {
      return;
    }
    IWorkbenchPartSite _site = navigator.getSite();
    final EmbeddedIntegrate integrate = _site.<EmbeddedIntegrate>getService(EmbeddedIntegrate.class);
    EmbeddedIntegrate.Status _status = integrate.getStatus();
    boolean _equals = Objects.equal(_status, EmbeddedIntegrate.Status.STOPPED);
    // Status is read again here; any status other than STOPPED leaves the runtime untouched.
    if (_equals)
    {
      try
      {
        StartEmbeddedIntegrateHandler handler = _site.<StartEmbeddedIntegrateHandler>getService(StartEmbeddedIntegrateHandler.class);
        handler.start();
      }
      catch (final Throwable _t)
      {
        // Exceptions from starting are logged and shown to the user rather than escaping the
        // listener; Errors and other throwables are rethrown unchecked.
        if (_t instanceof Exception)
        {
          final Exception ex = (Exception)_t;
          StatusManager.getManager().handle(ExceptionUtil.toStatus(null, ex), StatusManager.LOG | StatusManager.SHOW);
        }
        else
        {
          throw Exceptions.sneakyThrow(_t);
        }
      }
    }
  }
  
  /**
   * True only for an embedded instance that is not yet connected.
   */
  protected boolean canHandle(final IntegrateInstance instance)
  {
    return ((!instance.isConnected()) && instance.isEmbedded());
  }
  
  public boolean forwardReturnKeyEvent()
  {
    return false;
  }
}
