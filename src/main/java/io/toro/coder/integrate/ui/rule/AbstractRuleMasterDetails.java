/*
 * Builds a horizontal split pane with a rule table on the left and a detail area on the right; the
 * detail area shows a placeholder label until a rule is edited, then shows the subclass's rule
 * viewer. Subclasses supply the table and the viewer through the two factory methods, both called
 * during construction. Edit requests go through fireEdit to every registered edit listener, and
 * one of those listeners switches the detail area according to whether the rule is null. The
 * viewer's dirty flag is copied into this class's dirty value, and changes to lastEditedRule are
 * pushed into the table.
 */
package io.toro.coder.integrate.ui.rule;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.control.layout.StackLayout;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.monitor.AbstractApiRuleMetadata;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public abstract class AbstractRuleMasterDetails<T extends AbstractApiRuleMetadata> {
  @Extension
  protected final IntegrateInstanceManager instanceManager;
  
  protected final IntegrateInstance integrateInstance;
  
  protected final IntegratePackageManager packageManager;
  
  @Accessors(AccessorType.PUBLIC_GETTER)
  protected final IObservableList<T> rules = new WritableList();
  
  @Accessors(AccessorType.PUBLIC_GETTER)
  protected final IObservableValue<Boolean> dirty = new WritableValue(Boolean.valueOf(false), Boolean.class);
  
  /**
   * Called in insertion order by fireEdit; the constructor adds the listener that switches the
   * detail stack, so anything added later runs after the stack has already changed.
   */
  protected final List<Procedure1<? super T>> editListeners = new LinkedList<Procedure1<? super T>>();
  
  /**
   * A listener added in the constructor copies each new value into the table's own lastEditedRule
   * field, so the table must exist before this value changes.
   */
  protected IObservableValue<T> lastEditedRule = new WritableValue();
  
  @Accessors(AccessorType.PUBLIC_GETTER)
  protected Control control;
  
  private AbstractRuleViewer<T> ruleViewer;
  
  private AbstractRuleTableViewer<T> ruleTable;
  
  /**
   * createRuleTable and createViewer are called from inside this constructor, before any subclass
   * field initializer or constructor body has run, so implementations must not rely on subclass
   * fields.
   */
  public AbstractRuleMasterDetails(final Composite parent, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager) {
    this.instanceManager = instanceManager;
    this.integrateInstance = integrateInstance;
    this.packageManager = packageManager;
    final Procedure1<SashForm> _function = (SashForm p) -> {
      Controls.grabBoth(Controls.fillGridData(p));
      // Created before the detail composite so it becomes the left child of the sash.
      this.ruleTable = this.createRuleTable(p, (((SWT.MULTI | SWT.H_SCROLL) | SWT.V_SCROLL) | SWT.BORDER));
      final IValueChangeListener<T> _function_1 = (ValueChangeEvent<? extends T> it) -> {
        this.ruleTable.lastEditedRule = it.diff.getNewValue();
      };
      this.lastEditedRule.addValueChangeListener(_function_1);
      final Procedure1<Composite> _function_2 = (Composite p_1) -> {
        // Keyed by Boolean: false holds the placeholder label and true holds the rule viewer,
        // which lets an edit listener pick the page directly from "rule is not null".
        final StackLayout<Boolean> stackLayout = new StackLayout<Boolean>(p_1);
        p_1.setLayout(stackLayout);
        final Procedure1<Composite> _function_3 = (Composite c) -> {
          Controls.fillGridLayout(c);
          stackLayout.put(Boolean.valueOf(false), c);
          Control _center = Controls.center(Controls.defaultGridData(Controls.newLabel(c, IntegrateMessages.integrateRuleEditToView())));
          Controls.grabBoth(_center);
        };
        Controls.newComposite(p_1, _function_3);
        final Procedure1<T> _function_4 = (T it) -> {
          // A null rule brings back the placeholder and any non-null rule shows the viewer.
          stackLayout.setTopControl((it != null));
        };
        this.editListeners.add(_function_4);
        this.ruleViewer = this.createViewer(p_1);
        final IValueChangeListener<Boolean> _function_5 = (ValueChangeEvent<? extends Boolean> it) -> {
          this.dirty.setValue(it.diff.getNewValue());
        };
        // Mirrors the viewer's unsaved-changes state so callers can watch getDirty without
        // reaching into the viewer.
        this.ruleViewer.dirty.addValueChangeListener(_function_5);
        stackLayout.put(Boolean.valueOf(true), this.ruleViewer.getControl());
        // Starts on the placeholder, since nothing has been edited yet.
        stackLayout.setTopControl(Boolean.valueOf(false));
      };
      Controls.newComposite(p, _function_2);
      // Weights follow child creation order, so the table gets 3 of 10 parts of the width and the
      // detail area gets 7.
      p.setWeights(new int[] { 3, 7 });
    };
    final SashForm root = Controls.newHSash(parent, _function);
    this.control = root;
  }
  
  protected abstract AbstractRuleViewer<T> createViewer(final Composite parent);
  
  protected abstract AbstractRuleTableViewer<T> createRuleTable(final Composite parent, final int style);
  
  protected void fireEdit(final T rule) {
    final Consumer<Procedure1<? super T>> _function = (Procedure1<? super T> it) -> {
      it.apply(rule);
    };
    this.editListeners.forEach(_function);
  }
  
  public void save() {
    // Relies on ruleViewer, which the constructor sets, so this works on any fully constructed
    // instance.
    this.ruleViewer.save();
  }
  
  /**
   * A rule that is not in the rules list is ignored entirely: the table selection is left as it is
   * and no edit listener is called.
   */
  public void selectAndEdit(final T rule) {
    final boolean contains = this.rules.contains(rule);
    if (contains) {
      final StructuredSelection selection = new StructuredSelection(rule);
      this.ruleTable.setSelection(selection);
      this.fireEdit(rule);
    }
  }
  
  @Pure
  public IObservableList<T> getRules() {
    return this.rules;
  }
  
  @Pure
  public IObservableValue<Boolean> getDirty() {
    return this.dirty;
  }
  
  @Pure
  public Control getControl() {
    return this.control;
  }
}
