package io.toro.coder.integrate.ui;

/**
 * Integrate UI related Constants for context menu, views, editors, preference pages, commands,
 * topics, etc.
 *
 */
@SuppressWarnings("squid:S1214")
public interface IntegrateUIConstants {

  /** Id for the integrate instance preference page.*/
  public String ID_INTEGRATE_INSTANCE_PREF_PAGE =
      "io.toro.coder.integrate.ui.instance.IntegrateInstancePreferencePage";

  /** Id for the integrate user config preference page.*/
  public String ID_INTEGRATE_USER_PREF_PAGE =
      "io.toro.coder.integrate.ui.instance.IntegrateUserPreferencePage";

  /** Id for the extension point io.toro.coder.integrate.ui.search.reference.referenceAdapters */
  public String ID_EXT_REFERENCE_ADAPTERS =
      "io.toro.coder.integrate.ui.search.reference.referenceAdapters";

  /** Id for the extension point io.toro.coder.integrate.ui.search.searchMatchPresenter. */
  public String ID_EXT_SEARCH_MATCH_PRESENTER =
      "io.toro.coder.integrate.ui.search.searchMatchPresenter";

  /** Toro Api Explorer Editor id.*/
  public String ID_API_EXPLORER_EDITOR = "io.toro.coder.integrate.ui.apiexplorer.ApiExplorerEditor";

  /** Command parameter id for user type. */
  public String ID_COMMAND_PARAM_USER_TYPE =
      "io.toro.coder.integrate.ui.commands.OpenApiExplorer.userType";

  /**
   * Command parameter id which determines what operation to perform on the Integrate instance.
   */
  public String ID_COMMAND_PARAM_INTEGRATE_INSTANCE_OP_TYPE =
      "io.toro.coder.integrate.ui.commands.IntegrateInstanceOperation.type";

  /** Id for Console Log File editor input */
  public String ID_LOG_FILE_EDITOR = "io.toro.coder.integrate.ui.logger.LogFileEditor";

  /** Topic published when a live Integrate instance is being disconnected */
  public String TOPIC_PRE_DISCONNECT_INTEGRATE_INSTANCE =
      "coder/integrate/pre-disconnect";

  /** Id of the Integrate UI plugin. */
  public String ID_PLUGIN = "io.toro.coder.integrate.ui";
}
