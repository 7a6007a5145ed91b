/*
 * Contract for a sign or verify step. XMLSigner calls perform first and then writeResult, passing
 * the same parsed document to both.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public interface XMLSignerPluginAction {

  void perform(InputStream inputXML, Document property) throws XMLSignerPluginException;

  void writeResult(OutputStream outputXML, Document property) throws XMLSignerPluginException;
}
