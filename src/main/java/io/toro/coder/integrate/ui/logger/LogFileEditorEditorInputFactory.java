/*
 * Rebuilds the log editor's input from a saved memento when the workbench restores editors. It
 * returns null, so no editor is restored, when the stored instance name is blank or no instance
 * with that name is in the instance store.
 */
package io.toro.coder.integrate.ui.logger;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class LogFileEditorEditorInputFactory implements IElementFactory {

    /**
     * Shared with LogFileEditorInput.saveState, which writes the instance name under this key.
     */
    static final String KEY_INTEGRATE_INSTANCE_NAME = "integrateInstanceName";

    @Override
    public IAdaptable createElement(IMemento memento) {
        String instanceName = memento.getString(KEY_INTEGRATE_INSTANCE_NAME);
        if (StringUtils.isNotBlank(instanceName)) {
            IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
            if (instanceStore.getInstanceByName(instanceName).isPresent()) {
                return new LogFileEditorInput(instanceName);
            }
        }
        return null;
    }

}
