package io.toro.coder.integrate.ui.usermanager;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.navigator.filter.DeferredSearchFilter;

import java.util.Comparator;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.deferred.DeferredContentProvider;
import org.eclipse.jface.viewers.deferred.SetModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Base for a searchable virtual table filled by a background fetch. Subclasses must call
 * setComparator and setFilter before createArea, because createArea passes the comparator to the
 * content provider and the search listener uses the filter.
 */
public abstract class DeferredFilteredTableViewer extends Composite {
	private DeferredContentProvider deferredContentProvider;
	protected TableViewer tableViewer;
	protected SetModel input;
	private Comparator<?> comparator;
	private boolean multipleSelection;
	private DeferredSearchFilter filter;
	private CoderJob<Void> fetchModelJob;
	private TableColumnLayout tableColumnLayout;
	
    public DeferredFilteredTableViewer(Composite parent, boolean multipleSelection) {
        super(parent, SWT.NONE);
        this.setLayout(GridLayoutFactory.fillDefaults().create());
        this.multipleSelection = multipleSelection;
    }
    
    /**
     * Builds the search box above the table. It must run before refresh, because the model that
     * refresh clears is created here.
     */
    protected void createArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(composite);
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(composite);

        Text searchText = new Text(composite, SWT.SEARCH | SWT.ICON_SEARCH);
        searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        @SuppressWarnings("restriction")
		IObservableValue<String> observeText = WidgetProperties.text(SWT.Modify).observeDelayed(300, searchText);
        observeText.addValueChangeListener((event) -> {
            filter.setSearchString(searchText.getText());
            deferredContentProvider.setFilter(filter);
        });
		
		Composite tableViewerComposite = new Composite(composite, SWT.NONE);
		tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);

		// DeferredContentProvider supplies rows lazily, so the table must be virtual.
		int style = SWT.VIRTUAL;
		if(multipleSelection) {
			style |= SWT.MULTI | SWT.FULL_SELECTION;

		}
        tableViewer = new TableViewer(tableViewerComposite, style);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(false);
        
        // The comparator is read only here, so a setComparator call after createArea has no effect
        // on sorting.
        deferredContentProvider = new DeferredContentProvider(comparator);
        tableViewer.setContentProvider(deferredContentProvider);
        // Rows that arrive while the table has no size (a dialog not yet open, a hidden tab) are
        // asked for before they can be shown and stay blank; a resize asks again for the visible ones.
        tableViewer.getTable().addListener(SWT.Resize, e -> deferredContentProvider.updateElement(tableViewer.getTable().getTopIndex()));
        
        input = new SetModel();

        // This must come after the column layout is assigned above, since createTableViewerColumn
        // registers column widths on it.
        createTableColumns();
        
        tableViewer.setInput(input);
	}
	
	/**
	 * Marks any earlier fetch canceled and empties the model before a new fetch starts, so rows
	 * from two fetches do not mix.
	 */
	public void refresh() {
		cancelFetchModelJob();
		input.clear();
        fetchModelJob = AbstractCoderJob.createSimpleJob((monitor) -> {
        	fetchModels(monitor);

        });
        CoderUIJobRunner.getInstance().runUIJob("Fetch Models", getTable().getShell(), fetchModelJob , false);
	}
	
	public Table getTable() {
		return tableViewer.getTable();
	}
	
	public TableViewer getTableViewer() {
		return tableViewer;
	}
	
	public SetModel getInput() {
		return input;
	}
    
    protected abstract void createTableColumns();
    
    protected void setComparator(Comparator<?> comparator) {
        this.comparator = comparator;
    }
    
    protected void setFilter(DeferredSearchFilter filter) {
    	this.filter = filter;
    }
    
    protected abstract void fetchModels(IProgressMonitor monitor);
    
	/**
	 * Only valid after createArea, because the column weight is registered on tableColumnLayout.
	 * The column width follows the weight, not a fixed size.
	 */
	protected TableViewerColumn createTableViewerColumn(String title, TableViewer tableViewer, ColumnWeightData columnWeightData) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setResizable(true);
		column.setMoveable(true);
		tableColumnLayout.setColumnData(column, columnWeightData);
		return viewerColumn;
	}

    @Override 
    public void dispose() {
    	// Marks the running fetch canceled before the widgets go away, because that fetch keeps
    	// adding to this table's model.
    	cancelFetchModelJob();
    	super.dispose();
    }
    
    private void cancelFetchModelJob() {
    	if(fetchModelJob != null) {
    		fetchModelJob.setCanceled(true);
    	}
    }
}
