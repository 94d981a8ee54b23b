/*
 * Re-reads selected Coder resources from their remote source and then runs the workbench refresh
 * command on the same selection. The selection is filtered to Coder resources, and a resource
 * lying under another selected container is skipped so each subtree is handled once. Each
 * remaining resource's CoderFileStore is refreshed, selected projects lose their cached root
 * store, and every project reached through a project or Integrate package selection gets one
 * package-refresh event for its matching Integrate instance. Failing to obtain the Coder file
 * system aborts before anything is refreshed.
 */
package io.toro.coder.integrate.ui.resource;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderFileStore;
import io.toro.coder.filesystem.resources.CoderFileSystem;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * This handler is responsible for performing a hard refresh of Coder resources.
 */
public class HardRefreshHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IServiceLocator serviceLocator = HandlerUtil.getActiveWorkbenchWindow(event);
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        IEventBroker eventBroker = serviceLocator.getService(IEventBroker.class);
        IntegrateInstanceStore instanceStore =
                serviceLocator.getService(IntegrateInstanceStore.class);
        CoderFileSystem coderFileSystem = null;

        try {
            // Looked up by the "coder" scheme; the cast expects that scheme to be served by
            // CoderFileSystem.
            coderFileSystem = (CoderFileSystem) EFS.getFileSystem("coder");
        } catch (CoreException e) {
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(
                    "Failed to retrieve Coder file system", e), StatusManager.LOG | StatusManager.SHOW);

            return null;
        }

        List<IResource> resources = new ArrayList<>();
        List<IContainer> containers = new ArrayList<>();
        List<IResource> refreshList = new ArrayList<>();
        // Insertion-ordered set, so a project selected both directly and through one of its
        // packages is posted only once.
        Set<IProject> projectRefreshList = new LinkedHashSet<>();

        // Collect the selected Coder resources and, separately, the selected containers
        for (Object element : selection.toArray()) {
            if (element instanceof IResource) {
                IResource resource = (IResource) element;

                if (CoderResourceUtil.isCoderResource(resource)) {
                    resources.add(resource);

                    if (resource instanceof IContainer) {
                        containers.add((IContainer) resource);
                    }
                }
            }
        }

        // Check if we should refresh the container; if it has a selected parent container, ignore it.
        for (IResource resource : resources) {
            IPath path = resource.getFullPath();

            // Keeps a resource unless a selected container strictly contains it: with /P and
            // /P/code/a.js selected only /P is kept, and a container is never skipped because of
            // itself.
            if (containers.stream().noneMatch(con -> con.getFullPath().isPrefixOf(path) &&
                    !path.equals(con.getFullPath()))) {
                refreshList.add(resource);
            }
        }

        for (IResource resource : refreshList) {
            // Resolved by location URI; stores of other types are left to the workspace refresh
            // below.
            IFileStore store = coderFileSystem.getStore(resource.getLocationURI());

            // Refresh the file store so that updated remote content can be loaded.
            if (store instanceof CoderFileStore)
            {
                CoderFileStore coderStore = (CoderFileStore) store;

                coderStore.refresh();
            }

            if (resource instanceof IProject) {
                projectRefreshList.add((IProject) resource);

                // Remove the cached project store so that the project tree is rebuilt.
                CoderFileStore projectStore = coderFileSystem.getProjectStore(resource.getName());

                if (projectStore != null) {
                    // Dropped only when the file system has a root store cached under the project
                    // name.
                    coderFileSystem.removeRootStore(projectStore);
                }
            }
            else if (CoderResourceUtil.isIntegratePackage(resource)) {
                projectRefreshList.add(resource.getProject());
            }
        }

        for (IProject project : projectRefreshList) {
            // Projects are matched to instances by name; a project with no instance of that name
            // gets no event.
            instanceStore.getInstanceByName(project.getName()).ifPresent(instance -> {
                // IEventBroker.post delivers asynchronously, so listeners may still be handling
                // the event while the refresh command below runs.
                eventBroker.post("coder/integrate/package/refresh",
                        ImmutableMap.of("data", instance));
            });
        }

        try {
            ICommandService commandService = serviceLocator.getService(ICommandService.class);

            // Runs the standard refresh with the original event so it acts on the same selection.
            // Its failures are shown but, unlike the file system failure, not logged.
            commandService.getCommand(IWorkbenchCommandConstants.FILE_REFRESH)
                    .executeWithChecks(event);
        } catch (NotDefinedException | NotEnabledException |
                NotHandledException e) {
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(
                    "Failed to execute refresh command", e), StatusManager.SHOW);
        }

        return null;
    }
}
