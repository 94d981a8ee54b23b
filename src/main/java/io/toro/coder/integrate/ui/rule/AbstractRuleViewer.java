/*
 * Builds an editor panel for one monitoring API rule by binding its name, description, enabled
 * flag, priority, callback service and filter settings to observable values that the widgets edit.
 * setInput copies a rule into those observables, and getConfiguredInput with getFilterRule
 * rebuilds a rule from them through builders. Subclasses supply the concrete builder, a service
 * group for the picker and extra filter controls. A delayed listener on the binding context's
 * validation status calls handleChanged, which compares the rebuilt rule with the input to set the
 * dirty flag. That flag, together with validation, enables Revert and Save, and save hands the
 * original and the rebuilt rule to the onSave callback.
 */
package io.toro.coder.integrate.ui.rule;

import com.google.common.collect.Iterables;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.endpoint.EndpointNameViewer;
import io.toro.coder.integrate.ui.endpoint.EndpointTypeViewer;
import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServicePickerDialog;
import io.toro.coder.integrate.ui.usermanager.PermissionViewer;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.control.StringTableViewer;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.databind.ValidationStatusProviderQuickOutlineAdapter;
import io.toro.coder.ui.databind.ValidationStatusUtil;
import io.toro.coder.ui.databind.ValidationStatusViewer;
import io.toro.coder.ui.outline.QuickContentOutlineAdapter;
import io.toro.coder.ui.outline.QuickContentOutlinePopup;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.monitor.AbstractApiRuleMetadata;
import io.toro.martini.monitor.EndpointFilterRuleMetadata;
import io.toro.martini.monitor.FilterRuleMetadata;
import io.toro.martini.monitor.GenericFilterMetadata;
import io.toro.martini.monitor.HttpFilterRuleMetadata;
import io.toro.martini.monitor.UserFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.Observables;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public abstract class AbstractRuleViewer<T extends AbstractApiRuleMetadata> {
  /**
   * Kind of filter being edited. getFilterRule uses it to pick the filter metadata builder, and
   * createFilters uses it to show only the controls tagged with the same constant. GENERIC adds no
   * criteria beyond packages, services and users.
   */
  public enum RuleFilter {
    GENERIC,
    ENDPOINT,
    HTTP;
  }
  
  /**
   * Owns every widget binding and validator registered below and aggregates their status. The Save
   * button treats a null aggregated status value as the only state in which saving is allowed.
   */
  @Extension
  protected final DataBindingContext dataBinding = new DataBindingContext();
  
  /**
   * Editable copies of the input rule's plain fields. setInput fills them from the rule, the
   * widgets write to them, and getConfiguredInput reads them back into a new rule, so each field
   * listed here must be handled in both places.
   */
  protected final IObservableValue<String> name = new WritableValue("", String.class);
  
  protected final IObservableValue<String> description = new WritableValue("", String.class);
  
  protected final IObservableValue<Boolean> enabled = new WritableValue(Boolean.valueOf(false), Boolean.class);
  
  protected final IObservableValue<Integer> priority = new WritableValue(Integer.valueOf(0), Integer.class);
  
  /**
   * The three user-filter flags are driven by radio buttons. setUserType sets exactly one of them
   * for each UserFilter constant. getUserType reads only anonymousUser and integrateUser and falls
   * back to EVERYONE, so this flag's own value is never read when a rule is rebuilt.
   */
  protected final IObservableValue<Boolean> everyone = new WritableValue(Boolean.valueOf(true), Boolean.class);
  
  protected final IObservableValue<Boolean> anonymousUser = new WritableValue(Boolean.valueOf(false), Boolean.class);
  
  protected final IObservableValue<Boolean> integrateUser = new WritableValue(Boolean.valueOf(false), Boolean.class);
  
  protected final IObservableValue<String> callbackService = new WritableValue("", String.class);
  
  /**
   * Lists shared with the package and service viewers. getFilterRule turns them into sets, so
   * duplicate entries collapse and list order is not kept in the rebuilt rule.
   */
  protected final IObservableList<String> packages = new WritableList();
  
  protected final IObservableList<String> services = new WritableList();
  
  /**
   * Endpoint names and types are read by getFilterRule only when ruleFilter is ENDPOINT. Values
   * left in them after switching to another kind are ignored when the rule is rebuilt, but they
   * remain in the lists.
   */
  protected final IObservableList<String> endpointNames = new WritableList();
  
  protected final IObservableList<String> endpointTypes = new WritableList();
  
  /**
   * URL patterns are read by getFilterRule only when ruleFilter is HTTP.
   */
  protected final IObservableList<String> urlPatterns = new WritableList();
  
  @Accessors(AccessorType.PUBLIC_GETTER)
  protected final IObservableValue<RuleFilter> ruleFilter = new WritableValue(RuleFilter.GENERIC, RuleFilter.class);
  
  /**
   * Watched user and group names, edited through the permission viewer's tables.
   */
  protected final IObservableList<String> users = new WritableList();
  
  protected final IObservableList<String> userGroups = new WritableList();
  
  @Accessors(AccessorType.PUBLIC_GETTER)
  protected final IObservableValue<Boolean> dirty = new WritableValue(Boolean.valueOf(false), Boolean.class);
  
  /**
   * Rule last passed to setInput. It is null until then, so the reset menus, the title and the
   * name validator all handle a missing input. Revert re-applies this value.
   */
  protected IObservableValue<T> input = new WritableValue();
  
  /**
   * Used to open the permission viewer for the instance.
   */
  @Extension
  protected final IntegrateInstanceManager integrateInstanceManager;
  
  /**
   * Lists the packages of the instance, by its name, for endpoint lookups and package validation.
   */
  @Extension
  protected final IntegratePackageManager packageManager;
  
  /**
   * Instance whose name scopes package lookups, service editing and service selection.
   */
  protected final IntegrateInstance integrateInstance;
  
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Procedures.Procedure2<? super T, ? super T> onSave;
  
  @Accessors(AccessorType.PUBLIC_SETTER)
  private List<T> rules = CollectionLiterals.<T>newArrayList();
  
  /**
   * Root composite created by the constructor and returned by getControl.
   */
  private Control control;
  
  /**
   * Requires non-null instance and managers, runs init, and then builds a three-column header of
   * title, validation status and toolbar, a separator, and a scrolled five-column form.
   * createView, createFilters and the subclass hooks run inside this constructor, before any
   * subclass field initializers, so overrides must not depend on subclass fields.
   */
  public AbstractRuleViewer(final Composite parent, final String title, final IntegrateInstance integrateInstance, final IntegrateInstanceManager instanceManager, final IntegratePackageManager packageManager) {
    this.integrateInstance = Objects.<IntegrateInstance>requireNonNull(integrateInstance, "null integrateInstance");
    this.integrateInstanceManager = Objects.<IntegrateInstanceManager>requireNonNull(instanceManager, "null instanceManager");
    this.packageManager = Objects.<IntegratePackageManager>requireNonNull(packageManager, "null packageManager");
    this.init();
    final Procedures.Procedure1<Composite> _function = (Composite it) -> {
      Controls.noSpacing(Controls.fillGridLayout(it, 3));
      final Procedures.Procedure1<Label> _function_1 = (Label it_1) -> {
        it_1.setFont(JFaceResources.getHeaderFont());
        // The title shows the stored input's name, not the edited name field, so it changes only
        // when setInput replaces the input. For example, title "Rule" with input "audit" shows
        // "Rule - audit", and with no input it shows "Rule - ".
        final Runnable _function_2 = () -> {
          T _value = this.input.getValue();
          String _name = null;
          if (_value!=null) {
            _name=_value.getName();
          }
          final String ruleName = StringUtils.defaultIfBlank(_name, "");
          StringConcatenation _builder = new StringConcatenation();
          _builder.append(title);
          _builder.append(" - ");
          _builder.append(ruleName);
          it_1.setText(_builder.toString());
          // Text length changes with the rule name, so the layout is requested again to resize the
          // label.
          it_1.requestLayout();
        };
        // The side effect re-runs whenever an observable it reads, here the input, changes.
        ISideEffect.create(Controls.guard(it_1, _function_2));
      };
      Controls.newLabel(it, "", _function_1);
      final ValidationStatusViewer statusViewer = ValidationStatusViewer.newStatusViewer(it, this.dataBinding);
      final Procedures.Procedure1<ValidationStatusViewer> _function_2 = (ValidationStatusViewer it_1) -> {
        Controls.hGrab(Controls.fillHGridData(it_1.getControl()));
      };
      ObjectExtensions.<ValidationStatusViewer>operator_doubleArrow(statusViewer, _function_2);
      // Header layout is three columns: title, status viewer that grabs the spare width, and the
      // toolbar composite on the right.
      this.createToolBar(it);
      final Procedures.Procedure1<Label> _function_3 = (Label it_1) -> {
        Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it_1)), 3);
      };
      Controls.newLabel(it, "", (SWT.SEPARATOR | SWT.HORIZONTAL), _function_3);
      final Functions.Function1<ScrolledComposite, Control> _function_4 = (ScrolledComposite it_1) -> {
        // The scrolled area spans all three header columns and takes the remaining height, with a
        // 400-pixel starting minimum.
        Controls.hSpan(Controls.grabBoth(Controls.fillGridData(it_1)), 3);
        it_1.setExpandHorizontal(true);
        it_1.setExpandVertical(true);
        it_1.setMinHeight(400);
        final ScrolledComposite scroll = it_1;
        final Procedures.Procedure1<Composite> _function_5 = (Composite composite) -> {
          // The form grid has five columns. Most rows use a label plus one control spanning four
          // columns, and the callback-service row fills the five cells with a text field, toolbar,
          // Choose and Clear.
          Controls.defaultGridLayout(composite, 5);
          Controls.hGrab(Controls.fillHGridData(composite));
          this.createView(composite);
          this.createFilters(composite);
          final Runnable _function_6 = () -> {
            // Reading ruleFilter makes this side effect depend on it, so the inner form is laid
            // out again whenever the filter kind changes and controls are shown or hidden.
            RuleFilter _value = this.ruleFilter.getValue();
            boolean _notEquals = (_value != null);
            if (_notEquals) {
              Forms.updateLayout(composite);
            }
          };
          ISideEffect.create(Controls.guard(composite, _function_6));
          // Replaces the 400-pixel minimum with the form's preferred height, computed after
          // createView and createFilters have added all rows. Vertical scrolling therefore starts
          // once the viewport is shorter than the whole form.
          scroll.setMinHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        };
        return Controls.newComposite(it_1, _function_5);
      };
      Controls.newScrolledComposite(it, _function_4);
    };
    this.control = Controls.newComposite(parent, _function);
    final IValueChangeListener<ValidationStatusProvider> validationListener = (ValueChangeEvent<? extends ValidationStatusProvider> it) -> {
      this.handleChanged();
    };
    // The delayed observable reports a validation-status change only after it has stayed unchanged
    // for 500 ms, so rapid typing triggers one dirty recomputation instead of one per keystroke.
    IObservableValue<ValidationStatusProvider> _delayedValue = Observables.<ValidationStatusProvider>observeDelayedValue(500, this.dataBinding.getValidationStatus());
    _delayedValue.addValueChangeListener(validationListener);
    // Computes the status once now that every binding and validator has been registered, so the
    // status viewer and Save button start in the right state.
    this.dataBinding.refreshValidationStatus();
  }
  
  /**
   * Loads a rule into the editor. dirty is cleared first, and input is stored before the fields so
   * that side effects reading input, such as the title and the name focus, see the new rule. A
   * null rule throws after dirty is cleared but before any field changes. Revert calls this with
   * the current input to restore every field.
   */
  public void setInput(final T rule) {
    this.setDirty(false);
    this.input.setValue(Objects.<T>requireNonNull(rule, "null input"));
    this.name.setValue(rule.getName());
    this.description.setValue(rule.getDescription());
    this.enabled.setValue(Boolean.valueOf(rule.isEnabled()));
    this.priority.setValue(Integer.valueOf(rule.getPriority()));
    this.callbackService.setValue(rule.getInvokeService());
    // Replaces all filter lists and selects the filter kind from the metadata's runtime type.
    this.setFilterRule(rule.getFilterRuleMetadata());
  }
  
  public T getInput() {
    return this.input.getValue();
  }
  
  /**
   * Rebuilds a rule from the edited values on the subclass's builder. The id always comes from the
   * stored input, so input must be non-null, and handleChanged and save both check this. The name
   * is not set here, so it has to come from the builder returned by getConfiguredBuilder. The cast
   * to T depends on that builder producing T.
   */
  protected T getConfiguredInput() {
    AbstractApiRuleMetadata.Builder<?> _configuredBuilder = this.getConfiguredBuilder();
    final Procedures.Procedure1<AbstractApiRuleMetadata.Builder<?>> _function = (AbstractApiRuleMetadata.Builder<?> it) -> {
      it.id(this.input.getValue().getId());
      // A blank description is stored as null. For example, "   " becomes null, while "x" stays
      // "x".
      it.description(StringUtils.defaultIfBlank(this.description.getValue(), null));
      it.priority((this.priority.getValue()).intValue());
      it.invokeService(this.callbackService.getValue());
      it.filterRuleMetadata(this.getFilterRule());
      final Boolean isEnabled = this.enabled.getValue();
      // The enabled state is applied through the builder's enable or disable call.
      if ((isEnabled).booleanValue()) {
        it.enable();
      } else {
        it.disable();
      }
    };
    final AbstractApiRuleMetadata.Builder<?> builder = ObjectExtensions.<AbstractApiRuleMetadata.Builder<?>>operator_doubleArrow(_configuredBuilder, _function);
    AbstractApiRuleMetadata _build = builder.build();
    return ((T) _build);
  }
  
  /**
   * Must return a builder of the same rule type as T with the subclass-specific fields already
   * set. getConfiguredInput then adds the common fields and builds.
   */
  protected abstract AbstractApiRuleMetadata.Builder<?> getConfiguredBuilder();
  
  /**
   * Hook that runs in the constructor after the fields are set and before any widgets are created.
   * It does nothing by default.
   */
  protected void init() {
  }
  
  /**
   * Describes the service group offered by the Choose dialog. Its package name prefixes the
   * selected service.
   */
  protected abstract ServiceGroupDescriptor makeServiceGroupDescriptor();
  
  /**
   * Adds a three-column composite on the right of the header with Revert, Save and a search action
   * that lists validation problems.
   */
  protected void createToolBar(final Composite parent) {
    final Procedures.Procedure1<Composite> _function = (Composite toolBar) -> {
      Controls.noSpacing(Controls.fillGridLayout(toolBar, 3));
      Controls.rightCenter(Controls.defaultGridData(toolBar));
      final Shell shell = toolBar.getShell();
      final Procedures.Procedure1<Button> _function_1 = (Button it) -> {
        it.setToolTipText(Messages.revertAllTooltip());
        final Procedures.Procedure1<SelectionEvent> _function_2 = (SelectionEvent it_1) -> {
          // Revert asks for confirmation and then reloads the stored input, discarding every edit
          // at once.
          final boolean confirmed = MessageDialog.openConfirm(shell, Messages.revertAllTitle(), Messages.revertAll());
          if (confirmed) {
            this.setInput(this.input.getValue());
          }
        };
        Controls.onSelection(it, _function_2);
        final Runnable _function_3 = () -> {
          // Revert is enabled only while dirty is true.
          it.setEnabled((this.dirty.getValue()).booleanValue());
        };
        ISideEffect.create(Controls.guard(it, _function_3));
      };
      Controls.newPushButton(toolBar, Messages.revert(), _function_1);
      final Procedures.Procedure1<Button> _function_2 = (Button it) -> {
        String _save = Messages.save();
        String _plus = (_save + " ");
        // The tooltip advertises M1+S, formatted for the platform. This class only handles the
        // button click.
        String _plus_1 = (_plus + Controls.formatKey("M1+S"));
        it.setToolTipText(_plus_1);
        final Procedures.Procedure1<SelectionEvent> _function_3 = (SelectionEvent it_1) -> {
          this.save();
        };
        Controls.onSelection(it, _function_3);
        final Runnable _function_4 = () -> {
          // Save requires unsaved changes and a null aggregated validation status.
          it.setEnabled((((this.dirty.getValue()).booleanValue() && (this.dataBinding.getValidationStatus().getValue() == null)) ? true : false));
        };
        ISideEffect.create(Controls.guard(it, _function_4));
      };
      Controls.newPushButton(toolBar, Messages.save(), _function_2);
      final Procedures.Procedure1<ToolBarManager> _function_3 = (ToolBarManager it) -> {
        final Procedures.Procedure1<ActionUtil.ActionBuilder> _function_4 = (ActionUtil.ActionBuilder action) -> {
          action.setImage(CoderUIPlugin.getImageDescriptor("codesearch"));
          // The adapter is built once over this list. Each run refills the same list in place so
          // the outline shows the current providers.
          final ArrayList<ValidationStatusProvider> filteredValidationStatusProviders = CollectionLiterals.<ValidationStatusProvider>newArrayList();
          final ValidationStatusProviderQuickOutlineAdapter contentOutlineAdapter = new ValidationStatusProviderQuickOutlineAdapter(filteredValidationStatusProviders);
          final Runnable _function_5 = () -> {
            final Functions.Function1<ValidationStatusProvider, Boolean> _function_6 = (ValidationStatusProvider it_1) -> {
              final Control it_2 = ValidationStatusUtil.getControl(it_1);
              // Only providers whose control exists and is visible are listed, so problems in
              // hidden filter sections, such as endpoint rows while HTTP is selected, do not
              // appear.
              return Boolean.valueOf((((it_2 != null) && it_2.isVisible()) ? true : false));
            };
            final Iterable<ValidationStatusProvider> _filter = IterableExtensions.<ValidationStatusProvider>filter(this.dataBinding.getValidationStatusProviders(), _function_6);
            final List<ValidationStatusProvider> _list = IterableExtensions.<ValidationStatusProvider>toList(_filter);
            CollectionExtensions2.replace(filteredValidationStatusProviders, _list);
            this.openQuickOutline(shell, contentOutlineAdapter);
          };
          action.onRun(_function_5);
        };
        Forms.newPushAction(it, "", _function_4);
      };
      Forms.newToolBar(toolBar, _function_3);
    };
    Controls.newComposite(parent, _function);
  }
  
  /**
   * Copies the common lists and the user type, then fills the kind-specific lists from the
   * matching metadata subclass and selects that kind. The kind-specific lists are cleared first so
   * that a previous rule's endpoints or patterns do not survive a switch to another kind. Metadata
   * that is neither endpoint nor HTTP selects GENERIC, and null metadata throws at the first line.
   */
  protected void setFilterRule(final FilterRuleMetadata metadata) {
    CollectionExtensions2.replace(this.packages, metadata.getWatchedPackages());
    CollectionExtensions2.replace(this.services, metadata.getWatchedServices());
    CollectionExtensions2.replace(this.users, metadata.getWatchedUsers());
    CollectionExtensions2.replace(this.userGroups, metadata.getWatchedUserGroups());
    this.setUserType(metadata.getUserFilter());
    this.endpointNames.clear();
    this.endpointTypes.clear();
    this.urlPatterns.clear();
    boolean matched = false;
    if (metadata instanceof EndpointFilterRuleMetadata) {
      matched = true;
      final EndpointFilterRuleMetadata endpointFilterRule = ((EndpointFilterRuleMetadata) metadata);
      final Set<String> watchedEndpointNames = endpointFilterRule.getWatchedEndpointNames();
      Iterables.<String>addAll(this.endpointNames, watchedEndpointNames);
      final Set<String> watchedEndpointTypes = endpointFilterRule.getWatchedEndpointTypes();
      Iterables.<String>addAll(this.endpointTypes, watchedEndpointTypes);
      this.ruleFilter.setValue(RuleFilter.ENDPOINT);
    }
    // Endpoint metadata is checked first. HTTP is tried only if that check failed, and GENERIC is
    // used only if both failed.
    if ((!matched)) {
      if (metadata instanceof HttpFilterRuleMetadata) {
        matched = true;
        final HttpFilterRuleMetadata httpFilterRule = ((HttpFilterRuleMetadata) metadata);
        final Set<String> watchedUrlPatterns = httpFilterRule.getWatchedUrlPatterns();
        Iterables.<String>addAll(this.urlPatterns, watchedUrlPatterns);
        this.ruleFilter.setValue(RuleFilter.HTTP);
      }
    }
    if ((!matched)) {
      this.ruleFilter.setValue(AbstractRuleViewer.RuleFilter.GENERIC);
    }
  }
  
  /**
   * Chooses a builder from ruleFilter, where null and GENERIC both yield generic metadata, then
   * adds the common package, service and user fields and builds. Every list is converted to a set,
   * so ["a", "b", "a"] in packages is stored as {"a", "b"}.
   */
  protected FilterRuleMetadata getFilterRule() {
    final RuleFilter value = this.ruleFilter.getValue();
    FilterRuleMetadata.Builder<?> _switchResult = null;
    if (value != null) {
      switch (value) {
        case ENDPOINT:
          final EndpointFilterRuleMetadata.Builder _builder = new EndpointFilterRuleMetadata.Builder();
          final Procedures.Procedure1<EndpointFilterRuleMetadata.Builder> _function = (EndpointFilterRuleMetadata.Builder it) -> {
            it.watchedEndpointNames(IterableExtensions.<String>toSet(this.endpointNames));
            it.watchedEndpointTypes(IterableExtensions.<String>toSet(this.endpointTypes));
          };
          _switchResult = ObjectExtensions.<EndpointFilterRuleMetadata.Builder>operator_doubleArrow(_builder, _function);
          break;
        case HTTP:
          // Only the HTTP builder receives URL patterns, and only the endpoint builder receives
          // endpoint names and types.
          _switchResult = new HttpFilterRuleMetadata.Builder().watchedUrlPatterns(IterableExtensions.<String>toSet(this.urlPatterns));
          break;
        default:
          _switchResult = new GenericFilterMetadata.Builder();
          break;
      }
    } else {
      _switchResult = new GenericFilterMetadata.Builder();
    }
    final FilterRuleMetadata.Builder<?> builder = _switchResult;
    final Procedures.Procedure1<FilterRuleMetadata.Builder<?>> _function_1 = (FilterRuleMetadata.Builder<?> it) -> {
      it.watchedPackages(IterableExtensions.<String>toSet(this.packages));
      it.watchedServices(IterableExtensions.<String>toSet(this.services));
      it.userFilter(this.getUserType());
      it.watchedUsers(IterableExtensions.<String>toSet(this.users));
      it.watchedUserGroups(IterableExtensions.<String>toSet(this.userGroups));
    };
    final FilterRuleMetadata.Builder<?> _doubleArrow = ObjectExtensions.<FilterRuleMetadata.Builder<?>>operator_doubleArrow(builder, _function_1);
    return _doubleArrow.build();
  }
  
  /**
   * Sets the flag for the matching constant to true and the other two to false. A null value or
   * any other constant leaves all three false, and getUserType then reports EVERYONE.
   */
  protected void setUserType(final UserFilter userFilter) {
    this.everyone.setValue(Boolean.valueOf((userFilter == UserFilter.EVERYONE)));
    this.anonymousUser.setValue(Boolean.valueOf((userFilter == UserFilter.ANONYMOUS)));
    this.integrateUser.setValue(Boolean.valueOf((userFilter == UserFilter.USERS)));
  }
  
  /**
   * Anonymous takes precedence over Users, which takes precedence over Everyone. If both
   * anonymousUser and integrateUser were true, the result would be ANONYMOUS.
   */
  protected UserFilter getUserType() {
    UserFilter result = null;
    final Boolean anonymous = this.anonymousUser.getValue();
    if ((anonymous).booleanValue()) {
      result = UserFilter.ANONYMOUS;
    } else {
      UserFilter nestedResult = null;
      final Boolean integrate = this.integrateUser.getValue();
      if ((integrate).booleanValue()) {
        nestedResult = UserFilter.USERS;
      } else {
        nestedResult = UserFilter.EVERYONE;
      }
      result = nestedResult;
    }
    return result;
  }
  
  /**
   * Adds rows for name, description, enabled, priority and callback service to the five-column
   * form. Each label gets a reset menu with two actions: one restores the value from the stored
   * input, or an empty default when there is none, and the other clears it.
   */
  protected Composite createView(final Composite parent) {
    final Procedures.Procedure1<Label> _function = (Label it) -> {
      it.setToolTipText(IntegrateMessages.ruleName());
      final Procedures.Procedure0 _function_1 = () -> {
        String resetName = null;
        final T value = this.input.getValue();
        String currentName = null;
        if ((value != null)) {
          currentName = value.getName();
        }
        if ((currentName != null)) {
          resetName = currentName;
        } else {
          resetName = "";
        }
        this.name.setValue(resetName);
      };
      final Procedures.Procedure0 _function_2 = () -> {
        this.name.setValue("");
      };
      Forms.resetMenu(it, _function_1, _function_2);
    };
    Controls.newLabel(parent, "Name:", _function);
    final Procedures.Procedure1<Text> _function_1 = (Text it) -> {
      // The name text spans the four columns after its label.
      Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it)), 4);
      final Function<String, IStatus> _function_2 = (String newName) -> {
        // Runs alongside the not-blank check and the 1 to 40 character length check. A name counts
        // as a duplicate only when it differs from the input's current name and some rule in rules
        // has exactly that name, compared case-sensitively. For example, with input "a" and rules
        // named "a" and "b", typing "b" is an error but "a" is accepted.
        boolean duplicateName = false;
        T _value = this.input.getValue();
        String _name = null;
        if (_value!=null) {
          _name=_value.getName();
        }
        final String currentName = _name;
        final boolean notEqual = (!com.google.common.base.Objects.equal(currentName, newName));
        if (!notEqual) {
          duplicateName = false;
        } else {
          final Functions.Function1<T, Boolean> _function_3 = (T it_1) -> {
            String _name_1 = it_1.getName();
            return Boolean.valueOf(com.google.common.base.Objects.equal(_name_1, newName));
          };
          duplicateName = IterableExtensions.<T>exists(this.rules, _function_3);
        }
        // A null result means the name passed this check.
        IStatus _xifexpression = null;
        if (duplicateName) {
          _xifexpression = ValidationStatus.error(Messages.alreadyExists("Name"));
        }
        return _xifexpression;
      };
      this.dataBinding.bind(it, this.name, 
        this.dataBinding.getNotBlank(), 
        this.dataBinding.length(1, 40), _function_2);
      // The side effect reads input, so each newly loaded rule moves focus to the name field.
      // asyncExec defers the focus change until the current UI event has finished.
      final Runnable _function_3 = () -> {
        T _value = this.input.getValue();
        boolean _tripleNotEquals = (_value != null);
        if (_tripleNotEquals) {
          final Runnable _function_4 = () -> {
            it.forceFocus();
          };
          it.getDisplay().asyncExec(_function_4);
        }
      };
      ISideEffect.create(Controls.guard(it, _function_3));
    };
    Controls.newText(parent, SWT.BORDER, _function_1);
    final Procedures.Procedure1<Label> _function_2 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      it.setToolTipText(IntegrateMessages.ruleDescription());
      final Procedures.Procedure0 _function_3 = () -> {
        String resetDescription = null;
        final T value = this.input.getValue();
        String currentDescription = null;
        if ((value != null)) {
          currentDescription = value.getDescription();
        }
        if ((currentDescription != null)) {
          resetDescription = currentDescription;
        } else {
          resetDescription = "";
        }
        this.description.setValue(resetDescription);
      };
      final Procedures.Procedure0 _function_4 = () -> {
        this.description.setValue("");
      };
      Forms.resetMenu(it, _function_3, _function_4);
    };
    Controls.newLabel(parent, "Description:", _function_2);
    final Procedures.Procedure1<Text> _function_3 = (Text it) -> {
      GridData _hSpan = Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it)), 4);
      // The multi-line description gets a 50-pixel height hint and allows 0 to 120 characters, so
      // an empty description is valid.
      _hSpan.heightHint = 50;
      this.dataBinding.bind(it, this.description, this.dataBinding.length(0, 120));
    };
    Controls.newText(parent, (SWT.BORDER | SWT.MULTI), _function_3);
    final Procedures.Procedure1<Label> _function_4 = (Label it) -> {
      it.setToolTipText(IntegrateMessages.ruleEnabled());
      final Procedures.Procedure0 _function_5 = () -> {
        boolean _switchResult = false;
        final T value = this.input.getValue();
        boolean _tripleNotEquals = (value != null);
        if (_tripleNotEquals) {
          // Restoring the enabled state uses the input's flag, or false when there is no input.
          _switchResult = this.input.getValue().isEnabled();
        } else {
          _switchResult = false;
        }
        final boolean enabled = _switchResult;
        this.enabled.setValue(Boolean.valueOf(enabled));
      };
      final Procedures.Procedure0 _function_6 = () -> {
        this.enabled.setValue(Boolean.valueOf(false));
      };
      Forms.resetMenu(it, _function_5, _function_6);
    };
    Controls.newLabel(parent, "Enabled:", _function_4);
    final Procedures.Procedure1<Button> _function_5 = (Button it) -> {
      Controls.hSpan(Controls.defaultGridData(it), 4);
      this.dataBinding.bind(it, this.enabled);
    };
    Controls.newCheckButton(parent, _function_5);
    final Procedures.Procedure1<Label> _function_6 = (Label it) -> {
      it.setToolTipText(IntegrateMessages.rulePriority());
      final Procedures.Procedure0 _function_7 = () -> {
        int _switchResult = 0;
        final T value = this.input.getValue();
        boolean _tripleNotEquals = (value != null);
        if (_tripleNotEquals) {
          _switchResult = this.input.getValue().getPriority();
        } else {
          _switchResult = 0;
        }
        final int priority = _switchResult;
        this.priority.setValue(Integer.valueOf(priority));
      };
      final Procedures.Procedure0 _function_8 = () -> {
        this.priority.setValue(Integer.valueOf(0));
      };
      Forms.resetMenu(it, _function_7, _function_8);
    };
    Controls.newLabel(parent, "Priority:", _function_6);
    final Procedures.Procedure1<Spinner> _function_7 = (Spinner it) -> {
      Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it)), 4);
      // The spinner accepts 0 through Integer.MAX_VALUE, so a negative priority cannot be entered.
      Controls.max(Controls.min(it, 0), Integer.MAX_VALUE);
      this.dataBinding.bind(it, this.priority);
    };
    Controls.newSpinner(parent, SWT.BORDER, _function_7);
    final Procedures.Procedure1<Label> _function_8 = (Label it) -> {
      it.setToolTipText(IntegrateMessages.ruleCallbackService());
      final Procedures.Procedure0 _function_9 = () -> {
        String resetService = null;
        final T value = this.input.getValue();
        String currentService = null;
        if ((value != null)) {
          currentService = value.getInvokeService();
        }
        if ((currentService != null)) {
          resetService = currentService;
        } else {
          resetService = "";
        }
        this.callbackService.setValue(resetService);
      };
      final Procedures.Procedure0 _function_10 = () -> {
        this.callbackService.setValue("");
      };
      Forms.resetMenu(it, _function_9, _function_10);
    };
    Controls.newLabel(parent, "Callback Service:", _function_8);
    final Procedures.Procedure1<Text> _function_9 = (Text it) -> {
      Controls.hGrab(Controls.fillHGridData(it));
      this.dataBinding.bind(it, this.callbackService);
    };
    // The text is read-only, so Choose, Clear and the reset menu are the ways to change the value.
    Controls.newText(parent, (SWT.BORDER | SWT.READ_ONLY), _function_9);
    final Procedures.Procedure1<ToolBar> _function_10 = (ToolBar it) -> {
      final Procedures.Procedure1<ToolItem> _function_11 = (ToolItem it_1) -> {
        it_1.setImage(CoderUIPlugin.getImage("open_file"));
        final Procedures.Procedure1<SelectionEvent> _function_12 = (SelectionEvent it_2) -> {
          // Opens the callback service in an editor, identified by the instance name and the
          // stored string. The item is enabled only while that string is not blank.
          InvocableServiceUtil.openServiceEditor(this.integrateInstance.getName(), this.callbackService.getValue());
        };
        Controls.onSelection(it_1, _function_12);
        final Runnable _function_13 = () -> {
          it_1.setEnabled(StringUtils.isNotBlank(this.callbackService.getValue()));
        };
        ISideEffect.create(Controls.guard(it_1, _function_13));
      };
      Controls.newPushToolItem(it, _function_11);
    };
    Controls.newFlatToolBar(parent, _function_10);
    final Procedures.Procedure1<Button> _function_11 = (Button it) -> {
      final Procedures.Procedure1<SelectionEvent> _function_12 = (SelectionEvent it_1) -> {
        final Consumer<String> _function_13 = (String it_2) -> {
          this.callbackService.setValue(it_2);
        };
        // The picker's Optional result is applied only when present. An empty result leaves the
        // callback unchanged.
        this.openServicePicker(it_1.display.getActiveShell()).ifPresent(_function_13);
      };
      Controls.onSelection(it, _function_12);
    };
    Controls.newPushButton(parent, "Choose", _function_11);
    final Procedures.Procedure1<Button> _function_12 = (Button it) -> {
      final Procedures.Procedure1<SelectionEvent> _function_13 = (SelectionEvent it_1) -> {
        // Clear asks for confirmation before emptying the callback and, like the open item, is
        // enabled only while the value is not blank.
        final boolean confirmed = MessageDialog.openConfirm(
          it_1.display.getActiveShell(), IntegrateMessages.clearCallbackServiceTitle(), 
          Messages.clearValue("Callback Service"));
        if (confirmed) {
          this.callbackService.setValue("");
        }
      };
      Controls.onSelection(it, _function_13);
      final Runnable _function_14 = () -> {
        it.setEnabled(StringUtils.isNotBlank(this.callbackService.getValue()));
      };
      ISideEffect.create(Controls.guard(it, _function_14));
    };
    Controls.newPushButton(parent, "Clear", _function_12);
    return parent;
  }
  
  /**
   * Recomputes dirty by rebuilding the rule and comparing it with the input using equals. Without
   * an input it does nothing. Any exception while rebuilding marks the editor dirty instead of
   * propagating.
   */
  protected void handleChanged() {
    try {
      final T rule = this.input.getValue();
      if ((rule != null)) {
        boolean _equals = this.getConfiguredInput().equals(rule);
        boolean _not = (!_equals);
        this.setDirty(_not);
      }
    } catch (final Throwable _t) {
      if (_t instanceof Throwable) {
        this.setDirty(true);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
  
  /**
   * Writes only when the new value differs, tested with XOR. For example, a current value of false
   * with a request for false gives false, so nothing is written and no change is observed.
   */
  public void setDirty(final boolean dirty) {
    final Boolean _value = this.dirty.getValue();
    final boolean isDifferent = ((_value).booleanValue() ^ dirty);
    if (isDifferent) {
      this.dirty.setValue(Boolean.valueOf(dirty));
    }
  }
  
  /**
   * Does nothing unless both onSave and the input are present. Otherwise it passes the original
   * input and the rebuilt rule to onSave. Any exception is logged and shown through the workbench
   * status manager. This method neither replaces the input nor clears dirty.
   */
  public void save() {
    if (((this.onSave != null) && (this.input.getValue() != null))) {
      try {
        this.onSave.apply(this.input.getValue(), this.getConfiguredInput());
      } catch (final Throwable _t) {
        if (_t instanceof Throwable) {
          final Throwable e = (Throwable)_t;
          StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e), (StatusManager.LOG | StatusManager.SHOW));
        } else {
          throw Exceptions.sneakyThrow(_t);
        }
      }
    }
  }
  
  public Control getControl() {
    return this.control;
  }
  
  /**
   * Subclass hook that adds filter rows to the five-column grid after the URL-pattern row and
   * before the Users row.
   */
  protected abstract void createAddedFilters(final Composite parent);
  
  /**
   * Default offers all three kinds in declaration order. When a subclass returns exactly one, the
   * Filter label and combo are excluded from the layout.
   */
  protected RuleFilter[] getAllowedFilters() {
    return RuleFilter.values();
  }
  
  /**
   * Adds the filter-kind combo, the endpoint-type, endpoint-name and URL-pattern rows, the
   * subclass rows, and then the users, permissions, packages and services rows. Kind-specific
   * controls are tagged through setData with their RuleFilter, and a side effect hides every
   * tagged direct child that does not match the selected kind.
   */
  private Control createFilters(final Composite parent) {
    final RuleFilter[] allowedFilters = this.getAllowedFilters();
    final Procedures.Procedure1<Label> _function = (Label it) -> {
      Controls.defaultGridData(it);
      int _length = allowedFilters.length;
      boolean _equals = (_length == 1);
      GridUtil.setExcluded(it, _equals);
    };
    Controls.newLabel(parent, "Filter:", _function);
    final Procedures.Procedure1<ComboViewer> _function_1 = (ComboViewer it) -> {
      Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it.getCombo())), 4);
      it.setContentProvider(ArrayContentProvider.getInstance());
      final Procedures.Procedure1<ConfigurableLabelProvider<RuleFilter>> _function_2 = (ConfigurableLabelProvider<RuleFilter> it_1) -> {
        final Functions.Function1<RuleFilter, String> _function_3 = (RuleFilter it_2) -> {
          // Combo items show each RuleFilter constant through the enum prettifier instead of its
          // raw name.
          return StringUtil.prettifyEnum(it_2);
        };
        it_1.setText(_function_3);
      };
      Controls.labelProvider(it, RuleFilter.class, _function_2);
      it.setInput(allowedFilters);
      // Binding the combo to ruleFilter means selecting an item changes the filter kind, which in
      // turn triggers the visibility and layout side effects.
      this.dataBinding.bind(it, this.ruleFilter);
      final Combo combo = it.getCombo();
      int _length_1 = allowedFilters.length;
      boolean _equals_1 = (_length_1 == 1);
      GridUtil.setExcluded(combo, _equals_1);
    };
    Controls.newComboViewer(parent, (SWT.BORDER | SWT.READ_ONLY), _function_1);
    final Procedures.Procedure1<Label> _function_2 = (Label it) -> {
      // The ENDPOINT tag hides this label together with its viewer unless the endpoint filter is
      // selected.
      it.setData(RuleFilter.ENDPOINT);
      Controls.topLeft(Controls.defaultGridData(it));
      final Procedures.Procedure0 _function_3 = () -> {
        final T value = this.input.getValue();
        FilterRuleMetadata _xifexpression = null;
        if (value != null) {
          _xifexpression = value.getFilterRuleMetadata();
        }
        final FilterRuleMetadata filterRule = _xifexpression;
        if ((filterRule instanceof EndpointFilterRuleMetadata)) {
          // Restores the types only when the input's metadata is endpoint metadata. Otherwise the
          // list is emptied.
          CollectionExtensions2.replace(this.endpointTypes, ((EndpointFilterRuleMetadata)filterRule).getWatchedEndpointTypes());
        } else {
          this.endpointTypes.clear();
        }
      };
      final Procedures.Procedure0 _function_4 = () -> {
        this.endpointTypes.clear();
      };
      Forms.resetMenu(it, _function_3, _function_4);
    };
    Controls.newLabel(parent, "Endpoint Types:", _function_2);
    final Procedures.Procedure1<EndpointTypeViewer> _function_3 = (EndpointTypeViewer it) -> {
      GridData _hSpan = Controls.hSpan(Controls.grabBoth(Controls.fillGridData(it.getControl())), 4);
      _hSpan.heightHint = 100;
      this.dataBinding.validate(it.getControl(), this.endpointTypes);
      final Control control = it.getControl();
      // The viewer's control carries the same tag as its label so that both are shown or hidden
      // together.
      control.setData(RuleFilter.ENDPOINT);
      it.setElementLabel("Type");
      it.setInput(this.endpointTypes);
    };
    EndpointTypeViewer.newEndpointTypeViewer(parent, (SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL), _function_3);
    final Procedures.Procedure1<Label> _function_4 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      it.setData(RuleFilter.ENDPOINT);
      final Procedures.Procedure0 _function_5 = () -> {
        final T value = this.input.getValue();
        FilterRuleMetadata _xifexpression = null;
        if (value != null) {
          _xifexpression = value.getFilterRuleMetadata();
        }
        final FilterRuleMetadata filterRule = _xifexpression;
        if ((filterRule instanceof EndpointFilterRuleMetadata)) {
          // Restores the names only when the input's metadata is endpoint metadata. Otherwise the
          // list is emptied.
          CollectionExtensions2.replace(this.endpointNames, ((EndpointFilterRuleMetadata)filterRule).getWatchedEndpointNames());
        } else {
          this.endpointNames.clear();
        }
      };
      final Procedures.Procedure0 _function_6 = () -> {
        this.endpointNames.clear();
      };
      Forms.resetMenu(it, _function_5, _function_6);
    };
    Controls.newLabel(parent, "Endpoint Names:", _function_4);
    final Procedures.Procedure1<EndpointNameViewer> _function_5 = (EndpointNameViewer it) -> {
      final Control control = it.getControl();
      GridData _hSpan = Controls.hSpan(Controls.grabBoth(Controls.fillGridData(control)), 4);
      _hSpan.heightHint = 100;
      // Each chosen endpoint name must belong to an endpoint of one of the chosen types
      final Function<Iterable<?>, IStatus> _function_6 = (Iterable<?> names) -> {
        final IObservableList<String> types = this.endpointTypes;
        final Functions.Function1<io.toro.martini.ipackage.Package, Set<Endpoint>> _function_7 = (io.toro.martini.ipackage.Package it_1) -> {
          return it_1.endpoints();
        };
        final List<Endpoint> endpoints = IterableExtensions.<Endpoint>toList(
          IterableExtensions.flatMap(this.getIntegratePackages(), _function_7));
        // With no types chosen, every name passes. Otherwise the names are checked in order and
        // the first failing one is reported. For example, with types ["http"], a name whose only
        // endpoint has type "ftp" fails, and so does a name found in no package at all, because
        // exists over an empty match is false.
        boolean _isEmpty = types.isEmpty();
        boolean _not = (!_isEmpty);
        if (_not) {
          for (final Object endpointName : names) {
            final Functions.Function1<Endpoint, Boolean> _function_8 = (Endpoint it_1) -> {
              String _name = it_1.name();
              return Boolean.valueOf(com.google.common.base.Objects.equal(_name, endpointName));
            };
            final Iterable<Endpoint> _filter = IterableExtensions.<Endpoint>filter(endpoints, _function_8);
            final Functions.Function1<Endpoint, Boolean> _function_9 = (Endpoint it_1) -> {
              String _key = it_1.type().getKey();
              return Boolean.valueOf(types.contains(_key));
            };
            boolean _exists = IterableExtensions.<Endpoint>exists(_filter, _function_9);
            boolean _not_1 = (!_exists);
            if (_not_1) {
              return ValidationStatus.error(IntegrateMessages.ruleEndpointNameUnfilteredType(endpointName));
            }
          }
        }
        return null;
      };
      this.dataBinding.validate(control, this.endpointNames, _function_6);
      control.setData(RuleFilter.ENDPOINT);
      it.setInput(this.endpointNames);
      // Offers as choices the names of endpoints in the instance's packages whose type key is
      // among the chosen types, or all endpoints when no type is chosen. The side effect re-runs
      // when endpointTypes changes. The package list is fetched anew on each run, and the set
      // merges names shared across packages.
      final Runnable _function_7 = () -> {
        final Set<String> availableNames = it.getAvailableNames();
        final Functions.Function1<io.toro.martini.ipackage.Package, Set<Endpoint>> _function_8 = (io.toro.martini.ipackage.Package it_1) -> {
          return it_1.endpoints();
        };
        final Iterable<Endpoint> _flatMap = IterableExtensions.flatMap(
          this.getIntegratePackages(), _function_8);
        final Functions.Function1<Endpoint, Boolean> _function_9 = (Endpoint it_1) -> {
          return Boolean.valueOf((this.endpointTypes.isEmpty() || this.endpointTypes.contains(it_1.type().getKey())));
        };
        final Iterable<Endpoint> _filter = IterableExtensions.<Endpoint>filter(_flatMap, _function_9);
        final Functions.Function1<Endpoint, String> _function_10 = (Endpoint it_1) -> {
          return it_1.name();
        };
        final Iterable<String> _map = IterableExtensions.<Endpoint, String>map(_filter, _function_10);
        final Set<String> _set = IterableExtensions.<String>toSet(_map);
        CollectionExtensions2.replace(availableNames, _set);
      };
      ISideEffect.create(Controls.guard(control, _function_7));
    };
    EndpointNameViewer.newEndpointNameViewer(
      parent, (SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL), _function_5);
    final Procedures.Procedure1<Label> _function_6 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      it.setData(RuleFilter.HTTP);
      it.setToolTipText(IntegrateMessages.ruleUrlPatterns());
      final Procedures.Procedure0 _function_7 = () -> {
        final T value = this.input.getValue();
        FilterRuleMetadata _xifexpression = null;
        if (value != null) {
          _xifexpression = value.getFilterRuleMetadata();
        }
        final FilterRuleMetadata filterRule = _xifexpression;
        // Restores the patterns only when the input's metadata is HTTP metadata. Otherwise the
        // list is emptied.
        if ((filterRule instanceof HttpFilterRuleMetadata)) {
          CollectionExtensions2.replace(this.urlPatterns, ((HttpFilterRuleMetadata)filterRule).getWatchedUrlPatterns());
        } else {
          this.urlPatterns.clear();
        }
      };
      final Procedures.Procedure0 _function_8 = () -> {
        this.urlPatterns.clear();
      };
      Forms.resetMenu(it, _function_7, _function_8);
    };
    Controls.newLabel(parent, "URL Patterns:", _function_6);
    final Procedures.Procedure1<StringTableViewer> _function_7 = (StringTableViewer it) -> {
      GridData _hSpan = Controls.hSpan(Controls.grabBoth(Controls.fillGridData(it.getControl())), 4);
      _hSpan.heightHint = 100;
      // New rows start with the text "pattern".
      it.setDefaultElement("pattern");
      it.setElementLabel("Pattern");
      it.setInput(this.urlPatterns);
      this.dataBinding.validate(it.getControl(), this.urlPatterns);
      final Control control = it.getControl();
      control.setData(RuleFilter.HTTP);
    };
    StringTableViewer.newStringTableViewer(parent, (SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL), _function_7);
    // Only the controls tagged with the selected filter stay visible
    final Runnable _function_8 = () -> {
      // With GENERIC selected, both the endpoint and the HTTP groups are excluded. Controls
      // carrying any other data are left alone, and only direct children of parent are checked, so
      // a tag on a nested control has no effect here.
      final boolean excludeEndpoint = (!this.isEndpointRuleFilter());
      final boolean excludeHttp = (!this.isHttpRuleFilter());
      final Consumer<Control> _function_9 = (Control it) -> {
        if ((it.getData() == RuleFilter.ENDPOINT)) {
          GridUtil.setExcluded(it, excludeEndpoint);
        } else {
          if ((it.getData() == RuleFilter.HTTP)) {
            GridUtil.setExcluded(it, excludeHttp);
          }
        }
      };
      ((List<Control>)Conversions.doWrapArray(parent.getChildren())).forEach(_function_9);
      // Excluding controls changes the grid, so the parent is laid out again immediately.
      Forms.updateLayout(parent);
    };
    ISideEffect.create(Controls.guard(parent, _function_8));
    // Subclass rows are added here, between the kind-specific filters and the user filter.
    this.createAddedFilters(parent);
    final Procedures.Procedure1<Label> _function_9 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      it.setToolTipText(IntegrateMessages.ruleUsers());
      final Procedures.Procedure0 _function_10 = () -> {
        final T value = this.input.getValue();
        boolean _tripleNotEquals = (value != null);
        if (_tripleNotEquals) {
          // Restores the user type and both name lists from the input's metadata. Without an
          // input, it resets to Everyone with empty lists.
          UserFilter _userFilter = this.input.getValue().getFilterRuleMetadata().getUserFilter();
          this.setUserType(_userFilter);
          CollectionExtensions2.replace(this.users, this.input.getValue().getFilterRuleMetadata().getWatchedUsers());
          CollectionExtensions2.replace(this.userGroups, this.input.getValue().getFilterRuleMetadata().getWatchedUserGroups());
        } else {
          this.setUserType(UserFilter.EVERYONE);
          this.users.clear();
          this.userGroups.clear();
        }
      };
      final Procedures.Procedure0 _function_11 = () -> {
        this.setUserType(UserFilter.EVERYONE);
        this.users.clear();
        this.userGroups.clear();
      };
      Forms.resetMenu(it, _function_10, _function_11);
    };
    Controls.newLabel(parent, "Users:", _function_9);
    final Procedures.Procedure1<Composite> _function_10 = (Composite it) -> {
      Controls.fillGridLayout(it);
      Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it)), 4);
      // Three radio buttons are bound to the three flags that setUserType and getUserType
      // translate to and from UserFilter.
      this.dataBinding.bind(Controls.newRadioButton(it, "Everyone"), this.everyone);
      this.dataBinding.bind(Controls.newRadioButton(it, "Anonymous Users Only"), this.anonymousUser);
      this.dataBinding.bind(Controls.newRadioButton(it, "Martini Users Only"), this.integrateUser);
    };
    Controls.newComposite(parent, _function_10);
    final Procedures.Procedure1<Label> _function_11 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      final Runnable _function_12 = () -> {
        final Boolean integrate = this.integrateUser.getValue();
        // The Permissions label appears only while the third radio option, which maps to
        // UserFilter.USERS, is selected.
        GridUtil.setExcluded(it, (!(integrate).booleanValue()));
      };
      ISideEffect.create(Controls.guard(it, _function_12));
    };
    Controls.newLabel(parent, "Permissions:", _function_11);
    final Procedures.Procedure1<Composite> _function_12 = (Composite it) -> {
      Controls.fillGridLayout(it);
      Controls.hSpan(Controls.hGrab(Controls.fillHGridData(it)), 4);
      // The permission viewer edits users and userGroups directly through its user and group
      // tables.
      final PermissionViewer permissionViewer = new PermissionViewer(it, (PermissionViewer.USER_TABLE | PermissionViewer.GROUP_TABLE | PermissionViewer.SHOW_TOOLBAR), this.integrateInstance, this.integrateInstanceManager);
      final Procedures.Procedure1<PermissionViewer> _function_13 = (PermissionViewer it_1) -> {
        it_1.setUsersTableInput(this.users);
        it_1.setGroupsTableInput(this.userGroups);
        final Control control = it_1.getControl();
        Controls.grabBoth(Controls.fillGridData(control));
        final Function<List<String>, IStatus> _function_14 = (List<String> it_2) -> {
          IStatus result = null;
          // Produces a warning when the users-only mode is selected but both the user and the
          // group lists are empty. Adding a single user or group removes it.
          if (((this.userGroups.isEmpty() && it_2.isEmpty()) && (this.integrateUser.getValue()).booleanValue())) {
            result = ValidationStatus.warning(IntegrateMessages.permissionNoSelectedUsersOrGroups());
          }
          return result;
        };
        this.dataBinding.validate(control, this.users, _function_14);
      };
      ObjectExtensions.<PermissionViewer>operator_doubleArrow(permissionViewer, _function_13);
      final Runnable _function_14 = () -> {
        final Boolean integrate = this.integrateUser.getValue();
        // The permission composite follows the same visibility as its label and lays itself out
        // again.
        GridUtil.setExcluded(it, (!(integrate).booleanValue()));
        Forms.updateLayout(it);
      };
      ISideEffect.create(Controls.guard(it, _function_14));
    };
    Controls.newComposite(parent, _function_12);
    final Procedures.Procedure1<Label> _function_13 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      it.setToolTipText(IntegrateMessages.rulePackages());
      final Procedures.Procedure0 _function_14 = () -> {
        final T value = this.input.getValue();
        boolean _tripleNotEquals = (value != null);
        if (_tripleNotEquals) {
          // Restores the watched packages from the input's metadata, or empties the list when
          // there is no input.
          CollectionExtensions2.replace(this.packages, this.input.getValue().getFilterRuleMetadata().getWatchedPackages());
        } else {
          this.packages.clear();
        }
      };
      final Procedures.Procedure0 _function_15 = () -> {
        this.packages.clear();
      };
      Forms.resetMenu(it, _function_14, _function_15);
    };
    Controls.newLabel(parent, "Packages:", _function_13);
    final Procedures.Procedure1<PackageViewer> _function_14 = (PackageViewer it) -> {
      GridData _hSpan = Controls.hSpan(Controls.grabBoth(Controls.fillGridData(it.getControl())), 4);
      _hSpan.heightHint = 100;
      it.setInput(this.packages);
      // Warns about each listed package that does not exist in the instance, naming the missing
      // ones one per line. For example, ["core", "missing"] against an instance that has only
      // "core" produces a warning listing "missing".
      final Function<List<String>, IStatus> _function_15 = (List<String> it_1) -> {
        IStatus result = null;
        final Functions.Function1<String, Boolean> _function_16 = (String packageName) -> {
          final Functions.Function1<io.toro.martini.ipackage.Package, Boolean> _function_17 = (io.toro.martini.ipackage.Package it_2) -> {
            String _name = it_2.name();
            return Boolean.valueOf(com.google.common.base.Objects.equal(_name, packageName));
          };
          return Boolean.valueOf((!IterableExtensions.exists(this.getIntegratePackages(), _function_17)));
        };
        final Iterable<String> _filter = IterableExtensions.<String>filter(it_1, _function_16);
        final List<String> invalidPackages = IterableExtensions.<String>toList(_filter);
        boolean _isEmpty = invalidPackages.isEmpty();
        boolean _not = (!_isEmpty);
        if (_not) {
          result = ValidationStatus.warning(
            IntegrateMessages.integratePackagesDoesNotExist(StringUtils.join(invalidPackages, "\n")));
        }
        return result;
      };
      this.dataBinding.validate(it.getControl(), this.packages, _function_15);
    };
    PackageViewer.newPackageViewer(
      parent, (SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL), this.packageManager, this.integrateInstance.getName(), _function_14);
    final Procedures.Procedure1<Label> _function_15 = (Label it) -> {
      Controls.topLeft(Controls.defaultGridData(it));
      it.setToolTipText(IntegrateMessages.ruleServices());
      final Procedures.Procedure0 _function_16 = () -> {
        Collection<String> _xifexpression = null;
        final T value = this.input.getValue();
        boolean _tripleNotEquals = (value != null);
        if (_tripleNotEquals) {
          // Restores the watched services from the input's metadata, or replaces the list with an
          // empty one when there is no input.
          _xifexpression = this.input.getValue().getFilterRuleMetadata().getWatchedServices();
        } else {
          _xifexpression = CollectionLiterals.<String>emptyList();
        }
        CollectionExtensions2.replace(this.services, _xifexpression);
      };
      final Procedures.Procedure0 _function_17 = () -> {
        this.services.clear();
      };
      Forms.resetMenu(it, _function_16, _function_17);
    };
    Controls.newLabel(parent, "Services:", _function_15);
    final Procedures.Procedure1<ServiceViewer> _function_16 = (ServiceViewer it) -> {
      GridData _hSpan = Controls.hSpan(Controls.grabBoth(Controls.fillGridData(it.getControl())), 4);
      _hSpan.heightHint = 100;
      it.setInput(this.services);
      this.dataBinding.validate(it.getControl(), this.services);
    };
    ServiceViewer.newServiceViewer(
      parent, (SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL), ServiceGroupDescriptor.forAny(this.integrateInstance), _function_16);
    return parent;
  }
  
  /**
   * True only for HTTP. A null filter counts as neither kind.
   */
  private boolean isHttpRuleFilter() {
    final RuleFilter value = this.ruleFilter.getValue();
    if ((value == RuleFilter.HTTP)) {
      return true;
    }
    return false;
  }
  
  /**
   * True only for ENDPOINT, so GENERIC and null both hide the endpoint rows.
   */
  private boolean isEndpointRuleFilter() {
    final RuleFilter value = this.ruleFilter.getValue();
    if ((value == RuleFilter.ENDPOINT)) {
      return true;
    }
    return false;
  }
  
  /**
   * Opens the validation outline popup over the given adapter. The caller ignores the returned
   * code.
   */
  private int openQuickOutline(final Shell shell, final QuickContentOutlineAdapter adapter) {
    return new QuickContentOutlinePopup(shell, adapter, null).open();
  }
  
  private Optional<String> openServicePicker(final Shell shell) {
    final ServiceGroupDescriptor serviceGroupDescriptor = this.makeServiceGroupDescriptor();
    final Function<String, String> _function = (String it) -> {
      String _packageName = serviceGroupDescriptor.getPackageName();
      String _plus = (_packageName + "://");
      return (_plus + it);
    };
    return ServicePickerDialog.selectServiceAsString(shell, serviceGroupDescriptor).map(_function);
  }
  
  /**
   * Packages are fetched fresh on each call, keyed by the instance name, so validators and the
   * endpoint-name side effect see the package manager's current contents.
   */
  private List<io.toro.martini.ipackage.Package> getIntegratePackages() {
    return this.packageManager.getPackages(this.integrateInstance.getName());
  }
  
  @Pure
  public IObservableValue<RuleFilter> getRuleFilter() {
    return this.ruleFilter;
  }
  
  @Pure
  public IObservableValue<Boolean> getDirty() {
    return this.dirty;
  }
  
  /**
   * Replaces the save callback. Passing null makes save a no-op.
   */
  public void setOnSave(final Procedures.Procedure2<? super T, ? super T> onSave) {
    this.onSave = onSave;
  }
  
  /**
   * Stores the caller's list itself, so later changes to that list are seen the next time the name
   * validator runs.
   */
  public void setRules(final List<T> rules) {
    this.rules = rules;
  }
}
