/*
 * Represents a restriction or extension: a container whose base type is resolved lazily and cached
 * in _base. getBase first checks whether the enclosing type is a redefinition and, if so, wraps
 * the redefined original in a reference node and makes that the parent. Otherwise it reads the
 * base attribute, picks a namespace URI for its prefix and asks the schema for the named type,
 * throwing XsdException when nothing is found. setBase writes the chosen type back into the base
 * attribute, and the composition and attribute methods edit children and XML together while firing
 * XsdEvent notifications.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * 
 * This class provides basic functionality
 * for the derivation of a type. Derivations
 * include restrictions, extensions, compositions
 * and so on.
 * 
 */
public abstract class XsdDerivationImpl extends XsdContainerImpl implements XsdDerivation
{
  /** the base type of this derivation */
  private XsdType _base;

  public XsdDerivationImpl(XsdBit parent, Element defintion, XsdDocument schema)
  {
    super(parent, defintion, schema);
  }

  /**
   * Looks at the tag name of the XML parent, so the definition must be attached to a parent
   * element.
   */
  public boolean isParentComplexContent()
  {
    return getXmlDefinition().getParent().getName().equals("complexContent");
  }

  public XsdType getBase()
  {
    if (_base == null)
    {
      // be sure that a redefine is not used as base
      // eventually create a reference to the base that is needed
      XsdType parent = (XsdType) XsdHelper.getParent(this, 5);
      if (parent != null)
      {
        // The enclosing type found by XsdHelper.getParent(this, 5) supplies its redefine base; the
        // cast requires that base to be a top-level type.
        _base = (XsdTypeTopLevel) parent.getRedefineBase();
        if (_base != null)
        {
          XsdHelper.log(this, "getBase()", "this is redefined, set parent to base in schema: "
              + _base.getSchema().getURI());
          // The original type is wrapped in a reference of matching kind, created under this
          // derivation's current parent; a base of any other category stays unwrapped.
          if (_base.getCategory() == XsdBit.COMPLEX_TYPE)
          {
            _base = XsdHelper.createComplexTypeReference(getParent(),
                (XsdComplexTypeTopLevel) _base);
          } else if (_base.getCategory() == XsdBit.SIMPLE_TYPE)
          {
            _base = XsdHelper.createSimpleTypeReference(getParent(),
                (XsdSimpleTypeTopLevel) _base);
          } else if (_base.getCategory() == XsdBit.BUILDIN_TYPE)
          {
            _base = XsdHelper.createBuildinTypeReference(getParent(),
                (XsdBuildinTypeTopLevel) _base);
          }
          // This derivation is then reparented onto the base reference, so later upward walks pass
          // through it.
          setParent(_base);
        }
      }
      if (_base == null)
      {
        String baseName = XsdHelper.getAttribute(_definition, "base");
        // Without a base attribute, uriForNamePrefix stays empty, _base stays null and the
        // exception below is thrown.
        String uriForNamePrefix = "";
        if (StringUtil.isSet(baseName)) // for complexContent the base attribute 
                                        // is an optional one!
        {
          XsdHelper.log(this, "getBase()", "derivation of " + baseName);
          // When the schema being edited is itself in the XML Schema namespace, the base is looked
          // up there whatever its prefix; otherwise the prefix is mapped through the schema's
          // namespace declarations.
          if (XsdHelper.isSchemaNamespace(getSchema().getTargetNamespaceURI()))
          {
            uriForNamePrefix = "http://www.w3.org/2001/XMLSchema";
          } else
          {
            uriForNamePrefix = getSchema().getNamespaceForPrefix(
                XsdHelper.getPrefix(baseName)).getURI();
          }
          if (StringUtil.isNotSet(uriForNamePrefix)
              && StringUtil.isNotSet(XsdHelper.getPrefix(baseName)))
          {
            // the target-namespace is used if no uri can be found for the corresponding prefix.
            // relevant for files without defined target-namespace
            uriForNamePrefix = getSchema().getTargetNamespaceURI();
          }
          // Only the local part of the qualified name is passed, together with the URI chosen
          // above.
          _base = getSchema().getNamedType(XsdHelper.getLocalName(baseName), uriForNamePrefix);
        }
        if (_base == null)
        {
          // The message includes the derivation's XML so the unresolved declaration can be
          // located.
          throw new XsdException("base of '" + getQName() + "' could not be found; given name is '"
              + baseName + "' in ns '" + uriForNamePrefix + "'\n\n" + getXmlDefinition().asXML());
        }
      }
    }
    return _base;
  }

  /**
   * The cached base is replaced in every case, but for a type named anyType the base attribute and
   * CHANGED event are skipped, so the XML keeps its previous base value. Otherwise the prefix
   * comes from the schema's declaration for the type's namespace URI, and dom4j addAttribute
   * overwrites any existing base value.
   */
  public void setBase(XsdTypeTopLevel referenced)
  {
    XsdHelper.log(this, "setBase()", referenced.toString());

    _base = referenced;

    if (!"anyType".equals(referenced.getName()))
    {
      Namespace ns = getSchema().getNamespaceForURI(referenced.getQName().getURI());
      _definition.addAttribute("base", XsdHelper.getQualifiedName(ns.getPrefix(), _base.getName()));

      getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED));
    }
  }

  /**
   * Tries category codes 10, 11 and 12 in that order and returns the first child found, so only
   * one composition is reported even if several exist.
   */
  public XsdComposition getComposition()
  {
    XsdComposition composition = (XsdComposition) getChild(10);
    if (composition == null)
    {
      composition = (XsdComposition) getChild(11);
    }
    if (composition == null)
    {
      composition = (XsdComposition) getChild(12);
    }
    return composition;
  }

  /**
   * Replaces any existing composition; addChild fires ADDED, and a further CHANGED event is fired
   * on this derivation afterwards.
   */
  public void setComposition(XsdComposition composition)
  {
    XsdComposition c = getComposition();
    if (c != null)
      removeChild(c);
    addChild(composition);
    getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED));
  }

  /**
   * Unlike addChild, this appends straight to the child list and skips addChildObject, so the
   * attribute is neither reparented nor checked for recursion; its XML element is still moved here
   * and an ADDED event fired.
   */
  public void addAttribute(XsdAttribute attribute)
  {
    getChildren().add(attribute);
    getXmlDefinition().add(attribute.getXmlDefinition().detach());
    getSchema().fireEvent(new XsdEvent(this, attribute, getChildren().indexOf(attribute), XsdEvent.ACTION.ADDED));
  }
}
