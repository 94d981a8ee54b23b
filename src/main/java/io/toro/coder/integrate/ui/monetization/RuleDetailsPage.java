/*
 * Edits one monitoring rule as the details side of an Eclipse Forms details page. Selecting a
 * RuleWrapper loads its Rule into text fields, radio buttons and observable collections, and
 * copies the same values into a Rule, Limit and Matcher builder. Every later edit writes into
 * those builders and schedules a short-delay UI-thread job. That job validates the fields, records
 * errors per control, compares the rebuilt Rule with the loaded one to decide the dirty state, and
 * enables or disables the save button. Call initialize, createContents, setSaveButton and
 * setCurrentRules before the first selectionChanged, because the listeners and the job read what
 * they set up.
 */
package io.toro.coder.integrate.ui.monetization;

import com.google.common.base.Strings;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServicePickerDialog;
import io.toro.coder.integrate.ui.usermanager.PermissionViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.navigator.ResourceLabelProvider;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.integrate.core.monitor.Rule;
import io.toro.integrate.core.monitor.Rule.Limit.DateType;
import io.toro.integrate.core.monitor.Rule.Matcher.UserFilter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableSetContentProvider;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.progress.UIJob;

/**
 * The edited state lives in the three builders and the observable collections; a Rule exists only
 * when buildRule assembles one, either for the caller or for the dirty check.
 */
public class RuleDetailsPage implements IDetailsPage {

  private static final String UNIQUE_NAME_ERROR = "A rule with that name already exists";
  private static final String EMPTY_FIELD_ERROR = "Cannot be blank";
  private static final String NUMBERS_ONLY_FIELD_ERROR = "Not a valid integer";
  /**
   * The limit is appended to the shown message, so priority 1500 shows this text followed by 1000.
   * The errors map stores only this bare prefix, and that is what the removal in the limit check
   * matches.
   */
  private static final String NUMBER_LIMIT_FIELD_ERROR = "Must be inferior or equal to ";
  private static final String INVALID_DECIMAL_ERROR = "Not a valid decimal number";

  /**
   * Added to the URL pattern table's composite so that a Return traversal there is cancelled
   * instead of carried out.
   */
  private Listener traverseListener;
  private Button saveButton;
  private IProject integrateProject;
  private IManagedForm managedForm;
  private IMessageManager messageManager;
  /**
   * Holds the one pending validation run; ruleChanged replaces it on each edit and dispose cancels
   * it.
   */
  private ValidateJob validateJob;
  /**
   * Maps each control to its current error text; hasError reports true while any entry remains,
   * and ValidateJob then keeps save disabled.
   */
  private Map<Control, String> errors;
  /**
   * Names that the edited rule's trimmed name must not equal; set through setCurrentRules and read
   * on every validation.
   */
  private List<String> currentRuleNames;

  /**
   * Recomputed by ValidateJob from a comparison with originalRule, and reset to false by
   * selectionChanged.
   */
  private boolean dirty;
  /**
   * True when the edited wrapper was not in the list given to setCurrentRules; it enables save
   * even when nothing differs from originalRule.
   */
  private boolean newRule;
  /**
   * Baseline for the dirty comparison, replaced on each selection.
   */
  private Rule originalRule;
  private Composite client;
  private Composite usersComposite;
  private Composite integrateUserOnlyComposite;

  /**
   * Packages and services are sets, so adding a name already present leaves them unchanged. URL
   * patterns, users and groups are lists that keep order and duplicates until buildRule turns them
   * into sets.
   */
  private WritableSet<String> packages;
  private WritableSet<String> services;
  private WritableList<String> urlPatterns;
  private WritableList<String> users;
  private WritableList<String> groups;

  /**
   * Created fresh on each selection; widget listeners write into them and buildRule reads them, so
   * an edit made before any selection has no builder to write to.
   */
  private Rule.Builder ruleBuilder;
  private Rule.Limit.Builder limitBuilder;
  private Rule.Matcher.Builder matcherBuilder;

  // rule widgets
  private Text nameText;
  private Text descriptionText;
  private Button enabledButton;
  private Text priorityText;
  private Text serviceText;
  private Text costText;

  // limits widgets
  private Text invokerPerMinuteText;
  private Text invokerPerHourText;
  private Text invokerPerDayText;
  private Text invokerPerWeekText;
  private Text invokerPerMonthText;
  private Button rollingButton;
  private Button calendarButton;

  // users widgets
  private Button everyoneButton;
  private Button anonymousUsersButton;
  private Button integrateUsersButton;

  private IntegrateInstanceStore instanceStore;

  /**
   * The observable collections are created here, before any widget exists, so the tables built in
   * createContents can take them as input.
   */
  public RuleDetailsPage(IProject integrateProject) {
    this.integrateProject = integrateProject;
    packages = new WritableSet<>();
    services = new WritableSet<>();
    urlPatterns = new WritableList<>();
    users = new WritableList<>();
    groups = new WritableList<>();
    errors = new HashMap<>();
    // Clearing doit on a TRAVERSE_RETURN event stops that traversal from running.
    traverseListener = e -> {
      if (SWT.TRAVERSE_RETURN == e.detail) {
        e.doit = false;
      }
    };
    // Looked up once and used both for the user and group tables and for each service pick.
    this.instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
  }

  /**
   * Each collection change schedules validation, including the clear and addAll calls that
   * selectionChanged makes while it loads a rule.
   */
  @Override
  public void initialize(IManagedForm form) {
    this.managedForm = form;
    this.messageManager = managedForm.getMessageManager();

    packages.addSetChangeListener(e -> ruleChanged());
    services.addSetChangeListener(e -> ruleChanged());
    urlPatterns.addListChangeListener(e -> ruleChanged());
    users.addListChangeListener(e -> ruleChanged());
    groups.addListChangeListener(e -> ruleChanged());
  }

  /**
   * The client uses two columns, so each label followed by its widget fills one row. The radio
   * composites must exist before createUserGroupTables, and every widget must exist before
   * configureListeners.
   */
  @Override
  public void createContents(Composite parent) {
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(parent);
    FormToolkit toolkit = managedForm.getToolkit();
    Section section =
        toolkit.createSection(
            parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED);
    section.addExpansionListener(
        new ExpansionAdapter() {
          @Override
          public void expansionStateChanged(ExpansionEvent e) {
            managedForm.getForm().reflow(false);
          }
        });
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(section);
    GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(section);
    section.setText("Details");

    client = toolkit.createComposite(section, SWT.WRAP);
    GridLayoutFactory.swtDefaults().numColumns(2).applyTo(client);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(client);

    toolkit.createLabel(client, "Name: *");
    nameText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(nameText);

    toolkit.createLabel(client, "Description: *");
    descriptionText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults()
        .grab(true, false)
        .align(SWT.FILL, SWT.CENTER)
        .applyTo(descriptionText);

    toolkit.createLabel(client, "Enabled:");
    enabledButton = toolkit.createButton(client, "", SWT.CHECK);

    toolkit.createLabel(client, "Priority: *");
    priorityText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(priorityText);

    toolkit.createLabel(client, "Invokes Per Minute:");
    invokerPerMinuteText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults()
        .grab(true, false)
        .align(SWT.FILL, SWT.CENTER)
        .applyTo(invokerPerMinuteText);

    toolkit.createLabel(client, "Invokes Per Hour:");
    invokerPerHourText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults()
        .grab(true, false)
        .align(SWT.FILL, SWT.CENTER)
        .applyTo(invokerPerHourText);

    toolkit.createLabel(client, "Invokes Per Day:");
    invokerPerDayText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults()
        .grab(true, false)
        .align(SWT.FILL, SWT.CENTER)
        .applyTo(invokerPerDayText);

    toolkit.createLabel(client, "Invokes Per Week:");
    invokerPerWeekText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults()
        .grab(true, false)
        .align(SWT.FILL, SWT.CENTER)
        .applyTo(invokerPerWeekText);

    toolkit.createLabel(client, "Invokes Per Month:");
    invokerPerMonthText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults()
        .grab(true, false)
        .align(SWT.FILL, SWT.CENTER)
        .applyTo(invokerPerMonthText);

    toolkit.createLabel(client, "Service:");
    Composite serviceButtonComposite = managedForm.getToolkit().createComposite(client);
    GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(3).applyTo(serviceButtonComposite);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(serviceButtonComposite);
    
    // Read-only, so only the Choose and Clear buttons change the text; its modify listener copies
    // it into the builder.
    serviceText = toolkit.createText(serviceButtonComposite, null, SWT.READ_ONLY);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(serviceText);
    Button servicePickerBtn = toolkit.createButton(serviceButtonComposite, "Choose", SWT.PUSH);
    servicePickerBtn.addSelectionListener((ISelectionListener) e -> {
      // selectService is empty when no instance matches the project or nothing is picked, and the
      // text is then left as it was.
      selectService().ifPresent(serviceText::setText);
    });
    
    Button clearServiceBtn = toolkit.createButton(serviceButtonComposite, "Clear", SWT.PUSH);
    // The modify listener then stores the empty string, not null, as the invocable service.
    clearServiceBtn.addSelectionListener((ISelectionListener) e -> serviceText.setText(""));

    toolkit.createLabel(client, "Cost:");
    costText = toolkit.createText(client, null);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(costText);

    Label dateTypeLabel = toolkit.createLabel(client, "Date Type: *");
    GridDataFactory.swtDefaults()
        .align(SWT.LEFT, SWT.TOP)
        .applyTo(dateTypeLabel);

    // Both radios share this composite, which makes them one radio group; selectAndTriggerEvent
    // clears the other buttons in it.
    Composite dateTypeComposite = toolkit.createComposite(client);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(dateTypeComposite);
    rollingButton = toolkit.createButton(dateTypeComposite, "Rolling", SWT.RADIO);
    calendarButton = toolkit.createButton(dateTypeComposite, "Calendar", SWT.RADIO);

    Label usersLabel = toolkit.createLabel(client, "Users: *");
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(usersLabel);

    // Holds the three user-filter radios, and later the composite with the user and group tables
    // that createUserGroupTables adds below them.
    usersComposite = toolkit.createComposite(client);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(usersComposite);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(usersComposite);
    everyoneButton = toolkit.createButton(usersComposite, "Everyone", SWT.RADIO);
    anonymousUsersButton = toolkit.createButton(usersComposite, "Anonymous Users Only", SWT.RADIO);
    integrateUsersButton = toolkit.createButton(usersComposite, "Integrate Users Only", SWT.RADIO);

    // Must follow the radios so the tables are laid out beneath them inside usersComposite.
    createUserGroupTables();

    // create package ui table
    createPackagesUiDetails(toolkit);

    // create url patterns table
    createUrlPatternsUiDetails(toolkit);

    // create service table
    createServicesUiDetails(toolkit);

    // Registered only after every widget exists; the listeners reference all of them.
    configureListeners();

    // Setting the client after filling it makes the section show the completed grid.
    section.setClient(client);
  }

  @Override
  public void dispose() {
    // Stops a pending validation from running against the page after disposal.
    if (validateJob != null) validateJob.cancel();
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Edits already live in the builders and are read back through buildRule, so nothing is pushed
   * here.
   */
  @Override
  public void commit(boolean onSave) { }

  @Override
  public boolean setFormInput(Object input) {
    return false;
  }

  @Override
  public void setFocus() { }

  @Override
  public boolean isStale() {
    return false;
  }

  @Override
  public void refresh() { }

  /**
   * Lets the owner reset the flag, for example after a save; the next validation run recomputes
   * it.
   */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  @Override
  public void selectionChanged(IFormPart part, ISelection selection) {
    // The cast requires a StructuredSelection whose first element is a RuleWrapper; an empty
    // selection yields null and fails at getRule.
    if (selection == null) return;
    // Clears the previous rule's errors so they do not block saving this one; the validation runs
    // scheduled below rebuild them.
    messageManager.removeAllMessages();
    errors.clear();
    StructuredSelection structuredSelection = (StructuredSelection) selection;
    RuleWrapper ruleWrapper = (RuleWrapper) structuredSelection.getFirstElement();
    originalRule = ruleWrapper.getRule();

    Rule.Limit limit = originalRule.limit();
    // Fresh builders per selection; the id is copied directly because no widget edits it.
    this.ruleBuilder = Rule.builder();
    this.limitBuilder = Rule.Limit.builder();
    this.matcherBuilder = Rule.Matcher.builder();
    String invocableService = originalRule.invocableService();
    BigDecimal cost = originalRule.cost();
    ruleBuilder.id(originalRule.id());

    // load texts
    nameText.setText(originalRule.name());
    descriptionText.setText(originalRule.description());
    enabledButton.setSelection(originalRule.enabled());
    // setSelection raises no Selection event, so the listener is invoked by hand to store the
    // enabled flag.
    enabledButton.notifyListeners(SWT.Selection, new Event());

    priorityText.setText(String.valueOf(originalRule.priority()));
    serviceText.setText(invocableService != null ? invocableService : "");
    costText.setText(cost != null ? String.valueOf(cost) : "");

    // save current values
    ruleBuilder.name(originalRule.name());
    ruleBuilder.description(originalRule.description());
    ruleBuilder.enabled(originalRule.enabled());
    ruleBuilder.priority(originalRule.priority());
    ruleBuilder.invocableService(invocableService);
    ruleBuilder.cost(originalRule.cost());

    // load from rule
    Rule.Limit ruleLimit = originalRule.limit();
    Integer perMinute = ruleLimit.perMinute();
    Integer perHour = ruleLimit.perHour();
    Integer perDay = ruleLimit.perDay();
    Integer perWeek = ruleLimit.perWeek();
    Integer perMonth = ruleLimit.perMonth();
    DateType dateType = ruleLimit.dateType();

    // set the limit text boxes to the rule's values
    invokerPerMinuteText.setText(perMinute != null ? String.valueOf(perMinute) : "");
    invokerPerHourText.setText(perHour != null ? String.valueOf(perHour) : "");
    invokerPerDayText.setText(perDay != null ? String.valueOf(perDay) : "");
    invokerPerWeekText.setText(perWeek != null ? String.valueOf(perWeek) : "");
    invokerPerMonthText.setText(perMonth != null ? String.valueOf(perMonth) : "");
    // A missing date type falls back to Rolling; the Rolling listener then writes ROLLING into
    // limitBuilder, so the built rule carries ROLLING even though the loaded one had none.
    if (dateType != null) {
      if (dateType.equals(DateType.ROLLING)) {
        selectAndTriggerEvent(rollingButton);
      } else {
        selectAndTriggerEvent(calendarButton);
      }
    } else {
      selectAndTriggerEvent(rollingButton);
    }
    // The same limit object as ruleLimit; its values are copied again after the text listeners.
    // The date type reaches limitBuilder only through the radio listeners above.
    limitBuilder.perMinute(limit.perMinute());
    limitBuilder.perHour(limit.perHour());
    limitBuilder.perDay(limit.perDay());
    limitBuilder.perWeek(limit.perWeek());
    limitBuilder.perMonth(limit.perMonth());

    // load from rule
    Rule.Matcher ruleMatcher = originalRule.matcher();
    UserFilter userFilter = ruleMatcher.userFilter();

    // fill the package, service and url tables from the rule
    packages.clear();
    packages.addAll(ruleMatcher.packages());
    services.clear();
    services.addAll(ruleMatcher.services());
    urlPatterns.clear();
    urlPatterns.addAll(ruleMatcher.urlPatterns());

    // select the rule's user filter
    if (userFilter != null) {
      if (userFilter.equals(UserFilter.EVERYONE)) {
        selectAndTriggerEvent(everyoneButton);
      } else if (userFilter.equals(UserFilter.ANONYMOUS)) {
        selectAndTriggerEvent(anonymousUsersButton);
      } else if (userFilter.equals(UserFilter.INTEGRATE_USERS)) {
        selectAndTriggerEvent(integrateUsersButton);
      }
    }

    // fill the user and group tables from the rule
    users.clear();
    users.addAll(ruleMatcher.users());
    groups.clear();
    groups.addAll(ruleMatcher.groups());

    // This reset is provisional: the validation runs scheduled by the loads above start after 100
    // ms and recompute both dirty and the save button state. saveButton must already be set.
    dirty = false;
    saveButton.setEnabled(false);
  }

  /**
   * Returns null before the first selection. Each call rebuilds from the current builders and
   * collections, dropping blank URL patterns and collapsing duplicates; for example, patterns
   * "/a", "  " and "/a" become the set {"/a"}.
   */
  public Rule buildRule() {
    if (ruleBuilder == null) return null;
    Rule rule =
        ruleBuilder
            .limit(limitBuilder.build())
            .matcher(
                matcherBuilder
                    .urlPatterns(
                        new HashSet<>(
                            urlPatterns
                                .stream()
                                .filter(pattern -> !pattern.trim().isEmpty())
                                .collect(Collectors.toList())))
                    .packages(new HashSet<>(packages))
                    .services(new HashSet<>(services))
                    .users(new HashSet<>(users))
                    .groups(new HashSet<>(groups))
                    .build())
            .build();
    return rule;
  }

  /**
   * True while any control has a recorded error.
   */
  public boolean hasError() {
    return !errors.isEmpty();
  }

  /**
   * Includes every rule's name and leaves newRule unchanged, so an edited rule that appears in the
   * list is compared against its own name.
   */
  public void setCurrentRules(List<RuleWrapper> rules) {
    this.currentRuleNames =
        rules.stream().map(ruleWrapper -> ruleWrapper.getRule().name()).collect(Collectors.toList());
  }

  /**
   * Builds the name list without the edited wrapper, compared by identity, so a rule may keep its
   * own name. For example, with rules A named "x" and B named "y", editing B gives ["x"] and
   * newRule false; a wrapper absent from the list gives every name and newRule true.
   */
  public void setCurrentRules(List<RuleWrapper> rules, RuleWrapper ruleWrapper) {
    this.newRule = !rules.contains(ruleWrapper);
    this.currentRuleNames =
        rules
            .stream()
            .filter(e -> e != ruleWrapper)
            .map(ruleWrap -> ruleWrap.getRule().name())
            .collect(Collectors.toList());
  }

  /**
   * ValidateJob and selectionChanged enable or disable this button, so it must be set before
   * either runs.
   */
  public void setSaveButton(Button saveButton) {
    this.saveButton = saveButton;
  }

  /**
   * Builds the packages table bound to the packages set, plus a vertical add and remove toolbar
   * beside it.
   */
  private void createPackagesUiDetails(FormToolkit toolkit) {
    Label packageLabel = toolkit.createLabel(client, "Packages:");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).applyTo(packageLabel);

    Composite packagesTableButtonsComposite = createCompositeForTwoColumns(client, false);
    Composite packagesTableComposite = toolkit.createComposite(packagesTableButtonsComposite);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(packagesTableComposite);
    TableViewer packagesTableViewer = new TableViewer(packagesTableComposite);
    packagesTableViewer.setContentProvider(new ObservableSetContentProvider());

    TableViewerColumn viewerColumn = new TableViewerColumn(packagesTableViewer, SWT.NONE);
    viewerColumn.setLabelProvider(new ColumnLabelProvider());

    TableColumnLayout packageTableColumnLayout = new TableColumnLayout();
    packageTableColumnLayout.setColumnData(
        viewerColumn.getColumn(), new ColumnWeightData(100, true));
    packagesTableComposite.setLayout(packageTableColumnLayout);
    packagesTableViewer.setInput(packages);

    Composite packageButtonsComposite = toolkit.createComposite(packagesTableButtonsComposite);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(packageButtonsComposite);
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.TOP).applyTo(packageButtonsComposite);
    ToolBar toolBar = new ToolBar(packageButtonsComposite, SWT.FLAT | SWT.VERTICAL);
    CoderStyleUtil.styleFlatButton(toolBar);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

    // Created once and reopened on each Add click.
    ElementTreeSelectionDialog packagePicker =
        new PackagePicker(
            managedForm.getForm().getShell(), true, integrateProject);

    ToolItem addPackageButton = new ToolItem(toolBar, SWT.PUSH);
    addPackageButton.setImage(CoderUIPlugin.getImage(Images.ADD));
    addPackageButton.setToolTipText("Add package(s)");
    addPackageButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              // Only the resource names are kept, so a package already in the set is not added
              // twice.
              if (packagePicker.open() == Window.OK) {
                Stream.of(packagePicker.getResult())
                    .map(pkg -> ((IResource) pkg).getName())
                    .forEach(packages::add);
              }
            });
    ToolItem removePackageButton = new ToolItem(toolBar, SWT.PUSH);
    removePackageButton.setImage(CoderUIPlugin.getImage(Images.DELETE));
    removePackageButton.setToolTipText("Remove package(s)");
    // Removes every selected row; the set change schedules validation.
    removePackageButton.addSelectionListener(
        (ISelectionListener)
            e -> packages.removeAll(packagesTableViewer.getStructuredSelection().toList()));
  }

  /**
   * Builds the URL pattern list table, editable in place through a single text cell editor, with
   * add and remove buttons.
   */
  private void createUrlPatternsUiDetails(FormToolkit toolkit) {
    Label urlPatternsLabel = toolkit.createLabel(client, "URL Patterns:");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).applyTo(urlPatternsLabel);
    Composite urlTableButtonsComposite = createCompositeForTwoColumns(client, true);
    Composite urlTableComposite = toolkit.createComposite(urlTableButtonsComposite);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(urlTableComposite);
    urlTableComposite.addListener(SWT.Traverse, traverseListener);
    TableViewer urlPatternsTableViewer = new TableViewer(urlTableComposite);
    urlPatternsTableViewer.setContentProvider(new ObservableListContentProvider());

    TableViewerColumn viewerColumn = new TableViewerColumn(urlPatternsTableViewer, SWT.NONE);
    viewerColumn.setLabelProvider(new ColumnLabelProvider());

    TableColumnLayout urlTableColumnLayout = new TableColumnLayout();
    urlTableColumnLayout.setColumnData(
        viewerColumn.getColumn(), new ColumnWeightData(100, true));
    urlTableComposite.setLayout(urlTableColumnLayout);
    urlPatternsTableViewer.setInput(urlPatterns);

    Composite urlButtonsComposite = toolkit.createComposite(urlTableButtonsComposite);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(urlButtonsComposite);
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.TOP).applyTo(urlButtonsComposite);
    ToolBar toolBar = new ToolBar(urlButtonsComposite, SWT.FLAT | SWT.VERTICAL);
    CoderStyleUtil.styleFlatButton(toolBar);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

    ToolItem addUrlPattern = new ToolItem(toolBar, SWT.PUSH);
    addUrlPattern.setImage(CoderUIPlugin.getImage(Images.ADD));
    addUrlPattern.setToolTipText("Add a URL pattern");
    addUrlPattern.addSelectionListener(
        (ISelectionListener)
            e -> {
              // Ignores Add while a cell is being edited, so no second row appears in the middle
              // of an edit.
              if (urlPatternsTableViewer.isCellEditorActive()) return;
              // Appends a placeholder and opens the editor on the last element, which is the new
              // row.
              urlPatterns.add("pattern");
              urlPatternsTableViewer.editElement(urlPatterns.get(urlPatterns.size() - 1), 0);
            });
    ToolItem removeUrlPattern = new ToolItem(toolBar, SWT.PUSH);
    removeUrlPattern.setImage(CoderUIPlugin.getImage(Images.DELETE));
    removeUrlPattern.setToolTipText("Remove URL pattern(s)");
    removeUrlPattern.addSelectionListener(
        (ISelectionListener)
            e -> urlPatterns.removeAll(urlPatternsTableViewer.getStructuredSelection().toList()));

    // One cell editor serves every edit, so no hidden text widget is left behind on the table.
    final TextCellEditor urlCellEditor = new TextCellEditor(urlPatternsTableViewer.getTable());
    viewerColumn.setEditingSupport(
        new EditingSupport(viewerColumn.getViewer()) {
          @Override
          protected void setValue(Object element, Object value) {
            // indexOf finds the first equal string, so with two rows both holding "pattern" the
            // new value is written to the first of them.
            int index = urlPatterns.indexOf(element);
            String newValue = (String) value;
            // Clearing a cell to blank removes its row; otherwise the value replaces the row's
            // string, and either change schedules validation.
            if (newValue.trim().isEmpty()) urlPatterns.remove(index);
            else urlPatterns.set(index, (String) value);
          }

          @Override
          protected Object getValue(Object element) {
            return element;
          }

          @Override
          protected CellEditor getCellEditor(Object element) {
            return urlCellEditor;
          }

          @Override
          protected boolean canEdit(Object element) {
            // Any non-null row can be edited.
            if (element != null) return true;
            return false;
          }
        });
    ColumnViewerEditorActivationStrategy activationSupport =
        new ColumnViewerEditorActivationStrategy(viewerColumn.getViewer()) {
          // Only key presses and programmatic requests open the editor, so mouse clicks do not;
          // Enter goes through the key listener below, and Add goes through editElement.
          @Override
          protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
            if (event.eventType != ColumnViewerEditorActivationEvent.KEY_PRESSED
                && event.eventType != ColumnViewerEditorActivationEvent.PROGRAMMATIC) return false;
            return true;
          }
        };
    // Tab moves the editor to the neighbouring row instead of closing it.
    TableViewerEditor.create(
        urlPatternsTableViewer,
        activationSupport,
        ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
            | ColumnViewerEditor.TABBING_VERTICAL
            | ColumnViewerEditor.KEYBOARD_ACTIVATION
            | ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);
    urlPatternsTableViewer
        .getTable()
        .addKeyListener(
            new KeyAdapter() {
              @Override
              public void keyPressed(KeyEvent e) {
                // Enter opens the editor on the first selected row.
                if (e.keyCode == SWT.CR)
                  urlPatternsTableViewer.editElement(
                      urlPatternsTableViewer.getStructuredSelection().getFirstElement(), 0);
              }
            });
  }

  /**
   * Builds the services table bound to the services set; services are added only through the
   * picker dialog.
   */
  private void createServicesUiDetails(FormToolkit toolkit) {
    Label servicesLabel = toolkit.createLabel(client, "Services:");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).applyTo(servicesLabel);
    Composite servicesTableButtonsComposite = createCompositeForTwoColumns(client, true);
    Composite servicesTableComposite = toolkit.createComposite(servicesTableButtonsComposite);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(servicesTableComposite);
    TableViewer servicesTableViewer = new TableViewer(servicesTableComposite);
    servicesTableViewer.setContentProvider(new ObservableSetContentProvider());

    TableViewerColumn viewerColumn = new TableViewerColumn(servicesTableViewer, SWT.NONE);
    viewerColumn.setLabelProvider(new ColumnLabelProvider());

    TableColumnLayout servicesTableColumnLayout = new TableColumnLayout();
    servicesTableColumnLayout.setColumnData(
        viewerColumn.getColumn(), new ColumnWeightData(100, true));
    servicesTableComposite.setLayout(servicesTableColumnLayout);
    servicesTableViewer.setInput(services);

    Composite servicesButtonsComposite = toolkit.createComposite(servicesTableButtonsComposite);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(servicesButtonsComposite);
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.TOP).applyTo(servicesButtonsComposite);
    ToolBar toolBar = new ToolBar(servicesButtonsComposite, SWT.FLAT | SWT.VERTICAL);
    CoderStyleUtil.styleFlatButton(toolBar);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

    ToolItem addService = new ToolItem(toolBar, SWT.PUSH);
    addService.setImage(CoderUIPlugin.getImage(Images.ADD));
    addService.setToolTipText("Add a service");
    // A service already in the set is not added again.
    addService.addSelectionListener((ISelectionListener) e -> selectService().ifPresent(services::add));
    
    ToolItem removeService = new ToolItem(toolBar, SWT.PUSH);
    removeService.setImage(CoderUIPlugin.getImage(Images.DELETE));
    removeService.setToolTipText("Remove service(s)");
    removeService.addSelectionListener(
        (ISelectionListener)
            e -> services.removeAll(servicesTableViewer.getStructuredSelection().toList()));
  }

  /**
   * Lays out a table composite in the first column and its button toolbar in the second.
   * grabVertical decides whether the pair takes extra height; only the packages pair does not.
   */
  private Composite createCompositeForTwoColumns(Composite client, boolean grabVertical) {
    Composite composite = managedForm.getToolkit().createComposite(client);
    GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).applyTo(composite);
    GridDataFactory.swtDefaults()
        .grab(true, grabVertical)
        .align(SWT.FILL, SWT.FILL)
        .applyTo(composite);
    return composite;
  }

  /**
   * Builds the user and group tables shown only for the integrate-users filter.
   */
  private void createUserGroupTables() {
    FormToolkit toolkit = managedForm.getToolkit();

    // holds the UI components that are only shown for the integrate users filter
    integrateUserOnlyComposite = toolkit.createComposite(usersComposite);
    GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(integrateUserOnlyComposite);
    GridDataFactory.swtDefaults()
        .grab(true, true)
        .align(SWT.FILL, SWT.FILL)
        .applyTo(integrateUserOnlyComposite);

    String resourceFullPath = integrateProject.getFullPath().toString();
    // Throws IllegalStateException during createContents when no Integrate instance is registered
    // at the project's path, so the page cannot be built without one.
    final IntegrateInstance integrateInstance =
        instanceStore
            .getInstanceByLocation(resourceFullPath)
            .orElseThrow(
                () ->
                    new IllegalStateException(
                        String.format(
                            "Could not retrieve Integrate instance from the resource '%s'",
                            resourceFullPath)));

    IntegrateInstanceManager instanceManager =
        CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
    PermissionViewer userGroupsTables =
        new PermissionViewer(
            integrateUserOnlyComposite, PermissionViewer.USER_TABLE | PermissionViewer.GROUP_TABLE | PermissionViewer.SHOW_TOOLBAR, integrateInstance, instanceManager);

    userGroupsTables
        .getControl()
        .setLayoutData(GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).create());
    userGroupsTables.setEnabledUserTableMenu(true);
    // The tables take the same users and groups lists that buildRule reads.
    userGroupsTables.setUsersTableInput(users);
    userGroupsTables.setGroupsTableInput(groups);
    // Starts hidden; only the integrate-users radio shows it.
    showIntegrateUsers(false);
  }

  /**
   * Every listener writes into a builder and then schedules validation, so each one relies on a
   * selection having already created the builders.
   */
  private void configureListeners() {
    nameText.addModifyListener(
        listener -> {
          ruleBuilder.name(nameText.getText().trim());
          ruleChanged();
        });

    descriptionText.addModifyListener(
        listener -> {
          ruleBuilder.description(descriptionText.getText().trim());
          ruleChanged();
        });

    enabledButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              ruleBuilder.enabled(enabledButton.getSelection());
              ruleChanged();
            });

    priorityText.addModifyListener(
        listener -> {
          // Text that is not an integer leaves the previous priority in the builder; validation
          // then reports the error and save stays disabled.
          String priority = priorityText.getText();
          if (ValidationUtil.isInteger(priority)) {
            ruleBuilder.priority(Integer.parseInt(priority));
          }
          ruleChanged();
        });
    
    serviceText.addModifyListener(
        listener -> {
          ruleBuilder.invocableService(serviceText.getText());
          ruleChanged();
        });
    
    costText.addModifyListener(
        listener -> {
          // new BigDecimal throws for the empty string as well as for text such as "1,5", and both
          // set the cost to null; "1.50" is kept as 1.50.
          try {
            BigDecimal cost = new BigDecimal(costText.getText());
            ruleBuilder.cost(cost);
          } catch (Exception e) {
            ruleBuilder.cost(null);
          }
          ruleChanged();
        });

    invokerPerMinuteText.addModifyListener(
        listener -> {
          String perMinute = invokerPerMinuteText.getText();
          // Empty text means no per-minute limit (null), and integer text is parsed. Any other
          // text keeps the previous value; for example, "10" followed by "10x" keeps 10 while
          // validation flags the field. The hour, day, week and month fields follow the same rule.
          if (Strings.isNullOrEmpty(perMinute)) {
            limitBuilder.perMinute(null);
          } else if (ValidationUtil.isInteger(perMinute)) {
            limitBuilder.perMinute(Integer.parseInt(perMinute));
          }
          ruleChanged();
        });

    invokerPerHourText.addModifyListener(
        listener -> {
          String perHour = invokerPerHourText.getText();
          if (Strings.isNullOrEmpty(perHour)) {
            limitBuilder.perHour(null);
          } else if (ValidationUtil.isInteger(perHour)) {
            limitBuilder.perHour(Integer.parseInt(perHour));
          }
          ruleChanged();
        });

    invokerPerDayText.addModifyListener(
        listener -> {
          String perDay = invokerPerDayText.getText();
          if (Strings.isNullOrEmpty(perDay)) {
            limitBuilder.perDay(null);
          } else if (ValidationUtil.isInteger(perDay)) {
            limitBuilder.perDay(Integer.parseInt(perDay));
          }
          ruleChanged();
        });

    invokerPerWeekText.addModifyListener(
        listener -> {
          String perWeek = invokerPerWeekText.getText();
          if (Strings.isNullOrEmpty(perWeek)) {
            limitBuilder.perWeek(null);
          } else if (ValidationUtil.isInteger(perWeek)) {
            limitBuilder.perWeek(Integer.parseInt(perWeek));
          }
          ruleChanged();
        });

    invokerPerMonthText.addModifyListener(
        listener -> {
          String perMonth = invokerPerMonthText.getText();
          if (Strings.isNullOrEmpty(perMonth)) {
            limitBuilder.perMonth(null);
          } else if (ValidationUtil.isInteger(perMonth)) {
            limitBuilder.perMonth(Integer.parseInt(perMonth));
          }
          ruleChanged();
        });

    rollingButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              // SWT also sends a Selection event to the radio being deselected, so this check lets
              // only the newly selected button write the date type.
              if (rollingButton.getSelection()) {
                limitBuilder.dateType(DateType.ROLLING);
              }
              ruleChanged();
            });

    calendarButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              if (calendarButton.getSelection()) {
                limitBuilder.dateType(DateType.CALENDAR);
              }
              ruleChanged();
            });

    everyoneButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              // These listeners set the filter without checking getSelection, and also show or
              // hide the user and group tables.
              matcherBuilder.userFilter(UserFilter.EVERYONE);
              showIntegrateUsers(false);
            });

    anonymousUsersButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              matcherBuilder.userFilter(UserFilter.ANONYMOUS);
              showIntegrateUsers(false);
            });

    integrateUsersButton.addSelectionListener(
        (ISelectionListener)
            e -> {
              matcherBuilder.userFilter(UserFilter.INTEGRATE_USERS);
              showIntegrateUsers(true);
            });
  }

  private void showIntegrateUsers(boolean showUsers) {
    // Schedules validation, then includes or excludes the tables and lays out the client again so
    // the change takes effect on screen.
    ruleChanged();
    if (showUsers) GridUtil.include(integrateUserOnlyComposite);
    else GridUtil.exclude(integrateUserOnlyComposite);
    client.layout(true);
  }

  /**
   * setSelection alone raises no Selection event, so the listeners that update the builders would
   * not run; nor does it clear the other radio buttons of the group, so they are cleared here.
   */
  private void selectAndTriggerEvent(Button button) {
    // Clears every Button among the siblings. In usersComposite those are the other two radios;
    // integrateUserOnlyComposite is not a Button and is left alone.
    for (Control sibling : button.getParent().getChildren()) {
      if (sibling instanceof Button && sibling != button) ((Button) sibling).setSelection(false);
    }
    button.setSelection(true);
    button.notifyListeners(SWT.Selection, new Event());
  }

  private void ruleChanged() {
    // Debounces edits: each change cancels the pending run and schedules a new one 100 ms ahead,
    // so typing "abc" quickly leads to a single validation after the last key.
    if (validateJob != null) validateJob.cancel();
    validateJob = new ValidateJob();
    validateJob.schedule(100);
  }

  private void validate() {
    // The uniqueness and limit checks run only when the field is not blank, so each control shows
    // the blank error before any other.
    boolean validName = validateRequiredField(nameText);
    if (validName) validateNameText(nameText);
    validateRequiredField(descriptionText);

    boolean validPriority = validateRequiredField(priorityText);
    if (validPriority) validateTextIfNumber(priorityText, 1000);

    validateTextIfNumber(invokerPerMinuteText);
    validateTextIfNumber(invokerPerHourText);
    validateTextIfNumber(invokerPerDayText);
    validateTextIfNumber(invokerPerWeekText);
    validateTextIfNumber(invokerPerMonthText);

    // An empty cost is allowed; any other text must pass the decimal check.
    if (!StringUtils.isEmpty(costText.getText()) && !ValidationUtil.isBigDecimal(costText.getText())) {
      messageManager.addMessage(
          "invalidDecimalNumber", INVALID_DECIMAL_ERROR, null, IMessageProvider.ERROR, costText);
      errors.put(costText, INVALID_DECIMAL_ERROR);
    } else {
      messageManager.removeMessage("invalidDecimalNumber", costText);
      // The two-argument remove deletes the entry only while it holds this exact message, so
      // clearing one check never erases another check's error on the same control.
      errors.remove(costText, INVALID_DECIMAL_ERROR);
    }
  }

  private void validateNameText(Text text) {
    if (text.isDisposed()) return;
    String name = text.getText().trim();
    // Compares the trimmed name with each listed name exactly and case-sensitively;
    // currentRuleNames must already be set.
    if (currentRuleNames.contains(name)) {
      messageManager.addMessage(
          "uniqueName", UNIQUE_NAME_ERROR, null, IMessageProvider.ERROR, text);
      errors.put(text, UNIQUE_NAME_ERROR);
    } else {
      messageManager.removeMessage("uniqueName", text);
      errors.remove(text, UNIQUE_NAME_ERROR);
    }
  }

  /**
   * Returns whether the trimmed text is non-empty, recording or clearing the blank error, and
   * returns false for a disposed control.
   */
  private boolean validateRequiredField(Text text) {
    if (text.isDisposed()) return false;
    if (Strings.isNullOrEmpty(text.getText().trim())) {
      messageManager.addMessage(
          "requiredField", EMPTY_FIELD_ERROR, null, IMessageProvider.ERROR, text);
      errors.put(text, EMPTY_FIELD_ERROR);
      return false;
    } else {
      messageManager.removeMessage("requiredField", text);
      errors.remove(text, EMPTY_FIELD_ERROR);
      return true;
    }
  }

  private void validateTextIfNumber(Text control) {
    validateTextIfNumber(control, null);
  }

  /**
   * Checks that the text is empty or an integer and, when value is given, that the integer does
   * not exceed it.
   */
  private void validateTextIfNumber(Text control, Integer value) {
    if (control.isDisposed()) return;
    String text = control.getText();
    if (text == null) return;
    // Empty text passes this check; only the required check rejects blanks.
    if (!text.isEmpty() && !ValidationUtil.isInteger(text)) {
      messageManager.addMessage(
          "numbersOnly", NUMBERS_ONLY_FIELD_ERROR, null, IMessageProvider.ERROR, control);
      errors.put(control, NUMBERS_ONLY_FIELD_ERROR);
    } else {
      messageManager.removeMessage("numbersOnly", control);
      errors.remove(control, NUMBERS_ONLY_FIELD_ERROR);
      // value is passed only for priority, and only after the required check succeeded, so the
      // text here is a non-empty integer; for example, 1500 exceeds 1000 and gets the limit error.
      if (value != null) {
        if (Integer.parseInt(text) > value) {
          messageManager.addMessage(
              "limitOverflow",
              NUMBER_LIMIT_FIELD_ERROR + value,
              null,
              IMessageProvider.ERROR,
              control);
          // Overwrites any other error for this control, and stores the bare prefix that the
          // removal below matches.
          errors.put(control, NUMBER_LIMIT_FIELD_ERROR);
        } else {
          messageManager.removeMessage("limitOverflow", control);
          errors.remove(control, NUMBER_LIMIT_FIELD_ERROR);
        }
      }
    }
  }

  /**
   * Returns empty when no Integrate instance is registered at the project's path; otherwise
   * returns the picker dialog's result.
   */
  private Optional<String> selectService() {
    Optional<IntegrateInstance> integrateInstance =
        instanceStore.getInstanceByLocation(integrateProject.getFullPath().toString());

    if (!integrateInstance.isPresent()) {
      return Optional.empty();
    }

    return ServicePickerDialog.selectServiceAsString(
        managedForm.getForm().getShell(), ServiceGroupDescriptor.forMonitorRule(integrateInstance.get()));
  }

  /**
   * Tree dialog rooted at the project that lists its Integrate packages except the one named
   * "core"; the Add button turns its result into package names.
   */
  private class PackagePicker extends ElementTreeSelectionDialog {

    /**
     * Names the dialog settings section in which the dialog's bounds are kept.
     */
    private static final String SERVICE_PICKER_DIALOG =
        "io.toro.coder.ui.monetization..RuleDetailsPage.ServicePicker";

    public PackagePicker(Shell parent, boolean allowMultiple, IProject integrateProject) {
      super(parent, new ResourceLabelProvider(), new WorkbenchContentProvider());
      setInput(integrateProject);
      setAllowMultiple(allowMultiple);
      setTitle("Select Integrate package");
      addFilter(
          new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
              // Hides each resource that is not an Integrate package, and the package named
              // "core"; elements that are not resources stay visible.
              if (element instanceof IResource) {
                IResource resource = (IResource) element;
                if (CoderResourceUtil.isIntegratePackage(resource) && !"core".equals(resource.getName()))
                  return true;
                else return false;
              }
              return true;
            }
          });
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
      // Creates the section on first use, so later openings reuse the stored bounds.
      IDialogSettings settings =
          CoderUIPlugin.getInstance().getDialogSettings().getSection(SERVICE_PICKER_DIALOG);
      if (settings == null) {
        settings =
            CoderUIPlugin.getInstance()
                .getDialogSettings()
                .addNewSection(SERVICE_PICKER_DIALOG);
      }
      return settings;
    }
  }

  /**
   * Runs one validation pass on the UI thread and updates the dirty flag and the save button.
   */
  private class ValidateJob extends UIJob {

    public ValidateJob() {
      super("Validate Rule");
      // A system job, so it is not shown in progress views; DECORATE gives it low priority.
      setSystem(true);
      setPriority(Job.DECORATE);
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
      validate();
      // Compares the loaded rule with one rebuilt from the current edits using Rule's equals.
      dirty = !originalRule.equals(buildRule());
      if (hasError()) {
        saveButton.setEnabled(false);
      } else {
        // Save is enabled only without errors, and then when the rule changed or is new.
        saveButton.setEnabled(dirty || newRule);
      }
      return Status.OK_STATUS;
    }
  }
}
