/*
 * Shows API rule metadata in a table with a search box, a context menu, key bindings and a
 * vertical toolbar for adding, editing, deleting, enabling and disabling rules. The rows come from
 * an observable list passed to setInput. The table's multi-selection is mirrored in the observable
 * selection list, and every action reads that list. Editing is handed to the onEdit callback, so
 * edit and add do nothing visible until it is set. Delete, enable and disable run as jobs that
 * call the subclass hooks deleteRulesByName, makeEnableRule and save, then patch the rules list
 * with the outcome.
 */
package io.toro.coder.integrate.ui.rule;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.ui.util.SearchPatternFilter;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.monitor.AbstractApiRuleMetadata;
import io.toro.martini.monitor.EndpointFilterRuleMetadata;
import io.toro.martini.monitor.FilterRuleMetadata;
import io.toro.martini.monitor.HttpFilterRuleMetadata;
import io.toro.martini.rengine.RuleMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SearchPattern;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Base class for rule tables; subclasses supply how a rule is created, how its enabled copy is
 * made, how it is saved and how rules are deleted by name, while this class owns the widgets, the
 * selection and the job plumbing.
 */
@SuppressWarnings("all")
public abstract class AbstractRuleTableViewer<T extends AbstractApiRuleMetadata> extends Viewer {
  @Extension
  protected final IntegrateInstanceManager integrateInstanceManager;
  
  protected final IntegrateInstance integrateInstance;
  
  /**
   * Binds the table's multi-selection to the selection list, so selection changes on either side
   * reach the other.
   */
  @Extension
  protected final DataBindingContext _dataBindingContext = new DataBindingContext();
  
  /**
   * Live multi-selection of the table; menu items, toolbar buttons and keys all act on this list,
   * and its emptiness drives their enabled state.
   */
  protected final IObservableList<T> selection = new WritableList();
  
  /**
   * Holds the current rules list; a listener installed in the constructor pushes each new value
   * into the table viewer, so setInput only needs to set this value.
   */
  protected final IObservableValue<IObservableList<T>> input = new WritableValue();
  
  /**
   * Same list as the value of input, kept directly so jobs can remove or replace entries in place
   * and the content provider sees the change.
   */
  protected IObservableList<T> rules;
  
  /**
   * record which rule is edited recently.
   */
  protected T lastEditedRule;
  
  /**
   * Callback that opens a rule in an editor, or clears it when given null; without it edit is a
   * no-op that returns null.
   */
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Procedures.Procedure1<? super T> onEdit;
  
  /**
   * Root composite holding the search box, the table and the toolbar; also the parent shell source
   * for dialogs and the control jobs are tied to.
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private Control control;
  
  /**
   * Builds the whole widget tree at once; parent, manager and instance are fixed here, and style
   * is passed on to the table (for example to allow multi-selection).
   */
  public AbstractRuleTableViewer(final Composite parent, final IntegrateInstanceManager integrateInstanceManager, final IntegrateInstance integrateInstance, final int style) {
    this.integrateInstanceManager = Objects.<IntegrateInstanceManager>requireNonNull(integrateInstanceManager, "null integrateInstanceManager");
    this.integrateInstance = Objects.<IntegrateInstance>requireNonNull(integrateInstance, "null integrateInstance");
    // Two-column grid: column one holds the search box above the table, column two the vertical
    // toolbar.
    Control _newComposite = Controls.newComposite(parent, ((Procedures.Procedure1<Composite>) (Composite it) -> {
      Controls.fillGridLayout(it, 2);
      // Search text starts as an empty string, so the lowercasing below never meets null from this
      // value.
      WritableValue<String> _writableValue = new WritableValue<String>("", String.class);
      final IObservableValue<String> searchString = _writableValue;
      // A rule is kept when its lowercased name contains the pattern text as a plain substring or
      // matches it as a search pattern; for example, typing "Ord" sets pattern "ord", and
      // "NewOrders" becomes "neworders", which contains "ord", so it stays visible.
      final BiFunction<SearchPattern, RuleMetadata, Boolean> _function = (SearchPattern searchPattern, RuleMetadata rule) -> {
        boolean _xblockexpression = false;
        {
          final String name = rule.getName().toLowerCase();
          // The name is lowercased, as the typed pattern is, before both the substring test and the pattern match.
          _xblockexpression = (name.contains(searchPattern.getPattern()) || searchPattern.matches(name));
        }
        return Boolean.valueOf(_xblockexpression);
      };
      final BiFunction<SearchPattern, RuleMetadata, Boolean> matcher = _function;
      final SearchPatternFilter searchFilter = SearchPatternFilter.filter(RuleMetadata.class, matcher);
      final IChangeListener _function_1 = (ChangeEvent it_1) -> {
        // Lowercasing here matches the lowercased rule name in the matcher, making the search
        // case-insensitive.
        searchFilter.setSearchPattern(searchString.getValue().toLowerCase());
      };
      final IChangeListener patternUpdater = _function_1;
      searchString.addChangeListener(patternUpdater);
      Controls.newComposite(it, ((Procedures.Procedure1<Composite>) (Composite it_1) -> {
        Controls.grabBoth(Controls.fillGridData(it_1));
        Controls.fillGridLayout(it_1);
        Controls.newText(it_1, (SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER), ((Procedures.Procedure1<Text>) (Text it_2) -> {
          Controls.hGrab(Controls.fillHGridData(it_2));
          it_2.setMessage("Search rule...");
          Controls.onModify(it_2, ((Procedures.Procedure2<ModifyEvent, Text>) (ModifyEvent $0, Text $1) -> {
            // Each keystroke updates searchString, which both resets the filter pattern and,
            // through a listener added later, refreshes the table.
            searchString.setValue(it_2.getText());
          }));
        }));
        Controls.newComposite(it_1, ((Procedures.Procedure1<Composite>) (Composite it_2) -> {
          Controls.tableColumnLayout(it_2);
          Controls.grabBoth(Controls.fillGridData(it_2));
          Controls.newTable(it_2, style, ((Procedures.Procedure1<TableViewer>) (TableViewer it_3) -> {
            final ObservableListContentProvider<Object> _observableListContentProvider = new ObservableListContentProvider<Object>();
            it_3.setContentProvider(_observableListContentProvider);
            Controls.styledLabelProvider(it_3, AbstractApiRuleMetadata.class, ((Procedures.Procedure1<ConfigurableLabelProvider<AbstractApiRuleMetadata>>) (ConfigurableLabelProvider<AbstractApiRuleMetadata> it_4) -> {
              final Functions.Function1<AbstractApiRuleMetadata, StyledString> _function_2 = (AbstractApiRuleMetadata it_5) -> {
                StyledString _xblockexpression = null;
                {
                  final StyledString text = new StyledString(it_5.getName());
                  // Suffix shows the kind of filter rule, such as " (http)", so a rule named
                  // "audit" renders as "audit (http)".
                  final String suffix = this.getLabelSuffix(it_5.getFilterRuleMetadata());
                  boolean _isEnabled = it_5.isEnabled();
                  boolean _not = (!_isEnabled);
                  // Disabled rules are grayed out entirely; enabled rules keep a normal name and
                  // only the suffix is gray.
                  if (_not) {
                    text.append(suffix);
                    text.setStyle(0, text.length(), CoderStyler.getGrayStyler());
                  } else {
                    text.append(suffix, CoderStyler.getGrayStyler());
                  }
                  _xblockexpression = text;
                }
                return _xblockexpression;
              };
              it_4.setStyledText(_function_2);
            }));
            ViewerComparator _viewerComparator = new ViewerComparator() {
              @Override
              public int compare(final Viewer viewer, final Object r1, final Object r2) {
                // Sorts rows by name in natural String order (case-sensitive); anything that is
                // not RuleMetadata compares as equal and keeps its relative position.
                return ((((r1 instanceof RuleMetadata) && (r2 instanceof RuleMetadata)) ? ((RuleMetadata)r1).getName().compareTo(((RuleMetadata)r2).getName()) : 0));
              }
            };
            it_3.setComparator(_viewerComparator);
            final TableViewer viewerTable = it_3;
            Controls.newMenu(viewerTable.getTable(), ((Procedures.Procedure1<Menu>) (Menu it_4) -> {
              Controls.newPushItem(it_4, Messages.add(), ((Procedures.Procedure1<MenuItem>) (MenuItem it_5) -> {
                it_5.setImage(CoderUIPlugin.getImage("add"));
                char _charAt = "a".charAt(0);
                // Accelerator is the M3 modifier plus 'a', the same combination the toolbar
                // tooltip shows as "M3+A" and the key listener below handles.
                int _bitwiseOr = (SWT.MOD3 | _charAt);
                it_5.setAccelerator(_bitwiseOr);
                Controls.onSelection(it_5, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_6) -> {
                  this.add();
                }));
              }));
              Controls.newPushItem(it_4, Messages.edit(), ((Procedures.Procedure1<MenuItem>) (MenuItem it_5) -> {
                it_5.setImage(CoderUIPlugin.getImage("edit"));
                it_5.setAccelerator(SWT.F2);
                Controls.onSelection(it_5, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_6) -> {
                  // Edit always acts on the first selected rule only; head of an empty selection
                  // gives null, which edit passes to onEdit as a clear.
                  this.edit(IterableExtensions.<T>head(selection));
                }));
                // The side effect reads selection, so it re-runs on every selection change and
                // keeps the item disabled while nothing is selected.
                ISideEffect.create(Controls.guard(it_5, () -> {
                  boolean _isEmpty = selection.isEmpty();
                  boolean _not = (!_isEmpty);
                  it_5.setEnabled(_not);
                }));
              }));
              Controls.newPushItem(it_4, Messages.delete(), ((Procedures.Procedure1<MenuItem>) (MenuItem it_5) -> {
                it_5.setImage(CoderUIPlugin.getImage("delete"));
                it_5.setAccelerator(SWT.DEL);
                Controls.onSelection(it_5, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_6) -> {
                  this.delete(selection);
                }));
                ISideEffect.create(Controls.guard(it_5, () -> {
                  boolean _isEmpty = selection.isEmpty();
                  boolean _not = (!_isEmpty);
                  it_5.setEnabled(_not);
                }));
              }));
              Controls.newPushItem(it_4, Messages.enable(), ((Procedures.Procedure1<MenuItem>) (MenuItem it_5) -> {
                // Label and action depend only on the first selected rule: if it is disabled the
                // item reads Enable, otherwise Disable.
                ISideEffect.create(Controls.guard(it_5, () -> {
                  boolean _isEmpty = selection.isEmpty();
                  boolean _not = (!_isEmpty);
                  it_5.setEnabled(_not);
                  String _text = null;
                  boolean _canEnable = this.canEnable(selection);
                  if (_canEnable) {
                    _text = Messages.enable();
                  } else {
                    _text = Messages.disable();
                  }
                  it_5.setText(_text);
                }));
                // With a mixed selection such as [disabled A, enabled B] this calls enable, and
                // runEnable skips B, so only A changes.
                Controls.onSelection(it_5, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_6) -> {
                  boolean _canEnable = this.canEnable(selection);
                  if (_canEnable) {
                    this.enable(selection);
                  } else {
                    this.disable(selection);
                  }
                }));
              }));
            }));
            // Key bindings act on key release over the table and duplicate the menu accelerators,
            // so the actions work even without opening the menu.
            Controls.onKeyReleased(viewerTable.getTable(), SWT.MOD3, "a".charAt(0), ((Procedures.Procedure1<KeyEvent>) (KeyEvent it_4) -> {
              this.add();
            }));
            Controls.onKeyReleased(viewerTable.getTable(), 0, SWT.DEL, ((Procedures.Procedure1<KeyEvent>) (KeyEvent it_4) -> {
              this.delete(selection);
            }));
            Controls.onKeyReleased(viewerTable.getTable(), 0, SWT.CR, ((Procedures.Procedure1<KeyEvent>) (KeyEvent it_4) -> {
              this.edit(IterableExtensions.<T>head(selection));
            }));
            Controls.onKeyReleased(viewerTable.getTable(), 0, SWT.F2, ((Procedures.Procedure1<KeyEvent>) (KeyEvent it_4) -> {
              this.edit(IterableExtensions.<T>head(selection));
            }));
            // From here on the table's selection and the selection list stay in sync through the
            // binding context.
            _dataBindingContext.bindMultiSelection(viewerTable, selection);
            // setInput only writes the input value; this listener is what actually hands the new
            // list to the table.
            input.addValueChangeListener(((IValueChangeListener<IObservableList<T>>) (ValueChangeEvent<? extends IObservableList<T>> inputEvent) -> {
              viewerTable.setInput(input.getValue());
            }));
            // Filter is applied on each refresh; the refresh below is triggered by search changes,
            // since setting the pattern alone does not redraw.
            viewerTable.addFilter(searchFilter);
            searchString.addChangeListener(((IChangeListener) (ChangeEvent it_4) -> {
              viewerTable.refresh();
            }));
            // Double-click opens the first selected rule, like Enter and F2.
            viewerTable.addDoubleClickListener(new IDoubleClickListener() {
              @Override
              public void doubleClick(final DoubleClickEvent doubleClick) {
                AbstractRuleTableViewer.this.edit(IterableExtensions.<T>head(selection));
              }
            });
          }));
        }));
      }));
      Controls.newVFlatToolBar(it, ((Procedures.Procedure1<ToolBar>) (ToolBar it_1) -> {
        // Toolbar sits at the top right of the second grid column.
        Controls.topRight(Controls.defaultGridData(it_1));
        CoderStyleUtil.styleFlatButton(it_1);
        Controls.newPushToolItem(it_1, ((Procedures.Procedure1<ToolItem>) (ToolItem it_2) -> {
          it_2.setImage(CoderUIPlugin.getImage("add"));
          String _add = Messages.add();
          String _plus = (_add + " ");
          // Tooltip pairs the action name with the formatted shortcut, matching the menu
          // accelerator.
          String _formatKey = Controls.formatKey("M3+A");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          Controls.onSelection(it_2, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_3) -> {
            this.add();
          }));
        }));
        Controls.newPushToolItem(it_1, ((Procedures.Procedure1<ToolItem>) (ToolItem it_2) -> {
          it_2.setImage(CoderUIPlugin.getImage("edit"));
          String _edit = Messages.edit();
          String _plus = (_edit + " ");
          String _formatKey = Controls.formatKey("F2");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          Controls.onSelection(it_2, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_3) -> {
            this.edit(IterableExtensions.<T>head(selection));
          }));
          // Same guard as the menu: edit is enabled only while a rule is selected.
          ISideEffect.create(Controls.guard(it_2, () -> {
            boolean _isEmpty = selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          }));
        }));
        Controls.newPushToolItem(it_1, ((Procedures.Procedure1<ToolItem>) (ToolItem it_2) -> {
          it_2.setImage(CoderUIPlugin.getImage("delete"));
          String _delete = Messages.delete();
          String _plus = (_delete + " ");
          String _formatKey = Controls.formatKey("Delete");
          String _plus_1 = (_plus + _formatKey);
          it_2.setToolTipText(_plus_1);
          Controls.onSelection(it_2, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_3) -> {
            this.delete(selection);
          }));
          // Delete is likewise enabled only with a non-empty selection.
          ISideEffect.create(Controls.guard(it_2, () -> {
            boolean _isEmpty = selection.isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          }));
        }));
      }));
    }));
    // Control is assigned only after the whole tree is built; jobs and dialogs use it as their
    // owner.
    this.control = _newComposite;
  }
  
  @Override
  public Object getInput() {
    // Returns the list last given to setInput, or null before any input.
    return this.rules;
  }
  
  @Override
  public ISelection getSelection() {
    // Wraps the live selection list in a JFace selection for Viewer clients.
    return new StructuredSelection(this.selection);
  }
  
  @Override
  public void refresh() {
  }
  
  @Override
  public void setInput(final Object input) {
    // Input must be an observable list so that in-place edits from jobs show in the table through
    // the observable content provider.
    if ((!(input instanceof IObservableList))) {
      throw new IllegalArgumentException("input must be of type IObservableList<T>");
    }
    // Stores the list in rules first, then sets input, whose listener feeds the table.
    this.input.setValue((this.rules = ((IObservableList<T>) input)));
  }
  
  @Override
  public void setSelection(final ISelection selection, final boolean reveal) {
    // Selection is applied only when every requested element is already in rules; otherwise the
    // call is ignored. An empty selection always passes and clears the selection. Non-structured
    // selections are ignored, and reveal is not used.
    if ((selection instanceof IStructuredSelection)) {
      final IStructuredSelection structuredSelection = ((IStructuredSelection) selection);
      final List<T> list = structuredSelection.toList();
      boolean _containsAll = this.rules.containsAll(list);
      if (_containsAll) {
        CollectionExtensions2.<T>replace(this.selection, list);
      }
    }
  }
  
  /**
   * Returns a fresh rule to open in the editor; returning null makes add do nothing.
   */
  protected abstract T makeNewRule();
  
  /**
   * Returns a copy of rule with the given enabled flag; runEnable and runDisable save it and then
   * replace the old rule in the table.
   */
  protected abstract T makeEnableRule(final T rule, final boolean enable);
  
  /**
   * Removes rules by name; called from the delete job with the names of the confirmed rules.
   */
  protected abstract void deleteRulesByName(final List<String> names);
  
  /**
   * Persists a rule; its return value is not used by this class.
   */
  protected abstract T save(final T rule);
  
  /**
   * Decides from the first rule only: true when the list is non-empty and that rule is disabled,
   * false for an empty list.
   */
  protected boolean canEnable(final List<T> rules) {
    return (((!rules.isEmpty()) && (!IterableExtensions.<T>head(rules).isEnabled())) ? true : false);
  }
  
  /**
   * Counterpart of canEnable: true when the first rule is enabled.
   */
  protected boolean canDisable(final List<T> rules) {
    return (((!rules.isEmpty()) && IterableExtensions.<T>head(rules).isEnabled()) ? true : false);
  }
  
  /**
   * Does nothing for an empty list or when the user cancels the confirmation dialog.
   */
  public void delete(final List<T> rules) {
    if ((!rules.isEmpty())) {
      boolean _openConfirm = MessageDialog.openConfirm(this.control.getShell(), IntegrateMessages.deleteRulesTitle(), IntegrateMessages.integrateRuleDeleteRules());
      if (_openConfirm) {
        // The list is copied before the job starts, because the caller may pass the live selection
        // list, which can change while the job runs.
        final List<T> immutableRules = ImmutableList.<T>copyOf(rules);
        final Procedures.Procedure1<CoderUIJobBuilder<List<T>>> _function = (CoderUIJobBuilder<List<T>> it) -> {
          it.setControl(this.control);
          // Delete, enable and disable jobs each get a MutexSchedulingRule built on this viewer.
          MutexSchedulingRule _mutexSchedulingRule = new MutexSchedulingRule(this);
          it.setRule(_mutexSchedulingRule);
          // Gets the list that deleteRules returned, removes those rules from the table's list,
          // and clears the editor if it was showing one of them.
          final Procedures.Procedure2<IProgressMonitor, List<T>> _function_1 = (IProgressMonitor monitor, List<T> removed) -> {
            Iterables.removeAll(this.rules, removed);
            boolean _contains = removed.contains(this.lastEditedRule);
            if (_contains) {
              this.edit(null);
            }
          };
          it.onComplete(_function_1);
          final Functions.Function1<IProgressMonitor, List<T>> _function_2 = (IProgressMonitor monitor) -> {
            // deleteRules passes the names to the subclass hook and hands the same list on to
            // onComplete.
            return this.deleteRules(immutableRules);
          };
          it.runSync(_function_2);
        };
        CoderUIJobBuilder.createJob(IntegrateMessages.deletingRules(), _function);
      }
    }
  }
  
  /**
   * Opens rule through onEdit, selects it in the table (or clears the selection for null) and
   * remembers it as lastEditedRule; returns rule, or null when no onEdit is set, in which case
   * nothing else happens.
   */
  public T edit(final T rule) {
    T _xifexpression = null;
    if ((this.onEdit != null)) {
      T _xblockexpression = null;
      {
        this.onEdit.apply(rule);
        StructuredSelection _xifexpression_1 = null;
        if ((rule != null)) {
          _xifexpression_1 = new StructuredSelection(rule);
        } else {
          _xifexpression_1 = StructuredSelection.EMPTY;
        }
        // Viewer's one-argument setSelection goes through the override above, so a rule not in
        // rules is edited but not selected.
        this.setSelection(_xifexpression_1);
        this.lastEditedRule = rule;
        _xblockexpression = rule;
      }
      _xifexpression = _xblockexpression;
    }
    return _xifexpression;
  }
  
  public void enable(final List<T> rules) {
    // Copied for the same reason as in delete: the live selection may change while the job runs.
    final List<T> immutableRules = ImmutableList.<T>copyOf(rules);
    final Procedures.Procedure1<CoderUIJobBuilder<Map<T, T>>> _function = (CoderUIJobBuilder<Map<T, T>> it) -> {
      it.setControl(this.control);
      MutexSchedulingRule _mutexSchedulingRule = new MutexSchedulingRule(this);
      it.setRule(_mutexSchedulingRule);
      // Gets the old-to-new map from runEnable and swaps each old rule for its new copy at the
      // same index, so sorting and selection see the replacement.
      final Procedures.Procedure2<IProgressMonitor, Map<T, T>> _function_1 = (IProgressMonitor monitor, Map<T, T> diffRules) -> {
        final BiConsumer<T, T> replaceRule = (T oldRule, T newRule) -> {
          final int index = this.rules.indexOf(oldRule);
          this.rules.set(index, newRule);
          // If the replaced rule is open in the editor, the editor is switched to the new copy so
          // it does not keep showing the stale one.
          boolean _equal = com.google.common.base.Objects.equal(this.lastEditedRule, oldRule);
          if (_equal) {
            this.edit(newRule);
          }
        };
        diffRules.forEach(replaceRule);
      };
      it.onComplete(_function_1);
      final Functions.Function1<IProgressMonitor, Map<T, T>> _function_2 = (IProgressMonitor monitor) -> {
        return this.runEnable(immutableRules);
      };
      it.runSync(_function_2);
    };
    CoderUIJobBuilder.createJob(IntegrateMessages.enablingRules(), _function);
  }
  
  /**
   * Same flow as enable, but uses runDisable and its own job title.
   */
  public void disable(final List<T> rules) {
    final List<T> immutableRules = ImmutableList.<T>copyOf(rules);
    final Procedures.Procedure1<CoderUIJobBuilder<Map<T, T>>> _function = (CoderUIJobBuilder<Map<T, T>> it) -> {
      it.setControl(this.control);
      MutexSchedulingRule _mutexSchedulingRule = new MutexSchedulingRule(this);
      it.setRule(_mutexSchedulingRule);
      final Procedures.Procedure2<IProgressMonitor, Map<T, T>> _function_1 = (IProgressMonitor monitor, Map<T, T> diffRules) -> {
        final BiConsumer<T, T> replaceRule = (T oldRule, T newRule) -> {
          final int index = this.rules.indexOf(oldRule);
          this.rules.set(index, newRule);
          boolean _equal = com.google.common.base.Objects.equal(this.lastEditedRule, oldRule);
          if (_equal) {
            this.edit(newRule);
          }
        };
        diffRules.forEach(replaceRule);
      };
      it.onComplete(_function_1);
      final Functions.Function1<IProgressMonitor, Map<T, T>> _function_2 = (IProgressMonitor monitor) -> {
        return this.runDisable(immutableRules);
      };
      it.runSync(_function_2);
    };
    CoderUIJobBuilder.createJob(IntegrateMessages.disablingRules(), _function);
  }
  
  /**
   * Creates a rule through the subclass and opens it for editing; the new rule is not added to
   * rules here.
   */
  public void add() {
    final T newRule = this.makeNewRule();
    if ((newRule != null)) {
      this.edit(newRule);
    }
  }
  
  /**
   * Turns the rules into their names, for example [ruleA, ruleB] into ["ruleA", "ruleB"], before
   * calling the subclass delete.
   */
  private List<T> deleteRules(final List<T> rules) {
    List<T> _xblockexpression = null;
    {
      List<String> _map = ListExtensions.<T, String>map(rules, (T it) -> {
        return it.getName();
      });
      this.deleteRulesByName(IterableExtensions.<String>toList(_map));
      _xblockexpression = rules;
    }
    return _xblockexpression;
  }
  
  /**
   * Builds a map from each originally disabled rule to its enabled copy; rules that are already
   * enabled, that fail, or for which makeEnableRule returns null are left out, so the table keeps
   * their old entries.
   */
  private HashMap<T, T> runEnable(final List<T> rules) {
    HashMap<T, T> _xblockexpression = null;
    {
      final HashMap<T, T> diffRules = CollectionLiterals.<T, T>newHashMap();
      final Consumer<T> _function = (T rule) -> {
        try {
          // The => operator runs save on the new copy and then yields that copy itself, not what
          // save returns.
          final T _doubleArrow = ObjectExtensions.<T>operator_doubleArrow(this.makeEnableRule(rule, true), 
            (T it) -> {
              this.save(it);
            });
          final T newRule = _doubleArrow;
          if ((newRule != null)) {
            diffRules.put(rule, newRule);
          }
        } catch (final Throwable _t) {
          if (_t instanceof Throwable) {
            final Throwable e = (Throwable)_t;
            // The failed rule is reported and left as it is; the other rules go on.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e), (StatusManager.LOG | StatusManager.SHOW));
          } else {
            throw Exceptions.sneakyThrow(_t);
          }
        }
      };
      // reject drops the already enabled rules, so only disabled ones are processed.
      IterableExtensions.<T>toList(IterableExtensions.<T>reject(rules, ((Functions.Function1<T, Boolean>) (T it) -> {
        return Boolean.valueOf(it.isEnabled());
      }))).forEach(_function);
      _xblockexpression = diffRules;
    }
    return _xblockexpression;
  }
  
  /**
   * Mirror of runEnable: only enabled rules are passed through makeEnableRule(rule, false), and
   * failures are reported the same way.
   */
  private HashMap<T, T> runDisable(final List<T> rules) {
    HashMap<T, T> _xblockexpression = null;
    {
      final HashMap<T, T> diffRules = CollectionLiterals.<T, T>newHashMap();
      final Consumer<T> _function = (T rule) -> {
        try {
          final T _doubleArrow = ObjectExtensions.<T>operator_doubleArrow(this.makeEnableRule(rule, false), 
            (T it) -> {
              this.save(it);
            });
          final T newRule = _doubleArrow;
          if ((newRule != null)) {
            diffRules.put(rule, newRule);
          }
        } catch (final Throwable _t) {
          if (_t instanceof Throwable) {
            final Throwable e = (Throwable)_t;
            // The failed rule is reported and left as it is; the other rules go on.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e), (StatusManager.LOG | StatusManager.SHOW));
          } else {
            throw Exceptions.sneakyThrow(_t);
          }
        }
      };
      // filter keeps only enabled rules, the opposite of runEnable's reject.
      IterableExtensions.<T>toList(IterableExtensions.<T>filter(rules, ((Functions.Function1<T, Boolean>) (T it) -> {
        return Boolean.valueOf(it.isEnabled());
      }))).forEach(_function);
      _xblockexpression = diffRules;
    }
    return _xblockexpression;
  }
  
  /**
   * Chooses the label suffix from the filter rule's type: endpoint rules are checked first, then
   * HTTP rules; any other type, or null, gives an empty suffix.
   */
  private String getLabelSuffix(final FilterRuleMetadata filterRule) {
    String _switchResult = null;
    boolean _matched = false;
    if (filterRule instanceof EndpointFilterRuleMetadata) {
      _matched=true;
      _switchResult = " (endpoint)";
    }
    if (!_matched) {
      if (filterRule instanceof HttpFilterRuleMetadata) {
        _matched=true;
        _switchResult = " (http)";
      }
    }
    if (!_matched) {
      _switchResult = "";
    }
    return _switchResult;
  }
  
  /**
   * Set this before the user acts; until then edit and add do nothing visible.
   */
  public void setOnEdit(final Procedures.Procedure1<? super T> onEdit) {
    this.onEdit = onEdit;
  }
  
  @Pure
  public Control getControl() {
    return this.control;
  }
}
