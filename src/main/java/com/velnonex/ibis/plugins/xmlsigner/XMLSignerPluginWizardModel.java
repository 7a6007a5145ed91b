/*
 * Holds two flags, whether XML is signed and whether a signature is verified, and converts them to
 * and from an IBISPropertyHandler under the keys "xml.sign" and "xml.verify".
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.utils.IBISPropertyHandler;

public class XMLSignerPluginWizardModel {
  private final static String XML_OPTION_SIGN = "xml.sign";
  private final static String XML_OPTION_VERIFY = "xml.verify";

  private final boolean isSignXML;
  private final boolean isSignVerifyXML;

  
  public XMLSignerPluginWizardModel(boolean isSignXML, boolean isSignVerifyXML) {
    this.isSignXML = isSignXML;
    this.isSignVerifyXML = isSignVerifyXML;
  }

  public XMLSignerPluginWizardModel(IBISPropertyHandler propertyHandler) {
    // When a property is missing, signing defaults to on and verification to off.
    this.isSignXML = propertyHandler.getBoolProperty(XML_OPTION_SIGN, true);
    this.isSignVerifyXML = propertyHandler.getBoolProperty(XML_OPTION_VERIFY, false);

  }

  public boolean isSignXML() {
    return isSignXML;
  }


  public boolean isSignVerifyXML() {
    return isSignVerifyXML;
  }

  /**
   * Builds a new handler under the same two keys, so the values round-trip through the property
   * constructor.
   */
  IBISPropertyHandler getPropertyHandler() {
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
    propertyHandler.setProperty(XML_OPTION_SIGN, this.isSignXML());
    propertyHandler.setProperty(XML_OPTION_VERIFY, this.isSignVerifyXML());
    return propertyHandler;
  }
  
}
