/*
 * Saves an API Explorer editor input to a workbench memento and rebuilds it from one. saveState
 * stores the user type, the instance name and, for the two named-user types, the username.
 * createElement reads these keys back and finds the instance by name through the bundle's
 * IntegrateInstanceStore. It returns null when the type or name is blank or no instance has that
 * name.
 */
package io.toro.coder.integrate.ui.apiexplorer;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Element Factory for ApiExplorerEditorInput. Used for restoring state, such as from workbench
 * restart.
 *
 */
public class ApiExplorerEditorInputFactory implements IElementFactory {

  public static final String ID_FACTORY = ApiExplorerEditorInputFactory.class.getName();
  private static final String MEMENTO_USER_TYPE = "userType";
  private static final String MEMENTO_INSTANCE_NAME = "instanceName";
  private static final String MEMENTO_USERNAME = "username";

  public ApiExplorerEditorInputFactory() {
  }

  @Override
  public IAdaptable createElement(IMemento memento) {

    String userTypeStr = memento.getString(MEMENTO_USER_TYPE);
    if (StringUtils.isBlank(userTypeStr)) {
      return null;
    }

    String instanceName = memento.getString(MEMENTO_INSTANCE_NAME);
    if (StringUtils.isBlank(instanceName)) {
      return null;
    }

    IntegrateInstanceStore instanceStore =
        CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);

    Optional<IntegrateInstance> instance = instanceStore.getInstanceByName(instanceName);
    if (instance.isPresent()) {
      // Upper-casing lets a stored name in any case match the enum, so "active_user" becomes
      // ACTIVE_USER.
      ApiExplorerEditorInput.UserType userType =
          ApiExplorerEditorInput.UserType.valueOf(userTypeStr.toUpperCase());
      if (userType != null) {

        if (userType == ApiExplorerEditorInput.UserType.INTEGRATE_USER_OAUTH2){
          String username = memento.getString(MEMENTO_USERNAME);
          // The username is read only here, and it may be null if the memento lacks the key.
          return ApiExplorerEditorInput.withIntegrateUserOauth2(instance.get(), username);
        }

        // ANONYMOUS_USER, ACTIVE_USER and INTEGRATE_USER_BASIC are rebuilt with only the instance
        // and type, so no username or password is set.
        return new ApiExplorerEditorInput(instance.get(), userType);
      }
    }

    return null;
  }

  public static void saveState(IMemento memento, ApiExplorerEditorInput input) {
    // The enum's toString gives its constant name, such as "INTEGRATE_USER_OAUTH2", which
    // createElement later passes to valueOf.
    memento.putString(MEMENTO_USER_TYPE, input.getUserType().toString());
    if (input.getUserType() == ApiExplorerEditorInput.UserType.INTEGRATE_USER_OAUTH2 || 
        input.getUserType() == ApiExplorerEditorInput.UserType.INTEGRATE_USER_BASIC) {
      memento.putString(MEMENTO_USERNAME, input.getUsername());
    }
    // The instance name is the key that createElement uses to look up the instance again.
    memento.putString(MEMENTO_INSTANCE_NAME, input.getInstance().getName());
  }
}
