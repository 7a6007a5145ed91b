/*
 * Infers XML Schema documents from a sample XML instance with XMLBeans' Inst2Xsd, can convert them
 * to dom4j documents, and can compile schema objects into a type loader. The overloads form a
 * chain: the shorter generateSchemaDocuments variants fill in default options and delegate to the
 * three-argument one, which does the parsing and inference. generateXsdDocuments then converts
 * each result with XmlUtil in the order returned. All members are static and the constructor is
 * private.
 */
package com.velnonex.ibis.configuration.utils.xmlinst;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.dom4j.Document;

public class XsdGenerator {

  private static final Logger Tracer = (Logger) LogManager.getLogger(XsdGenerator.class);

  private XsdGenerator() {
    //private constructor
  }

  /**
   * creates a list of dom4j xsd documents generated from the instance
   * @param instance
   * @param namespaces
   * @return
   * @throws VelnonexException
   */
  public static List<Document> generateXsdDocuments(InputStream instance, Map<String, String> namespaces) throws VelnonexException {
    // Produces one dom4j document per generated schema, in the order Inst2Xsd returned them.
    List<Document> allDocuments = new ArrayList<Document>();
    SchemaDocument[] xsdDocs = generateSchemaDocuments(instance, namespaces);
    Tracer.debug("number of generated XSDs: " + xsdDocs.length );
    for (int i = 0; i < xsdDocs.length; i++) {
      // The same namespace map used for parsing is passed to the conversion.
      Document dom4jDocument = XmlUtil.xmlBeansSchemaToDOM4J(xsdDocs[i], namespaces);
      allDocuments.add(dom4jDocument);
    }
    return allDocuments;
  }

  /**
   * @param instance
   * @param namespaces
   * @param options
   * @return
   * @throws VelnonexException
   */
  public static List<Document> generateXsdDocuments(InputStream instance, Map<String, String> namespaces,
      Inst2XsdOptions options) throws VelnonexException {
    // Same as the overload above, except that the caller's Inst2Xsd options are used instead of
    // the defaults.
    List<Document> allDocuments = new ArrayList<Document>();
    SchemaDocument[] xsdDocs = generateSchemaDocuments(instance, namespaces, options);
    Tracer.debug("number of generated XSDs: " + xsdDocs.length );
    for (int i = 0; i < xsdDocs.length; i++) {
      Document dom4jDocument = XmlUtil.xmlBeansSchemaToDOM4J(xsdDocs[i], namespaces);
      allDocuments.add(dom4jDocument);
    }
    return allDocuments;
  }

  /**
   * @param instance
   * @param namespaces
   * @param options
   * @return
   * @throws VelnonexException
   */
  public static SchemaDocument[] generateSchemaDocuments(InputStream instance, Map<String,String> namespaces,
      Inst2XsdOptions options) throws VelnonexException {
    // Inst2Xsd takes an array of instances, but only this one sample is given, so the schema
    // reflects only the elements and values that appear in it.
    XmlObject[] instances = new XmlObject[1];
    try {
      // Additional namespace mappings let the parser resolve prefixes that the instance uses
      // without declaring them.
      if (namespaces != null) {
        XmlOptions xmlOptions = new XmlOptions();
        xmlOptions.setLoadAdditionalNamespaces(namespaces);
        instances[0] = XmlObject.Factory.parse(instance,xmlOptions);
      }
      else {
        instances[0] = XmlObject.Factory.parse(instance);
      }
      SchemaDocument[] xsdDocs =Inst2Xsd.inst2xsd( instances,options);
      Tracer.debug("xsd doc size: " + xsdDocs.length);
      return xsdDocs;
    }
    catch (Exception e) {
      // Parse, I/O and inference errors all end up here as one VelnonexException carrying the
      // cause.
      throw new VelnonexException("Can not generate xmlschema: " , e);
    }
  }

  /**
   * @param instance
   * @param namespaces
   * @return
   * @throws VelnonexException
   */
  public static SchemaDocument[] generateSchemaDocuments(InputStream instance, Map<String,String> namespaces)
      throws VelnonexException {
    Inst2XsdOptions options = new Inst2XsdOptions();
    // Russian doll design nests anonymous types inside their element declarations instead of
    // creating global named types.
    options.setDesign(Inst2XsdOptions.DESIGN_RUSSIAN_DOLL);
    options.setUseEnumerations(1);
    return generateSchemaDocuments(instance, namespaces, options);
  }

  /**
   * generates the XSD documents from an instance using the default options.
   * @param instance
   * @return
   * @throws VelnonexException
   */
  public static SchemaDocument[] generateSchemaDocuments(InputStream instance) throws VelnonexException {
    // Passing null namespaces makes the parse take the plain branch without extra mappings.
    return generateSchemaDocuments(instance, null);
  }

  public static SchemaTypeLoader getXsdLoader(XmlObject[] sDocs) {
    // The error listener collects compile errors, which are read only after loadXsd fails.
    Collection<XmlError> compErrors = new ArrayList<XmlError>();
    XmlOptions schemaOptions = new XmlOptions();
    schemaOptions.setErrorListener(compErrors);
    try {
      // On failure, each collected error is logged as line:column message, for example "12:5 ...",
      // and null is returned, so callers must handle a null loader.
      return XmlBeans.loadXsd(sDocs, schemaOptions);
    }
    catch (Exception e) {
      Tracer.error("failed loading xsd documents: errors: -------");
      Iterator<XmlError> errors = compErrors.iterator();
      while (errors.hasNext()) {
        XmlError xe = errors.next();
        Tracer.error(xe.getLine() + ":" + xe.getColumn() + " " + xe.getMessage());
      }
      Tracer.error("---------------------------------------------");
    }
    return null;

  }

}
