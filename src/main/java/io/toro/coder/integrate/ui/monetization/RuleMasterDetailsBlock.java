/*
 * Master-details block for editing rules. The master side is a table of RuleWrapper items loaded
 * once from the monitor API, and the details side is a RuleDetailsPage registered for RuleWrapper.
 * Selecting a row, adding a draft, removing a rule and pressing Save all work through
 * oldSelection, the wrapper whose details are shown, and through ruleChanged, which asks about
 * unsaved edits before switching. Saves and deletes go to the monitor API in UI jobs, after which
 * originalRules is updated by hand. The details pane keeps zero width until something is selected.
 */
package io.toro.coder.integrate.ui.monetization;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.monitor.Rule;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class RuleMasterDetailsBlock extends MasterDetailsBlock {
    /**
     * Observable list of the rules the table shows, including new rules once saved; drafts from
     * the Add button stay out of it until saveRule adds them.
     */
    private WritableList<RuleWrapper> originalRules;
    private IProject integrateProject;
    private IntegrateApiFactory factory;
    private RuleDetailsPage ruleDetailsPage;
    private TableViewer viewer;
    /**
     * Wrapper whose rule the details page currently shows; ruleChanged compares new selections
     * against it to detect unsaved edits.
     */
    private RuleWrapper oldSelection;
    private IManagedForm managedForm;
    private SectionPart sectionPart;
    /**
     * Result of the last saveRule call, written inside the save job and read right after runUIJob
     * returns.
     */
    private Rule savedRule;
    
    public RuleMasterDetailsBlock(IProject integrateProject, IntegrateApiFactory factory) {
        this.integrateProject = integrateProject;
        this.factory = factory;
    }

    @Override
    protected void createMasterPart(IManagedForm managedForm, Composite parent) {
        this.managedForm = managedForm;
        // Rules are fetched once per dialog; later changes come only from this block's own saves
        // and deletes.
        originalRules = new WritableList<>();
        originalRules.addAll(factory.getMonitorApi()
                .getRules()
                .stream()
                .map(RuleWrapper::new)
                .collect(Collectors.toList()));

        FormToolkit toolkit = managedForm.getToolkit();

        Section section = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);
        section.setText("Rules");
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(section);

        sectionPart = new SectionPart(section);
        managedForm.addPart(sectionPart);

        Composite client = toolkit.createComposite(section, SWT.NONE);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(client);
        toolkit.paintBordersFor(client);
        section.setClient(client);

        Table table = toolkit.createTable(client, SWT.NONE);
        GridDataFactory.swtDefaults()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .applyTo(table);
        

        viewer = new TableViewer(table);
        viewer.setContentProvider(new RuleBlockContentProvider());
        viewer.setLabelProvider(new RuleBlockLabelProvider());
        // An empty selection is ignored, so the Add button and the cancel path can clear the table
        // selection without triggering a switch.
        viewer.addSelectionChangedListener(e -> {
            RuleWrapper selectedRuleWrapper = (RuleWrapper) viewer.getStructuredSelection().getFirstElement();
            if (selectedRuleWrapper == null) return;
            setSashFormWeight();

            ruleDetailsPage.setCurrentRules(originalRules, selectedRuleWrapper);
            ruleChanged(e.getSelection(), selectedRuleWrapper);
        });

        // A WritableList is given as input because ObservableListContentProvider expects an
        // observable list.
        viewer.setInput(originalRules);

        ToolBar toolbar = new ToolBar(client, SWT.FLAT | SWT.VERTICAL);
        CoderStyleUtil.styleFlatButton(toolbar);
        GridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.TOP)
                .applyTo(toolbar);

        ToolItem addButton = new ToolItem(toolbar, SWT.PUSH);
        addButton.setImage(CoderUIPlugin.getImage(Images.ADD));
        addButton.setToolTipText("Add rule");
        addButton.addSelectionListener((ISelectionListener) e -> {
                setSashFormWeight();
                // A draft with a default limit and matcher. It stays out of originalRules, so
                // ruleChanged treats it as unsaved and offers to save it when the user moves away.
                Rule newRule = Rule.builder()
                        .name("New Rule")
                        .description("New Rule")
                        .priority(0)
                        .limit(Rule.Limit.builder().dateType(Rule.Limit.DateType.ROLLING).build())
                        .matcher(Rule.Matcher.builder().userFilter(Rule.Matcher.UserFilter.EVERYONE).build())
                        .build();

                RuleWrapper ruleWrapper = new RuleWrapper(newRule);
                ruleDetailsPage.setCurrentRules(originalRules, ruleWrapper);
                // No row is highlighted for the draft. The listener ignores this empty selection,
                // so only the following ruleChanged call opens the draft.
                viewer.setSelection(null);
                ruleChanged(viewer.getSelection(), ruleWrapper);
        });


        ToolItem removeButton = new ToolItem(toolbar, SWT.PUSH);
        removeButton.setImage(CoderUIPlugin.getImage(Images.DELETE));
        removeButton.setToolTipText("Remove rule");
        removeButton.addSelectionListener((ISelectionListener) e -> {
                RuleWrapper toBeRemovedRule = (RuleWrapper) viewer.getStructuredSelection().getFirstElement();
                if (toBeRemovedRule == null) return;
                Rule rule = toBeRemovedRule.getRule();
                // The size is taken before removal to tell whether another rule will remain to
                // select.
                int size = originalRules.size();
                // This dialog has two choices, so 1 means Yes.
                int choice = openChoicesDialog(managedForm.getForm().getShell(), "Delete rule", String.format("Are you sure you want to delete '%s'?", rule.name()), false);

                if (choice == 1) {
                    CoderUIJobRunner.getInstance().runUIJob(String.format("Deleting Rule'%s'", toBeRemovedRule.getRule().name()), null, AbstractCoderJob.createSimpleJob( (monitor) -> {
                        factory.getMonitorApi().deleteRuleById(toBeRemovedRule.getRule().id());
                    }), true);

                    if (size > 1) {
                        // Picks the row above the deleted one while the deleted rule is still in
                        // the list; deleting the first row gives -1, so the second row is used
                        // instead. With three rules, deleting index 0 selects index 1, and
                        // deleting index 2 also selects index 1.
                        int index = originalRules.indexOf(toBeRemovedRule) - 1;
                        if (index == -1) index = 1;
  
                        oldSelection = originalRules.get(index);
                        ISelection selection = new StructuredSelection(oldSelection);
                        viewer.setSelection(selection);
                        managedForm.fireSelectionChanged(sectionPart, selection);
                        sashForm.setWeights(new int[] {40, 60});
                    } else {
                        // With no rule left, the details page is cleared and its pane collapsed.
                        oldSelection = null;
                        managedForm.fireSelectionChanged(sectionPart, null);
                        sashForm.setWeights(new int[] {100, 0});
                    }
                    // The wrapper leaves the list only after the neighbour has been chosen, and
                    // the refresh drops its row from the table.
                    originalRules.remove(toBeRemovedRule);
                    viewer.refresh();
                }
        });
    }

    @SuppressWarnings("restriction")
    @Override
    protected void createToolBarActions(IManagedForm managedForm) {
        // nothing for now

    }

    @Override
    protected void registerPages(DetailsPart detailsPart) {
        // MasterDetailsBlock calls this after createMasterPart, so originalRules is already loaded
        // when handed to the page.
        ruleDetailsPage = new RuleDetailsPage(integrateProject);
        ruleDetailsPage.setCurrentRules(originalRules);
        detailsPart.registerPage(RuleWrapper.class, ruleDetailsPage);
        // The details pane starts with zero width until a rule is selected.
        sashForm.setWeights(new int[] {100, 0});
    }

    public RuleWrapper getSelectedRuleWrapper() {
        // Returns null when no row is selected, for example while a draft from the Add button is
        // shown.
        RuleWrapper ruleWrapper = (RuleWrapper) viewer.getStructuredSelection().getFirstElement();
        return ruleWrapper;
    }

    public RuleDetailsPage getDetailsPage() {
        return ruleDetailsPage;
    }

    public List<RuleWrapper> getCurrentRules() {
        return originalRules;
    }

    public TableViewer getTableViewer() {
        return viewer;
    }

    public void setSaveButton(Button saveButton) {
        ruleDetailsPage.setSaveButton(saveButton);
        // With no row selected, saveRule gives the saved draft a new wrapper, and that wrapper is
        // then selected and shown.
        saveButton.addSelectionListener((ISelectionListener) e -> {
            RuleWrapper ruleWrapper = getSelectedRuleWrapper();
            Rule builtRule = getDetailsPage().buildRule();
            oldSelection = saveRule(ruleWrapper, builtRule);

            viewer.refresh(ruleWrapper);
            ISelection selection = new StructuredSelection(oldSelection);
            viewer.setSelection(selection);
            managedForm.fireSelectionChanged(sectionPart, selection);
        });

        // The initial selection happens here, once the details page has its Save button, so the
        // first rule's details appear when the dialog opens. With no rules, the details pane stays
        // collapsed.
        if (originalRules != null && !originalRules.isEmpty()) {
            oldSelection = originalRules.get(0);
            ISelection selection = new StructuredSelection(oldSelection);
            viewer.setSelection(selection);
            managedForm.fireSelectionChanged(sectionPart, selection);
        }
    }

    private int openChoicesDialog(Shell shell, String title, String message, boolean withCancel) {
        // Choices index with cancel: 0 - Cancel, 1 - No, 2 - Yes; without cancel: 0 - No, 1 - Yes; closed
        // without a choice (Escape, close box): SWT.DEFAULT
        String[] choices = { IDialogConstants.NO_LABEL, IDialogConstants.YES_LABEL };
        if (withCancel) {
            choices = new String[] { IDialogConstants.CANCEL_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.YES_LABEL };
        }
        // The last choice, Yes, is the default button.
        MessageDialog dialog = new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, choices.length - 1, choices);
        return dialog.open();
    }

    public RuleWrapper saveRule(RuleWrapper ruleWrapper, Rule rule) {
        // Persists through the monitor API in a UI job. The wrapper is then updated from
        // savedRule, so the table shows the rule as saveRule returned it.
        CoderUIJobRunner.getInstance().runUIJob(String.format("Saving Rule '%s'", rule.name()), null, AbstractCoderJob.createSimpleJob((monitor)-> {
            savedRule = factory.getMonitorApi().saveRule(rule);
        }), true);

        // A null wrapper means a rule not yet in the table; an existing wrapper keeps its
        // identity, so the viewer can refresh that row.
        if (ruleWrapper == null) {
            ruleWrapper = new RuleWrapper(savedRule);
        } else {
            ruleWrapper.setRule(savedRule);
        }

        // Drafts join the list on their first save; wrappers already listed are not added twice.
        if (!originalRules.contains(ruleWrapper)) {
            originalRules.add(ruleWrapper);
        }
        return ruleWrapper;
    }

    private void setSashFormWeight() {
        // Only a collapsed pane is expanded, so weights the user has dragged are kept.
        if (sashForm.getWeights()[1] == 0) {
            sashForm.setWeights(new int[] {40, 60});
        }
    }

    private void ruleChanged(ISelection selection, RuleWrapper ruleWrapper) {
        // Nothing to do when there is no rule, or when the shown rule is selected again.
        if (ruleWrapper == null || ruleWrapper == oldSelection) return;

        if (oldSelection != null) {
            // A wrapper with an equal rule is not switched to, and oldSelection stays as it was.
            if (ruleWrapper.getRule().equals(oldSelection.getRule())) return;

            Rule builtRule = ruleDetailsPage.buildRule();
            // Asks only when the page builds a valid rule that differs from the stored one, or
            // when the shown rule is an unsaved draft.
            if (builtRule != null && !ruleDetailsPage.hasError() && (!oldSelection.getRule().equals(builtRule) || !originalRules.contains(oldSelection))) {
                int choice = openChoicesDialog(managedForm.getForm().getShell(), "Unsaved Changes", String.format("There are unsaved changes, would you like to save them?"), true);
                // With Cancel present, 2 is Yes and saves into the old wrapper; 1 is No and falls
                // through, dropping the edits.
                if (choice == 2) {
                    saveRule(oldSelection, builtRule);
                } else if (choice == 0 || choice == SWT.DEFAULT) {
                    if (!originalRules.contains(oldSelection)) {
                        viewer.setSelection(null);
                    } else {
                        viewer.setSelection(new StructuredSelection(oldSelection));
                    }
                    return;
                }
            } 
        }

        // The refresh picks up a name changed by a save, then the details part switches to the new
        // wrapper.
        viewer.refresh();
        managedForm.fireSelectionChanged(sectionPart, new StructuredSelection(ruleWrapper));
        oldSelection = ruleWrapper;
    }

    class RuleBlockContentProvider extends ObservableListContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // Accepts the rule list or a single wrapper; any other input yields null.
            if (inputElement instanceof List) {
                List<Rule> rules = (List<Rule>) inputElement;
                return rules.toArray();
            } else if (inputElement instanceof RuleWrapper) {
                return new Object[] { inputElement };
            }
            return null;
        }
    }

    class RuleBlockLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            // Handles bare Rule elements as well as wrappers; anything else gets LabelProvider's
            // default text.
            if (element instanceof Rule) {
                return ((Rule) element).name();
            } else if (element instanceof RuleWrapper) {
                return ((RuleWrapper) element).getRule().name();
            }
            return super.getText(element);
        }
    }
}
