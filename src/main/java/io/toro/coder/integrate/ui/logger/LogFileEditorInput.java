/*
 * Identifies a log editor only by the Integrate instance name, from which the editor tab name and
 * tooltip are built. The input persists itself: saveState writes the name under the factory's key,
 * and getFactoryId names LogFileEditorEditorInputFactory, which reads the name back.
 */
package io.toro.coder.integrate.ui.logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class LogFileEditorInput implements IEditorInput, IPersistableElement {

    private String integrateInstanceName;

    public LogFileEditorInput(String integrateInstanceName) {
        this.integrateInstanceName = integrateInstanceName;
    }

    public String getIntegrateInstanceName() {
        return integrateInstanceName;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    @Override
    public boolean exists() {
        // Always false, because the input is not backed by anything the workbench can check for
        // existence.
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        // For an instance named "dev" the title is "dev - logs".
        return integrateInstanceName + " - logs";
    }

    @Override
    public IPersistableElement getPersistable() {
        // Returning itself lets the workbench call saveState and getFactoryId when it persists
        // open editors.
        return this;
    }

    @Override
    public String getToolTipText() {
        return "Integrate Instance '" + integrateInstanceName + "' Logs";
    }

    @Override
    public void saveState(IMemento memento) {
        memento.putString(LogFileEditorEditorInputFactory.KEY_INTEGRATE_INSTANCE_NAME, integrateInstanceName);
    }

    @Override
    public String getFactoryId() {
        return LogFileEditorEditorInputFactory.class.getName();
    }

}
