// Stand-in for the IDE's Xtend active annotation @Messages (its accessors are already expanded in the Java).
package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Messages {
}
