// Stand-in for the IDE's io.toro.coder.ui dialog that keeps its size, place and settings in the
// dialog settings of a plug-in, under its settings id.
package io.toro.coder.ui.dialog;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class PersistedDialog extends TrayDialog {
	private IDialogSettings detached;

	protected PersistedDialog(Shell shell) {
		super(shell);
	}

	protected abstract AbstractUIPlugin getPlugin();

	protected abstract String getSettingsId();

	/** The size before the user has sized the dialog. */
	protected abstract Point getDefaultDialogSizeSetting();

	/** Reads the dialog's own settings, as the dialog is created. */
	protected void readSettings(IDialogSettings settings) {
	}

	/** Keeps the dialog's own settings, as the dialog closes. */
	protected void saveSettings(IDialogSettings settings) {
	}

	/** The plug-in's settings; without a running plug-in (outside the workbench) settings of this dialog alone. */
	private IDialogSettings settings() {
		if (getPlugin() == null) {
			if (detached == null) {
				detached = new org.eclipse.jface.dialogs.DialogSettings(getSettingsId());
			}
			return detached;
		}
		IDialogSettings root = getPlugin().getDialogSettings();
		IDialogSettings section = root.getSection(getSettingsId());
		return section != null ? section : root.addNewSection(getSettingsId());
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
