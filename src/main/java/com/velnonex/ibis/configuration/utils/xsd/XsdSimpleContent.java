package com.velnonex.ibis.configuration.utils.xsd;

/**
 * marker interface
 */
public interface XsdSimpleContent extends XsdContent {

}
