// Stand-in for the IDE's io.toro.coder.help marker annotation of help-context constant holders.
package io.toro.coder.help;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface HelpContextConstants {
	String pluginId();
}
