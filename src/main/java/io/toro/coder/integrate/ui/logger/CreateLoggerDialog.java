/*
 * Asks the user for a new logger's name and level and hands the result back as an Optional through
 * createLogger. The name is checked while typing and again on OK. It must not be blank and must
 * not equal the name of any logger in the list passed in, and OK stays disabled until both hold. A
 * Logger is built only when OK passes validation, so on cancel it stays null and createLogger
 * returns an empty Optional.
 */
package io.toro.coder.integrate.ui.logger;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.integrate.logging.Logger;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateLoggerDialog extends Dialog {

	private static final String ID_CREATE_LOGGER_DIALOG = CreateLoggerDialog.class.getName();

	private ControlDecoration loggerNameTextDecoration;

	private Text loggerNameText;

	private ComboViewer comboViewer;

	private Logger logger;

	/**
	 * Existing loggers, used only for the duplicate-name check. This dialog does not change the
	 * list.
	 */
	private List<Logger> loggers;

	public CreateLoggerDialog(Shell parentShell, List<Logger> loggers) {
		super(parentShell);
		this.loggers = loggers;
	}

	/**
	 * Opens the dialog and returns its Logger. The Optional is empty when the dialog was closed
	 * without a successful OK.
	 */
	public static Optional<Logger> createLogger(Shell parentShell, List<Logger> loggers) {
		var newLoggerDialog = new CreateLoggerDialog(parentShell, loggers);
		newLoggerDialog.open();
		return Optional.ofNullable(newLoggerDialog.getLogger());
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("New Logger");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).applyTo(composite);

		// logger name
		LabelBuilder.newLabel(composite, "Logger Name:");

		loggerNameText = (Text)TextBuilder.newText(composite).build();
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(loggerNameText);
		// Validation runs 300 ms after typing stops, not on every key.
		WidgetProperties.text(SWT.Modify)
			.observeDelayed(300, loggerNameText)
			.addValueChangeListener(listener -> validate());

		loggerNameTextDecoration = new ControlDecoration(loggerNameText, SWT.LEFT | SWT.TOP);
		loggerNameTextDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
		// The error decoration starts hidden; validate shows it when the name is invalid.
		loggerNameTextDecoration.hide();

		// level
		LabelBuilder.newLabel(composite, "Level:");
		comboViewer = new ComboViewer(composite);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(comboViewer.getCombo());

		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		comboViewer.setLabelProvider(new LabelProvider());
		comboViewer.setInput(ConfigureLoggersDialog.LogLevel.values());
		// New loggers default to OFF. The combo's text is the enum name, which okPressed stores as
		// the level string.
		comboViewer.setSelection(new StructuredSelection(ConfigureLoggersDialog.LogLevel.OFF));

		return composite;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// validate enables or disables the OK button, so it can only run after super has created
		// that button. On first open the name is blank, so OK starts disabled.
		validate();
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings()
			.getSection(ID_CREATE_LOGGER_DIALOG);
		if (settings == null) {
			settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_CREATE_LOGGER_DIALOG);
			settings.put("DIALOG_WIDTH", 400); //$NON-NLS-1$
			settings.put("DIALOG_HEIGHT", 125); //$NON-NLS-1$
		}
		return settings;
	}

	@Override
	protected void okPressed() {
		// The delayed validation may not have seen the latest name yet, so it runs once more here.
		validate();
		// validate has just disabled OK if the name is blank or already taken, and in that case
		// the dialog stays open.
		if (!getButton(IDialogConstants.OK_ID).isEnabled()) {
			return;
		}
		this.logger = Logger.create(loggerNameText.getText(), comboViewer.getCombo().getText());
		super.okPressed();
	}

	public Logger getLogger() {
		return logger;
	}

	private void validate() {
		if (StringUtils.isBlank(loggerNameText.getText())) {
			loggerNameTextDecoration.setDescriptionText("Logger Name cannot be blank");
			loggerNameTextDecoration.show();
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else if (isLoggerNameAlreadyExists()) {
			loggerNameTextDecoration.setDescriptionText("Logger Name already exists");
			loggerNameTextDecoration.show();
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			loggerNameTextDecoration.setDescriptionText(null);
			loggerNameTextDecoration.hide();
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	/**
	 * Uses an exact, case-sensitive comparison. If a logger named ROOT exists, the name root is
	 * still accepted.
	 */
	private boolean isLoggerNameAlreadyExists() {
		return loggers.stream().anyMatch(logger -> logger.name().equals(loggerNameText.getText()));
	}

}
