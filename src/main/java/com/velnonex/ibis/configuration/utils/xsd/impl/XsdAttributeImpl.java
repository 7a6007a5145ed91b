/*
 * Models an attribute declaration and builds its instance attribute lazily. One dom4j attribute is
 * cached and replaced when a different parent element is passed. The attribute is attached to that
 * parent and given a namespace declaration when needed. The class also decides form qualification,
 * forces the "xml" prefix for the XML namespace and builds a short text summary.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

public class XsdAttributeImpl extends XsdNodeImpl
  implements XsdAttribute
{
  /**
   * Parent element from the last getInstanceAttribute call, stored even when it is null.
   */
  private Element _instanceAttributeParent;
  private Attribute _instanceAttribute;

  XsdAttributeImpl(XsdBit parent, Element attributeDeclaration, XsdDocument schema)
  {
    super(parent, attributeDeclaration, schema);
  }

  public void prepareInstance(XsdBit parentBit, Node parentInstance)
  {
    if (parentInstance.getNodeType() == 1)
      getInstanceAttribute((Element)parentInstance);
  }

  public Node getInstance()
  {
    return getInstanceAttribute(null);
  }

  public Attribute getInstanceAttribute(Element parentInstance)
  {
    // The cache is dropped only for a non-null parent that differs from the stored one; a null
    // argument keeps the cached attribute.
    if ((this._instanceAttribute != null) && (parentInstance != null) && (parentInstance != this._instanceAttributeParent))
    {
      this._instanceAttribute = null;
    }
    this._instanceAttributeParent = parentInstance;
    if (this._instanceAttribute == null)
    {
      // Without an argument the parent element's instance is used; if there is none, the attribute
      // is created unattached.
      if ((parentInstance == null) && (getParentElement() != null))
      {
        parentInstance = (Element)getParentElement().getInstance();
      }
      // Starts with an empty value; the type prepares it, and a fixed or default value is applied
      // last.
      this._instanceAttribute = new DefaultAttribute(XsdXmlHelper.convertQName(getQName()), "");
      getType().prepareInstance(this, this._instanceAttribute);
      if (parentInstance != null)
      {
        parentInstance.add(this._instanceAttribute);
        // The prefix is declared on the parent only when both prefix and URI are set and the URI
        // is not already bound there.
        if ((StringUtil.isSet(getQName().getPrefix())) && (StringUtil.isSet(getQName().getURI())) && (parentInstance.getNamespaceForURI(getQName().getURI()) == null))
        {
          Namespace instanceNamespace = new Namespace(getQName().getPrefix(), getQName().getURI());
          parentInstance.add(instanceNamespace);
        }
      }
      XsdHelper.setTextFromFixedOrDefaultAttribute(this, this._instanceAttribute);
    }
    return this._instanceAttribute;
  }

  public String use()
  {
    return this._definition.attributeValue("use", "optional");
  }

  public int getCategory()
  {
    return XsdBit.ATTRIBUTE_NODE;
  }

  public boolean isFormQualified()
  {
    // An attribute without a parent is always qualified; otherwise its form attribute decides,
    // falling back to the schema's attributeFormDefault.
    boolean qualified = getParent() == null;
    if (!qualified)
    {
      String form = getXmlDefinition().attributeValue("form");
      if (form == null)
      {
        qualified = getSchema().isAttributeFormDefaultQualified();
      }
      else
      {
        qualified = form.equals("qualified");
      }
    }
    return qualified;
  }

  public XsdQName getQName()
  {
    XsdQName qName = super.getQName();
    if ("http://www.w3.org/XML/1998/namespace".equals(getSchema().getTargetNamespaceURI()))
    {
      qName.setPrefix("xml");
    }
    return qName;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer(getQName().toString());
    s.append("  ");
    String use = use();
    if (!use.equals("optional"))
    {
      s.append(use);
    }
    XsdType type = getType();
    if (type != null)
    {
      // Adds the first letter of the type definition's element name, e.g. a simpleType named token
      // yields "s:token"; a required attribute then reads "<qname>  required s:token ".
      s.append(" ").append(type.getXmlDefinition().getName().charAt(0));
      String typeName = type.getName();
      if (typeName != null)
      {
        s.append(":").append(type.getName());
      }
    }
    if (isReference())
    {
      s.append(" ref:").append(((XsdReference)this).getTopLevel().getName());
    }
    s.append(" ");
    return s.toString();
  }
}
