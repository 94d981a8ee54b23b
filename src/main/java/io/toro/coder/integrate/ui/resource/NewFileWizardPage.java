/*
 * A wizard page that asks for a folder location and a name for a new file, checking both as they
 * change. createPage builds the two text fields and a Browse button. Every edit to either field,
 * as well as the initial build, runs validate, which reports the first failing check through
 * updateErrorMessage. The getters read the live widgets, so they only work after createPage has
 * run.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.ISelectionListener;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewFileWizardPage extends AbstractNewFileWizardPage {
  private Text locationText;
  
  private Text nameText;
  
  private String defaultName;
  
  private final String fileExtension;
  
  public NewFileWizardPage(final String title, final String description, final String fileExtension) {
    super("Location Page", title, description);
    this.fileExtension = fileExtension;
    this.setPageComplete(false);
  }
  
  @Override
  protected Composite createPage(final Composite composite) {
    final Composite page = CompositeBuilder.newComposite(composite, SWT.NONE).layout(GridLayoutFactory.fillDefaults().numColumns(3).create()).build();
    LabelBuilder.newLabel(page, "Location:").build();
    // Prefills the location with the full workspace path of the wizard's selected folder, or
    // leaves it empty when there is none, which validate then reports as blank.
    this.locationText = TextBuilder.newText(page).text(this.getCoderWizard().getSelectedFolder().map(f -> f.getFullPath().toString()).orElse("")).modifyListener((ModifyEvent e) -> {
      this.validate();
    }).layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create()).build();
    ButtonBuilder.newButton(page, "Browse...").selectionListener(((ISelectionListener) (SelectionEvent event) -> {
      this.browseWorkspace();
    })).build();
    LabelBuilder.newLabel(page, "Name:").build();
    // defaultName is read only here, so setDefaultName must be called before createPage; a null
    // name becomes an empty field.
    this.nameText = TextBuilder.newText(page).text(StringUtils.defaultString(this.defaultName)).modifyListener((ModifyEvent e) -> {
      this.validate();
    }).layoutData(GridDataFactory.fillDefaults().span(2, 1).align(SWT.FILL, SWT.CENTER).grab(true, false).create()).build();
    // Validates the initial values once both fields exist, since validate reads both widgets.
    this.validate();
    return page;
  }
  
  public void setDefaultName(final String defaultName) {
    this.defaultName = defaultName;
  }
  
  @Override
  public String getFilename() {
    return this.nameText.getText();
  }
  
  @Override
  public String getFileExtension() {
    return this.fileExtension;
  }
  
  @Override
  public String getLocation() {
    return this.locationText.getText();
  }
  
  @Override
  protected Text getLocationText() {
    return this.locationText;
  }
  
  @Override
  protected Text getNameText() {
    return this.nameText;
  }
  
  /**
   * The checks run in order: blank location, a location not inside a code folder, blank name, then
   * the name rule. Only the first failure is reported, and the error is cleared only when
   * isValidateName returns true.
   */
  private void validate() {
    if (StringUtils.isBlank(this.locationText.getText())) {
      this.updateErrorMessage("Location cannot be blank");
    } else if ((!this.isValidLocation(this.locationText.getText()))) {
      this.updateErrorMessage("Not a valid location, must be inside a code folder");
    } else if (StringUtils.isBlank(this.nameText.getText())) {
      this.updateErrorMessage("Name cannot be blank");
    } else if (this.isValidateName(this.nameText.getText())) {
      this.updateErrorMessage(null);
    }
  }
  
  private void browseWorkspace() {
    final Optional<String> location = this.selectWorkspaceLocation();
    // An empty result leaves the field unchanged; SWT's setText also fires the modify listener, so
    // validate runs for that event as well.
    location.ifPresent(((String s) -> {
      this.locationText.setText(s);
      this.validate();
    }));
  }
}
