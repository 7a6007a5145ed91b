package com.velnonex.ibis.configuration.utils.xsd;

/**
 * This element containes an either XsdExtension or an XsdRestriction. Refer to
 * XsdComplexType.
 * 
 */
public interface XsdComplexContent extends XsdContent {
}
