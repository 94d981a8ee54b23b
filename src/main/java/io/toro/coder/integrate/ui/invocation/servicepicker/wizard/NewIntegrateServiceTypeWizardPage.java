/*
 * Builds the first page of the new-service wizard, where the user picks a target folder, a service
 * name and one of three service types (GLOOP, FLUX, GROOVY). The three choices are held in
 * observable values. The text fields and the type table write into them, and a change listener and
 * the arrow-key handlers keep the table and the type value in step. A side effect created in
 * createPage reruns validate whenever an observable it read changes, which updates the error
 * message and the page image. The getters hand the chosen location, name and lower-cased type to
 * the wizard that creates the file.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.resource.AbstractNewFileWizardPage;
import io.toro.coder.integrate.ui.resource.BrowseWorkspaceDialog;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

@SuppressWarnings("all")
public class NewIntegrateServiceTypeWizardPage extends AbstractNewFileWizardPage {
  /**
   * Non-null after construction; its name forms the first segment of the default location and is
   * the only instance project the browse dialog shows.
   */
  private IntegrateInstance integrateInstance;
  
  /**
   * Non-null after construction; forms the middle segment of the default location and is the only
   * package the browse dialog shows.
   */
  private String packageName;
  
  /**
   * Starts at GLOOP to match the table's initial selection; the code here only assigns members of
   * the three-type list.
   */
  private IObservableValue<ServiceGroup.Type> serviceType = new WritableValue<ServiceGroup.Type>(ServiceGroup.Type.GLOOP, ServiceGroup.Type.class);
  
  /**
   * Mirrors the location text; it is overwritten with the default path when the field is built,
   * and read by validate and getLocation.
   */
  private IObservableValue<String> location = new WritableValue<String>("", String.class);
  
  /**
   * Mirrors the name text; it is empty until the user types, and is returned as the file name.
   */
  private IObservableValue<String> serviceName = new WritableValue<String>("", String.class);
  
  /**
   * Kept so the Browse button can write the chosen path into the field, whose modify listener then
   * updates location.
   */
  private Text locationText;
  
  private Text serviceNameText;
  
  /**
   * Both arguments are checked for null here, so the default-location builder and the browse
   * filter can use them without further checks.
   */
  public NewIntegrateServiceTypeWizardPage(final IntegrateInstance integrateInstance, final String packageName) {
    super("select type", "Select a service type", null);
    this.integrateInstance = Objects.<IntegrateInstance>requireNonNull(integrateInstance, "null integrateInstance");
    this.packageName = Objects.<String>requireNonNull(packageName, "null packageName");
    this.setPageComplete(false);
  }
  
  /**
   * Lays out a three-column grid: the location row holds a label, a text field and a Browse
   * button, while the name text and the type table each span the two columns after their label.
   * The side effect is created last, after every observable it reads is bound to its widget.
   */
  @Override
  protected Composite createPage(final Composite parent) {
    Composite _xblockexpression = null;
    {
      final Procedure1<Composite> _function = (Composite content) -> {
        Controls.fillGridLayout(content, 3);
        Controls.<Composite>grabBoth(Controls.<Composite>fillGridData(content));
        Controls.newLabel(content, "Location:");
        final Procedure1<Text> _function_1 = (Text it) -> {
          Controls.<Control>hGrab(Controls.<Control>fillHGridData(it));
          // The default location is /<instance>/<package>/code; for instance "dev" and package
          // "orders" the field starts as /dev/orders/code.
          StringConcatenation _builder = new StringConcatenation();
          _builder.append("/");
          String _name = this.integrateInstance.getName();
          _builder.append(_name);
          _builder.append("/");
          _builder.append(this.packageName);
          _builder.append("/code");
          // The observable is set before the text, and both before the modify listener is
          // attached, so the field and the value start equal.
          this.location.setValue(_builder.toString());
          it.setText(this.location.getValue());
          final Procedure2<ModifyEvent, Text> _function_2 = (ModifyEvent it_1, Text text) -> {
            this.location.setValue(text.getText());
          };
          Controls.<Text>onModify(it, _function_2);
        };
        this.locationText = Controls.newText(content, SWT.SINGLE | SWT.BORDER, _function_1);
        final Procedure1<Button> _function_2 = (Button it) -> {
          // Browse writes through the text widget rather than the observable, so the modify
          // listener stays the single place that updates location.
          final Procedure1<SelectionEvent> _function_3 = (SelectionEvent it_1) -> {
            final Procedure1<String> _function_4 = (String path) -> {
              this.locationText.setText(path);
            };
            this.browseWorkspace(_function_4);
          };
          Controls.<Button>onSelection(it, _function_3);
        };
        Controls.newButton(content, "Browse...", _function_2);
        Controls.newLabel(content, "Name:");
        final Procedure1<Text> _function_3 = (Text it) -> {
          Controls.<Control>hSpan(Controls.<Control>hGrab(Controls.<Control>fillHGridData(it)), 2);
          final Procedure2<ModifyEvent, Text> _function_4 = (ModifyEvent it_1, Text text) -> {
            this.serviceName.setValue(text.getText());
          };
          Controls.<Text>onModify(it, _function_4);
          // Up/down arrows in the name field cycle through the service types
          final List<ServiceGroup.Type> types = Collections.<ServiceGroup.Type>unmodifiableList(CollectionLiterals.<ServiceGroup.Type>newArrayList(ServiceGroup.Type.GLOOP, ServiceGroup.Type.FLUX, ServiceGroup.Type.GROOVY));
          final Procedure1<KeyEvent> _function_5 = (KeyEvent key) -> {
            // Cancels the key's default action in the text field, so the caret does not move while
            // the type changes.
            key.doit = false;
            // Down steps forward with wrap-around: GLOOP (0) to FLUX (1) to GROOVY (2), then index
            // 3 reaches size 3 and wraps to 0. For a value not in the list, indexOf gives -1, so
            // Down picks index 0.
            final int currentIndex = types.indexOf(this.serviceType.getValue());
            int index = (currentIndex + 1);
            int _size = types.size();
            final boolean wrap = (index >= _size);
            if (wrap) {
              index = 0;
            }
            this.serviceType.setValue(types.get(index));
          };
          Controls.<Text>onKeyPressed(it, 0, SWT.ARROW_DOWN, _function_5);
          final Procedure1<KeyEvent> _function_6 = (KeyEvent key) -> {
            key.doit = false;
            // Up steps back with wrap-around: from GLOOP the index -1 becomes size - 1 = 2, which
            // is GROOVY. For a value outside the list, -1 - 1 = -2 also wraps to GROOVY.
            final int currentIndex = types.indexOf(this.serviceType.getValue());
            int index = (currentIndex - 1);
            boolean _lessThan = (index < 0);
            if (_lessThan) {
              int _size = types.size();
              int _minus = (_size - 1);
              index = _minus;
            }
            this.serviceType.setValue(types.get(index));
          };
          Controls.<Text>onKeyPressed(it, 0, SWT.ARROW_UP, _function_6);
        };
        this.serviceNameText = Controls.newText(content, SWT.SINGLE | SWT.BORDER, _function_3);
        Label _newLabel = Controls.newLabel(content, "Type:");
        Label _fillHGridData = Controls.fillHGridData(_newLabel);
        Controls.vTop(_fillHGridData);
        final Procedure1<Composite> _function_4 = (Composite typeContent) -> {
          Controls.tableColumnLayout(typeContent);
          Composite _grabBoth = Controls.<Composite>grabBoth(Controls.<Composite>fillGridData(typeContent));
          Controls.<Composite>hSpan(_grabBoth, 2);
          final Procedure1<TableViewer> _function_5 = (TableViewer table) -> {
            table.setContentProvider(ArrayContentProvider.getInstance());
            final Procedure1<ConfigurableLabelProvider<ServiceGroup.Type>> _function_6 = (ConfigurableLabelProvider<ServiceGroup.Type> it) -> {
              // Both the image key and the label come from the enum constant's name: GLOOP gives
              // image key "gloop" and label "Gloop".
              final Function1<ServiceGroup.Type, Image> _function_7 = (ServiceGroup.Type type) -> {
                return CoderUIPlugin.getImage(type.name().toLowerCase());
              };
              it.setImage(_function_7);
              final Function1<ServiceGroup.Type, String> _function_8 = (ServiceGroup.Type type) -> {
                return StringUtils.capitalize(type.name().toLowerCase());
              };
              it.setText(_function_8);
            };
            Controls.<ServiceGroup.Type>labelProvider(table, ServiceGroup.Type.class, _function_6);
            // Same three types in the same order as the arrow-key list, so arrow stepping moves
            // through the rows in display order.
            table.setInput(Collections.<ServiceGroup.Type>unmodifiableList(CollectionLiterals.<ServiceGroup.Type>newArrayList(ServiceGroup.Type.GLOOP, ServiceGroup.Type.FLUX, ServiceGroup.Type.GROOVY)));
            final Procedure1<SelectionChangedEvent> _function_7 = (SelectionChangedEvent event) -> {
              // Ignores empty selections and non-type elements, so deselecting a row leaves the
              // current type in place.
              if ((!event.getStructuredSelection().isEmpty() && (event.getStructuredSelection().getFirstElement() instanceof ServiceGroup.Type))) {
                Object _firstElement = event.getStructuredSelection().getFirstElement();
                this.serviceType.setValue(((ServiceGroup.Type) _firstElement));
              }
            };
            Controls.<TableViewer>onSelection(table, _function_7);
            // The initial row matches serviceType's starting value of GLOOP.
            StructuredSelection _structuredSelection = new StructuredSelection(ServiceGroup.Type.GLOOP);
            table.setSelection(_structuredSelection);
            final TableViewer viewer = table;
            // Keeps the table in step when the arrow keys change the type. The equality check
            // skips re-selecting a row that already matches, which stops the selection listener
            // and this change listener from triggering each other again.
            final IChangeListener _function_8 = (ChangeEvent it) -> {
              Object _firstElement = viewer.getStructuredSelection().getFirstElement();
              Object _value = this.serviceType.getValue();
              boolean _notEquals = (!com.google.common.base.Objects.equal(_firstElement, _value));
              if (_notEquals) {
                StructuredSelection _structuredSelection_1 = new StructuredSelection(this.serviceType.getValue());
                viewer.setSelection(_structuredSelection_1);
              }
            };
            this.serviceType.addChangeListener(_function_8);
          };
          Controls.<TableViewer>newTable(typeContent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL, _function_5);
        };
        Controls.newComposite(content, _function_4);
        final Runnable _function_5 = () -> {
          this.validate();
        };
        // validate runs once now and again whenever an observable it read in its latest run
        // changes, because ISideEffect tracks those reads; serviceName is only read once the
        // location is valid and a type is set.
        ISideEffect.create(_function_5);
      };
      _xblockexpression = Controls.newComposite(parent, _function);
    }
    return _xblockexpression;
  }
  
  public ServiceGroup.Type getServiceType() {
    return this.serviceType.getValue();
  }
  
  /**
   * Lower-cases the type's toString to form the extension used when the wizard creates the file.
   */
  @Override
  public String getFileExtension() {
    ServiceGroup.Type _value = this.serviceType.getValue();
    String _string = _value.toString();
    return _string.toLowerCase();
  }
  
  @Override
  public String getFilename() {
    return this.serviceName.getValue();
  }
  
  @Override
  public String getLocation() {
    return this.location.getValue();
  }
  
  @Override
  protected Text getLocationText() {
    return this.locationText;
  }
  
  @Override
  protected Text getNameText() {
    return this.serviceNameText;
  }
  
  /**
   * Checks location, then type, then name, and reports only the first failure; the message is
   * cleared only when all three pass. Whatever the result, the banner image follows the current
   * type, and a null or unlisted type clears it.
   */
  private void validate() {
    boolean _isValidLocation = this.isValidLocation(this.location.getValue());
    boolean _not = (!_isValidLocation);
    if (_not) {
      this.updateErrorMessage("Not a valid location, must be inside a code folder");
    } else {
      boolean _isNull = (this.serviceType.getValue() == null);
      if (_isNull) {
        this.updateErrorMessage("Select a service type");
      } else {
        boolean _isValidateName = this.isValidateName(this.serviceName.getValue());
        boolean _not_1 = (!_isValidateName);
        if (_not_1) {
        } else {
          this.updateErrorMessage(null);
        }
      }
    }
    ServiceGroup.Type _value = this.serviceType.getValue();
    if (_value != null) {
      switch (_value) {
        case GLOOP:
          this.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.GLOOP_SERVICE_WIZARD));
          break;
        case FLUX:
          this.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.FLUX_WIZARD));
          break;
        case GROOVY:
          this.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.GROOVY_WIZARD));
          break;
        default:
          this.setImageDescriptor(null);
          break;
      }
    } else {
      this.setImageDescriptor(null);
    }
  }
  
  /**
   * Opens a workspace dialog limited to code folders, with package creation allowed, and passes
   * the chosen path to consumer.
   */
  private void browseWorkspace(final Procedure1<? super String> consumer) {
    Shell _shell = this.getShell();
    final BrowseWorkspaceDialog dlg = new BrowseWorkspaceDialog(_shell);
    final ViewerFilter _function = new ViewerFilter() {
      @Override
      public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
        // Hides instance projects other than this page's instance, and packages other than this
        // page's package; every other element, including non-resources, stays visible.
        if (((element instanceof IResource) && ((CoderResourceUtil.isIntegrateInstanceProject(((IResource)element)) && (!com.google.common.base.Objects.equal(NewIntegrateServiceTypeWizardPage.this.integrateInstance.getName(), ((IResource)element).getName()))) || (CoderResourceUtil.isIntegratePackage(((IResource)element)) && (!com.google.common.base.Objects.equal(NewIntegrateServiceTypeWizardPage.this.packageName, ((IResource)element).getName())))))) {
          return false;
        }
        return true;
      }
    };
    dlg.addFilter(_function);
    dlg.setCodeFolderOnly(true);
    dlg.setPackageCreationEnabled(true);
    int _open = dlg.open();
    // On cancel the location is left unchanged; OK with no selection writes an empty path.
    boolean _equals = (_open == Window.OK);
    if (_equals) {
      consumer.apply(dlg.getSelectedResourcePath().orElse(""));
    }
  }
}
