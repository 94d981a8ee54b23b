// Stand-in for the IDE's io.toro.coder.ui file field: a path text with a Browse button that opens a
// file dialog (SWT.OPEN or SWT.SAVE).
package io.toro.coder.ui.control;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileBrowseComposite extends Composite {
	private final Text text;
	private String defaultFileName;

	public FileBrowseComposite(Composite parent, int style, Shell shell) {
		this(parent, style, SWT.OPEN, shell);
	}

	public FileBrowseComposite(Composite parent, int style, int dialogStyle, Shell shell) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);
		text = new Text(this, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
		Button browse = new Button(this, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			FileDialog dialog = new FileDialog(shell, dialogStyle & (SWT.OPEN | SWT.SAVE));
			File current = getFile();
			if (current.getParentFile() != null) {
				dialog.setFilterPath(current.getParent());
			}
			dialog.setFileName(current.getName().isEmpty() ? defaultFileName : current.getName());
			dialog.setOverwrite(true);
			String chosen = dialog.open();
			if (chosen != null) {
				text.setText(chosen);
			}
		}));
	}

	public Text getTextControl() {
		return text;
	}

	public String getText() {
		return text.getText();
	}

	public File getFile() {
		return new File(getText());
	}

	/** Whether the field names an existing file. */
	public boolean isValidFile() {
		return getFile().isFile();
	}

	/** The name the file dialog proposes when the field names no file. */
	public void setDefaultFileName(String defaultFileName) {
		this.defaultFileName = defaultFileName;
	}
}
