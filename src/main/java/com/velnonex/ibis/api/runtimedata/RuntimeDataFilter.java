/*
 * Base for export filters; each subclass's isSet reports whether criteria exist.
 */
package com.velnonex.ibis.api.runtimedata;

import java.io.Serializable;

public abstract class RuntimeDataFilter implements Serializable {
    public abstract boolean isSet();
}
