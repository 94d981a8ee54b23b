/*
 * Shows the deployment targets of one Integrate instance in a table and lets the user add, edit
 * and delete them. The constructor copies the given targets into an observable list, and the table
 * is bound to that list, so each change to the list redraws the rows. Each toolbar action opens
 * ConfigureDeploymentTargetDialog or a confirmation. It then runs the matching add, update or
 * delete job through CoderUIJobRunner and applies the same change to the list. getTargets gives
 * callers an immutable snapshot of the list as it stands.
 */
package io.toro.coder.integrate.ui.deployment;

import com.google.common.collect.ImmutableList;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.theme.CoderStyleUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;

@SuppressWarnings("unchecked")
public class EditDeploymentTargetsDialog extends PersistedDialog
{
    /**
     * These three are passed to the jobs built in addTarget, updateTarget and deleteTarget, and
     * none of them is reassigned after construction.
     */
    private IntegrateInstanceManager integrateInstanceManager;
    private DeploymentTargetCredentialStore credentialStore;
    private IntegrateInstance integrateInstance;
    
    /**
     * The working copy of the targets. It is the viewer's input, so add, set and remove on it
     * update the rows.
     */
    private IObservableList<DeploymentTarget> targets;

    public EditDeploymentTargetsDialog( final Shell parentShell,
                                        final IntegrateInstanceManager integrateInstanceManager,
                                        final DeploymentTargetCredentialStore credentialStore,
                                        final IntegrateInstance integrateInstance,
                                        final List<DeploymentTarget> existingDeploymentTargets )
    {
        super( parentShell );
        this.integrateInstanceManager =
            Objects.requireNonNull( integrateInstanceManager, "null integrateInstanceManager" );
        this.credentialStore = Objects.requireNonNull( credentialStore, "null credentialStore" );
        this.integrateInstance = Objects.requireNonNull( integrateInstance, "null integrateInstance" );
        
        // The caller's list is copied into a fresh ArrayList before WritableList wraps it, so
        // adding or removing rows leaves the caller's list unchanged.
        this.targets = new WritableList<>( 
            new ArrayList<>(
                Objects.requireNonNull( existingDeploymentTargets, "null existingDeploymentTargets" )
            ), DeploymentTarget.class
        );
    }

    @Override
    protected Control createDialogArea( Composite parent )
    {
        // The area has two columns: the table fills the first and grabs any spare space, and the
        // vertical toolbar sits in the second, pinned to the top left.
        final Composite area = new Composite( (Composite)super.createDialogArea( parent ), SWT.NONE );
        GridDataFactory.fillDefaults().grab( true, true ).applyTo( area );
        GridLayoutFactory.swtDefaults().numColumns( 2 ).applyTo( area );
        
        final Composite tableComposite = new Composite( area, SWT.BORDER );
        GridDataFactory.fillDefaults().grab( true, true ).applyTo( tableComposite );
        // TableColumnLayout shares the table width by the column weights set below, which are 20,
        // 40 and 40 out of 100. In a table about 500 pixels wide, the name column gets about 100
        // pixels and the other two about 200 each.
        final TableColumnLayout tableLayout = new TableColumnLayout();
        tableComposite.setLayout( tableLayout );
        
        // SWT.SINGLE allows at most one selected row, so the edit and delete handlers only need
        // getFirstElement.
        final TableViewer deploymentTargetViewer =
            new TableViewer( tableComposite, SWT.SINGLE | SWT.READ_ONLY | SWT.FULL_SELECTION );
        deploymentTargetViewer.getTable().setHeaderVisible( true );
        deploymentTargetViewer.getTable().setLinesVisible( false );
        
        final TableViewerColumn nameCol = new TableViewerColumn( deploymentTargetViewer, SWT.NONE );
        nameCol.getColumn().setText( "Name" );
        nameCol.setLabelProvider( new ColumnLabelProvider() {
            @Override
            public String getText( Object element )
            {
                return ((DeploymentTarget)element).getRemoteServer().name();
            }
        } );
        tableLayout.setColumnData( nameCol.getColumn(), new ColumnWeightData( 20, true ) );
        
        final TableViewerColumn addressCol = new TableViewerColumn( deploymentTargetViewer, SWT.NONE );
        addressCol.getColumn().setText( "Address" );
        addressCol.setLabelProvider( new ColumnLabelProvider() {
            @Override
            public String getText( Object element )
            {
                return ((DeploymentTarget)element).getRemoteServer().uri().toString();
            }
        } );
        tableLayout.setColumnData( addressCol.getColumn(), new ColumnWeightData( 40, true ) );
        
        final TableViewerColumn credentialsCol = new TableViewerColumn( deploymentTargetViewer, SWT.NONE );
        credentialsCol.getColumn().setText( "Credentials" );
        // The delegating provider asks DeploymentTargetCredentialLabelProvider for each target's
        // text, which names the kind of credential stored rather than showing its contents.
        credentialsCol.setLabelProvider( new DelegatingStyledCellLabelProvider(
            new DeploymentTargetCredentialLabelProvider()
        ) );
        tableLayout.setColumnData( credentialsCol.getColumn(), new ColumnWeightData( 40 ) );
        
        // ObservableListContentProvider listens to targets, so the list changes made in addTarget,
        // updateTarget and deleteTarget reach the table without a refresh call.
        deploymentTargetViewer.setContentProvider( new ObservableListContentProvider() );
        deploymentTargetViewer.setInput( targets );
        
        final ToolBar toolBar = new ToolBar( area, SWT.FLAT | SWT.VERTICAL );
        CoderStyleUtil.styleFlatButton( toolBar );
        GridDataFactory.swtDefaults().align( SWT.LEFT, SWT.TOP ).applyTo( toolBar );
        
        final ToolItem addItem = new ToolItem( toolBar, SWT.PUSH );
        addItem.setImage( CoderUIPlugin.getImage( Images.ADD ) );
        addItem.setToolTipText( "Add a Deployment Target" );
        addItem.addSelectionListener( SelectionListener.widgetSelectedAdapter( e -> {
            // Passing null tells openConfigureDialog to create a new target rather than edit one.
            openConfigureDialog( null );
        } ) );
        
        final ToolItem editItem = new ToolItem( toolBar, SWT.PUSH );
        editItem.setImage( CoderUIPlugin.getImage( Images.EDIT ) );
        editItem.setToolTipText( "Edit the selected Deployment Target" );
        // Edit and delete start disabled. The selection listener below turns them on once a row is
        // selected.
        editItem.setEnabled( false );
        editItem.addSelectionListener( SelectionListener.widgetSelectedAdapter( e -> {
            if( !deploymentTargetViewer.getStructuredSelection().isEmpty() )
            {
                openConfigureDialog( (DeploymentTarget)deploymentTargetViewer
                    .getStructuredSelection().getFirstElement() );
            }
        } ) );
        
        final ToolItem deleteItem = new ToolItem( toolBar, SWT.PUSH );
        deleteItem.setImage( CoderUIPlugin.getImage( Images.DELETE ) );
        deleteItem.setToolTipText( "Delete the selected Deployment Target" );
        deleteItem.setEnabled( false );
        deleteItem.addSelectionListener( SelectionListener.widgetSelectedAdapter( e -> {
            if( !deploymentTargetViewer.getStructuredSelection().isEmpty() )
            {
                DeploymentTarget target = (DeploymentTarget)deploymentTargetViewer
                    .getStructuredSelection().getFirstElement();
                // The target is deleted only if the user confirms in this dialog, which names the
                // target.
                boolean delete = MessageDialog
                    .openConfirm( getParentShell(), "Delete Deployment Target",
                                  String.format( "Are you sure you want to delete '%s'?",
                                                 target.getRemoteServer().name() ) );
                if( delete )
                {
                    deleteTarget( target );
                }
            }
        } ) );
        
        // Keeps edit and delete enabled exactly while the viewer reports a non-empty selection.
        deploymentTargetViewer.addSelectionChangedListener( e -> {
            editItem.setEnabled( !e.getSelection().isEmpty() );
            deleteItem.setEnabled( !e.getSelection().isEmpty() );
        } );
        
        return area;
    }
    
    @Override
    protected void configureShell( Shell newShell )
    {
        newShell.setText( "Edit Deployment Targets" );
        super.configureShell( newShell );
    }

    @Override
    protected boolean isResizable()
    {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar( final Composite parent )
    {
        // Only a Done button is created, using the OK id as the default button. Each add, edit or
        // delete sends its job when the action is taken, not when the dialog closes.
        createButton( parent, IDialogConstants.OK_ID, "Done", true );
    }
    
    @Override
    protected String getSettingsId()
    {
        // The fully qualified class name is the settings id, so every instance of this dialog
        // shares one id.
        return getClass().getName();
    }

    @Override
    protected AbstractUIPlugin getPlugin()
    {
        return CoderUIPlugin.getInstance();
    }

    @Override
    protected Point getDefaultDialogSizeSetting()
    {
        // The default size is 600 pixels wide by 400 high.
        return new Point( 600, 400 );
    }
    
    /**
     * Returns an immutable copy, so later edits to the table do not change a list already handed
     * out.
     */
    public List<DeploymentTarget> getTargets()
    {
        return ImmutableList.copyOf( targets );
    }
    
    /**
     * Collects the names already in use and the instance's deployer URI, then opens the configure
     * dialog. A null target means add and any other target means edit. When the dialog returns an
     * empty Optional, nothing changes.
     */
    private void openConfigureDialog( final DeploymentTarget selectedTarget )
    {
        // When editing, this set also holds the selected target's own name. Because the names go
        // into a set, two targets with the same name count once.
        Set<String> existingNames = targets.stream()
            .map( DeploymentTarget::getRemoteServer )
            .map( r -> r.name() )
            .collect( Collectors.toSet() );
        URI deployerUri = CoderURIBuilder.make().instance( integrateInstance ).build();
        if( selectedTarget == null )
        {
            ConfigureDeploymentTargetDialog.newDeploymentTarget( getShell(), deployerUri, existingNames )
                .ifPresent( this::addTarget );
        }
        else
        {
            ConfigureDeploymentTargetDialog.configure( getShell(), deployerUri, existingNames, selectedTarget )
                .ifPresent( modifiedTarget -> updateTarget( selectedTarget, modifiedTarget ) );
        }
    }
    
    /**
     * Runs the add job for the target, then appends the target to the list, which adds a row to
     * the table.
     */
    private void addTarget( DeploymentTarget target )
    {
        AddDeploymentTargetJob job =
            new AddDeploymentTargetJob( integrateInstanceManager, credentialStore, integrateInstance, target );
        CoderUIJobRunner.getInstance().runUIJob( "Adding Deployment Target", getShell(), job, true );
        targets.add( target );
    }
    
    private void updateTarget( DeploymentTarget oldTarget, DeploymentTarget newTarget )
    {
        UpdateDeploymentTargetJob job =
            new UpdateDeploymentTargetJob( integrateInstanceManager, credentialStore, integrateInstance,
                                           oldTarget, newTarget );
        CoderUIJobRunner.getInstance().runUIJob( "Updating Deployment Target", getShell(), job, true );
        // DeploymentTarget does not override equals, so indexOf finds the exact instance that was
        // selected. The new target takes that row in place, which keeps the order.
        targets.set( targets.indexOf( oldTarget ), newTarget );
    }
    
    private void deleteTarget( DeploymentTarget target )
    {
        DeleteDeploymentTargetJob job =
            new DeleteDeploymentTargetJob( integrateInstanceManager, credentialStore, integrateInstance,
                                           target );
        CoderUIJobRunner.getInstance().runUIJob( "Deleting Deployment Target", getShell(), job, true );
        // As in updateTarget, the index is found by identity, so only the selected instance leaves
        // the list.
        targets.remove( targets.indexOf( target ) );
    }
}
