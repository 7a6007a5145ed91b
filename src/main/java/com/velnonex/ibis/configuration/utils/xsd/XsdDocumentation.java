/*
 * Declares a bit that exposes its documentation text through getText.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdDocumentation extends XsdBit {

  String getText();
}
