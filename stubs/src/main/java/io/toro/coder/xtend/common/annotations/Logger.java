// Stand-in for the IDE's Xtend active annotation that adds an slf4j logger field (the generated Java
// already has it).
package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Logger {
}
