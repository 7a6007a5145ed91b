/*
 * Shared base for typed nodes that reads default and fixed values and keeps exactly one type as
 * the first child. getType resolves that type lazily: first from the child list, then from the
 * "type" attribute, then from an inline definition. A declaration with neither falls back to
 * anyType. The resolved type is then cached as a child. setType and removeType keep the model
 * child and the XML "type" attribute or inline definition in step. A top-level type is always
 * stored through a reference created for this node.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdKey;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public abstract class XsdNodeImpl extends XsdContainerImpl implements XsdNode
{
   XsdNodeImpl(XsdBit parent, Element definition, XsdDocument schema)
   {
      super(parent, definition, schema);
   }

   /**
    * Returns the raw attribute text, or null when the attribute is absent; fixed works the same
    * way.
    */
   public String getDefault()
   {
      return getXmlDefinition().attributeValue("default");
   }

   public String getFixed()
   {
      return getXmlDefinition().attributeValue("fixed");
   }

   /**
    * Is true only when the declaration has at least one child element other than annotation. For
    * example, an element containing just an annotation, or just text, gives false.
    */
   private boolean hasContent()
   {
      Element definition = getXmlDefinition();
      boolean content = definition.hasContent();
      if (content)
      {
         content = definition.elements().size() > definition.elements("annotation").size();
      }
      return content;
   }

   /**
    * Unqualified nodes are given a name built from the local name and the owning schema rather
    * than the inherited qualified name.
    */
   @Override
   public XsdQName getQName()
   {
      if (isFormQualified())
      {
         return super.getQName();
      }
      return new XsdQName(getName(), getSchema());
   }

   /**
    * Assumes the type is the first child; getType and setType are the places that put it there.
    */
   private XsdType getTypeFromChildren()
   {
      if (getChildren().size() > 0)
      {
         return (XsdType) getChildren().get(0);
      }

      return null;
   }

   /**
    * Once a type has been resolved it sits in the child list, so later calls return it here
    * without touching the XML.
    */
   public XsdType getType()
   {
      XsdType type = getTypeFromChildren();
      if (type == null)
      {
         String typeName = XsdHelper.getAttribute(getXmlDefinition(), "type");
         // A declaration with no type attribute and no non-annotation children defaults to
         // anyType, qualified with the prefix of the declaration element itself, so an xs:element
         // gives xs:anyType.
         if (typeName == null && !hasContent())
         {
            typeName =
            XsdHelper.getQualifiedName(getXmlDefinition().getNamespacePrefix(), "anyType");
         }

         if (typeName == null)
         {
            // This is reached only when the declaration has real content and no type attribute; it
            // uses the first inline type child found.
            type = createInlineType();
         }
         if (type == null && typeName != null)
         {
            String prefix = XsdHelper.getPrefix(typeName);
            Namespace namespaceForPrefix = getSchema().getNamespaceForPrefix(prefix);
            if (namespaceForPrefix == null)
            {
               // For example, type="tns:T" with no tns declaration in the schema fails here, and
               // the schema URI is appended to the message when it is known.
               throw new XsdException(
               getQName()
               + " - the prefix '"
               + prefix
               + "' of the type '"
               + typeName
               + "' is not declared in the schema"
               + (getSchema().getURI() != null ? " '"
               + getSchema().getURI().toString() + "'" : ""));
            }
            // The type is looked up under the namespace URI that the prefix maps to in this
            // schema, not under the prefix text.
            type = getSchema().createDefinedType(typeName, this, namespaceForPrefix.getURI());
         }
         if (type == null)
         {
            // Content without any complexType, simpleType or alternative child leaves typeName
            // null, and the message then reads "the type could not be found".
            String typeNameQuoted = typeName == null ? " " : " '" + typeName + "' ";
            throw new XsdException(getQName()
               + " - the type"
               + typeNameQuoted
               + "could not be found in the schema or in included schemas or as a built-in type");
         }
         // The parent is set and the type stored as a child so the next call returns it from the
         // child list.
         type.setParent(this);
         addChildObject(type);
      }
      return type;
   }

   /**
    * Finds the inline simpleType, complexType or alternative definition.
    * 
    * Actually there should be only one inline type definition but if there should be more then the first one will
    * be used.
    * 
    * It is also not checked if it is a correct schema or not.
    */
   private XsdType createInlineType()
   {
      Element definition = getXmlDefinition();
      Iterator<?> iterator = definition.elementIterator();
      while (iterator.hasNext())
      {
         Element type = (Element) iterator.next();
         if (type.getName().equals("complexType")
            || type.getName().equals("simpleType")
            || type.getName().equals("alternative"))
         {
            // Only the first matching child is used; creation is delegated by element name.
            return XsdHelper.createUnknownType(this, type, getSchema());
         }
      }
      return null;
   }

   public void addChild(XsdBit child)
   {
      // A top-level type is installed through setType, which wraps it in a reference, instead of
      // being added as an ordinary child; an ADDED event is then fired.
      if (child instanceof XsdTypeTopLevel)
      {
         setType((XsdType) child);
         getSchema().fireEvent(
         new XsdEvent(this, child, getChildren().indexOf(child),
            XsdEvent.ACTION.ADDED));
      }
      else
      {
         super.addChild(child);
      }
   }

   public void setType(XsdType type)
   {
      if (type instanceof XsdTypeTopLevel)
      {
         // The top-level definition stays shared, and this node holds its own reference bit to it.
         type = XsdHelper.createTypeReference(this, (XsdTypeTopLevel) type);
      }
      // The old type is removed first, both from the model and its XML attribute, so the node
      // never ends up with two type children.
      removeType();
      addChildObject(type);
      Element xml = getXmlDefinition();
      if (type.getName() != null)
      {
         String prefix = null;
         if (type.getCategory() == XsdBit.BUILDIN_TYPE)
         {
            // Built-in types are qualified with this schema's own namespace prefix.
            prefix = getSchema().getNamespacePrefix();
         }
         else
         {
            // When the type's schema has no target namespace, prefix stays null and the name is
            // written without a namespace prefix.
            if (StringUtil.isSet(type.getSchema().getTargetNamespaceURI()))
            {
               Namespace namespaceForURI =
               getSchema().getNamespaceForURI(type.getSchema().getTargetNamespaceURI());
               if (namespaceForURI != null)
               {
                  prefix = namespaceForURI.getPrefix();
               }
               else
               {
                  String desiredPrefix = type.getSchema().getTargetNamespacePrefix();
                  // No prefix is declared yet for that namespace, so one is added to this schema's
                  // root element; the helper returns the prefix it actually used, which can differ
                  // from the desired one.
                  prefix =
                  XmlUtil.addNamespacePrefixSafe(getSchema().getSchemaXmlDefinition().getRootElement()
                     , desiredPrefix, type.getSchema().getTargetNamespaceURI());
               }
            }
         }
         xml.addAttribute("type", XsdHelper.getQualifiedName(prefix, type.getName()));
         // remove an existing inline simpleType definition
         Element oldInline = xml.element("simpleType");
         if (oldInline != null)
         {
            oldInline = xml.element("simpleType");
         }
         // A named type replaces any inline simpleType, so the old inline XML is detached from the
         // declaration.
         if (oldInline != null)
         {
            oldInline.detach();
         }
      }
      else
      // set inline type
      {
         // An unnamed type becomes inline: the "type" attribute is dropped and the type's XML is
         // moved under this declaration.
         XmlUtil.removeAttribute(xml, "type");
         xml.add(type.getXmlDefinition().detach());
      }
   }

   /**
    * Does nothing when there is no child type.
    */
   public void removeType()
   {
      XsdType type = getTypeFromChildren();
      if (type != null)
      {
         getChildren().remove(type);
         XmlUtil.removeAttribute(getXmlDefinition(), "type");
         // The XML of a reference belongs to the shared top-level definition, so only an inline
         // type's XML is detached here.
         if (! (type instanceof XsdReference))
         {
            type.getXmlDefinition().detach();
         }
      }
   }

   public XsdElement getParentElement()
   {
      XsdBit bit;
      // The search starts at the parent, so this node is never its own result. An attribute nested
      // in a complexType inside an element returns that element, and null comes back when no
      // element lies above.
      for (bit = getParent(); bit != null && bit.getCategory() != XsdBit.ELEMENT_NODE; bit = bit.getParent())
         ;
      if (bit != null && bit.getCategory() == XsdBit.ELEMENT_NODE)
      {
         return (XsdElement) bit;
      }
      return null;
   }

   /**
    * Top-level nodes are built with a null parent, as the group top-level constructor also shows.
    */
   public boolean isTopLevel()
   {
      return getParent() == null;
   }

   /**
    * New key objects are created on each call from the unique, key and keyref children in document
    * order; they are not stored in the child list.
    */
   public List<XsdKey> getKeys()
   {
      List<XsdKey> keys = new ArrayList<XsdKey>();
      List<Element> list = getXmlDefinition().elements();
      for (Element child : list)
      {
         String name = child.getName();
         if (name.equals("unique") || name.equals("key") || name.equals("keyref"))
         {
            keys.add(XsdHelper.createKey(this, child, getSchema()));
         }
      }
      return keys;
   }

   /**
    * Leaves the supplied list unchanged for every category requested.
    */
   @Override
   public void getChildrenDeep(List<XsdBit> children, int... categories)
   {
   }

   /**
    * Only initialises the child list here; the type child is added later, on demand, by getType or
    * setType.
    */
   @Override
   protected void prepareChildren()
   {
      initChildren();
   }
}
