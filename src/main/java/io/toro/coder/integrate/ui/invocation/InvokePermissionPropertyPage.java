/*
 * Eclipse property page for editing which users and groups may invoke the service behind the
 * selected resource. createContents derives a ServiceGroup from the resource path and builds a
 * PermissionViewer. createControl then fetches the current AccessControl through a blocking UI job
 * and binds its user and group lists to the viewer as WritableLists. Change listeners on those
 * lists compare them with the fetched AccessControl to drive the modified flag and the Apply
 * button. performOk saves the edited lists through a second job and takes the returned
 * AccessControl as the new baseline.
 */
package io.toro.coder.integrate.ui.invocation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.ui.usermanager.PermissionViewer;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.invocation.AccessControl;
import io.toro.integrate.core.invocation.InvocableServiceApi;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class InvokePermissionPropertyPage extends PropertyPage {

    private PermissionViewer permissionViewer;

    /**
     * Set in createContents only when an API factory exists for the resource path; both jobs call
     * through it.
     */
    private InvocableServiceApi invocableServiceApi;

    /**
     * Editable copies of the fetched lists, shared with the viewer tables; they stay null until a
     * fetch succeeds.
     */
    private WritableList<String> users;

    private WritableList<String> groups;

    private ServiceGroup serviceGroup;

    /**
     * The last AccessControl read from or saved to the server; edits are compared against it, and
     * it is the template for the copy that gets saved.
     */
    private AccessControl accessControl;

    /**
     * Reads the AccessControl for one service group off the UI thread; fetchServicePermission
     * reads its result once the job ends.
     */
    private class FetchServicePermissionJob extends AbstractCoderJob<AccessControl> {

        private ServiceGroup serviceGroup;

        /**
         * Kept so that jobCancelled can cancel the pending request; it is still null if
         * cancellation comes before executeJob has started the request.
         */
        private CompletableFuture<AccessControl> future;

        public FetchServicePermissionJob(final ServiceGroup serviceGroup) {

            this.serviceGroup = serviceGroup;
        }

        @Override
        public AccessControl executeJob(final IProgressMonitor monitor) throws Exception {

            // The request is stored before blocking on get(), so a cancel that arrives during the
            // wait can reach it.
            this.future = invocableServiceApi.getAccessControlAsync(serviceGroup);
            return this.future.get();
        }

        @Override
        public void jobCancelled(final IProgressMonitor monitor) {

            super.jobCancelled(monitor);
            if (this.future != null) {
                // Cancelling a CompletableFuture completes it with a CancellationException, which
                // ends the blocked get() in executeJob.
                this.future.cancel(true);
            }
        }
    }

    /**
     * Sends the edited AccessControl for one service group; performOk takes the server's returned
     * AccessControl as the new baseline.
     */
    private class SaveServicePermissionJob extends AbstractCoderJob<AccessControl> {

        private ServiceGroup serviceGroup;

        private AccessControl accessControl;

        private CompletableFuture<AccessControl> future;

        public SaveServicePermissionJob(final ServiceGroup serviceGroup, final AccessControl accessControl) {

            this.serviceGroup = serviceGroup;
            this.accessControl = accessControl;
        }

        @Override
        public AccessControl executeJob(final IProgressMonitor monitor) throws Exception {

            this.future = invocableServiceApi.saveAccessControlAsync(serviceGroup, accessControl);
            return this.future.get();
        }

        @Override
        public void jobCancelled(final IProgressMonitor monitor) {

            super.jobCancelled(monitor);
            if (this.future != null) {
                this.future.cancel(true);
            }
        }
    }

    /**
     * True while the edited lists differ from accessControl; the list listeners set it, and only a
     * successful save clears it.
     */
    private boolean servicePermissionModified = false;

    /**
     * Called from super.createControl, so it runs before the fetch and leaves serviceGroup and
     * permissionViewer ready for it.
     */
    @Override
    protected Control createContents(Composite parent) {

        Composite component = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(component);
        GridDataFactory.fillDefaults().applyTo(component);

        IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
        IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);

        if (getElement() instanceof IResource) {
            IResource resource = (IResource) getElement();
            String serviceName = CoderResourceUtil.getNamespace(resource.getFullPath());
            String packageName = CoderResourceUtil.getIntegratePackageName(resource.getFullPath());
            String fileExtension = resource.getFileExtension();
            // Falls back to CLASS when the file extension maps to no ServiceGroup.Type.
            ServiceGroup.Type type = ServiceGroup.Type.CLASS;
            Optional<ServiceGroup.Type> serviceGroupType = ServiceGroup.Type.of(fileExtension);
            if (serviceGroupType.isPresent()) {
                type = serviceGroupType.get();
            }

            this.serviceGroup = ServiceGroup.builder().packageName(packageName).name(serviceName).type(type).build();

            // The label, API and viewer are created only when an Integrate API factory is found
            // for the resource path; otherwise the page shows an empty composite.
            Optional<IntegrateApiFactory> integrateApiFactory = instanceManager.getApiFactoryFromPath(resource.getFullPath().toString());
            if (integrateApiFactory.isPresent()) {

                LabelBuilder.newLabel(component, "Manage users and groups permission to invoke the currently selected service.");

                this.invocableServiceApi = integrateApiFactory.get().getInvocableServiceApi();

                String resourceFullPath = resource.getFullPath().toString();
                // A missing API factory only leaves the page empty, but a missing instance for the
                // path fails page creation with an IllegalStateException.
                IntegrateInstance integrateInstance = instanceStore.getInstanceByLocation(resourceFullPath)
                        .orElseThrow(() -> new IllegalStateException(String.format("Could not retrieve Integrate instance from the resource '%s'", resourceFullPath)));

                this.permissionViewer = new PermissionViewer(component, PermissionViewer.USER_TABLE | PermissionViewer.GROUP_TABLE | PermissionViewer.SHOW_TOOLBAR, integrateInstance, instanceManager);
                this.permissionViewer.setEnabledUserTableMenu(true);
                GridDataFactory.fillDefaults().grab(true, true).applyTo(permissionViewer.getControl());
            }
        }
        return component;
    }

    /**
     * Order matters: super.createControl builds the contents, the fetch then needs serviceGroup
     * and the viewer, and Apply is disabled last because nothing has been edited yet.
     */
    @Override
    public void createControl(Composite parent) {

        super.createControl(parent);
        fetchServicePermission();
        getApplyButton().setEnabled(false);
    }

    /**
     * Also reached by Apply through the default performApply. Returns true at once when nothing
     * changed; otherwise it saves synchronously and reports success only when the save produced a
     * result.
     */
    @Override
    public boolean performOk() {

        if (!this.servicePermissionModified) {
            // no modification
            return true;
        }

        // The observable lists are copied into plain lists before they go into the builder.
        List<String> userList = users.stream().collect(Collectors.toList());
        List<String> groupList = groups.stream().collect(Collectors.toList());
        // toBuilder keeps every other setting of the fetched AccessControl and replaces only users
        // and groups.
        SaveServicePermissionJob job = new SaveServicePermissionJob(serviceGroup, accessControl.toBuilder().users(userList).groups(groupList).build());
        CoderUIJobRunner.getInstance().runUIJob("Saving Service Permission", null, job);
        // On cancel or a null result the modified flag and Apply stay on and the page reports
        // failure, so the dialog stays open with the edits and a later OK tries again.
        if (!job.isCanceled() && job.getResult() != null) {
            this.servicePermissionModified = false;
            getApplyButton().setEnabled(false);
            // The server's answer becomes the baseline, so the listeners compare later edits
            // against what was saved.
            this.accessControl = job.getResult();
        }

        return !this.servicePermissionModified && super.performOk();
    }

    /**
     * Runs on every change to either list. Undoing an edit so that both lists again equal the
     * baseline clears the flag and disables Apply again.
     */
    private void servicePermissionPropertyChanged() {

        this.servicePermissionModified = !users.equals(accessControl.users()) || !groups.equals(accessControl.groups());
        getApplyButton().setEnabled(this.servicePermissionModified);
    }

    /**
     * Blocks in the UI job runner until the fetch ends. On cancel or a null result the lists stay
     * null, the viewer gets no input and no listener is attached, so the page never becomes
     * modified.
     */
    private void fetchServicePermission() {

        FetchServicePermissionJob job = new FetchServicePermissionJob(this.serviceGroup);
        CoderUIJobRunner.getInstance().runUIJob("Fetching Service Permission", null, job);
        if (!job.isCanceled() && job.getResult() != null) {
            this.accessControl = job.getResult();

            // The fresh lists are filled before the listeners are added, so loading the fetched
            // values does not mark the page modified.
            this.users = new WritableList<String>();
            this.groups = new WritableList<String>();

            this.users.addAll(this.accessControl.users());
            this.groups.addAll(this.accessControl.groups());
            this.users.addChangeListener(listener -> servicePermissionPropertyChanged());
            this.groups.addChangeListener(listener -> servicePermissionPropertyChanged());

            this.permissionViewer.setUsersTableInput(this.users);
            this.permissionViewer.setGroupsTableInput(this.groups);
        }
    }
}
