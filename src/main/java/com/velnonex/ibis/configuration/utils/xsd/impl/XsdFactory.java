/*
 * Builds the in-memory XSD model by wrapping dom4j elements in the matching implementation
 * classes. A single shared factory instance is chosen once, when the class initialises, from the
 * "XsdFactory" system property. If that class cannot be loaded or instantiated, a plain XsdFactory
 * is used instead. Callers reach the instance through getInstance. Each create method then builds
 * one schema construct from its XML declaration, usually together with its parent bit and owning
 * document. createUnknownType picks the right type builder from the element's local name.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAnnotation;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinType;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocumentation;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdKey;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.net.URI;

import org.dom4j.Document;
import org.dom4j.Element;

public class XsdFactory
{
   /**
    * Assigned once by the static initialiser below and not reassigned anywhere in this class; the
    * transient modifier has no effect on a static field.
    */
   private static transient XsdFactory _singleton;

   /**
    * The static initialiser for getting the instance.
    * Allows you to specify an implementation of
    * XsdFactory to use by specifying the Java system property
    * XsdFactory with the name of the Java class to use as the implementation
    */
   static
   {
      // Starts empty so the variable is definitely assigned before the try; both paths below
      // overwrite it.
      String clazz = "";
      try
      {
         // System.getProperty can throw a SecurityException under a security manager, so the catch
         // falls back to the same default class name.
         clazz = System.getProperty("XsdFactory",
            "com.velnonex.ibis.utils.xsd.XsdFactory");
      }
      catch (Exception e)
      {
         clazz = "com.velnonex.ibis.utils.xsd.XsdFactory";
      }
      _singleton = createSingleton(clazz);
   }

   /**
    * Loads and initialises the named class with this class's loader and calls its no-argument
    * constructor. Any Throwable is caught and turned into a plain XsdFactory, so this method never
    * returns null. That covers a missing class, a constructor that throws, or a class that is not
    * an XsdFactory.
    */
   protected static XsdFactory createSingleton(String clazz)
   {
      try
      {
         // The generic cast is unchecked here; a class that does not extend XsdFactory fails with
         // a ClassCastException when the result is returned, and the catch below handles it.
         @SuppressWarnings("unchecked")
         Class<XsdFactory> theClass =
         (Class<XsdFactory>) Class.forName(clazz, true, XsdFactory.class.getClassLoader());
         return theClass.newInstance();
      }
      catch (Throwable e)
      {
         return new XsdFactory();
      }
   }

   /**
    * Returns the instance made during class initialisation; because createSingleton always yields
    * an object, the result is never null.
    */
   public static XsdFactory getInstance()
   {
      return _singleton;
   }

   /**
    * Creates a new, empty schema document that has neither a URI nor a locator, so nothing can be
    * resolved relative to it.
    */
   public XsdDocument createDocument()
   {
      return new XsdDocumentImpl(XsdXmlHelper.createEmptySchemaDocument(), null, null);
   }

   /**
    * Wraps a dom4j document that has already been parsed; the URI and locator are passed on to the
    * document implementation.
    */
   public XsdDocument createDocument(Document schema, URI uri, XsdLocator xsdLocator)
   {
      return new XsdDocumentImpl(schema, uri, xsdLocator);
   }

   /**
    * Builds a document from a location only; any loading and parsing is left to the
    * XsdDocumentImpl constructor.
    */
   public XsdDocument createDocument(URI schemaLocation, XsdLocator xsdLocator)
   {
      return new XsdDocumentImpl(schemaLocation, xsdLocator);
   }

   public XsdAnnotation createAnnotation(XsdBit parent, Element annotationDeclaration, XsdDocument schema)
   {
      return new XsdAnnotationImpl(parent, annotationDeclaration, schema);
   }

   /**
    * Nested declarations take the bit that contains them as parent. The matching top-level
    * variants below take no parent, and the reference variants receive the top-level target in
    * place of the schema document.
    */
   public XsdElement createElement(XsdBit parent, Element elementDeclaration, XsdDocument schema)
   {
      return new XsdElementImpl(parent, elementDeclaration, schema);
   }

   public XsdElementTopLevel createElementTopLevel(Element elementDeclaration, XsdDocument schema)
   {
      return new XsdElementTopLevelImpl(elementDeclaration, schema);
   }

   /**
    * The resulting reference points at an existing top-level element rather than the owning
    * schema, so the top-level element must be created first.
    */
   public XsdElementReference createElementReference(XsdBit parent, Element elementDeclaration,
      XsdElementTopLevel elementToRef)
   {
      return new XsdElementReferenceImpl(parent, elementDeclaration, elementToRef);
   }

   public XsdAttribute createAttribute(XsdBit parent, Element attributeDeclaration, XsdDocument schema)
   {
      return new XsdAttributeImpl(parent, attributeDeclaration, schema);
   }

   public XsdAttributeTopLevel createAttributeTopLevel(Element attributeDeclaration, XsdDocument schema)
   {
      return new XsdAttributeTopLevelImpl(attributeDeclaration, schema);
   }

   public XsdAttributeReference createAttributeReference(XsdBit parent, Element attributeDeclaration,
      XsdAttributeTopLevel attributeToRef)
   {
      return new XsdAttributeReferenceImpl(parent, attributeDeclaration, attributeToRef);
   }

   /**
    * Built-in types are created without an owning schema document, unlike the user-defined simple
    * and complex types.
    */
   public XsdBuildinType createBuildinType(XsdBit parent, Element type)
   {
      return new XsdBuildinTypeImpl(parent, type);
   }

   public XsdBuildinTypeTopLevel createBuildinTypeTopLevel(Element type)
   {
      return new XsdBuildinTypeTopLevelImpl(type);
   }

   /**
    * Wraps an existing built-in top-level type as a child of the given parent.
    */
   public XsdBuildinTypeReference createBuildinTypeReference(XsdBit parent, XsdBuildinTypeTopLevel typeToCopy)
   {
      return new XsdBuildinTypeReferenceImpl(parent, typeToCopy);
   }

   public XsdSimpleType createSimpleType(XsdBit parent, Element type, XsdDocument schema)
   {
      return new XsdSimpleTypeImpl(parent, type, schema);
   }

   public XsdSimpleTypeTopLevel createSimpleTypeTopLevel(Element type, XsdDocument schema)
   {
      return new XsdSimpleTypeTopLevelImpl(type, schema);
   }

   public XsdSimpleTypeReference createSimpleTypeReference(XsdBit parent, XsdSimpleTypeTopLevel typeToRef)
   {
      return new XsdSimpleTypeReferenceImpl(parent, typeToRef);
   }

   public XsdComplexType createComplexType(XsdBit parent, Element typeDefinition, XsdDocument schema)
   {
      return new XsdComplexTypeImpl(parent, typeDefinition, schema);
   }

   public XsdComplexTypeTopLevel createComplexTypeTopLevel(Element typeDefinition, XsdDocument schema)
   {
      return new XsdComplexTypeTopLevelImpl(typeDefinition, schema);
   }

   public XsdComplexTypeReference createComplexTypeReference(XsdBit parent, XsdComplexTypeTopLevel typeToRef)
   {
      return new XsdComplexTypeReferenceImpl(parent, typeToRef);
   }

   public XsdGroup createGroup(XsdBit parent, Element groupDefinition, XsdDocument schema)
   {
      return new XsdGroupImpl(parent, groupDefinition, schema);
   }

   public XsdGroupTopLevel createGroupTopLevel(Element groupDefinition, XsdDocument schema)
   {
      return new XsdGroupTopLevelImpl(groupDefinition, schema);
   }

   /**
    * The group definition element is the referencing declaration, and groupToRef is the
    * already-built top-level group it names.
    */
   public XsdGroupReference createGroupReference(XsdBit parent, Element groupDefinition,
      XsdGroupTopLevel groupToRef)
   {
      return new XsdGroupReferenceImpl(parent, groupDefinition, groupToRef);
   }

   public XsdAttributeGroup createAttributeGroup(XsdBit parent, Element groupDefinition, XsdDocument schema)
   {
      return new XsdAttributeGroupImpl(parent, groupDefinition, schema);
   }

   public XsdAttributeGroupTopLevel createAttributeGroupTopLevel(Element groupDefinition, XsdDocument schema)
   {
      return new XsdAttributeGroupTopLevelImpl(groupDefinition, schema);
   }

   public XsdAttributeGroupReference createAttributeGroupReference(XsdBit parent, Element groupDefinition,
      XsdAttributeGroupTopLevel attributeGroupToRef)
   {
      return new XsdAttributeGroupReferenceImpl(parent, groupDefinition, attributeGroupToRef);
   }

   public XsdSimpleContent createSimpleContent(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdSimpleContentImpl(parent, contentDefinition, schema);
   }

   public XsdComplexContent createComplexContent(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdComplexContentImpl(parent, contentDefinition, schema);
   }

   /**
    * Choice, all and sequence share the XsdComposition return type; only the implementation class
    * differs, so callers must check the concrete type to tell them apart.
    */
   public XsdComposition createChoice(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdChoiceImpl(parent, contentDefinition, schema);
   }

   public XsdComposition createAll(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdAllImpl(parent, contentDefinition, schema);
   }

   public XsdComposition createSequence(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdSequenceImpl(parent, contentDefinition, schema);
   }

   public XsdRestriction createRestriction(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdRestrictionImpl(parent, contentDefinition, schema);
   }

   public XsdExtension createExtension(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdExtensionImpl(parent, contentDefinition, schema);
   }

   public XsdFacet createFacet(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdFacetImpl(parent, contentDefinition, schema);
   }

   public XsdDocumentation createDocumentation(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdDocumentationImpl(parent, contentDefinition, schema);
   }

   /**
    * Used for unique, key and keyref declarations alike; the model object tells them apart itself
    * by reading the element name.
    */
   public XsdKey createKey(XsdBit parent, Element contentDefinition, XsdDocument schema)
   {
      return new XsdKeyImpl(parent, contentDefinition, schema);
   }

   /**
    * Dispatches on the element's local name without a namespace check. A null element throws a
    * NullPointerException when its name is read.
    */
   public XsdType createUnknownType(XsdBit parent, Element type, XsdDocument schema)
   {
      String name = type.getName();
      if (name.equals("complexType"))
      {
         return createComplexType(parent, type, schema);
      }
      if (name.equals("simpleType"))
      {
         return createSimpleType(parent, type, schema);
      }
      // An "alternative" element is modelled as a complex type, so it goes through the same
      // builder as "complexType".
      if (name.equals("alternative"))
      {
         return createComplexType(parent, type, schema);
      }
      // Any other name yields null, so an "element" or "group" declaration gives no type. The
      // caller must handle that null.
      return null;
   }

}
