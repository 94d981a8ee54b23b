/*
 * Shows the loggers of one server in an editable, filterable and sortable table, and sends every
 * change to the server through SystemApi. open fetches the full logger list first and shows the
 * dialog only if that fetch was not cancelled. The fetched list becomes the table's input. Level
 * edits, additions and deletions each run a background job against SystemApi. Each then updates
 * both the shared loggers list and the viewer, but only when the job reports success. The search
 * box feeds LoggerFilter, and clicking a column header cycles that column's sort comparator.
 */
package io.toro.coder.integrate.ui.logger;

import io.toro.coder.help.HelpUtil;
import io.toro.coder.integrate.ui.help.IntegrateHelpContexts;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.system.SystemApi;
import io.toro.integrate.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SearchPattern;

public class ConfigureLoggersDialog extends TrayDialog {

	/**
	 * Level names offered by the level editors here and in CreateLoggerDialog. A logger's level
	 * string must equal one of these constant names for its level cell to be edited.
	 */
	public enum LogLevel {
		OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL;
	}

	/**
	 * Asks the server to delete one logger by name. The job result is the server's Boolean answer,
	 * and the caller removes the logger locally only when that answer is TRUE.
	 */
	private class DeleteLoggerJob extends AbstractCoderJob<Boolean> {

		private CompletableFuture<Boolean> future;

		private Logger logger;

		public DeleteLoggerJob(Logger logger) {
			this.logger = logger;
		}

		@Override
		public Boolean executeJob(IProgressMonitor monitor) throws Exception {
			future = systemApi.deleteLoggerAsync(logger.name());
			return future.get();
		}

		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			// Cancelling the job also cancels the pending request. future is still null if
			// cancellation arrives before executeJob has issued the request.
			if (future != null) {
				future.cancel(true);
			}
		}

	}

	/**
	 * Saves a logger, either new or with a changed level, on the server and returns the Logger the
	 * server sends back. Callers apply the change locally only when the job result is non-null.
	 */
	private class ConfigureLoggerJob extends AbstractCoderJob<Logger> {

		private Logger logger;

		private CompletableFuture<Logger> future;

		public ConfigureLoggerJob(Logger logger) {
			this.logger = logger;
		}

		@Override
		public Logger executeJob(IProgressMonitor monitor) throws Exception {
			future = systemApi.saveLoggerAsync(logger);
			return future.get();
		}

		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			if (future != null) {
				future.cancel(true);
			}
		}

	}

	/**
	 * Loads every logger by asking for page 0 with a page size of Integer.MAX_VALUE, so all
	 * loggers arrive in a single page. The getLogger call runs on CoderJobRunner's executor while
	 * future.get waits for it, which lets jobCancelled cancel the wait.
	 */
	private class FetchLoggerJob extends AbstractCoderJob<List<Logger>> {

		CompletableFuture<List<Logger>> future;

		@Override
		public List<Logger> executeJob(IProgressMonitor monitor) throws Exception {
			future = CompletableFuture.supplyAsync(
				() -> ConfigureLoggersDialog.this.systemApi.getLogger(Pageable.create(0, Integer.MAX_VALUE)).getContent(),
				CoderJobRunner.getInstance().getExecutor());
			return future.get();
		}

		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			super.jobCancelled(monitor);
			if (future != null) {
				future.cancel(true);
			}
		}

	}

	/**
	 * Keeps a row when its lowercased name or level either matches the SearchPattern, which
	 * accepts ? and * wildcards, or simply contains the search text. The initial pattern is empty,
	 * and contains("") is true for every row, so nothing is hidden until the user types.
	 */
	private class LoggerFilter extends ViewerFilter {

		private SearchPattern searchPattern = new SearchPattern();

		public LoggerFilter() {
			searchPattern.setPattern("");
		}

		public void setSearchString(String searchString) {
			searchPattern.setPattern(searchString);
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof Logger) {
				var logger = (Logger)element;
				var loggerName = logger.name().toLowerCase();
				var loggerLevel = logger.level().toLowerCase();
				// createSearchBar lowercases the search text before it reaches here, so both sides
				// are compared in lower case. For example, typing "Debug" shows every logger whose
				// level is DEBUG.
				if (searchPattern.matches(loggerName) || loggerName.contains(searchPattern.getPattern())
						|| searchPattern.matches(loggerLevel) || loggerLevel.contains(searchPattern.getPattern())) {
					return true;
				}
			}
			// Elements that are not Logger instances are hidden.
			return false;
		}

	}

	/**
	 * Sorts by the raw level string, so the order is alphabetical, not by severity. Ascending
	 * order is ALL, DEBUG, ERROR, FATAL, INFO, OFF, TRACE, WARN. order is 1 or -1 and flips the
	 * sign of compareTo for descending.
	 */
	private class LoggerLevelComparator extends ViewerComparator {
		private int order;

		public LoggerLevelComparator(boolean ascending) {
			order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			var level1 = ((Logger)e1).level();
			var level2 = ((Logger)e2).level();
			return order * level1.compareTo(level2);
		}
	}

	/**
	 * Sorts by logger name using case-sensitive String.compareTo, so in ascending order uppercase
	 * names such as ROOT come before lowercase ones. order flips the sign for descending.
	 */
	private class LoggerNameComparator extends ViewerComparator {
		private int order;

		public LoggerNameComparator(boolean ascending) {
			order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			var name1 = ((Logger)e1).name();
			var name2 = ((Logger)e2).name();
			return order * name1.compareTo(name2);
		}
	}

	/**
	 * Makes the Level column editable through a combo of LogLevel values. Picking a different
	 * level saves a new Logger with the same name on the server. Only if the save returns a result
	 * is it swapped into loggers at the old logger's index and the table refreshed. Picking the
	 * current level does nothing.
	 */
	private class LoggerLevelEditingSupport extends EditingSupport {

		private final ComboBoxViewerCellEditor editor;

		public LoggerLevelEditingSupport(TableViewer viewer) {
			super(viewer);
			// A single editor instance serves every row, because getCellEditor returns it for all
			// elements.
			editor = new ComboBoxViewerCellEditor(viewer.getTable());
			editor.setContentProvider(ArrayContentProvider.getInstance());
			editor.setLabelProvider(new LabelProvider());
			editor.setInput(LogLevel.values());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Every row, including ROOT, may have its level changed.
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			Logger logger = (Logger)element;
			// valueOf throws IllegalArgumentException if the server's level string is not exactly
			// one of the LogLevel names, for example if it is lower case.
			return LogLevel.valueOf(logger.level());
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Any value that is not a LogLevel is ignored.
			if (value instanceof LogLevel) {
				Logger logger = (Logger)element;
				var level = ((LogLevel)value).name();
				if (!level.equals(logger.level())) {
					// The Logger is replaced, not changed, so the list entry is swapped below.
					// indexOf needs the edited instance, or an equal one, to still be in loggers.
					var configuredLogger = Logger.create(logger.name(), level);
					ConfigureLoggerJob job = new ConfigureLoggerJob(configuredLogger);
					CoderUIJobRunner.getInstance().runUIJob("Configuring Logger", getShell(), job, true);
					if (job.getResult() != null) {
						int index = loggers.indexOf(logger);
						loggers.set(index, configuredLogger);
						loggerViewer.refresh();
					}
				}
			}
		}

	}

	/**
	 * Key of this dialog's section in the plugin's dialog settings, where its size and position
	 * are kept.
	 */
	private static final String ID_CONFIGURE_LOGGER_DIALOG = ConfigureLoggersDialog.class.getName();

	private SystemApi systemApi;

	private TableViewer loggerViewer;

	private FetchLoggerJob fetchLoggerJob;

	/**
	 * Live list backing the table. fetchLoggers fills it, CreateLoggerDialog reads it for
	 * duplicate checks, and the add, delete and level actions edit it in place.
	 */
	private List<Logger> loggers;

	private Text searchText;

	/**
	 * Created in createDialogArea and updated later by the search box listener.
	 */
	private LoggerFilter loggerFilter;

	public ConfigureLoggersDialog(Shell parentShell, SystemApi systemApi) {
		super(parentShell);
		this.systemApi = systemApi;
		this.loggers = new ArrayList<>();
	}

	@Override
	public int open() {
		// The fetch must finish before super.open builds the dialog area, because createDialogArea
		// hands loggers to the viewer as its input. If the fetch was cancelled, open returns
		// CANCEL and the dialog is never shown.
		fetchLoggers();
		if (fetchLoggerJob.isCanceled()) {
			return Window.CANCEL;
		} else {
			return super.open();
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Configure Loggers");
		HelpUtil.setHelp(newShell, IntegrateHelpContexts.CONFIGURE_LOGGERS_DIALOG);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);

		// Search text composite and control
		var searchTextComposite = (Composite)CompositeBuilder.newComposite(composite)
			.layout(GridLayoutFactory.fillDefaults().create())
			.layoutData(GridDataFactory.fillDefaults().grab(true, false).create()).build();
		createSearchBar(searchTextComposite);

		// Create an empty composite for the second column beside the search bar
		CompositeBuilder.newComposite(composite).layout(GridLayoutFactory.fillDefaults().create())
			.layoutData(GridDataFactory.fillDefaults().create()).build();

		// TableColumnLayout gives each column a weight of 50 further down, so the two columns
		// split the width equally and resize with the dialog.
		Composite tableViewerComposite = new Composite(composite, SWT.NONE);
		tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);
		loggerViewer = new TableViewer(tableViewerComposite);
		loggerViewer.getTable().setHeaderVisible(true);
		loggerViewer.getTable().setLinesVisible(false);
		loggerViewer.setContentProvider(new ArrayContentProvider());
		// The filter is kept in a field so the search listener can change its pattern.
		loggerViewer.addFilter(loggerFilter = new LoggerFilter());
		var loggerNameTableColumn = createTableViewerColumn("Name", loggerViewer);
		loggerNameTableColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof Logger) {
					return ((Logger)element).name();
				} else {
					return super.getText(element);
				}
			}

		});
		// Both comparators are built once and reused by the header click listener on every click.
		LoggerNameComparator ascendingLoggerNameComparator = new LoggerNameComparator(true);
		LoggerNameComparator descendingLoggerNameComparator = new LoggerNameComparator(false);
		addColumnSortSelectionListener(loggerViewer, loggerNameTableColumn, ascendingLoggerNameComparator,
			descendingLoggerNameComparator);

		var levelTableColumn = createTableViewerColumn("Level", loggerViewer);
		levelTableColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof Logger) {
					Logger logger = (Logger)element;
					return logger.level();
				} else {
					return super.getText(element);
				}
			}

		});
		LoggerLevelComparator ascendingLoggerLevelComparator = new LoggerLevelComparator(true);
		LoggerLevelComparator descendingLoggerLevelComparator = new LoggerLevelComparator(false);
		addColumnSortSelectionListener(loggerViewer, levelTableColumn, ascendingLoggerLevelComparator,
			descendingLoggerLevelComparator);
		levelTableColumn.setEditingSupport(new LoggerLevelEditingSupport(loggerViewer));

		tableColumnLayout.setColumnData(loggerNameTableColumn.getColumn(), new ColumnWeightData(50, true));
		tableColumnLayout.setColumnData(levelTableColumn.getColumn(), new ColumnWeightData(50, true));
		// The input is the same list object that the actions below change. The viewer does not
		// watch the list, so each addition and removal is also made on the viewer directly.
		loggerViewer.setInput(loggers);

		ToolBar toolBar = new ToolBar(composite, SWT.VERTICAL | SWT.FLAT);
		CoderStyleUtil.styleFlatButton(toolBar);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);
		ToolItem addToolItem = new ToolItem(toolBar, SWT.NONE);
		addToolItem.setImage(CoderUIPlugin.getImage(Images.ADD));
		// Opens CreateLoggerDialog with the current list for the duplicate-name check. If the user
		// confirms, the new logger is saved. The Logger returned by the server, not the one
		// entered, is then appended to both the list and the table.
		addToolItem.addSelectionListener((ISelectionListener)listener -> CreateLoggerDialog.createLogger(getShell(), loggers)
			.ifPresent(logger -> {
				ConfigureLoggerJob job = new ConfigureLoggerJob(logger);
				CoderUIJobRunner.getInstance().runUIJob("Saving Logger", getShell(), job, true);
				if (job.getResult() != null) {
					loggers.add(job.getResult());
					loggerViewer.add(job.getResult());
				}
			}));

		ToolItem deleteToolItem = new ToolItem(toolBar, SWT.NONE);
		deleteToolItem.setImage(CoderUIPlugin.getImage(Images.DELETE));
		deleteToolItem.addSelectionListener((ISelectionListener)listener -> {
			// Only the first selected logger is deleted. With no selection, logger is null and
			// nothing happens. The user must confirm before any request is sent.
			Logger logger = (Logger)loggerViewer.getStructuredSelection().getFirstElement();
			if ((logger != null) && MessageDialog.openConfirm(getShell(), "Delete Logger",
				String.format("Are you sure you want to delete logger '%s'?", logger.name()))) {
				DeleteLoggerJob job = new DeleteLoggerJob(logger);
				CoderUIJobRunner.getInstance().runUIJob("Configuring Logger", getShell(), job, true);
				if (Boolean.TRUE.equals(job.getResult())) {
					loggers.remove(logger);
					loggerViewer.remove(logger);
				}
			}
		});

		// Disables the delete button while the selected logger is named ROOT, and enables it for
		// any other selection or for none.
		loggerViewer.addSelectionChangedListener(listener -> {
			if (!loggerViewer.getStructuredSelection().isEmpty()
					&& "ROOT".equals(((Logger)loggerViewer.getStructuredSelection().getFirstElement()).name())) {
				deleteToolItem.setEnabled(false);
			} else {
				deleteToolItem.setEnabled(true);
			}
		});

		return composite;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// The section is created on first use with a default size of 600 by 250. Later opens read
		// the size stored in that section.
		IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings()
			.getSection(ID_CONFIGURE_LOGGER_DIALOG);
		if (settings == null) {
			settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_CONFIGURE_LOGGER_DIALOG);
			settings.put("DIALOG_WIDTH", 600); //$NON-NLS-1$
			settings.put("DIALOG_HEIGHT", 250); //$NON-NLS-1$
		}
		return settings;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Done button is offered, because each change is saved to the server as it is made.
		createButton(parent, IDialogConstants.OK_ID, "Done", true);
	}

	@Override
	protected void okPressed() {
		// Commits any level edit still open in the table, so its save runs before the dialog
		// closes.
		this.loggerViewer.applyEditorValue();
		super.okPressed();
	}

	private TableViewerColumn createTableViewerColumn(String title, TableViewer tableViewer) {
		TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setResizable(true);
		return viewerColumn;
	}

	/**
	 * The result is read right after runUIJob returns and is added to loggers only if it is
	 * non-null. Otherwise the list stays empty.
	 */
	private void fetchLoggers() {
		fetchLoggerJob = new FetchLoggerJob();
		CoderUIJobRunner.getInstance().runUIJob("Fetch Loggers", getShell(), fetchLoggerJob);
		if (fetchLoggerJob.getResult() != null) {
			this.loggers.addAll(fetchLoggerJob.getResult());
		}
	}

	private void createSearchBar(Composite composite) {
		searchText = new Text(composite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchText.setMessage("Search logger name, level or pattern (?, *)");
		// Filtering waits until typing has paused for 200 ms. The text widget may already be
		// disposed when the delayed event fires, for example just after the dialog closes, hence
		// the early return. refresh(false) re-filters without updating existing labels.
		WidgetProperties.text(SWT.Modify).observeDelayed(200, searchText).addValueChangeListener(e -> {
			if (searchText.isDisposed()) {
				return;
			}
			loggerFilter.setSearchString(searchText.getText().toLowerCase());
			loggerViewer.refresh(false);
		});
		GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
	}

	/**
	 * Each header click moves the table-wide sort direction from none to ascending, then to
	 * descending, then back to none, and sets the matching comparator or none. Both columns share
	 * this direction. For example, after sorting Name ascending, a click on Level hits the UP case
	 * and sorts Level descending.
	 */
	private void addColumnSortSelectionListener(TableViewer viewer, TableViewerColumn column,
			ViewerComparator ascendingComparator, ViewerComparator descendingComparator) {
		ISelectionListener listener = e -> {
			Table table = column.getColumn().getParent();
			switch (table.getSortDirection()) {
				case SWT.NONE:
					table.setSortColumn(column.getColumn());
					table.setSortDirection(SWT.UP);
					viewer.setComparator(ascendingComparator);
					break;
				case SWT.UP:
					table.setSortColumn(column.getColumn());
					table.setSortDirection(SWT.DOWN);
					viewer.setComparator(descendingComparator);
					break;
				case SWT.DOWN:
					table.setSortColumn(null);
					table.setSortDirection(SWT.NONE);
					viewer.setComparator(null);
					break;
			}
		};
		column.getColumn().addSelectionListener(listener);
	}

}
