package io.toro.coder.integrate.ui.apiexplorer;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.ui.browser.CoderBrowserEditorInput;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * The Toro Api Explorer Editor input for specific types of users: active user, anonymous
 * user, and a given user
 *
 */
public class ApiExplorerEditorInput extends CoderBrowserEditorInput implements IPersistableElement {

  /**
   * Path appended to the instance URL to form the home URL that the cookies are scoped to.
   */
  public static final String API_EXPLORER_PATH = "api-explorer";

  /** These types of users are used to lookup credentials for the Api Explorer to use. */
  public enum UserType {
    /**
     * No credentials are passed to the Api Explorer.
     */
    ANONYMOUS_USER,
    /**
     * The active user of the instance
     */
    ACTIVE_USER,

    /**
     * A specific Integrate user account, by name and given password
     */
    INTEGRATE_USER_BASIC,

    /**
     * A specific Integrate user account, by name, using the user's access token
     */
    INTEGRATE_USER_OAUTH2
  }

  private UserType userType;
  private String username;
  private String password;

  /**
   * Package-private, so outside code goes through the static factories. Only those set username or
   * password.
   */
  ApiExplorerEditorInput(IntegrateInstance instance, UserType userType) {
    super(instance,
        CoderURIBuilder.make().instance(instance).path(API_EXPLORER_PATH).build().toString());

    this.userType = userType;
    this.instance = instance;
  }

  public static ApiExplorerEditorInput withIntegrateUserOauth2(IntegrateInstance instance, String username) {
    ApiExplorerEditorInput input = new ApiExplorerEditorInput(instance, UserType.INTEGRATE_USER_OAUTH2);
    input.username = username;
    return input;
  }

  public static ApiExplorerEditorInput withIntegrateUserBasic(IntegrateInstance instance, String username,
      String password) {
    ApiExplorerEditorInput input = new ApiExplorerEditorInput(instance, UserType.INTEGRATE_USER_BASIC);
    input.username = username;
    input.password = password;
    return input;
  }

  public static ApiExplorerEditorInput withActiveUser(IntegrateInstance instance) {
    return new ApiExplorerEditorInput(instance, UserType.ACTIVE_USER);
  }

  /**
   * A null type is reported as ACTIVE_USER, and saveState stores that value.
   */
  public UserType getUserType() {
    if (userType == null) {
      return UserType.ACTIVE_USER;
    }
    return userType;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public IPersistableElement getPersistable() {
    // Only inputs without a named user are saved across restarts. For any other type a null result
    // leaves the input unsaved.
    return (userType == UserType.ACTIVE_USER || userType == UserType.ANONYMOUS_USER) ? this : null;
  }

  @Override
  public void saveState(IMemento memento) {
    ApiExplorerEditorInputFactory.saveState(memento, this);
  }

  @Override
  public String getFactoryId() {
    return ApiExplorerEditorInputFactory.ID_FACTORY;
  }

  /**
   * The password takes no part here, so two basic inputs for the same instance and user have the
   * same hash and compare equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((instance == null) ? 0 : instance.hashCode());
    result = prime * result + ((userType == null) ? 0 : userType.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    ApiExplorerEditorInput other = (ApiExplorerEditorInput) obj;
    // Compares the raw field, not getUserType.
    if (userType != other.userType)
      return false;
    if (instance == null) {
      if (other.instance != null)
        return false;
    } else if (!instance.equals(other.instance))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }
}
