/*
 * Search dialog page that collects a search string, case sensitivity, content types and a scope of
 * TORO Integrate instances, then runs an IntegrateTextSearchQuery in the background. createControl
 * loads the instance list and the saved settings first, so the widgets open with the last-used
 * values. Each widget listener writes straight into the page's fields. validate enables or
 * disables the dialog's search button on changes, and performAction builds the query from the
 * fields and saves them back to the plugin's dialog settings, together with the recent search
 * strings.
 */
package io.toro.coder.integrate.ui.search;

import com.google.common.base.Strings;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.search.CodeSearchParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class IntegrateTextSearchPage extends DialogPage implements ISearchPage {

	/**
	 * Cap on remembered search strings; newQuery drops the oldest one once a sixth is added.
	 */
	private static final int MAX_HISTORY_SIZE = 5;

	/**
	 * Name of the dialog-settings section that all the STORE_ keys are read from and written to.
	 */
	private static final String ID_TEXT_SEARCH_DIALOG = "io.toro.coder.ui.search.IntegrateSearchPageDialog"; //$NON-NLS-1$

	// Dialog store id constants
	private static final String STORE_TEXT = "TEXT"; //$NON-NLS-1$
	private static final String STORE_IS_CASE_SENSITIVE = "CASE_SENSITIVE"; //$NON-NLS-1$
	private static final String STORE_CONTENT_TYPES = "CONTENT_TYPES";
	private static final String STORE_SCOPE = "SCOPE";
	private static final String STORE_INTEGRATE_INSTANCES = "INTEGRATE_INSTANCES";

	private static final String STORE_HISTORY = "HISTORY"; //$NON-NLS-1$

	private static final String STORE_HISTORY_SIZE = "HISTORY_SIZE"; //$NON-NLS-1$

	/**
	 * The order here sets the order of the content type check boxes, and each name also picks its
	 * icon.
	 */
	private static final String[] CONTENT_TYPES = new String[] { "gloop", "flux", "groovy", "model" };

	// Store of the known TORO Integrate instances
	private IntegrateInstanceStore integrateInstanceStore;
	
	// Whether the search is case sensitive
	private boolean caseSensitive;

	// Whether all instances are searched instead of only the selected ones
	private boolean globalScope;

	/**
	 * Recent search strings in insertion order, oldest first. Because it is a set, running a
	 * string that is already present neither duplicates it nor moves it.
	 */
	private LinkedHashSet<String> searchPatternHistory;

	// Hold the contents of the instances table
	private List<IntegrateInstance> integrateInstances;

	// Internal storage of content types to search in
	private Set<String> selectedContentTypes = new HashSet<>();

	/**
	 * Instances checked in the table. They are used as the scope only when globalScope is false,
	 * but they are kept in either scope, so switching back restores the checks.
	 */
	private Set<IntegrateInstance> selectedInstances = new HashSet<>();

	private CheckboxTableViewer instancesTable;

	private Combo searchTextbox;

	// The search page container
	private ISearchPageContainer searchContainer;

	public IntegrateTextSearchPage() {
		super();
		searchPatternHistory = new LinkedHashSet<>(MAX_HISTORY_SIZE);
	}

	@Override
	public void createControl(Composite parent) {
		// Get the instance store
		integrateInstanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
		// Fetch the existing instances
		integrateInstances = integrateInstanceStore.getInstances();

		// Initialize the search properties from the last settings
		readSettings();

		// Settings must be read before the widgets below are built, because each widget takes its
		// initial state from the fields that readSettings fills.
		Composite container = new Composite(parent, SWT.NONE);
		// Two columns: labels on the left and inputs on the right, with the groups below spanning
		// both. Rows are 15 pixels apart vertically.
		GridLayoutFactory.swtDefaults().spacing(LayoutConstants.getSpacing().x, 15).numColumns(2).applyTo(container);

		createSearchText(container);
		createContentTypeButtons(container);
		createInstanceSelection(container);

		setControl(container);
	}

	/**
	 * Creates the search text field and case sensitive check box.
	 * 
	 * @param parent the parent <code>Composite</code>.
	 */
	private void createSearchText(Composite parent) {
		LabelBuilder.newLabel(parent, SWT.NONE, "Search string:")
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();

		searchTextbox = new Combo(parent, SWT.BORDER);
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(searchTextbox);
		// History strings become the drop-down items, oldest first.
		searchTextbox.setItems(searchPatternHistory.toArray(new String[searchPatternHistory.size()]));
		// Revalidates on every edit without a dialog, so clearing the text disables the search
		// button at once.
		searchTextbox.addModifyListener(e -> validate(false));

		// Empty cell in the left column so the check box lines up under the text field.
		LabelBuilder.newLabel(parent).build(); // filler

		ButtonBuilder.newButton(parent, SWT.CHECK, "Case sensitive")
          .selected(caseSensitive)
          .selectionListener((ISelectionListener) e -> {
      			caseSensitive = ((Button) e.widget).getSelection();
      		})
          .layoutData(GridDataFactory.swtDefaults().create())
          .build();
	}

	/*
	 * Creates the content type selector list.
	 */
	private void createContentTypeButtons(Composite parent) {
		Composite contentTypeGroup = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(contentTypeGroup);
		// One column for the label plus one per content type keeps all the boxes on a single row.
		GridLayoutFactory.fillDefaults().numColumns(CONTENT_TYPES.length + 1).applyTo(contentTypeGroup);
		
		LabelBuilder.newLabel(contentTypeGroup, SWT.NONE, "Content types:")
        .layoutData(GridDataFactory.swtDefaults().create())
        .build();

		for (String contentType : CONTENT_TYPES) {
			// Labels are the capitalized type names, for example Gloop. Each box starts checked if
			// its type was saved last time and keeps selectedContentTypes in step with its state.
			// The flux type uses the flow-cyan icon, and the others use their own name plus -cyan.
			ButtonBuilder.newButton(contentTypeGroup, SWT.CHECK, StringUtils.capitalize(contentType))
	          .selected(selectedContentTypes.contains(contentType))
	          .selectionListener((ISelectionListener) e -> {
	              if (((Button) e.widget).getSelection()) {
	                selectedContentTypes.add(contentType);
	              } else {
	                selectedContentTypes.remove(contentType);
	              }
	          })
	          .image(CoderUIPlugin.getImage(contentType.equals("flux") ? "flow-cyan" : contentType + "-cyan"))
	          .build();
		}
	}
	
	private void createInstanceSelection(Composite parent) {
		Composite instancesGroup = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(instancesGroup);
		GridDataFactory.swtDefaults().span(2, 1).align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(instancesGroup);
		
		Label groupLabel = new Label(instancesGroup, SWT.NONE);
		groupLabel.setText("Scope:");
		GridDataFactory.swtDefaults().span(2, 1).align(SWT.LEFT, SWT.CENTER).applyTo(groupLabel);
		
		// Selecting one radio button deselects the other, and both listeners fire. Only the newly
		// selected button changes the scope, while both revalidate.
		ButtonBuilder.newButton(instancesGroup, SWT.RADIO, "All TORO Integrate instances")
        .selected(globalScope)
        .selectionListener((ISelectionListener) e -> {
        	if (((Button) e.widget).getSelection()) {
            setGlobalScope(true);
          }
        	validate(false);
        })
		    .build();
		
		ButtonBuilder.newButton(instancesGroup, SWT.RADIO, "Selected TORO Integrate instances")
        .selected(!globalScope)
        .selectionListener((ISelectionListener) e -> {
          if (((Button) e.widget).getSelection()) {
            setGlobalScope(false);
          }
          validate(false);
        })
        .build();
		
	    // Create the viewer to hold the instances
	    instancesTable = CheckboxTableViewer.newCheckList(instancesGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 1).applyTo(instancesTable.getTable());
	    instancesTable.setContentProvider(ArrayContentProvider.getInstance());
	    instancesTable.setLabelProvider(new LabelProvider() {
	      @Override
	      public String getText(Object element) {
	    	IntegrateInstance instance = (IntegrateInstance) element;
	        return instance.getName();
	      }
	      @Override
			  public Image getImage(Object element) {
	    	  return CoderUIPlugin.getImage(Images.SERVER);
	      };
	    });
	    
	    // The table lists every instance fetched in createControl. The check boxes, not the table
	    // selection, decide the scope.
	    instancesTable.setInput(integrateInstances);
	    
	    // Keeps selectedInstances in step with the check boxes and revalidates, so unchecking the
	    // last instance disables the search button.
	    instancesTable.addCheckStateListener(e -> {
	    	if (e.getChecked()) {
	    		// Store
	    		selectedInstances.add((IntegrateInstance) e.getElement());
	    	} else {
	    		// Remove
	    		selectedInstances.remove(e.getElement());
	    	}
	    	validate(false);
	    });
	    
	    // Saved checks are restored only after the input is set, because setChecked affects only
	    // elements already shown in the table.
	    selectedInstances.forEach(instance -> {
	    	instancesTable.setChecked(instance, true);
	    });

	    // In the all-instances scope the table is hidden; setGlobalScope toggles it later.
	    instancesTable.getTable().setVisible(!globalScope);
	}

	private void setGlobalScope(boolean globalScope) {
		this.globalScope = globalScope;
		instancesTable.getTable().setVisible(!globalScope);
	}

	@Override
	public boolean performAction() {
		// Invalid input shows an error dialog and returns false, which leaves the search dialog
		// open.
		if (!validate(true)) {
			return false;
		}
		
		IntegrateTextSearchQuery query = null;
		// Global scope searches every instance fetched in createControl, not just the checked
		// ones.
		if (globalScope) {
			query = newQuery(integrateInstances);
		} else {
			query = newQuery(new ArrayList<>(selectedInstances));
		}
		// The query runs as a background job. Settings are written after it is scheduled, so the
		// saved history includes the string that newQuery just added.
		NewSearchUI.runQueryInBackground(query);
		// Commit the settings
		writeSetting();
		return true;
	}

	@Override
	public void setContainer(ISearchPageContainer container) {
		searchContainer = container;
	}

	/*
	 * Validates the data fields of the search page.
	 * 
	 * @param showDialog - <code>true</code> if not valid states should show an
	 * system modal dialog, <code>false</code> otherwise.
	 */
	private boolean validate(boolean showDialog) {
		String errorMessage;
		// Rules are checked in order, so a blank string is reported before a missing instance. The
		// instance rule applies only to the selected-instances scope.
		if (Strings.isNullOrEmpty(searchTextbox.getText())) {
			errorMessage = "Search string cannot be blank.";
		} else if (!globalScope && selectedInstances.isEmpty()) {
			errorMessage = "A TORO Integrate Instance must be selected.";
		} else {
			errorMessage = null;
		}

		if (errorMessage != null) {
			if (showDialog) {
				// The error dialog is posted to the UI thread to open later rather than inside the
				// current call.
				Display.getDefault().asyncExec(() -> {
					MessageDialog.openError(getShell(), "Invalid Search", errorMessage);
				});
			}
			// Both outcomes update the container's search button, so setContainer must have run
			// before the first validate call, which happens on the first text change.
			searchContainer.setPerformActionEnabled(false);
			return false;
		}

		searchContainer.setPerformActionEnabled(true);
		return true;
	}

	/*
	 * Instantiate a new text search query and initialize it with the search pattern
	 * to be searched. The search text is also stored to the history.
	 */
	private IntegrateTextSearchQuery newQuery(List<IntegrateInstance> integrateInstances) {
		String searchText = searchTextbox.getText();
		CodeSearchParam params = instantiateCodeSearchParam();
		// Adding and trimming happen each time a query is built. With history a, b, c, d, e,
		// running f gives six entries, and the iterator then removes a, the oldest.
		searchPatternHistory.add(searchText);
		if (searchPatternHistory.size() > MAX_HISTORY_SIZE) {
			Iterator<String> iter = searchPatternHistory.iterator();
			iter.next();
			iter.remove();
		}
		
		return new IntegrateTextSearchQuery(integrateInstances, searchText, params);
	}

	/*
	 * Builds the code search parameters from the case sensitivity and the
	 * selected content types.
	 */
	private CodeSearchParam instantiateCodeSearchParam() {
		List<String> contentTypes = new ArrayList<>(selectedContentTypes);
		// A selected package type is replaced by startup_service and shutdown_service, so the
		// search sends those two types instead.
		if (contentTypes.remove("package")) {
			contentTypes.add("startup_service");
			contentTypes.add("shutdown_service");
		}
		// The parameters get their own list, so later check-box changes do not alter a query that
		// was already built.
		return CodeSearchParam.builder()
				.caseSensitive(caseSensitive)
				.contentType(new ArrayList<String>(contentTypes))
				.build();
	}

	/*
	 * Return the <code>IDialogSettings</code> object of the search dialog. Lazy
	 * creates such a object if the settings do not yet exist.
	 */
	private IDialogSettings getDialogSettings() {
		IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings()
				.getSection(ID_TEXT_SEARCH_DIALOG);
		// On first use the section is created, so callers always get a section to read or write.
		if (settings == null) {
			settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_TEXT_SEARCH_DIALOG);
		}
		return settings;
	}

	/*
	 * Reads and initializes the settings of the search dialog.
	 */
	private void readSettings() {
		// If the stored history size is not a number, getInt throws NumberFormatException. The
		// catch then skips the history, while the fields read before it keep their values.
		try {
			// Absent boolean keys read as false, so a first run starts case-insensitive with the
			// selected-instances scope.
			IDialogSettings s = getDialogSettings();

			// case sensitive
			caseSensitive = s.getBoolean(STORE_IS_CASE_SENSITIVE);

			// selections
			String[] storedContentTypes = s.getArray(STORE_CONTENT_TYPES);
			if (storedContentTypes != null) {
				Collections.addAll(selectedContentTypes, storedContentTypes);
			}
			
			// scope
			globalScope = s.getBoolean(STORE_SCOPE);
		  // selected instances
		  String[] storedInstances = s.getArray(STORE_INTEGRATE_INSTANCES);
		  if (storedInstances != null) {
		    for (String instanceName : storedInstances) {
		      // Instances are saved by name and looked up again in the store; a name with no
		      // matching instance is skipped.
		      integrateInstanceStore.getInstanceByName(instanceName).ifPresent(instance -> {
		        selectedInstances.add(instance);
		      });
		    }
		  }
			
			// search patterns
			int historySize = s.getInt(STORE_HISTORY_SIZE);
			for (int i = 0; i < historySize; i++) {
				// Each string lives in its own subsection named HISTORY0, HISTORY1 and so on, as
				// written by writeSetting in history order.
				IDialogSettings histSettings = s.getSection(STORE_HISTORY + i);
				if (histSettings != null) {
					searchPatternHistory.add(histSettings.get(STORE_TEXT));
				}
			}
		} catch (NumberFormatException e) {
			// ignore
		}
	}

	/*
	 * Write the current state of the search options and the search pattern
	 * history to the settings file.
	 */
	private void writeSetting() {
		IDialogSettings s = getDialogSettings();

		// Case Sensitive
		s.put(STORE_IS_CASE_SENSITIVE, caseSensitive);

		// Content Types
		s.put(STORE_CONTENT_TYPES, selectedContentTypes.toArray(new String[selectedContentTypes.size()]));
		
		// Scope
		s.put(STORE_SCOPE, globalScope);
		
		// Selected Instances
		s.put(STORE_INTEGRATE_INSTANCES, selectedInstances.stream().map(IntegrateInstance::getName).toArray(String[]::new));

		// Search Patterns
		int historySize = Math.min(searchPatternHistory.size(), MAX_HISTORY_SIZE);

		s.put(STORE_HISTORY_SIZE, historySize);
		int index = 0;
		for (String searchPattern : searchPatternHistory) {
			// Subsections are numbered from zero in the set's order, oldest first, which is the
			// order readSettings restores them in.
			IDialogSettings histSettings = s.addNewSection(STORE_HISTORY + index++);
			histSettings.put(STORE_TEXT, searchPattern);
		}
	}

}
