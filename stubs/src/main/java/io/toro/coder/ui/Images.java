// Stand-in for the IDE's io.toro.coder.ui image keys (CoderUIPlugin.getImage). The art is not part of
// this product's tree: each key shows a blank placeholder.
package io.toro.coder.ui;

public interface Images {
	String ADD = "add";
	String ARROW_RIGHT = "arrow_right";
	String BACK = "back";
	String CODE_SEARCH = "codesearch";
	String DELETE = "delete";
	String DEPLOYMENT_TARGET_WIZARD = "deployment_target_wizard";
	String EDIT = "edit";
	String ERROR = "error";
	String ERROR_OVERLAY = "error_overlay";
	String FOLDER = "folder";
	String FOLDER_ADD = "folder_add";
	String GROUP = "group";
	String INTEGRATE_PACKAGE_WIZARD = "integrate_package_wizard";
	String LOCK = "lock";
	String MARKETPLACE_WIZARD = "marketplace_wizard";
	String JMS_QUEUE = "jms_queue";
	String JMS_TOPIC = "jms_topic";
	String REFRESH = "refresh";
	String SAVE = "save";
	String SERVER = "server";
	String USER = "user";
	String WARNING = "warning";
	String MONETIZATION = "monetization";
	String GLOOP = "gloop";
	String FLUX = "flux";
	String GROOVY_CLASS = "groovy_class";
	String GROOVY_METHOD = "groovy_method";
	String GLOOP_SERVICE_WIZARD = "gloop_service_wizard";
	String FLUX_WIZARD = "flux_wizard";
	String GROOVY_WIZARD = "groovy_wizard";
}
