/*
 * Opens the deployment target editor for the Integrate instance linked to the selected resource's
 * project. It looks up the instance whose name matches the project name. It then fetches that
 * instance's targets with FetchDeploymentTargetsJob, and only after that opens
 * EditDeploymentTargetsDialog with the fetched list.
 */
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class EditDeploymentTargetsHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event )
        throws ExecutionException
    {
        final Shell shell = HandlerUtil.getActiveShell( event );
        final IWorkbenchWindow workbench = HandlerUtil.getActiveWorkbenchWindow( event );
        // The instance manager, instance store and credential store come from the services of the
        // active workbench window.
        final IntegrateInstanceManager instanceManager = 
            workbench.getService( IntegrateInstanceManager.class );
        final IntegrateInstanceStore instanceStore = workbench.getService( IntegrateInstanceStore.class );
        final DeploymentTargetCredentialStore credentialsStore =
            workbench.getService( DeploymentTargetCredentialStore.class );
        
        // Any step here may come up empty, for example when no resource is selected or no instance
        // has the project's name. In that case no job runs and no dialog opens.
        WorkbenchUtil.getSelectedResource()
            .map( IResource::getProject )
            .map( IResource::getName )
            .flatMap( name -> instanceStore.getInstanceByName( name ) )
            .ifPresent( integrateInstance -> {
                FetchDeploymentTargetsJob job =
                    new FetchDeploymentTargetsJob( instanceManager, credentialsStore, integrateInstance );
                CoderUIJobRunner.getInstance().runUIJob( "Fetching Deployment Targets", shell, job, true );
                // The dialog opens only when the fetch gives a non-null list and the job was not
                // cancelled.
                if( job.getResult() != null && !job.isCanceled() ) {
                    EditDeploymentTargetsDialog dialog =
                        new EditDeploymentTargetsDialog( shell, instanceManager, credentialsStore,
                                                         integrateInstance, job.getResult() );
                    dialog.open();
                }
            } );
            
        // Always returns null, so the command passes no result back.
        return null;
    }
}
