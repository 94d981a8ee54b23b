// Stand-in for the IDE's io.toro.coder.ui dialog that keeps its size, place and settings in the
// dialog settings of a plug-in, under its settings id.
package io.toro.coder.ui.dialog;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class PersistedDialog extends TrayDialog {
	/** The settings when no plug-in runs (plain classpath): kept in memory. */
	private static final IDialogSettings IN_MEMORY = new DialogSettings("settings");

	protected PersistedDialog(Shell shell) {
		super(shell);
	}

	protected abstract AbstractUIPlugin getPlugin();

	protected abstract String getSettingsId();

	/** The size before the user has sized the dialog. */
	protected abstract Point getDefaultDialogSizeSetting();

	/** Seeds the dialog's own settings, the first time it has none. */
	protected void setDefaultSetting(IDialogSettings settings) {
	}

	/** Reads the dialog's own settings, as the dialog is created. */
	protected void readSettings(IDialogSettings settings) {
	}

	/** Keeps the dialog's own settings, as the dialog closes. */
	protected void saveSettings(IDialogSettings settings) {
	}

	private IDialogSettings settings() {
		IDialogSettings root = getPlugin() != null ? getPlugin().getDialogSettings() : IN_MEMORY;
		IDialogSettings section = root.getSection(getSettingsId());
		if (section == null) {
			section = root.addNewSection(getSettingsId());
			setDefaultSetting(section);
		}
		return section;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return settings();
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		return settings().get("DIALOG_WIDTH") == null ? getDefaultDialogSizeSetting() : size;
	}

	@Override
	public void create() {
		readSettings(settings());
		super.create();
	}

	@Override
	public boolean close() {
		if (getShell() != null && !getShell().isDisposed()) {
			saveSettings(settings());
		}
		return super.close();
	}
}
