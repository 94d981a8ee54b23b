/*
 * Handles a command on a selected file by opening the invoke permission dialog for the service
 * group the file defines. The group is built from the file's path, which gives the namespace (used
 * as the name) and the package name, and from its extension, which gives the type. The instance is
 * the one whose location matches the file's full path. If the first selected element is not a
 * file, or no instance matches, nothing opens. The command returns null either way.
 */
package io.toro.coder.integrate.ui.invocation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.martini.invocation.ServiceGroup;

import java.util.function.Consumer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("all")
public class OpenInvokePermissionsHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    Object _xblockexpression = null;
    {
      final Shell shell = HandlerUtil.getActiveShell(event);
      final IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
      final Object firstElement = selection.getFirstElement();
      if ((firstElement instanceof IFile)) {
        final Object firstElement_1 = selection.getFirstElement();
        final IFile file = ((IFile) firstElement_1);
        final IntegrateInstanceManager instanceManager = CoderServiceUtil.<IntegrateInstanceManager>getBundleService(IntegrateInstanceManager.class);
        // The store comes from the same manager that the dialog later uses for its API calls.
        final IntegrateInstanceStore instanceStore = instanceManager.getIntegrateInstanceStore();
        final String serviceName = CoderResourceUtil.getNamespace(file.getFullPath());
        final String packageName = CoderResourceUtil.getIntegratePackageName(file.getFullPath());
        final String prefix = file.getFileExtension();
        // An extension that Type.of does not map falls back to the CLASS type.
        final ServiceGroup.Type type = ServiceGroup.Type.of(prefix).orElse(ServiceGroup.Type.CLASS);
        final ServiceGroup serviceGroup = ServiceGroup.builder().packageName(packageName).name(serviceName).type(type).build();
        final Consumer<IntegrateInstance> openDialog = (IntegrateInstance it) -> {
          InvokePermissionDialog.openInvokePermissionDialog(shell, instanceManager, it, serviceGroup);
        };
        // The instance lookup uses the file's full workspace path as a string; ifPresent opens the
        // dialog only when an instance matches.
        instanceStore.getInstanceByLocation(file.getFullPath().toString()).ifPresent(openDialog);
      } else {
        return null;
      }
    }
    return _xblockexpression;
  }
}
