/*
 * Shows a search field above a virtual table whose rows come from a SetModel that a background job
 * fills. A subclass sets a comparator and a filter, then calls createArea, which builds the
 * widgets and a content provider that rebuilds the rows from the whole model on each viewer
 * refresh. refresh() cancels any earlier fetch, empties the model and starts a job that runs the
 * subclass's fetchModels. Model changes and settled search edits all go through showModel, which
 * redraws only when called on the UI thread.
 */
package io.toro.coder.integrate.ui.usermanager;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.navigator.filter.DeferredSearchFilter;

import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.deferred.IConcurrentModelListener;
import org.eclipse.jface.viewers.deferred.SetModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public abstract class DeferredFilteredTableViewer extends Composite {
	protected TableViewer tableViewer;
	/**
	 * Holds every fetched element; the table shows only a filtered, sorted view of it.
	 */
	protected SetModel input;
	private Comparator<?> comparator;
	private boolean multipleSelection;
	private DeferredSearchFilter filter;
	/**
	 * The latest fetch job, kept so that refresh and dispose can cancel it.
	 */
	private CoderJob<Void> fetchModelJob;
	private TableColumnLayout tableColumnLayout;
	
    /**
     * Builds no widgets; the subclass calls createArea once its comparator and filter are set.
     */
    public DeferredFilteredTableViewer(Composite parent, boolean multipleSelection) {
        super(parent, SWT.NONE);
        this.setLayout(GridLayoutFactory.fillDefaults().create());
        this.multipleSelection = multipleSelection;
    }
    
    /**
     * Builds the search field and table inside the given parent, then calls createTableColumns and
     * sets the model as input.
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
            // The search string is set before showModel so that the content provider filters by
            // the new text.
            filter.setSearchString(searchText.getText());
            showModel();
        });
		
		Composite tableViewerComposite = new Composite(composite, SWT.NONE);
		tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);

		// The viewer fills the rows of the virtual table as they are shown.
		int style = SWT.VIRTUAL;
		if(multipleSelection) {
			style |= SWT.MULTI | SWT.FULL_SELECTION;

		}
        tableViewer = new TableViewer(tableViewerComposite, style);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(false);
        
        @SuppressWarnings("unchecked")
        Comparator<Object> order = (Comparator<Object>) comparator;
        // Each refresh takes all model elements, keeps those the filter accepts and sorts them, so
        // the filter needs no state of its own. The filter field is read on each run, so it must
        // be set before the first refresh.
        tableViewer.setContentProvider((IStructuredContentProvider) model -> Stream.of(((SetModel) model).getElements()).filter(filter::select).sorted(order).toArray());
        
        input = new SetModel();
        // Changes made on the UI thread show at once, those of the background fetch once refresh has it done.
        input.addListener(new IConcurrentModelListener() {
            @Override
            public void add(Object[] added) {
                showModel();
            }
            @Override
            public void remove(Object[] removed) {
                showModel();
            }
            @Override
            public void setContents(Object[] newContents) {
                showModel();
            }
            @Override
            public void update(Object[] changed) {
                showModel();
            }
        });

        // Runs only after tableColumnLayout and tableViewer are assigned, because
        // createTableViewerColumn needs both.
        createTableColumns();
        
        tableViewer.setInput(input);
	}
	
	/**
	 * Clearing the model makes the listener redraw at once, so old rows are gone before the new
	 * fetch adds any.
	 */
	public void refresh() {
		cancelFetchModelJob();
		input.clear();
        // The job body only calls fetchModels; the subclass adds elements to input from the job's
        // thread.
        fetchModelJob = AbstractCoderJob.createSimpleJob((monitor) -> {
        	fetchModels(monitor);

        });
        CoderUIJobRunner.getInstance().runUIJob("Fetch Models", getTable().getShell(), fetchModelJob , false);
        showModel();
        // Filled while hidden (its dialog not yet open), the table may otherwise show scrolled down.
        getTable().setTopIndex(0);
	}
	
	/**
	 * Display.getCurrent() is null off the UI thread, so calls from the fetch job skip the redraw
	 * rather than touch the widgets.
	 */
	private void showModel() {
		if (Display.getCurrent() != null && !getTable().isDisposed()) {
			// A virtual refresh leaves each row its old element, where the selection being restored would find it.
			for (TableItem item : getTable().getItems()) {
				item.setData(null);
			}
			tableViewer.refresh();
		}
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
    
    /**
     * Called once from createArea; use createTableViewerColumn so that each column gets weighted
     * layout data.
     */
    protected abstract void createTableColumns();
    
    protected void setComparator(Comparator<?> comparator) {
        this.comparator = comparator;
    }
    
    protected void setFilter(DeferredSearchFilter filter) {
    	this.filter = filter;
    }
    
    /**
     * Runs inside the fetch job, off the UI thread, and reports progress to the given monitor.
     */
    protected abstract void fetchModels(IProgressMonitor monitor);
    
	protected TableViewerColumn createTableViewerColumn(String title, TableViewer tableViewer, ColumnWeightData columnWeightData) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setResizable(true);
		column.setMoveable(true);
		// Registering the weight with the TableColumnLayout makes the columns share the table
		// width in proportion to their weights.
		tableColumnLayout.setColumnData(column, columnWeightData);
		return viewerColumn;
	}

    @Override 
    public void dispose() {
    	// The fetch is canceled before the widgets go, since its elements would otherwise keep
    	// arriving for a disposed table.
    	cancelFetchModelJob();
    	super.dispose();
    }
    
    private void cancelFetchModelJob() {
    	if(fetchModelJob != null) {
    		fetchModelJob.setCanceled(true);
    	}
    }
}
