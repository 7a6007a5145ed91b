/*
 * Marks the interface, its methods or their parameters with text; runtime retention is what lets
 * the reflection lookups in AnnotatedStandardMBean see it.
 */
package com.velnonex.ibis.server.jmx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an MBean attribute, operation or parameter; {@link AnnotatedStandardMBean} shows it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE})
public @interface Description {
	String value();
}
