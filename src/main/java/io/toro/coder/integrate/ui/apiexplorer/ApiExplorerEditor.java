package io.toro.coder.integrate.ui.apiexplorer;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.browser.AbstractCoderBrowserEditor;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessToken;

import java.util.Base64;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Editor embedded with browser to show the Integrate API Explorer in action with user credentials.
 */
public class ApiExplorerEditor extends AbstractCoderBrowserEditor {

  private static final String COOKIE_NAME_CREDENTIALS = "toro_api_explorer_credentials";
  private static final String COOKIE_NAME_ACCESS_TOKEN = "toro_api_explorer_access_token";
  /**
   * Set from the input in init and read by createBrowser and getSessionId to choose how
   * credentials reach the page.
   */
  private ApiExplorerEditorInput.UserType userType;
  private ApiExplorerEditorInput apiInput;

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    super.init(site, input);

    if (input instanceof ApiExplorerEditorInput) {
      apiInput = (ApiExplorerEditorInput) input;
      userType = apiInput.getUserType();

      switch (apiInput.getUserType()) {
        case ANONYMOUS_USER:
          setTitleImage(CoderUIPlugin.getImage("apiexplorer_anonymous_user"));
          break;

        case ACTIVE_USER:
          setTitleImage(CoderUIPlugin.getImage("apiexplorer_active_user"));
          break;

        case INTEGRATE_USER_BASIC:
        case INTEGRATE_USER_OAUTH2:
          setTitleImage(CoderUIPlugin.getImage("apiexplorer_integrate_user"));
          break;

        default:
          break;
      }
    }
  }

  @Override
  protected void createBrowser(Composite parent) {
    super.createBrowser(parent);

    // Set cookies before the URL of the API Explorer request
    switch (userType) {
      case ANONYMOUS_USER:
        // Empty values still write both cookies, so credentials stored earlier for this home URL
        // are replaced.
        setCredentialsCookies("", "");
        break;

      case ACTIVE_USER:
        IntegrateInstanceStore integrateInstanceStore =
            getSite().getService(IntegrateInstanceStore.class);

        // If the instance has no active user, both cookies are emptied as for ANONYMOUS_USER.
        integrateInstanceStore.getActiveUser(apiInput.getInstance())
            .ifPresentOrElse(user -> setCredentialsCookies(makeEncodedJson(user.getName(), user.getPassword()), ""),
                () -> setCredentialsCookies("", ""));
        break;

      case INTEGRATE_USER_BASIC:
        setCredentialsCookies(makeEncodedJson(apiInput.getUsername(), apiInput.getPassword()), "");
        break;

      default:
        break;
    }

  }

  @Override
  protected String getSessionId(IProgressMonitor monitor) {
    switch (userType) {
      case ANONYMOUS_USER:
      case ACTIVE_USER:
        // These types send no session id; any credentials go through the cookies set in
        // createBrowser. INTEGRATE_USER_BASIC falls through to the default.
        return "";

      case INTEGRATE_USER_OAUTH2:
        return getIntegrateUserSessionId();

      default:
        return super.getSessionId(monitor);
    }
  }

  private String getIntegrateUserSessionId() {
    // Without an IntegrateApiFactory no token cookie is set, and the session id is still empty.
    IntegrateApiFactory apiFactory = getApiFactory().orElse(null);

    if (apiFactory != null) {
      try {
        AccessToken accessToken = apiFactory.getAccessControlApi().getUserToken(apiInput.getUsername());

        // Must run this on UI thread
        getBrowser().getDisplay().syncExec(() -> {
          setCredentialsCookies("", accessToken.accessToken());
        });
      } catch (Exception e) {
        StatusManager.getManager().handle(
            ExceptionUtil.createMultiStatus("Failed to retrieve Integrate user access token", e),
            StatusManager.LOG | StatusManager.SHOW);
      }
    }

    // The token travels in the cookie, so the session id is always empty here.
    return "";
  }

  private void setCredentialsCookies(String nameCredentials, String accessToken) {
    // name=base64 encoded JSON of username and password for ACTIVE_USER and INTEGRATE_USER_BASIC,
    // name="" otherwise
    String cookieNameCredentials = String.format("%s=%s; path=/", COOKIE_NAME_CREDENTIALS, nameCredentials);
    // Both cookies are scoped to the home URL with path=/, so every page under it receives them.
    Browser.setCookie(cookieNameCredentials, apiInput.getHomeUrl());

    // accessToken="" for ANONYMOUS_USER, ACTIVE_USER and INTEGRATE_USER_BASIC,
    // accessToken=<access_token> for INTEGRATE_USER_OAUTH2 user
    String cookieAccessToken = String.format("%s=%s; path=/", COOKIE_NAME_ACCESS_TOKEN, accessToken);
    Browser.setCookie(cookieAccessToken, apiInput.getHomeUrl());
  }

  private String makeEncodedJson(String username, String password) {
    // Example: "ann" and "pw" give {"username":"ann","password":"pw"}, which is then Base64
    // encoded. Quotes and backslashes are escaped as JSON strings need. getBytes uses the platform
    // default charset.
    JsonStringEncoder encoder = JsonStringEncoder.getInstance();
    String value = String.format("{\"username\":\"%s\",\"password\":\"%s\"}",
        new String(encoder.quoteAsString(username)), new String(encoder.quoteAsString(password)));
    return Base64.getEncoder().encodeToString(value.getBytes());
  }
}
