/*
 * Lets the user pick one Service from a tree, with a delayed search box and a toggle for hidden
 * (advanced) services above a pane that shows the selection's description as markdown. The
 * constructor loads the saved toggle and sash split before any widget exists, so
 * doCreateTreeViewer can use them, and close writes them back before the shell is disposed. The
 * search box, the toggle and its Alt+H shortcut all update state that ServiceNameFilterMatch
 * reads, then refilter the same tree viewer. Validation, the OK button and double-click all accept
 * only a Service.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.ArrayTreeContentProvider;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.util.SearchPatternFilter;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.SearchPattern;

public class ServiceListDialog extends ElementTreeSelectionDialog {
    /**
     * The section is keyed by the fully qualified class name, so the saved bounds and this
     * dialog's own keys share one section.
     */
    private static final String ID_INVOCABLE_SERVICE_PICKER_DIALOG =
            ServiceListDialog.class.getName();
    private static final String SETTING_SHOW_HIDDEN_SERVICES = "showHiddenServices";
    private static final String SETTING_SASH_WEIGHT = "sashWeight";
    /**
     * Makes the validator's first call return OK without checking the selection.
     */
    private boolean firstValidation = true;
    private boolean showHiddenServices;
    /**
     * The top pane's share of a total of 1000, so the default 700 gives a 700/300 split.
     */
    private int sashWeight;
    private Text searchText;
    private ServiceNameFilterMatch serviceFilter;
    private SashForm sash;
    private MarkdownViewer descViewer;

    private ServiceListDialog(Shell parent, List<Service> services) {
        super(
                parent,
                new DelegatingStyledCellLabelProvider(new ServiceGroupLabelProvider()),
                new ArrayTreeContentProvider()
        );
        setTitle("Services");
        setMessage("Select a Service:");
        setAllowMultiple(false);
        setValidator(this::validateSelection);
        // Kept in a field so the search listener can change its pattern later.
        addFilter((serviceFilter = new ServiceNameFilterMatch()));

        setHelpAvailable(false);
        setInput(services);
        // Runs here because doCreateTreeViewer, called later when the dialog opens, reads
        // showHiddenServices and sashWeight.
        readSettings();
    }

    /**
     * Blocks until the dialog closes; a cancel leaves no first result, and instanceof is false for
     * null, so this returns empty, as it does when the first result is not a Service.
     */
    public static Optional<Service> getService(Shell parent, List<Service> services) {
        ServiceListDialog dialog = new ServiceListDialog(parent, services);
        dialog.open();
        if (dialog.getFirstResult() instanceof Service) {
            return Optional.of((Service)dialog.getFirstResult());
        }
        return Optional.empty();
    }

    protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
        sash = new SashForm(parent, SWT.VERTICAL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
        Composite upperSash = new Composite(sash, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(upperSash);
        Composite lowerSash = new Composite(sash, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(lowerSash);
        // For a saved weight of 700 this sets {700, 300}.
        sash.setWeights(new int[] { sashWeight, 1000-sashWeight });

        Composite searchComposite = new Composite(upperSash, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(searchComposite);
        GridLayoutFactory.fillDefaults().applyTo(searchComposite);
        searchText = new Text(searchComposite, SWT.SEARCH | SWT.CANCEL | SWT.ICON_SEARCH);
        // Refilters only after 300 ms without a change; the disposed check covers a delayed event
        // that arrives after the dialog has closed.
        WidgetProperties.text(SWT.Modify).observeDelayed(300, searchText).addChangeListener(e -> {
            if (getTreeViewer().getTree().isDisposed()) {
                return;
            }
            // Lowercased because the filter compares against the lowercased service name.
            serviceFilter.setSearchPattern(searchText.getText().toLowerCase());
            // Passing false re-runs the filters without updating the labels of items already
            // shown.
            getTreeViewer().refresh(false);
        });
        GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
        searchText.setMessage(new StringBuilder("Search service name or pattern (*), ")
                .append(KeyStroke.getInstance(SWT.MOD1, 'F').format())
                .append(" to focus search")
                .toString());

        // The tree is built in the upper pane, below the search box.
        TreeViewer treeViewer = super.doCreateTreeViewer(upperSash, style);
        // Ctrl+F (Cmd+F on macOS) moves focus to the search box, and doit=false consumes the key.
        treeViewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if (e.keyCode == 'f' && (e.stateMask & SWT.MOD1) != 0) {
                searchText.setFocus();
                e.doit = false;
            }
        }));

        treeViewer.addDoubleClickListener(e -> {
            if (validateSelection(treeViewer.getStructuredSelection().toArray()).isOK()) {
                // asyncExec defers okPressed until the double-click event has been handled.
                parent.getDisplay().asyncExec(this::okPressed);
            }
        });

        Composite descComposite = new Composite(lowerSash, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(descComposite);
        GridLayoutFactory.fillDefaults().applyTo(descComposite);
        LabelBuilder.newLabel(descComposite, "Description:")
                .layoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        descViewer = new MarkdownViewer(
                descComposite,
                MarkdownViewer.Layout.PREVIEW_ONLY,
                true,
                SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(descViewer);
        treeViewer.addSelectionChangedListener(e -> {
            Object selection = treeViewer.getStructuredSelection().getFirstElement();
            // Cleared first, so an element that is neither a Service nor a ServiceGroup leaves the
            // pane empty.
            descViewer.setMarkdown("");
            if (selection != null) {
                StringBuilder description = getDescription(selection, new StringBuilder());
                descViewer.setMarkdown(description.toString());
            }
        });


        Button hideBtn = (Button) ButtonBuilder.newButton(
                lowerSash,
                SWT.CHECK,
                new StringBuilder("Show hidden services (")
                        .append(KeyStroke.getInstance(SWT.MOD3, 'H').format())
                        .append(")").toString())
                .selected(showHiddenServices)
                .selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    // Stores the flag read by the filter, then refilters so advanced services
                    // appear or disappear.
                    showHiddenServices = ((Button) e.widget).getSelection();
                    getTreeViewer().refresh(false);
                }))
                .build();

        // Keep the toggle shortcut and arrow keys from changing the search text
        searchText.addVerifyListener(e -> {
            if ((e.keyCode == 'h' && (e.stateMask & SWT.MOD3) != 0) ||
                    (e.keyCode == SWT.ARROW_DOWN) ||
                    (e.keyCode == SWT.ARROW_UP) ||
                    (e.keyCode == SWT.ARROW_LEFT) ||
                    (e.keyCode == SWT.ARROW_RIGHT))
            {
                e.doit = false;
            }
        });
        KeyListener keyListener = KeyListener.keyPressedAdapter(e -> {
            if (e.keyCode == 'h' && (e.stateMask & SWT.MOD3) != 0) {
                hideBtn.setSelection(!hideBtn.getSelection());
                // setSelection does not fire a Selection event in SWT, so one is sent by hand to
                // run the listener that stores the flag and refilters.
                hideBtn.notifyListeners(SWT.Selection, new Event());
                e.doit = false;
            }
        });
        // The same listener serves both the search box and the tree, so Alt+H works from either.
        searchText.addKeyListener(keyListener);
        treeViewer.getTree().addKeyListener(keyListener);

        treeViewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if (e.keyCode == 'f' && (e.stateMask & SWT.MOD1) != 0) {
                searchText.setFocus();
                e.doit = false;
            }
        }));

        return treeViewer;
    }

    @Override
    public boolean close() {
        // Must run before super.close disposes the sash, because the current weights are read from
        // it.
        saveSettings();
        return super.close();
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings settings = CoderUIPlugin.getInstance()
                .getDialogSettings().getSection(ID_INVOCABLE_SERVICE_PICKER_DIALOG);
        if (settings == null) {
            settings = CoderUIPlugin.getInstance()
                    .getDialogSettings().addNewSection(ID_INVOCABLE_SERVICE_PICKER_DIALOG);
            settings.put("DIALOG_WIDTH", 600);
            settings.put("DIALOG_HEIGHT", 400);
            settings.put(SETTING_SHOW_HIDDEN_SERVICES, false);
            settings.put(SETTING_SASH_WEIGHT, 700);
        }
        return settings;
    }

    private void readSettings() {
        IDialogSettings settings = getDialogBoundsSettings();
        showHiddenServices = settings.getBoolean(SETTING_SHOW_HIDDEN_SERVICES);
        // Reads back the values that getDialogBoundsSettings or saveSettings stored.
        sashWeight = settings.getInt(SETTING_SASH_WEIGHT);
    }

    private void saveSettings() {
        IDialogSettings settings = getDialogBoundsSettings();
        settings.put(SETTING_SHOW_HIDDEN_SERVICES, showHiddenServices);
        if (sash != null && !sash.isDisposed()) {
            // Stores only the top pane's weight, which doCreateTreeViewer reads back against a
            // total of 1000.
            settings.put(SETTING_SASH_WEIGHT, sash.getWeights()[0]);
        }

    }

    /**
     * Returns OK on the first call, then ERROR for an empty selection or one whose first element
     * is not a Service. Selecting a ServiceGroup, for example, gives "A Service must be selected".
     */
    private IStatus validateSelection(Object[] selection) {
        // No error is shown before the user has had a chance to select
        if (firstValidation) {
            firstValidation = false;
            return new Status(IStatus.OK, "io.toro.coder.ui", "");
        }
        IStatus error = new Status(IStatus.ERROR, "io.toro.coder.ui",
                "A Service must be selected");
        if (selection.length < 1) {
            return error;
        }
        Object first = selection[0];
        if (first instanceof Service) {
            return new Status(IStatus.OK, "io.toro.coder.ui", "");
        }
        return error;

    }

    /**
     * Appends into the given builder and returns it; any other element type returns the builder
     * unchanged.
     */
    private StringBuilder getDescription(Object element, StringBuilder description) {
        if (element instanceof Service) {
            return InvocableServiceUtil.makeServiceDescription((Service)element, description);
        } else if (element instanceof ServiceGroup) {
            return InvocableServiceUtil.makeServiceGroupDescription((ServiceGroup)element, description);
        }
        return description;
    }

    /**
     * An inner class, so it reads the dialog's current showHiddenServices on every call.
     */
    private class ServiceNameFilterMatch extends SearchPatternFilter {
        @Override
        public boolean select(
                Viewer viewer,
                SearchPattern searchPattern,
                Object parentElement,
                Object element
        ) {
            // Every element reaching this filter is treated as a Service.
            final Service service = (Service)element;
            // Advanced services are dropped unless the hidden-services toggle is on.
            if (!showHiddenServices && service.advanced()) {
                return false;
            }

            String name = service.name().toLowerCase();
            // A name passes on a plain substring match or on a SearchPattern match that allows
            // wildcards. For "getUser", the pattern "user" passes through contains and "g*user"
            // passes through matches. An empty pattern passes every name, because every string
            // contains "".
            if (!name.contains(searchPattern.getPattern()) && !searchPattern.matches(name)) {
                return false;
            }
            return true;
        }
    }
}
