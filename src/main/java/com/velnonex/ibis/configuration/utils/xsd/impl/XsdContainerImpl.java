/*
 * Base for schema nodes that hold an ordered list of child bits, built lazily from the dom4j
 * definition the first time getChildren is called. Subclasses fill the list in prepareChildren,
 * using initChildren and the protected add helpers. Those helpers resolve ref attributes through
 * the owning schema and throw XsdException when a referenced attribute, group or attribute group
 * is missing. Additions in this class go through addChildObject, which reparents the child and
 * marks it recursive when it, its derivation base or a redefine base already sits on the path to
 * the root. The public addChild, removeChild and moveChild keep the child list and the XML tree in
 * step and fire an XsdEvent on the schema.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdRedefined;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * This class provides basic functionality
 * for a container containing other bits.
 *
 */
public abstract class XsdContainerImpl extends XsdBitImpl implements XsdContainer
{
  /**
   * Lazily built child list; null means not yet prepared, and getChildren rebuilds it through
   * prepareChildren on the next access.
   */
  protected ArrayList<XsdBit> _children;

  XsdContainerImpl(XsdBit parent, Element defintion, XsdDocument schema)
  {
    super(parent, defintion, schema);
  }

  /**
   * Returns the live list rather than a copy, so callers that add to it directly bypass
   * addChildObject and the XML update.
   */
  public List<XsdBit> getChildren()
  {
    if (_children == null)
    {
      prepareChildren();
    }

    return _children;
  }

  /**
   * After the cache is cleared, removeDeepReferences reaches the list through getChildren, so the
   * list is rebuilt from the current XML before the walk, and the final getChildren returns that
   * same rebuilt list.
   */
  public List<XsdBit> reinitChildren()
  {
    _children = null;
    removeDeepReferences();
    return getChildren();
  }

  /**
   * Filters by the XML tag name of each child's definition, such as element or attribute, not by
   * the bit's own name; name must not be null because equals is called on it.
   */
  public List<XsdBit> getChildren(String name)
  {
    ArrayList<XsdBit> children = new ArrayList<XsdBit>();
    for (XsdBit xsdBit : getChildren())
    {
      if (name.equals(xsdBit.getXmlDefinition().getName()))
        children.add(xsdBit);
    }

    return children;
  }

  public void prepareInstance(XsdBit parentBit, Node parentInstance)
  {
    // Recursive bits are skipped so that preparation does not descend endlessly through a type
    // that contains itself; children receive this container as their parent bit, and parentBit is
    // not used.
    if (!isRecursive())
    {
      for (XsdBit child : getChildren())
      {
        child.prepareInstance(this, parentInstance);
      }
    }
  }

  protected void addAttribute(Element definition)
  {
    XsdHelper.log(this, "addAttribute()", definition.attributeValue("name"));

    XsdAttribute xsdAttribute;
    // A ref attribute means the attribute is declared elsewhere; it is resolved against the
    // schema's target namespace, and a failed lookup throws rather than skipping the child.
    String ref = XsdHelper.getAttribute(definition, "ref");
    if (ref != null)
    {
      xsdAttribute = getSchema().createDefinedAttribute(ref, definition, this,
          getSchema().getTargetNamespaceURI());


      if (xsdAttribute == null) { throw new XsdException("the referenced attribute '" + ref
          + "' could not be found in the schema or in included schemas"); }

    } else
    {

      xsdAttribute = XsdHelper.createAttribute(this, definition, getSchema());
    }
    addChildObject(xsdAttribute);
  }

  protected void addElement(Element definition)
  {
    XsdHelper.log(this, "addElement()", definition.attributeValue("name"));

    XsdElement xsdElement;
    // No element child is added at all when the ancestor found by XsdHelper.getParent(this, 1) is
    // recursive, which stops expansion of self-containing content models; the cast requires that
    // ancestor to be an XsdElement or null.
    XsdElement parentElement = (XsdElement) XsdHelper.getParent(this, 1);
    if (parentElement == null || !parentElement.isRecursive())
    {
      String ref = XsdHelper.getAttribute(definition, "ref");
      if (ref != null)
      {
        xsdElement = getSchema().createDefinedElement(ref, definition, this,
            getSchema().getTargetNamespaceURI());
      } else
      {
        xsdElement = XsdHelper.createElement(this, definition, getSchema());
      }


        addChildObject(xsdElement);
    }
  }

  protected void addGroup(Element declaration)
  {
    // Groups and attribute groups are only handled by reference here, so the declaration is
    // expected to carry a ref; an unresolved name throws XsdException.
    String ref = XsdHelper.getAttribute(declaration, "ref");
    XsdGroup xsdGroup = getSchema().createDefinedGroup(ref, declaration, this,
        getSchema().getTargetNamespaceURI());

    if (xsdGroup == null) { throw new XsdException("the defined group '" + ref
        + "' could not be found in the schema or in included schemas"); }
    addChildObject(xsdGroup);

  }

  protected void addAttributeGroup(Element declaration)
  {
    // Same resolution rule as addGroup, applied to attribute groups.
    String ref = XsdHelper.getAttribute(declaration, "ref");
    XsdAttributeGroup xsdAttributeGroup = getSchema().createDefinedAttributeGroup(ref, declaration,
        this, getSchema().getTargetNamespaceURI());

    if (xsdAttributeGroup == null) { throw new XsdException("the defined attribute group '" + ref
        + "' could not be found in the schema or in included schemas"); }
    addChildObject(xsdAttributeGroup);

  }

  protected XsdComposition addComposition(Element declaration, String typeName)
  {
    XsdHelper.log(this, "addComposition()", "typeName: " + typeName);

    // Only the tags all, choice and sequence produce a child; any other typeName adds nothing and
    // returns null.
    XsdComposition composition = null;
    if (typeName.equals("all"))
    {
      composition = XsdHelper.createAll(this, declaration, getSchema());
      addChildObject(composition);
    } else if (typeName.equals("choice"))
    {
      composition = XsdHelper.createChoice(this, declaration, getSchema());
      addChildObject(composition);
    } else if (typeName.equals("sequence"))
    {
      composition = XsdHelper.createSequence(this, declaration, getSchema());
      addChildObject(composition);
    }

    return composition;
  }

  public void addChildObject(XsdBit child)
  {
    addChildObject(child, -1);
  }

  /**
   * A negative index appends; otherwise the child is inserted at that position, which must lie
   * within 0 to the current size.
   */
  public void addChildObject(XsdBit child, int index)
  {
    // The recursion checks run before setParent, so child.getParent() is still the parent the
    // child was created with; the first check asks whether the child itself, or the top level it
    // references, already appears among those ancestors.
    XsdHelper.log(this, "addChildObject()", "name: " + child.getName() + "  tag: "
        + child.getXmlDefinition().getName());
    //set recursive if this child itself is in the path of its parents
    if (isSameInPathToRoot(child.getParent(), child))
    {
      XsdHelper.log(this, "addChildObject()", "set to recursive true!");
      child.setRecursive(true);
    }
    //for complex content extensions (13) and restrictions (14):
    //lookup base-class, if it is in the path of this element -> recursive!
    else if ((child.getCategory() == XsdBit.EXTENSION || child.getCategory() == XsdBit.RESTRICTION)
        && isSameInPathToRoot(this, ((XsdDerivation)child).getBase()))
    {
      XsdHelper.log(this, "addChildObject()", "set to recursive true!");
      child.setRecursive(true);
    }
    //for redefines
    else if (child instanceof XsdRedefined)
    {
      // Follows the chain of redefine bases, examining each base that is itself redefined in turn,
      // and stops at the first base found on this container's path to the root or at the end of
      // the chain.
      XsdRedefined redefined = (XsdRedefined) child;

      while (redefined != null)
      {
        XsdBit redefinedChild = redefined.getRedefineBase();
        if (redefinedChild == null)
        {
          break;
        } else if (isSameInPathToRoot(this, redefinedChild))
        {
            XsdHelper.log(this, "addChildObject()", "set to recursive true!");
            child.setRecursive(true);
            break;
        }
        redefined = (redefinedChild instanceof XsdRedefined) ? (XsdRedefined) redefinedChild : null;
      }
    }

    // The list is reached through getChildren, so adding to an unprepared container first builds
    // its list from XML and then inserts.
    child.setParent(this);
    if (index >= 0)
      getChildren().add(index, child);
    else
      getChildren().add(child);
  }

  /**
   * Returns the sibling just before bit, or null when bit is first or absent (indexOf gives -1).
   */
  private XsdBit getPreviousChild(XsdBit bit)
  {
    List<XsdBit> children = getChildren();
    int idx = children.indexOf(bit);
    if (idx > 0)
    {
      return children.get(idx-1);
    }
    return null;
  }

  public void addChild(XsdBit child)
  {
    // The predecessor is looked up before the child is appended, so it is non-null only if the
    // child was already in the list.
    XsdBit previous = getPreviousChild(child);

    addChildObject(child);
    // The child's XML element is detached from wherever it was and appended to this definition,
    // keeping the DOM in step with the bit list; the event then carries the child's final index.
    getXmlDefinition().add(child.getXmlDefinition().detach());
    getSchema().fireEvent(
        new XsdEvent(this, child, getChildren().indexOf(child), previous, XsdEvent.ACTION.ADDED));
  }

  public void addChild(XsdBit child, int index)
  {
    addChildObject(child, index);

    // The element goes into the live list from elements(), which counts only child elements; the
    // same index is used for the bit list, so the two positions match only while every child
    // element has a bit in the same order.
    if (index >= 0)
      getXmlDefinition().elements().add(index, (Element) child.getXmlDefinition().detach());
    else
      getXmlDefinition().add(child.getXmlDefinition().detach());
    getSchema().fireEvent(new XsdEvent(this, child, getChildren().indexOf(child), getPreviousChild(child), XsdEvent.ACTION.ADDED));
  }

  /**
   * Walks upward through getParent until null, returning true when bit itself is met or when bit
   * is a reference whose top level is met. Example: for root R with child A with child B, calling
   * with parent B and bit A checks B, then A, and returns true.
   */
  protected boolean isSameInPathToRoot(XsdBit parent, XsdBit bit)
  {
    while (parent != null)
    {
      if (parent == bit)
      {
        return true;
      }
      else if (bit.isReference() && ((XsdReference) bit).getTopLevel() == parent)
      {
        return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  public void removeChild(XsdBit child)
  {
    // The index is captured before removal so the REMOVED event reports where the child was; it is
    // -1 if the child was not a member.
    int index = getChildren().indexOf(child);

    XsdHelper.log(this, "removeChild()", "name: " + child.getName() + "  tag: "
        + child.getXmlDefinition().getName());
    getChildren().remove(child);
    // Only the XML element is detached; the bit's own parent pointer is left as it was.
    child.getXmlDefinition().detach();
    getSchema().fireEvent(new XsdEvent(this, child, index, XsdEvent.ACTION.REMOVED));
  }

  /**
   * Moves by removal then reinsertion, so a REMOVED and an ADDED event are fired. Example:
   * children [a,b,c] and a moved by +2 gives index 2, valid because size is 3; after removal
   * [b,c], a is inserted at 2 giving [b,c,a]. An unknown child or a target outside 0 to size-1
   * returns false and changes nothing.
   */
  public boolean moveChild(XsdBit child, int positionDelta)
  {
    boolean done = false;

    List<XsdBit> children = getChildren();
    int position = children.indexOf(child);

    if (position >= 0)
    {
      int index = position + positionDelta;
      if (index >= 0 && index < children.size())
      {
        removeChild(child);
        addChild(child, index);
        done = true;
      }
    }
    return done;
  }

  /**
   * Must run at the start of prepareChildren, because addChildObject reaches the list through
   * getChildren, which would re-enter prepareChildren while _children is still null.
   */
  protected void initChildren()
  {
    XsdHelper.log(this, "initChildren()", "");

    _children = new ArrayList<XsdBit>();
  }

  protected XsdBit getLastChild()
  {
    // Returns null for an empty container.
    if (getChildren() != null && getChildren().size() > 0) { return getChildren().get(
        getChildren().size() - 1); }
    return null;
  }

  /**
   * Linear scan returning the first child with the given category code, or null; later children of
   * the same category are ignored.
   */
  protected XsdBit getChild(int category)
  {
    Iterator<XsdBit> it = getChildren().iterator();
    while (it.hasNext())
    {
      XsdBit child = it.next();
      if (child.getCategory() == category) { return child; }
    }
    return null;
  }

  /**
   * Collects all children of this bit that belong to any of the given categories and returns them
   * in list children. This method fetches all children in the direct line and then for any child
   * that does not belong to the given categories it calls itself upon this child, until no
   * containers can be found.
   */
  public void getChildrenDeep(List<XsdBit> children, int... categories)
  {
    Iterator<XsdBit> it = getChildren().iterator();
    while (it.hasNext())
    {
      XsdBit child = it.next();
      boolean isCategory = false;
      for (int c : categories)
      {
        if (c == child.getCategory())
        {
          isCategory = true;
          break;
        }
      }
      // A matching child is collected without descending into it, so matches nested inside a match
      // are not included.
      if (isCategory)
      {
        children.add(child);
      }
      else if (child instanceof XsdContainer)
      {
        ((XsdContainer) child).getChildrenDeep(children, categories);
      }
    }
  }


  /**
   * A new definition invalidates the cached children, so they are rebuilt from the new element
   * straight away.
   */
  public void setXmlDefinition(Element element)
  {
    super.setXmlDefinition(element);
    reinitChildren();
  }

  /**
   * Here it only walks the tree, passing the call on to each child that is an XsdContainerImpl.
   */
  void removeDeepReferences()
  {
    for (XsdBit bit : getChildren())
    {
      if (bit instanceof XsdContainerImpl)
      {
        ((XsdContainerImpl) bit).removeDeepReferences();
      }
    }
  }



  /**
   * Each concrete container must supply this; the base version throws XsdException on the first
   * getChildren.
   */
  protected void prepareChildren()
  {
    throw new XsdException(
        "prepareChildren need to be overwritten in classes, that extend XsdContainerImpl");
  }

}
