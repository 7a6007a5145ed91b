package com.velnonex.ibis.configuration.utils.xsd;

/**
 * Extension form of a derivation; it adds nothing to XsdDerivation.
 */
public interface XsdExtension extends XsdDerivation {

   // no new methods

}
