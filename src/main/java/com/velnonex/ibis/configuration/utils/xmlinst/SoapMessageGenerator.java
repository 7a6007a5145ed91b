/*
 * Builds a SOAP message builder for a WSDL definition after first compiling the schema types the
 * definition refers to. The definition is written out to a DOM document, and that document, its
 * base URI and the WSDL and XSD locators are passed to SchemaUtils. The resulting type loader goes
 * to the SoapMessageBuilder superclass together with the definition and SOAP version.
 */
package com.velnonex.ibis.configuration.utils.xmlinst;

import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLWriterImpl;
import com.velnonex.ibis.configuration.utils.xmlinst.soap.SoapVersion;
import com.velnonex.ibis.configuration.utils.xmlinst.xsd.SchemaException;
import com.velnonex.ibis.configuration.utils.xmlinst.xsd.SchemaUtils;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;

import org.apache.xmlbeans.SchemaTypeLoader;
import org.w3c.dom.Document;

public class SoapMessageGenerator extends SoapMessageBuilder {

  private static final IBISTracer Tracer = IBISTracer.getTracer(SoapMessageGenerator.class);

  public SoapMessageGenerator(Definition definition, SoapVersion soapVersion, WSDLLocator wsdlLocator, XsdLocator xsdLocator) throws VelnonexException {
    // Schemas are loaded through a static method because the argument to super must be computed
    // before the object exists.
    super(definition, soapVersion, loadSchemas(definition, wsdlLocator, xsdLocator, soapVersion));
  }

  static SchemaTypeLoader loadSchemas(Definition def, WSDLLocator wsdlLocator, XsdLocator xsdLocator, SoapVersion soapVersion) throws VelnonexException {
    Document doc = null;
    WSDLFactory factory = WSDLFactoryImpl.getInstance();
    WSDLWriterImpl writer = (WSDLWriterImpl) factory.newWSDLWriter();
    try {
      // Any failure while writing, checked or unchecked, is logged and rethrown as a
      // VelnonexException with the cause attached.
      doc = writer.getDocument(def);
    } catch (Exception e) {
      Tracer.debug("wsdl generator error", e);
      throw new VelnonexException("Could not write WSDL definition to a document", e);
    }
    // The base URI is passed as the document's location together with the locators when the schema
    // types are loaded.
    String docLocation = def.getDocumentBaseURI();
    try {
      return SchemaUtils.loadSchemaTypes(doc, docLocation, soapVersion, false, wsdlLocator, xsdLocator);
    } catch (SchemaException e) {
      throw new VelnonexException("Could not load schemas", e);
    }
  }

}
