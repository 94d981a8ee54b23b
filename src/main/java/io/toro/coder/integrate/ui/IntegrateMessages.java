/*
 * Serves localized UI text from one resource bundle, which is loaded once when the class
 * initializes. Each public string constant is a bundle key, and each accessor method passes its
 * matching constant to the shared bundle. Accessors that take parameters treat the stored text as
 * a MessageFormat pattern and fill its placeholders by position. Callers may use getMessage with a
 * constant, or with a key built at run time, instead of a named accessor. Since the bundle field
 * is final and never reassigned, every method reads the same bundle, and no call order is needed
 * beyond class loading.
 */
package io.toro.coder.integrate.ui;

import io.toro.coder.xtend.common.annotations.Messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

@Messages
public class IntegrateMessages {

	/**
	 * Loaded during class initialization for the JVM default locale at that moment, using
	 * ResourceBundle's usual fallback from language-and-country to language to the base file. A
	 * later change of default locale is not picked up by this class. If no bundle with this base
	 * name can be found, getBundle throws MissingResourceException. That surfaces as
	 * ExceptionInInitializerError on first use of the class and as NoClassDefFoundError on each
	 * later use.
	 */
	private final static ResourceBundle resourceBundle = ResourceBundle.getBundle("io.toro.coder.integrate.ui.IntegrateMessages");

	/**
	 * Returns the raw text with no placeholder substitution, so {0}-style markers and doubled
	 * apostrophes come back exactly as stored. A key absent from the bundle and its parents throws
	 * MissingResourceException, and a null key throws NullPointerException. Each named accessor
	 * below is fixed to one key, while this method accepts any key.
	 */
	public static String getMessage(final String key) {
		return resourceBundle.getString(key);
	}

	/**
	 * Each constant's value is the bundle key, spelled as the constant name in lower case, and the
	 * accessor of the same name in camel case reads that key. Keys are resolved only when looked
	 * up, not when the bundle loads. Changing a value here without changing the properties entry
	 * makes its accessor throw MissingResourceException when called, not at startup.
	 */
	public final static String CHECKING_LICENSE = "checking_license";
	public final static String FETCHING_MONITORING_RULES = "fetching_monitoring_rules";
	public final static String THROTTLING_AND_MONITORING = "throttling_and_monitoring";
	public final static String INSTALLING_LICENSE = "installing_license";
	/**
	 * The exit-code keys are declared out of numeric order; lookup is by key, so their order here
	 * has no effect.
	 */
	public final static String EXIT_CODE_16 = "exit_code_16";
	public final static String EXIT_CODE_14 = "exit_code_14";
	public final static String EXIT_CODE_15 = "exit_code_15";
	public final static String SHUTDOWN_ABNORMALLY = "shutdown_abnormally";
	public final static String EXIT_CODE_12 = "exit_code_12";
	public final static String OPEN_MONITORING_RULE = "open_monitoring_rule";
	public final static String EXIT_CODE_13 = "exit_code_13";
	public final static String EXIT_CODE_10 = "exit_code_10";
	public final static String EXIT_CODE_11 = "exit_code_11";
	public final static String DELETE_RULES_TITLE = "delete_rules_title";
	public final static String CONNECTING_INSTANCE = "connecting_instance";
	public final static String RULE_DATE_TYPE = "rule_date_type";
	public final static String RULE_USERS = "rule_users";
	public final static String NO_ORG = "no_org";
	public final static String RULE_INVOKES_PER_WEEK = "rule_invokes_per_week";
	public final static String RULE_DESCRIPTION = "rule_description";
	public final static String INTEGRATE_RULE_EDIT_TO_VIEW = "integrate_rule_edit_to_view";
	public final static String SET_ACTIVE_ACCOUNT = "set_active_account";
	public final static String RULE_INVOKES_PER_MONTH = "rule_invokes_per_month";
	public final static String RULE_NAME = "rule_name";
	/**
	 * The key is spelled as it stands here, and the properties entry must use that same spelling
	 * for updatingRuntine to resolve.
	 */
	public final static String UPDATING_RUNTINE = "updating_runtine";
	public final static String CHOOSE_FILES_OVERRIDE = "choose_files_override";
	public final static String INTEGRATE_UPDATE = "integrate_update";
	public final static String LICENSE_DETAILS = "license_details";
	public final static String DISABLING_RULES = "disabling_rules";
	public final static String RULE_INVOKES_PER_HOUR = "rule_invokes_per_hour";
	public final static String INTEGRATE_PACKAGES_TITLE = "integrate_packages_title";
	public final static String PERMISSION_NO_SELECTED_USERS_OR_GROUPS = "permission_no_selected_users_or_groups";
	public final static String RULE_INVOKES_PER_MINUTE = "rule_invokes_per_minute";
	public final static String NO_ORG_TITLE = "no_org_title";
	public final static String RULE_URL_PATTERNS = "rule_url_patterns";
	public final static String INTEGRATE_PACKAGES_DOES_NOT_EXIST = "integrate_packages_does_not_exist";
	public final static String THROTTLING_RULE_TITLE = "throttling_rule_title";
	public final static String RULE_ENABLED = "rule_enabled";
	public final static String FAILED_CONNECTING = "failed_connecting";
	public final static String SELECT_INTEGRATE_PACKAGE = "select_integrate_package";
	public final static String INTEGRATE_THROTTLING_MONITORING_MANAGER_TITLE = "integrate_throttling_monitoring_manager_title";
	public final static String CURRENT_DIRECTORY_NOT_EXIST = "current_directory_not_exist";
	public final static String CANNOT_RETRIEVE_LOGS = "cannot_retrieve_logs";
	public final static String ENABLING_RULES = "enabling_rules";
	public final static String MONITORING_RULE_TITLE = "monitoring_rule_title";
	public final static String RULE_INVOKES_PER_DAY = "rule_invokes_per_day";
	public final static String RULE_ENDPOINT_NAME_UNFILTERED_TYPE = "rule_endpoint_name_unfiltered_type";
	public final static String OPEN_THROTTLING_RULE = "open_throttling_rule";
	public final static String LICENSE_SUCCESS = "license_success";
	public final static String RULE_SAVING_THROTTLING = "rule_saving_throttling";
	public final static String JMS_DESTINATION_FORM = "jms_destination_form";
	public final static String DIRECTORY_DOES_NOT_EXIST_TITLE = "directory_does_not_exist_title";
	public final static String RULE_SERVICES = "rule_services";
	public final static String EXIT_CODE_UNKNOWN = "exit_code_unknown";
	public final static String ABOUT_TO_UPDATE = "about_to_update";
	public final static String SHUTDOWN_ERROR = "shutdown_error";
	public final static String INTEGRATE_CALENDAR_REQUIRED_ONE = "integrate_calendar_required_one";
	public final static String LICENSE_INSTALL_CREDS_TITLE = "license_install_creds_title";
	public final static String INTEGRATE_RULE_DELETE_RULES = "integrate_rule_delete_rules";
	public final static String RULE_SAVING_MONITORING = "rule_saving_monitoring";
	public final static String RULE_PRIORITY = "rule_priority";
	public final static String FETCHING_THROTTLING_RULES = "fetching_throttling_rules";
	public final static String INSTALLING_RUNTIME = "installing_runtime";
	public final static String SET_ACTIVE_ACCOUNT_TITLE = "set_active_account_title";
	public final static String RULE_CALLBACK_SERVICE = "rule_callback_service";
	public final static String INTEGRATE_MONITORING_RULES_TITLE = "integrate_monitoring_rules_title";
	public final static String EXIT_CODE_0 = "exit_code_0";
	public final static String CLEAR_CALLBACK_SERVICE_TITLE = "clear_callback_service_title";
	public final static String FAILED_TO_INSTALL_LICENSE = "failed_to_install_license";
	public final static String RULE_PACKAGES = "rule_packages";
	public final static String JMS_MESSAGE_SENT = "jms_message_sent";
	public final static String DELETING_RULES = "deleting_rules";
	public final static String RULE_COST = "rule_cost";
	public final static String LICENSE_INSTALLATION_WIZARD_TITLE = "license_installation_wizard_title";
	public final static String FREE_LICENSE = "free_license";
	public final static String LICENSE_INSTALL_SUBS_TITLE = "license_install_subs_title";
	public final static String LICENSE_INSTALL_SUBS_DESC = "license_install_subs_desc";
	public final static String SUBSCRIPTION_MUST_BE_SELECTED = "subscription_must_be_selected";
	public final static String REFRESH_SUBSCRIPTIONS = "refresh_subscriptions";
	public final static String FETCHING_SUBSCRIPTIONS = "fetching_subscriptions";
	public final static String FAILED_FETCH_SUBSCRIPTIONS = "failed_fetch_subscriptions";
	public final static String INTEGRATE_ROLLINGDATE_INVALID_UNIT = "integrate_rollingdate_invalid_unit";
	public final static String INTEGRATE_THROTTLING_RULES_TITLE = "integrate_throttling_rules_title";
	public final static String INVOKE_PERMISSION_TITLE = "invoke_permission_title";
	public final static String INVOKE_PERMISSIONS_DESC = "invoke_permissions_desc";
	public final static String FETCHING_SERVICE_PERMISSIONS = "fetching_service_permissions";
	public final static String SAVING_SERVICE_PERMISSIONS = "saving_service_permissions";
	public final static String OPEN_RULE = "open_rule";

	/**
	 * Parameterless accessors return the stored text unchanged, as getMessage does, so a literal
	 * brace or apostrophe in their entries needs no MessageFormat escaping.
	 */
	public static String checkingLicense() {
		return resourceBundle.getString(CHECKING_LICENSE);
	}

	public static String fetchingMonitoringRules() {
		return resourceBundle.getString(FETCHING_MONITORING_RULES);
	}

	public static String throttlingAndMonitoring() {
		return resourceBundle.getString(THROTTLING_AND_MONITORING);
	}

	public static String installingLicense() {
		return resourceBundle.getString(INSTALLING_LICENSE);
	}

	public static String exitCode16() {
		return resourceBundle.getString(EXIT_CODE_16);
	}

	public static String exitCode14() {
		return resourceBundle.getString(EXIT_CODE_14);
	}

	public static String exitCode15() {
		return resourceBundle.getString(EXIT_CODE_15);
	}

	/**
	 * Parses the stored text as a MessageFormat pattern on every call and fills {0}, {1} and {2}
	 * from a1, a2 and a3, in that order. Because a3 is a Number, MessageFormat formats it with
	 * NumberFormat for the default locale even under a bare {2}. For example, 1234 appears as
	 * 1,234 in an English locale, and {2,number,integer} would also round away any fraction.
	 */
	public static String shutdownAbnormally(final java.lang.Object a1, final java.lang.Object a2, final java.lang.Number a3) {
		final String pattern = resourceBundle.getString(SHUTDOWN_ABNORMALLY);
		// The MessageFormat constructor throws IllegalArgumentException if the stored pattern is
		// malformed, such as an unmatched brace. A single apostrophe starts a quoted section, so
		// text like it's must be stored as it''s in this entry.
		final MessageFormat format = new MessageFormat(pattern);
		// Arguments map by array position. A placeholder whose index has no argument, such as {3}
		// here, is left in the output as the literal text {3}, and a null argument prints as null.
		return format.format(new Object[]{a1, a2, a3});
	}

	public static String exitCode12() {
		return resourceBundle.getString(EXIT_CODE_12);
	}

	public static String openMonitoringRule() {
		return resourceBundle.getString(OPEN_MONITORING_RULE);
	}

	public static String exitCode13() {
		return resourceBundle.getString(EXIT_CODE_13);
	}

	public static String exitCode10() {
		return resourceBundle.getString(EXIT_CODE_10);
	}

	public static String exitCode11() {
		return resourceBundle.getString(EXIT_CODE_11);
	}

	public static String deleteRulesTitle() {
		return resourceBundle.getString(DELETE_RULES_TITLE);
	}

	/**
	 * Uses the same pattern handling with one argument, where a1 fills {0}. A Date or Number a1 is
	 * formatted for the default locale, a String is inserted as is, and any other object is
	 * rendered through toString.
	 */
	public static String connectingInstance(final java.lang.Object a1) {
		final String pattern = resourceBundle.getString(CONNECTING_INSTANCE);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1});
	}

	public static String ruleDateType() {
		return resourceBundle.getString(RULE_DATE_TYPE);
	}

	public static String ruleUsers() {
		return resourceBundle.getString(RULE_USERS);
	}

	/**
	 * If this entry contains no {0}, a1 is simply ignored. The text still passes through
	 * MessageFormat, so apostrophes act as quotes here, unlike in the parameterless accessors.
	 */
	public static String noOrg(final java.lang.Object a1) {
		final String pattern = resourceBundle.getString(NO_ORG);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1});
	}

	public static String ruleInvokesPerWeek() {
		return resourceBundle.getString(RULE_INVOKES_PER_WEEK);
	}

	public static String ruleDescription() {
		return resourceBundle.getString(RULE_DESCRIPTION);
	}

	public static String integrateRuleEditToView() {
		return resourceBundle.getString(INTEGRATE_RULE_EDIT_TO_VIEW);
	}

	public static String setActiveAccount() {
		return resourceBundle.getString(SET_ACTIVE_ACCOUNT);
	}

	public static String ruleInvokesPerMonth() {
		return resourceBundle.getString(RULE_INVOKES_PER_MONTH);
	}

	public static String ruleName() {
		return resourceBundle.getString(RULE_NAME);
	}

	public static String updatingRuntine() {
		return resourceBundle.getString(UPDATING_RUNTINE);
	}

	public static String chooseFilesOverride() {
		return resourceBundle.getString(CHOOSE_FILES_OVERRIDE);
	}

	public static String integrateUpdate() {
		return resourceBundle.getString(INTEGRATE_UPDATE);
	}

	public static String licenseDetails() {
		return resourceBundle.getString(LICENSE_DETAILS);
	}

	public static String disablingRules() {
		return resourceBundle.getString(DISABLING_RULES);
	}

	public static String ruleInvokesPerHour() {
		return resourceBundle.getString(RULE_INVOKES_PER_HOUR);
	}

	public static String integratePackagesTitle() {
		return resourceBundle.getString(INTEGRATE_PACKAGES_TITLE);
	}

	public static String permissionNoSelectedUsersOrGroups() {
		return resourceBundle.getString(PERMISSION_NO_SELECTED_USERS_OR_GROUPS);
	}

	public static String ruleInvokesPerMinute() {
		return resourceBundle.getString(RULE_INVOKES_PER_MINUTE);
	}

	public static String noOrgTitle() {
		return resourceBundle.getString(NO_ORG_TITLE);
	}

	public static String ruleUrlPatterns() {
		return resourceBundle.getString(RULE_URL_PATTERNS);
	}

	/**
	 * a1 fills {0}, and if the entry uses {0} more than once, each occurrence receives the same
	 * a1.
	 */
	public static String integratePackagesDoesNotExist(final java.lang.Object a1) {
		final String pattern = resourceBundle.getString(INTEGRATE_PACKAGES_DOES_NOT_EXIST);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1});
	}

	public static String throttlingRuleTitle() {
		return resourceBundle.getString(THROTTLING_RULE_TITLE);
	}

	public static String ruleEnabled() {
		return resourceBundle.getString(RULE_ENABLED);
	}

	/**
	 * Each call builds its own MessageFormat, so concurrent callers never share a format instance,
	 * even though MessageFormat itself is not synchronized.
	 */
	public static String failedConnecting(final java.lang.Object a1) {
		final String pattern = resourceBundle.getString(FAILED_CONNECTING);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1});
	}

	public static String selectIntegratePackage() {
		return resourceBundle.getString(SELECT_INTEGRATE_PACKAGE);
	}

	public static String integrateThrottlingMonitoringManagerTitle() {
		return resourceBundle.getString(INTEGRATE_THROTTLING_MONITORING_MANAGER_TITLE);
	}

	/**
	 * Fills {0} from a1 and {1} from a2, so call sites must pass arguments in the stored entry's
	 * placeholder order. For example, an entry reading {1} missing in {0}, called with a1 = "work"
	 * and a2 = "data", gives "data missing in work"; swapping the arguments swaps the words.
	 */
	public static String currentDirectoryNotExist(final java.lang.Object a1, final java.lang.Object a2) {
		final String pattern = resourceBundle.getString(CURRENT_DIRECTORY_NOT_EXIST);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1, a2});
	}

	/**
	 * a1 fills {0}. An exception object passed here would appear through its toString, meaning its
	 * class name followed by its message.
	 */
	public static String cannotRetrieveLogs(final java.lang.Object a1) {
		final String pattern = resourceBundle.getString(CANNOT_RETRIEVE_LOGS);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1});
	}

	public static String enablingRules() {
		return resourceBundle.getString(ENABLING_RULES);
	}

	public static String monitoringRuleTitle() {
		return resourceBundle.getString(MONITORING_RULE_TITLE);
	}

	public static String ruleInvokesPerDay() {
		return resourceBundle.getString(RULE_INVOKES_PER_DAY);
	}

	/**
	 * a1 fills {0}. A {0,choice,...} element in this entry would select text by a1's numeric
	 * value, and a non-Number a1 under such an element makes format throw
	 * IllegalArgumentException.
	 */
	public static String ruleEndpointNameUnfilteredType(final java.lang.Object a1) {
		final String pattern = resourceBundle.getString(RULE_ENDPOINT_NAME_UNFILTERED_TYPE);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{a1});
	}

	public static String openThrottlingRule() {
		return resourceBundle.getString(OPEN_THROTTLING_RULE);
	}

	public static String licenseSuccess() {
		return resourceBundle.getString(LICENSE_SUCCESS);
	}

	public static String ruleSavingThrottling() {
		return resourceBundle.getString(RULE_SAVING_THROTTLING);
	}

	public static String jmsDestinationForm() {
		return resourceBundle.getString(JMS_DESTINATION_FORM);
	}

	public static String directoryDoesNotExistTitle() {
		return resourceBundle.getString(DIRECTORY_DOES_NOT_EXIST_TITLE);
	}

	public static String ruleServices() {
		return resourceBundle.getString(RULE_SERVICES);
	}

	/**
	 * This key is separate from the numbered exit-code accessors, and this class does not choose
	 * between them; that choice is made wherever these methods are called.
	 */
	public static String exitCodeUnknown() {
		return resourceBundle.getString(EXIT_CODE_UNKNOWN);
	}

	public static String aboutToUpdate() {
		return resourceBundle.getString(ABOUT_TO_UPDATE);
	}

	public static String shutdownError() {
		return resourceBundle.getString(SHUTDOWN_ERROR);
	}

	public static String integrateCalendarRequiredOne() {
		return resourceBundle.getString(INTEGRATE_CALENDAR_REQUIRED_ONE);
	}

	public static String licenseInstallCredsTitle() {
		return resourceBundle.getString(LICENSE_INSTALL_CREDS_TITLE);
	}

	public static String integrateRuleDeleteRules() {
		return resourceBundle.getString(INTEGRATE_RULE_DELETE_RULES);
	}

	public static String ruleSavingMonitoring() {
		return resourceBundle.getString(RULE_SAVING_MONITORING);
	}

	public static String rulePriority() {
		return resourceBundle.getString(RULE_PRIORITY);
	}

	public static String fetchingThrottlingRules() {
		return resourceBundle.getString(FETCHING_THROTTLING_RULES);
	}

	public static String installingRuntime() {
		return resourceBundle.getString(INSTALLING_RUNTIME);
	}

	public static String setActiveAccountTitle() {
		return resourceBundle.getString(SET_ACTIVE_ACCOUNT_TITLE);
	}

	public static String ruleCallbackService() {
		return resourceBundle.getString(RULE_CALLBACK_SERVICE);
	}

	public static String integrateMonitoringRulesTitle() {
		return resourceBundle.getString(INTEGRATE_MONITORING_RULES_TITLE);
	}

	/**
	 * Like the other numbered exit-code accessors, this takes no argument, so no value can be
	 * inserted into its text.
	 */
	public static String exitCode0() {
		return resourceBundle.getString(EXIT_CODE_0);
	}

	public static String clearCallbackServiceTitle() {
		return resourceBundle.getString(CLEAR_CALLBACK_SERVICE_TITLE);
	}

	public static String failedToInstallLicense() {
		return resourceBundle.getString(FAILED_TO_INSTALL_LICENSE);
	}

	public static String rulePackages() {
		return resourceBundle.getString(RULE_PACKAGES);
	}

	public static String jmsMessageSent() {
		return resourceBundle.getString(JMS_MESSAGE_SENT);
	}

	public static String deletingRules() {
		return resourceBundle.getString(DELETING_RULES);
	}

	public static String ruleCost() {
		return resourceBundle.getString(RULE_COST);
	}

	public static String licenseInstallationWizardTitle() {
		return resourceBundle.getString(LICENSE_INSTALLATION_WIZARD_TITLE);
	}

	public static String freeLicense() {
		return resourceBundle.getString(FREE_LICENSE);
	}

	public static String licenseInstallSubsTitle() {
		return resourceBundle.getString(LICENSE_INSTALL_SUBS_TITLE);
	}

	public static String licenseInstallSubsDesc() {
		return resourceBundle.getString(LICENSE_INSTALL_SUBS_DESC);
	}

	public static String subscriptionMustBeSelected() {
		return resourceBundle.getString(SUBSCRIPTION_MUST_BE_SELECTED);
	}

	public static String refreshSubscriptions() {
		return resourceBundle.getString(REFRESH_SUBSCRIPTIONS);
	}

	public static String fetchingSubscriptions() {
		return resourceBundle.getString(FETCHING_SUBSCRIPTIONS);
	}

	public static String failedFetchSubscriptions() {
		return resourceBundle.getString(FAILED_FETCH_SUBSCRIPTIONS);
	}

	/**
	 * Returns fixed text, so any unit name shown next to this message has to be joined by the
	 * caller.
	 */
	public static String integrateRollingdateInvalidUnit() {
		return resourceBundle.getString(INTEGRATE_ROLLINGDATE_INVALID_UNIT);
	}

	public static String integrateThrottlingRulesTitle() {
		return resourceBundle.getString(INTEGRATE_THROTTLING_RULES_TITLE);
	}

	public static String invokePermissionTitle() {
		return resourceBundle.getString(INVOKE_PERMISSION_TITLE);
	}

	public static String invokePermissionsDesc() {
		return resourceBundle.getString(INVOKE_PERMISSIONS_DESC);
	}

	public static String fetchingServicePermissions() {
		return resourceBundle.getString(FETCHING_SERVICE_PERMISSIONS);
	}

	public static String savingServicePermissions() {
		return resourceBundle.getString(SAVING_SERVICE_PERMISSIONS);
	}

	/**
	 * ResourceBundle.getString never returns null; a missing key throws instead. Callers of this
	 * and every other accessor therefore get either text or a MissingResourceException, never
	 * null.
	 */
	public static String openRule() {
		return resourceBundle.getString(OPEN_RULE);
	}

}
