package com.velnonex.ibis.server.jmx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a name for a specific parameter in MBeans.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PName {
	/**
	 * The name given to the annotated MBean parameter. RUNTIME retention keeps it readable by
	 * reflection.
	 */
	String value();
}
