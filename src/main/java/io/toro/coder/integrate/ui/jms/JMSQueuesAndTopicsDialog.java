/*
 * Shows a modal dialog where the user either picks a JMS destination from a supplied list or
 * defines a new queue or topic by name and type. Two radio buttons switch between the modes. Only
 * one mode's composite exists at a time: the other is disposed and rebuilt on each switch, and the
 * typed text moves across between the search field and the name field. Every path that changes the
 * choice writes the shared destination field, and the static helper reads that field once the
 * dialog closes. Table sorting cycles per click, and filtering uses Eclipse's SearchPattern on
 * destination names.
 */
package io.toro.coder.integrate.ui.jms;

import com.google.common.base.Strings;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.broker.Destination;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SearchPattern;

/**
 * Fields holding widgets of one mode are reassigned whenever that mode's composite is rebuilt, so
 * they always refer to the most recently created controls.
 */
public class JMSQueuesAndTopicsDialog extends Dialog {
    private Composite existingJMSQueuesAndTopicsComposite;
    private Composite newJMSQueuesAndTopicsComposite;
    /**
     * Serves both as the table input in existing mode and as the set of names a new destination
     * must not duplicate.
     */
    private List<Destination> destinations;

    private Button existingJMSQueuesAndTopicsButton;
    private Button newJMSQueuesAndTopicsButton;
    private TableViewer tableViewer;
    /**
     * Created afresh each time new mode is built, starting as a queue with an empty name, and
     * rebuilt into the destination field on every name or type change.
     */
    private Destination.Builder destinationBuilder;
    /**
     * Last chosen or entered destination; stays null until a row is selected or new mode is
     * entered.
     */
    private Destination destination;
    private Text searchText;
    private Text destinationNameText;
    private ControlDecoration destinationNameTextDecorator;
    /**
     * Created once and reused across rebuilds; the search text's delayed listener updates its
     * pattern before the table is refreshed.
     */
    private SearchPattern pattern;

    /**
     * Create the dialog.
     * @param parentShell : the shell
     */
    public JMSQueuesAndTopicsDialog(final Shell parentShell, final List<Destination> destinations) {
        super(parentShell);
        this.destinations = destinations;
        this.pattern = new SearchPattern();
    }

    /**
     * Open a JMSQueuesAndTopicsDialog.
     * 
     * @param parentShell
     * @param destinations
     * @return the optional {@code Destination} selected or entered, empty if not
     */
    public static Optional<Destination> getJMSQueueOrTopic(final Shell parentShell,
            final List<Destination> destinations) {
        // open() blocks until the dialog closes, so getDestination() below reads the final choice.
        final JMSQueuesAndTopicsDialog dialog = new JMSQueuesAndTopicsDialog(parentShell, destinations);

        // Cancel always yields empty; OK yields the current destination, which is still empty if
        // OK was pressed in existing mode before any row was ever selected.
        return dialog.open() == Window.CANCEL ? Optional.empty() : Optional.ofNullable(dialog.getDestination());
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        parent.getShell().setText("Select JMS Queue/Topic");

        final Composite composite = CompositeBuilder.newComposite(parent).build();
        composite.setLayout(new GridLayout(2, false));
        // Size hint of 700 by 500 pixels gives the dialog its initial size; it can be resized
        // afterwards because isResizable returns true.
        GridDataFactory.swtDefaults().hint(700, 500).applyTo(composite);

        final Label sourceLabel = LabelBuilder.newLabel(composite, "Source:").build();
        GridDataFactory.swtDefaults().indent(5, 10).align(SWT.FILL, SWT.TOP).applyTo(sourceLabel);

        final Composite sourceButtonComposite = CompositeBuilder.newComposite(composite).build();
        GridLayoutFactory.swtDefaults().applyTo(sourceButtonComposite);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).indent(50, 0).applyTo(sourceButtonComposite);

        existingJMSQueuesAndTopicsButton = ButtonBuilder
                .newButton(sourceButtonComposite, SWT.RADIO, "Existing JMS Queues and Topics").build();

        // Existing mode is built first, so the dialog opens on the table and the new-destination
        // composite does not exist yet.
        existingJMSQueuesAndTopicsComposite = createTableViewerWithToolbarComposite(composite);

        // Set before the listener is attached, so it does not trigger a rebuild.
        existingJMSQueuesAndTopicsButton.setSelection(true);
        existingJMSQueuesAndTopicsButton.addSelectionListener((ISelectionListener) e -> {
            // Radio buttons also notify on deselection; checking getSelection and whether the
            // other composite is still alive makes only the newly selected button rebuild, and
            // only once.
            if (existingJMSQueuesAndTopicsButton.getSelection() && newJMSQueuesAndTopicsComposite != null
                    && !newJMSQueuesAndTopicsComposite.isDisposed()) {
                // The name is read before dispose, because dispose also destroys
                // destinationNameText.
                final String destinationNameTextValue = destinationNameText.getText();
                newJMSQueuesAndTopicsComposite.dispose();
                existingJMSQueuesAndTopicsComposite = createTableViewerWithToolbarComposite(composite);
                // Setting the search text lets the delayed listener filter the new table by the
                // name the user had typed.
                searchText.setText(destinationNameTextValue);
                // Relayout is needed so the freshly created composite takes the space left by the
                // disposed one.
                composite.layout();
            }
        });

        newJMSQueuesAndTopicsButton = ButtonBuilder.newButton(sourceButtonComposite, SWT.RADIO, "New JMS Queue or Topic")
                .build();
        newJMSQueuesAndTopicsButton.addSelectionListener((ISelectionListener) e -> {
            if (newJMSQueuesAndTopicsButton.getSelection() && existingJMSQueuesAndTopicsComposite != null
                    && !existingJMSQueuesAndTopicsComposite.isDisposed()) {
                // Read before dispose for the same reason: searchText belongs to the composite
                // being destroyed.
                final String searchTextValue = searchText.getText();
                existingJMSQueuesAndTopicsComposite.dispose();
                newJMSQueuesAndTopicsComposite = createNewJMSQueuesAndTopicsComposite(composite);
                destinationNameText.setText(searchTextValue);
                // When the carried-over search text is empty, the blank-name error is shown at
                // once instead of depending on the delayed modify listener.
                if (Strings.isNullOrEmpty(destinationNameText.getText())) {
                    destinationNameTextDecorator.setDescriptionText("Destination name cannot be blank.");
                    destinationNameTextDecorator.show();
                }
                composite.layout();
            }
        });

        return composite;
    }

    private Composite createNewJMSQueuesAndTopicsComposite(final Composite parent) {
        // Building the composite resets the builder, so a destination entered earlier in new mode
        // is not kept after switching away and back.
        destinationBuilder = Destination.create(Destination.Type.QUEUE, "").toBuilder();

        final Composite composite = CompositeBuilder.newComposite(parent).build();
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(composite);

        LabelBuilder.newLabel(composite, "Destination Name:");
        destinationNameText = TextBuilder.newText(composite).build();
        // The name field is empty at this point, so OK starts disabled; this runs only after the
        // dialog's buttons exist because new mode is created from a radio click.
        getButton(IDialogConstants.OK_ID).setEnabled(!Strings.isNullOrEmpty(destinationNameText.getText()));
        // Decoration starts hidden and is shown only by the validation below or the switch
        // listener.
        destinationNameTextDecorator = new ControlDecoration(destinationNameText, SWT.TOP | SWT.LEFT);
        destinationNameTextDecorator.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
        destinationNameTextDecorator.hide();

        // The listener runs 300 ms after typing stops, so validation and rebuilding happen once
        // per pause rather than on every keystroke.
        WidgetProperties.text(SWT.Modify).observeDelayed(300, destinationNameText)
                .addValueChangeListener(e -> {
                    // Duplicate check uses exact, case-sensitive equality against each
                    // destination's name(); for example, typing "orders" clashes with an existing
                    // "orders" but not with "Orders".
                    final boolean isAlreadyExisting = destinations.stream()
                            .filter(destination -> destinationNameText.getText().equals(destination.name())).findAny()
                            .isPresent();
                    final boolean isDestinationNameNullOrEmpty = Strings
                            .isNullOrEmpty(destinationNameText.getText());
                    // OK is enabled only when the name is both non-empty and unused.
                    getButton(IDialogConstants.OK_ID).setEnabled(!isAlreadyExisting && !isDestinationNameNullOrEmpty);
                    // Duplicate takes precedence over blank; a blank name cannot match an existing
                    // name unless the list contains an empty-named destination.
                    if (isAlreadyExisting) {
                        destinationNameTextDecorator.setDescriptionText("Destination name already exists.");
                        destinationNameTextDecorator.show();
                    } else if (isDestinationNameNullOrEmpty) {
                        destinationNameTextDecorator.setDescriptionText("Destination name cannot be blank.");
                        destinationNameTextDecorator.show();
                    } else {
                        destinationNameTextDecorator.hide();
                    }
                    // The destination is rebuilt even when the name is invalid; the disabled OK
                    // button is what stops an invalid name from being confirmed.
                    destinationBuilder.name(destinationNameText.getText());
                    this.destination = destinationBuilder.build();
                });

        final Label typeLabel = LabelBuilder.newLabel(composite, "Type:").build();
        GridDataFactory.swtDefaults().indent(0, 10).align(SWT.FILL, SWT.TOP).applyTo(typeLabel);

        final Composite typeComposite = new Composite(composite, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(typeComposite);
        GridDataFactory.fillDefaults().indent(-5, 0).applyTo(typeComposite);

        final Button queueButton = ButtonBuilder.newButton(typeComposite, SWT.RADIO, "Queue").build();
        queueButton.setSelection(true);
        // Queue is preselected, so the destination built here replaces any row picked earlier in
        // existing mode with a queue whose name is empty.
        destinationBuilder.typeName("queue");
        this.destination = destinationBuilder.build();
        final Button topicButton = ButtonBuilder.newButton(typeComposite, SWT.RADIO, "Topic").build();

        // Shared by both radios; since each fires on selection and deselection, the listener
        // inspects which one is now selected and always rebuilds from that state.
        final ISelectionListener typeButtonSelectionListener = e -> {
            if (queueButton.getSelection()) {
                destinationBuilder.typeName("queue");
            } else if (topicButton.getSelection()) {
                destinationBuilder.typeName("topic");
            }
            this.destination = destinationBuilder.build();
        };
        queueButton.addSelectionListener(typeButtonSelectionListener);
        topicButton.addSelectionListener(typeButtonSelectionListener);

        GridDataFactory.fillDefaults().grab(true, false).applyTo(destinationNameText);

        return composite;
    }

    private Composite createTableViewerWithToolbarComposite(final Composite parent) {
        final Composite composite = CompositeBuilder.newComposite(parent).build();
        // Matching the parent's background keeps the swapped-in composite visually consistent with
        // the surrounding dialog area.
        composite.setBackground(parent.getBackground());
        GridLayoutFactory.swtDefaults().applyTo(composite);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(composite);

        // Each rebuild creates a new search field, which starts empty until the switch listener
        // copies the name into it.
        searchText = TextBuilder.newText(composite, SWT.SEARCH | SWT.ICON_SEARCH)
                .build();
        searchText.setMessage("Enter a destination name prefix or pattern (?, * or camel case)");
        GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
        WidgetProperties.text(SWT.Modify).observeDelayed(300, searchText)
                .addValueChangeListener(event -> {
                    // The pattern must be updated before refresh, because refresh re-runs the
                    // filter, which reads this pattern.
                    pattern.setPattern(searchText.getText());
                    tableViewer.refresh();
                });

        final Composite tableViewerComposite = CompositeBuilder.newComposite(composite).build();
        tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The viewer is replaced on each rebuild; comparators and filters are set on the new
        // instance below, so sorting state does not carry over.
        tableViewer = new TableViewer(tableViewerComposite);
        tableViewer.setLabelProvider(new LabelProvider());
        tableViewer.setContentProvider(new ArrayContentProvider());
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(false);
        // A cleared selection gives a null first element and fails instanceof, so the previous
        // destination is kept. A picked row can always be confirmed, even after new mode turned
        // OK off for a blank name.
        tableViewer.addSelectionChangedListener(listener -> {
            if (listener.getStructuredSelection().getFirstElement() instanceof Destination) {
                this.destination = (Destination) listener.getStructuredSelection().getFirstElement();
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        });
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tableViewer.getTable());

        final TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableViewerComposite.setLayout(tableColumnLayout);

        final TableViewerColumn typeTableColumn = createTableViewerColumn("Type", tableViewer);
        // Type column shows the type's key as text and an icon chosen by the enum constant; any
        // other type gets no icon.
        typeTableColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                return element instanceof Destination ? ((Destination) element).type().getKey()
                        : super.getText(element);
            }

            @Override
            public Image getImage(final Object element) {
                if (element instanceof Destination) {
                    final Destination destination = (Destination) element;
                    switch (destination.type()) {
                    case TOPIC:
                        return CoderUIPlugin.getImage(Images.JMS_TOPIC);
                    case QUEUE:
                        return CoderUIPlugin.getImage(Images.JMS_QUEUE);
                    default:
                        break;
                    }
                }
                return null;
            }
        });
        // Ascending and descending comparators are created once per column and swapped in by the
        // sort listener rather than recreated per click.
        final DestinationTypeComparator ascendingDestinationTypeComparator = new DestinationTypeComparator(true);
        final DestinationTypeComparator descendingDestinationTypeComparator = new DestinationTypeComparator(false);
        addColumnSortSelectionListener(tableViewer, typeTableColumn.getColumn(), ascendingDestinationTypeComparator,
                descendingDestinationTypeComparator);

        final TableViewerColumn destinationNameTableColumn = createTableViewerColumn("Destination Name", tableViewer);
        destinationNameTableColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                // The column shows qualifiedName(), while sorting and filtering use name(), so
                // displayed text and the matched text can differ.
                return element instanceof Destination ? ((Destination) element).qualifiedName()
                        : super.getText(element);
            }
        });
        final DestinationNameComparator ascendingDestinationNameComparator = new DestinationNameComparator(true);
        final DestinationNameComparator descendingDestinationNameComparator = new DestinationNameComparator(false);
        addColumnSortSelectionListener(tableViewer, destinationNameTableColumn.getColumn(),
                ascendingDestinationNameComparator, descendingDestinationNameComparator);
        // Input is set after the columns and label providers exist, so rows render with both
        // columns from the start.
        tableViewer.setInput(destinations);

        // Weights split the table width about 10 to 90 between type and name; false keeps the
        // columns from being resized below those weights by the user.
        tableColumnLayout.setColumnData(typeTableColumn.getColumn(), new ColumnWeightData(10, false));
        tableColumnLayout.setColumnData(destinationNameTableColumn.getColumn(), new ColumnWeightData(90, false));

        final ViewerFilter filterViewer = new ViewerFilter() {
            @Override
            public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
                // An empty search shows every row; the check reads the widget directly rather than
                // the pattern, so the table is unfiltered as soon as the field is cleared and
                // refreshed.
                if (Strings.isNullOrEmpty(searchText.getText())) {
                    return true;
                }
                if (element instanceof Destination) {
                    final Destination destination = (Destination) element;
                    // SearchPattern matches a prefix, ? and * wildcards, or camel-case initials;
                    // for example, "ord*q" can match "orderQueue".
                    if (pattern.matches(destination.name())) {
                        return true;
                    }
                }
                return false;
            }
        };

        tableViewer.setFilters(new ViewerFilter[] { filterViewer });
        return composite;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    public Destination getDestination() {
        return destination;
    }

    /**
     * Columns are resizable and can be dragged to reorder; the caller sets their label providers
     * and widths.
     */
    private TableViewerColumn createTableViewerColumn(final String title, final TableViewer tableViewer) {
        final TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setText(title);
        column.setResizable(true);
        column.setMoveable(true);
        return viewerColumn;
    }

    /**
     * Clicking a column header cycles NONE to UP to DOWN and back to NONE. The state is the
     * table's single sort direction, not the clicked column, so clicking another column while the
     * table is sorted ascending moves straight to descending on that column.
     */
    private void addColumnSortSelectionListener(final TableViewer viewer, final TableColumn column,
            final ViewerComparator ascendingComparator, final ViewerComparator descendingComparator) {
        final ISelectionListener listener = e -> {
            final Table table = viewer.getTable();
            switch (table.getSortDirection()) {
            case SWT.NONE:
                table.setSortColumn(column);
                table.setSortDirection(SWT.UP);
                viewer.setComparator(ascendingComparator);
                break;
            case SWT.UP:
                table.setSortColumn(column);
                table.setSortDirection(SWT.DOWN);
                viewer.setComparator(descendingComparator);
                break;
            case SWT.DOWN:
                // Clearing the comparator returns rows to the order of the input list.
                table.setSortColumn(null);
                table.setSortDirection(SWT.NONE);
                viewer.setComparator(null);
                break;
            default:
                break;
            }
        };
        column.addSelectionListener(listener);
    }

    /**
     * Compares by name() with String.compareTo, so ordering is case-sensitive, with uppercase
     * before lowercase; elements are cast without checking because the table holds only
     * Destination items.
     */
    private class DestinationNameComparator extends ViewerComparator {
        private int order;

        public DestinationNameComparator(final boolean ascending) {
            // The multiplier flips the sign for descending: comparing "a" with "b" gives -1
            // ascending and 1 descending.
            this.order = ascending ? 1 : -1;
        }

        @Override
        public int compare(final Viewer viewer, final Object e1, final Object e2) {
            final String destinationName1 = ((Destination) e1).name();
            final String destinationName2 = ((Destination) e2).name();
            return order * destinationName1.compareTo(destinationName2);
        }
    }

    /**
     * Sorts alphabetically by the type's key string, so the order follows the keys' text rather
     * than the enum's declaration order.
     */
    private class DestinationTypeComparator extends ViewerComparator {
        private int order;

        public DestinationTypeComparator(final boolean ascending) {
            // Same sign flip as the name comparator: 1 keeps compareTo's result, -1 reverses it.
            this.order = ascending ? 1 : -1;
        }

        @Override
        public int compare(final Viewer viewer, final Object e1, final Object e2) {
            final String type1 = ((Destination) e1).type().getKey();
            final String type2 = ((Destination) e2).type().getKey();
            return order * type1.compareTo(type2);
        }
    }
}
