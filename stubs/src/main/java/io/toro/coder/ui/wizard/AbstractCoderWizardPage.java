// Stand-in for the IDE's io.toro.coder.ui wizard page base: subclasses build the page in createPage,
// report errors with updateErrorMessage (which also decides whether the page is complete), and take
// the focus in setFocus when shown.
package io.toro.coder.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractCoderWizardPage extends WizardPage {
	protected AbstractCoderWizardPage(String pageName, String title, String description) {
		super(pageName, title, null);
		setDescription(description);
	}

	protected abstract Composite createPage(Composite parent);

	@Override
	public void createControl(Composite parent) {
		setControl(createPage(parent));
	}

	public AbstractCoderWizard getCoderWizard() {
		return (AbstractCoderWizard) getWizard();
	}

	/** Shows the message (null clears it); the page is complete when there is none. */
	public void updateErrorMessage(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	protected void setFocus() {
		getControl().setFocus();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			setFocus();
		}
	}
}
