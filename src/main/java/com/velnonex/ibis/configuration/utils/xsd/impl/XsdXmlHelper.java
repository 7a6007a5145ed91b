/*
 * Builds detached dom4j elements for XML Schema constructs, each in the XML Schema namespace under
 * the prefix the given schema uses. create is the common step; the other factories add name, ref,
 * occurrence, base or child elements on top of it. Callers must attach the returned elements
 * themselves. createEmptySchemaDocument builds a fresh schema root, and convertQName turns the
 * package's own qualified names into dom4j QNames.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class XsdXmlHelper {

  /**
   * The namespace URI is fixed while the prefix comes from the schema, so with prefix "xs" the
   * name "element" gives xs:element.
   */
  public static Element create(XsdDocument schema, String elementName){
    return DocumentHelper.createElement(
      new QName(elementName, DocumentHelper.createNamespace(schema.getNamespacePrefix(), "http://www.w3.org/2001/XMLSchema")));
  }

  /**
   * Resolves the reference against the schema's target namespace.
   */
  public static Element createLocalElement(XsdDocument schema, String referenceQNameLocalPart){
    return XsdXmlHelper.createLocalElement(schema,referenceQNameLocalPart,schema.getTargetNamespaceURI());
  }

  public static Element createLocalElement(XsdDocument schema, String referenceQNameLocalPart,String referenceQNameURI){
    Element referenceElement = create(schema, "element");
    // The ref attribute is added only when the schema declares a namespace for the URI; otherwise
    // a bare element with no ref or name is returned.
    Namespace namespace = schema.getNamespaceForURI(referenceQNameURI);
    if (namespace != null){
      referenceElement.addAttribute("ref", XsdHelper.getQualifiedName(namespace.getPrefix(), referenceQNameLocalPart));
    }
    return referenceElement;
  }

  public static Element createLocalAttribute(XsdDocument schema, String referenceQNameLocalPart){
    return createLocalAttribute(schema,referenceQNameLocalPart,schema.getTargetNamespaceURI());
  }

  /**
   * Follows the same rule as createLocalElement, but builds an attribute declaration.
   */
  public static Element createLocalAttribute(XsdDocument schema, String referenceQNameLocalPart,String referenceQNameURI){
    Element referenceElement = create(schema, "attribute");
    Namespace namespace = schema.getNamespaceForURI(referenceQNameURI);
    if (namespace != null){
      referenceElement.addAttribute("ref", XsdHelper.getQualifiedName(namespace.getPrefix(), referenceQNameLocalPart));
    }
    return referenceElement;
  }

  public static Element createElement(XsdDocument schema, String name){
    return createElement(schema, name, null, null);
  }

  /**
   * Null or empty occurrence values are left out, so the schema defaults of one apply; passing "0"
   * and "unbounded" makes an optional, repeating element.
   */
  public static Element createElement(XsdDocument schema, String name, String minOccurs, String maxOccurs){
    Element referenceElement = create(schema, "element");

    referenceElement.addAttribute("name", name);
    if (minOccurs != null && minOccurs.length() > 0){
      referenceElement.addAttribute("minOccurs", minOccurs);
    }
    if (maxOccurs != null && maxOccurs.length() > 0){
      referenceElement.addAttribute("maxOccurs", maxOccurs);
    }


    return referenceElement;
  }

  public static Element createAttribute(XsdDocument schema, String name){
    Element referenceElement = create(schema, "attribute");
    referenceElement.addAttribute("name", name);
    return referenceElement;
  }

  /**
   * A null documentation becomes empty text, so the annotation always contains one documentation
   * child.
   */
  public static Element createAnnotation(XsdDocument schema, String documentation){
    Element annotationElement = XsdXmlHelper.create(schema, "annotation");
    Element documentationElement = XsdXmlHelper.create(schema, "documentation");
    annotationElement.add(documentationElement);
    documentationElement.setText(documentation!=null?documentation:"");
    return annotationElement;
  }

  public static Element createEnumeration(XsdDocument schema, String value){
    Element enumeration = XsdXmlHelper.create(schema, "enumeration");
    enumeration.addAttribute("value", value);
    return enumeration;
  }

  /**
   * composition is the local name of a compositor such as "sequence" or "choice"; when it is null,
   * an empty complexType is returned.
   */
  public static Element createInlineComplexType(XsdDocument schema, String composition){
    Element complexType = XsdXmlHelper.create(schema, "complexType");
    if(composition!=null){
      Element compositionElement = XsdXmlHelper.create(schema, composition);
      complexType.add(compositionElement);
    }

    return complexType;
  }

  public static Element createComplexTypeTopLevel(XsdDocument schema, String name, String composition){
    Element complexType = createInlineComplexType(schema, composition);
    complexType.addAttribute("name", name);
    return complexType;
  }

  public static Element createInlineComplexTypeWithSimpleContent(XsdDocument schema){
    Element complexType = XsdXmlHelper.create(schema, "complexType");
    complexType.add(XsdXmlHelper.create(schema, "simpleContent"));
    return complexType;
  }

  /**
   * A null name gives an anonymous simpleType for inline use. The base is qualified with the
   * schema's own XML Schema prefix, so restrictionBase should be a built-in type name such as
   * "string".
   */
  public static Element createSimpleType(XsdDocument schema, String name, String restrictionBase){
    Element simpleType = XsdXmlHelper.create(schema, "simpleType");

    if (name != null){
      simpleType.addAttribute("name", name);
    }

    Element restriction = XsdXmlHelper.create(schema, "restriction");
    restriction.addAttribute("base", XsdHelper.getQualifiedName(schema.getNamespacePrefix(), restrictionBase));
    simpleType.add(restriction);

    return simpleType;
  }

  public static Element createExtension(XsdDocument schema,
      String extensionBase){
    Element extension = XsdXmlHelper.create(schema,"extension");
    // Unlike createSimpleType, the base is used exactly as given, so the caller supplies any
    // prefix.
    extension.addAttribute("base", extensionBase);
    return extension;
  }

  public static Document createEmptySchemaDocument() {
    return createEmptySchemaDocument(null, null);

  }

  /**
   * The root always uses the prefix "xs", whatever prefix a schema object might report.
   * targetNamespace is set only when a URI is given, and the prefix is declared only when both the
   * URI and the prefix are given.
   */
  public static Document createEmptySchemaDocument(String targetNamespaceURI, String prefixForTargetNS) {
    Namespace xsdNamespace = new Namespace("xs","http://www.w3.org/2001/XMLSchema");
    QName schemaElementQName = new QName("schema", xsdNamespace);
    Document schemaDoc = DocumentHelper.createDocument(DocumentHelper.createElement(schemaElementQName));
    if(targetNamespaceURI != null){
      schemaDoc.getRootElement().addAttribute("targetNamespace", targetNamespaceURI);
      if(prefixForTargetNS != null){
        schemaDoc.getRootElement().addNamespace(prefixForTargetNS, targetNamespaceURI);
      }
    }
    return schemaDoc;
  }

  public static Element createComplexContent(XsdDocument schema) {
    return XsdXmlHelper.create(schema, "complexContent");
  }

  /**
   * Creates a {@link QName} with the correct namespace handling
   * @param xsdQName The xsd QName to convert to a {@link QName}
   * @return the corresponding {@link QName}
   */
  public static QName convertQName(XsdQName xsdQName) {
		// When neither a URI nor a prefix is set, the result is a QName in no namespace; in every
		// other case a namespace is built from whatever prefix and URI are present.
		if (StringUtil.isNotSet(xsdQName.getURI()) && StringUtil.isNotSet(xsdQName.getPrefix())) {
			return new QName(xsdQName.getLocalName());
		}
  	Namespace namespace = new Namespace(xsdQName.getPrefix(), xsdQName.getURI());
  	return new QName(xsdQName.getLocalName(), namespace);
  }

}
