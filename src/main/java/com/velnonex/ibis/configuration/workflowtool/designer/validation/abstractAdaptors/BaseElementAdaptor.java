/*
 * Empty marker type that both node and edge adaptors extend.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors;

public interface BaseElementAdaptor {

}
