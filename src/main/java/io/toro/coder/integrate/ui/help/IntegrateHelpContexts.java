/*
 * Defines the help context ids for this plugin's dialogs, logs editor and navigator node as string
 * constants. Each id is prefixed with the plugin id named in the annotation.
 */
package io.toro.coder.integrate.ui.help;

import io.toro.coder.help.HelpContextConstants;

@HelpContextConstants(
  pluginId = "io.toro.coder.integrate.ui"
)
@SuppressWarnings({ "PMD.DataClass", "PMD.AvoidDuplicateLiterals" })
public abstract class IntegrateHelpContexts
{
  public static final String CONFIGURE_LOGGERS_DIALOG = "io.toro.coder.integrate.ui.configure_loggers_dialog";

  public static final String USER_GROUP_MANAGER_DIALOG = "io.toro.coder.integrate.ui.user_group_manager_dialog";

  public static final String MARTINI_LOGS_EDITOR = "io.toro.coder.integrate.ui.martini_logs_editor";

  public static final String RULE_MANAGER_DIALOG_THROTTLING = "io.toro.coder.integrate.ui.rule_manager_dialog_throttling";

  public static final String RULE_MANAGER_DIALOG_MONITORING = "io.toro.coder.integrate.ui.rule_manager_dialog_monitoring";

  // Returned by IntegrateNavigatorHelpContextProvider for instance projects selected in the
  // navigator.
  public static final String NAVIGATOR_MARTINI_INSTANCE = "io.toro.coder.integrate.ui.navigator_martini_instance";

  public static final String SEND_JMS_MESSAGE_DIALOG = "io.toro.coder.integrate.ui.send_jms_message_dialog";

  // Throws so the class cannot be instantiated even reflectively; together with abstract it serves
  // only as a holder of constants.
  private IntegrateHelpContexts()
  {
    throw new UnsupportedOperationException();
  }
}
