/*
 * Shows a modal choice of which configuration files an Integrate runtime update should overwrite,
 * and turns that choice into an UpdateOptions value. Four Boolean observables hold the state:
 * check boxes built in createDialogArea are bound to them, getUpdateOptions reads them, and
 * saveSettings and readSettings copy them to and from dialog settings under fixed keys. Each check
 * box sits beside a link that shows the target file's full path as its tooltip and opens the
 * enclosing folder when clicked. The runtime home passed to the constructor is the root every
 * shown path is resolved against.
 */
package io.toro.coder.integrate.ui.embedded.update;

import io.toro.coder.integrate.embedded.install.UpdateOptions;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.dialog.PersistedDialog;

import java.nio.file.Path;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class IntegrateRuntimeUpdateOptionsDialog extends PersistedDialog {
  /**
   * Root of the runtime install; every file path shown in the dialog is resolved from here, so it
   * must be non-null before createDialogArea runs.
   */
  private final Path integrateHome;
  
  /**
   * Owns the bindings between the check buttons and the observables below, so a toggle in the UI
   * updates the observable that getUpdateOptions and saveSettings read.
   */
  @Extension
  private final DataBindingContext _dataBindingContext = new DataBindingContext();
  
  /**
   * The four initial values (properties true, log4j false, Groovy config true, examples true) are
   * what the dialog starts with before any stored settings are read.
   */
  private final IObservableValue<Boolean> overrideIntegrateProperties = new WritableValue<Boolean>(Boolean.valueOf(true), Boolean.class);
  
  private final IObservableValue<Boolean> overrideLog4jProperties = new WritableValue<Boolean>(Boolean.valueOf(false), Boolean.class);
  
  private final IObservableValue<Boolean> overrideGroovyCompilerConfig = new WritableValue<Boolean>(Boolean.valueOf(true), Boolean.class);
  
  private final IObservableValue<Boolean> overrideExamplesPackage = new WritableValue<Boolean>(Boolean.valueOf(true), Boolean.class);
  
  public IntegrateRuntimeUpdateOptionsDialog(final Shell parentShell, final Path integrateHome) {
    super(parentShell);
    this.integrateHome = integrateHome;
  }
  
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(IntegrateMessages.integrateUpdate());
  }
  
  /**
   * Returns the base dialog area itself, not the inner composite, after filling it with a
   * two-column grid: two labels spanning both columns, then four rows of check box plus link.
   */
  protected Control createDialogArea(final Composite parent) {
    Control _xblockexpression = null;
    {
      final Control dialogArea = super.createDialogArea(parent);
      Composite _composite = (Composite) dialogArea;
      io.toro.coder.xtend.common.ui.control.Controls.newComposite(_composite, ((Procedures.Procedure1<Composite>) (Composite it) -> {
        io.toro.coder.xtend.common.ui.control.Controls.fillGridLayout(it, 2);
        Label _newLabel = io.toro.coder.xtend.common.ui.control.Controls.newLabel(it, IntegrateMessages.aboutToUpdate());
        Label _defaultGridData = io.toro.coder.xtend.common.ui.control.Controls.defaultGridData(_newLabel);
        // Spanning both columns keeps the label from taking the check-box cell and shifting every
        // later row out of its column.
        io.toro.coder.xtend.common.ui.control.Controls.hSpan(_defaultGridData, 2);
        Label _newLabel_1 = io.toro.coder.xtend.common.ui.control.Controls.newLabel(it, IntegrateMessages.chooseFilesOverride());
        Label _defaultGridData_1 = io.toro.coder.xtend.common.ui.control.Controls.defaultGridData(_newLabel_1);
        io.toro.coder.xtend.common.ui.control.Controls.hSpan(_defaultGridData_1, 2);
        // Resolves an application.properties file inside the examples package; the link text and
        // target use its parent, the package folder. For a home of /opt/rt this is
        // /opt/rt/packages/examples/application.properties.
        final Path examplesPackagePath = this.integrateHome.resolve("packages").resolve("examples").resolve("application.properties").toAbsolutePath();
        Button _newCheckButton = io.toro.coder.xtend.common.ui.control.Controls.newCheckButton(it);
        this._dataBindingContext.bind(_newCheckButton, this.overrideExamplesPackage);
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("<a href=\"");
        Path _parent = examplesPackagePath.getParent();
        _builder.append(_parent);
        _builder.append("\">examples package</a>");
        io.toro.coder.xtend.common.ui.control.Controls.newLink(it, _builder.toString(), ((Procedures.Procedure1<Link>) (Link it_1) -> {
          String _string = examplesPackagePath.toString();
          it_1.setToolTipText(_string);
          // Program.launch hands the folder path to the operating system's default handler, which
          // opens the folder.
          io.toro.coder.xtend.common.ui.control.Controls.onSelection(it_1, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_2) -> {
            Path _parent_1 = examplesPackagePath.getParent();
            String _string_1 = _parent_1.toString();
            Program.launch(_string_1);
          }));
        }));
        // Builds <home>/conf/properties/application.properties; the link opens its parent,
        // <home>/conf/properties.
        final Path integratePropertiesPath = this.integrateHome.resolve("conf").resolve("properties").resolve("application.properties").toAbsolutePath();
        Button _newCheckButton_1 = io.toro.coder.xtend.common.ui.control.Controls.newCheckButton(it);
        this._dataBindingContext.bind(_newCheckButton_1, this.overrideIntegrateProperties);
        StringConcatenation _builder_1 = new StringConcatenation();
        _builder_1.append("<a href=\"");
        Path _parent_1 = integratePropertiesPath.getParent();
        _builder_1.append(_parent_1);
        _builder_1.append("\">");
        _builder_1.append("application.properties");
        _builder_1.append("</a>");
        io.toro.coder.xtend.common.ui.control.Controls.newLink(it, _builder_1.toString(), ((Procedures.Procedure1<Link>) (Link it_1) -> {
          String _string = integratePropertiesPath.toString();
          it_1.setToolTipText(_string);
          io.toro.coder.xtend.common.ui.control.Controls.onSelection(it_1, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_2) -> {
            Path _parent_2 = integratePropertiesPath.getParent();
            String _string_1 = _parent_2.toString();
            Program.launch(_string_1);
          }));
        }));
        // Unlike the two links above, this link's href is the file path itself, but clicking still
        // opens the parent folder, <home>/conf.
        final Path groovyCompilerConfigPath = this.integrateHome.resolve("conf").resolve("MartiniGroovyCompilerConfig.groovy").toAbsolutePath();
        Button _newCheckButton_2 = io.toro.coder.xtend.common.ui.control.Controls.newCheckButton(it);
        this._dataBindingContext.bind(_newCheckButton_2, this.overrideGroovyCompilerConfig);
        StringConcatenation _builder_2 = new StringConcatenation();
        _builder_2.append("<a href=\"");
        _builder_2.append(groovyCompilerConfigPath);
        _builder_2.append("\">MartiniGroovyCompilerConfig.groovy</a>");
        io.toro.coder.xtend.common.ui.control.Controls.newLink(it, _builder_2.toString(), ((Procedures.Procedure1<Link>) (Link it_1) -> {
          String _string = groovyCompilerConfigPath.toString();
          it_1.setToolTipText(_string);
          io.toro.coder.xtend.common.ui.control.Controls.onSelection(it_1, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_2) -> {
            Path _parent_2 = groovyCompilerConfigPath.getParent();
            String _string_1 = _parent_2.toString();
            Program.launch(_string_1);
          }));
        }));
        // Same pattern as the Groovy config row: the href and tooltip show the file and the click
        // opens <home>/conf.
        final Path log4jPropertiesPath = this.integrateHome.resolve("conf").resolve("log4j.properties").toAbsolutePath();
        Button _newCheckButton_3 = io.toro.coder.xtend.common.ui.control.Controls.newCheckButton(it);
        this._dataBindingContext.bind(_newCheckButton_3, this.overrideLog4jProperties);
        StringConcatenation _builder_3 = new StringConcatenation();
        _builder_3.append("<a href=\"");
        _builder_3.append(log4jPropertiesPath);
        _builder_3.append("\">log4j.properties</a>");
        io.toro.coder.xtend.common.ui.control.Controls.newLink(it, _builder_3.toString(), ((Procedures.Procedure1<Link>) (Link it_1) -> {
          String _string = log4jPropertiesPath.toString();
          it_1.setToolTipText(_string);
          io.toro.coder.xtend.common.ui.control.Controls.onSelection(it_1, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_2) -> {
            Path _parent_2 = log4jPropertiesPath.getParent();
            String _string_1 = _parent_2.toString();
            Program.launch(_string_1);
          }));
        }));
      }));
      _xblockexpression = _composite;
    }
    return _xblockexpression;
  }
  
  /**
   * The OK button is relabelled "Update" and is the default button, so pressing Enter accepts the
   * chosen options.
   */
  protected void createButtonsForButtonBar(final Composite parent) {
    this.createButton(parent, IDialogConstants.OK_ID, "Update", true);
    this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  /**
   * Reads the observables' current values; the constructor receives them in the order Groovy
   * config, application properties, log4j, examples, which differs from the field order, so any
   * change to the constructor's signature must be matched here.
   */
  public UpdateOptions getUpdateOptions() {
    final Boolean groovyCompilerConfig = this.overrideGroovyCompilerConfig.getValue();
    final Boolean integrateProperties = this.overrideIntegrateProperties.getValue();
    final Boolean log4jProperties = this.overrideLog4jProperties.getValue();
    final Boolean examplesPackage = this.overrideExamplesPackage.getValue();
    UpdateOptions _updateOptions = new UpdateOptions(groovyCompilerConfig, integrateProperties, log4jProperties, examplesPackage);
    return _updateOptions;
  }
  
  /**
   * Stores each flag as a boolean under a key equal to its field name; readSettings must use the
   * same four keys or stored choices are lost.
   */
  protected void saveSettings(@Extension final IDialogSettings settings) {
    boolean _booleanValue = (this.overrideIntegrateProperties.getValue()).booleanValue();
    settings.put("overrideIntegrateProperties", _booleanValue);
    boolean _booleanValue_1 = (this.overrideGroovyCompilerConfig.getValue()).booleanValue();
    settings.put("overrideGroovyCompilerConfig", _booleanValue_1);
    boolean _booleanValue_2 = (this.overrideLog4jProperties.getValue()).booleanValue();
    settings.put("overrideLog4jProperties", _booleanValue_2);
    boolean _booleanValue_3 = (this.overrideExamplesPackage.getValue()).booleanValue();
    settings.put("overrideExamplesPackage", _booleanValue_3);
  }
  
  /**
   * IDialogSettings.getBoolean yields false for a key that was never stored, so a missing key
   * turns a flag off rather than leaving its initial value.
   */
  protected void readSettings(@Extension final IDialogSettings settings) {
    boolean _boolean = settings.getBoolean("overrideIntegrateProperties");
    this.overrideIntegrateProperties.setValue(Boolean.valueOf(_boolean));
    boolean _boolean_1 = settings.getBoolean("overrideGroovyCompilerConfig");
    this.overrideGroovyCompilerConfig.setValue(Boolean.valueOf(_boolean_1));
    boolean _boolean_2 = settings.getBoolean("overrideLog4jProperties");
    this.overrideLog4jProperties.setValue(Boolean.valueOf(_boolean_2));
    boolean _boolean_3 = settings.getBoolean("overrideExamplesPackage");
    this.overrideExamplesPackage.setValue(Boolean.valueOf(_boolean_3));
  }
  
  /**
   * Saving the observables' current values as defaults means that, before any change, the stored
   * defaults are the field initial values.
   */
  protected void setDefaultSetting(final IDialogSettings settings) {
    this.saveSettings(settings);
  }
  
  /**
   * A fallback size of 400 by 300 pixels.
   */
  protected Point getDefaultDialogSizeSetting() {
    return new Point(400, 300);
  }
  
  protected AbstractUIPlugin getPlugin() {
    return IntegrateUIPlugin.getInstance();
  }
  
  /**
   * Using the runtime class name as the settings id gives each subclass its own settings section.
   */
  protected String getSettingsId() {
    return this.getClass().getName();
  }
}
