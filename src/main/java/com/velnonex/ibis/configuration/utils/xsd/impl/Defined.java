/*
 * Indexes the top-level definitions of one XSD schema document by category and name, and keeps
 * them in document order. Filling is lazy: the lookups, the add methods and move first call
 * parseGlobalDefinitions, which walks the schema root's child elements once and wraps each known
 * kind through XsdHelper. The public add methods register a definition in its map and the ordered
 * list, then append its XML to the schema root. The package-private ToMap and FromMap methods
 * change only the index and leave the XML alone. move reorders a definition among its
 * same-category siblings in both the list and the XML, and fires REMOVED then ADDED events on the
 * schema.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAnnotation;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class Defined implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Each map is keyed by definition name; a second definition with the same name replaces the
   * first in its map, while both stay in _topLevelOrdered.
   */
  private final HashMap<String, XsdElementTopLevel> _elementDefs = new HashMap<String, XsdElementTopLevel>();
  private final HashMap<String, XsdAttributeTopLevel> _attributeDefs = new HashMap<String, XsdAttributeTopLevel>();
  private final HashMap<String, XsdComplexTypeTopLevel> _complexDefs = new HashMap<String, XsdComplexTypeTopLevel>();
  private final HashMap<String, XsdSimpleTypeTopLevel> _simpleDefs = new HashMap<String, XsdSimpleTypeTopLevel>();
  private final HashMap<String, XsdGroupTopLevel> _groupDefs = new HashMap<String, XsdGroupTopLevel>();
  private final HashMap<String, XsdAttributeGroupTopLevel> _attributeGroupDefs = new HashMap<String, XsdAttributeGroupTopLevel>();
  /**
   * Holds the definitions and top-level annotations in document order, followed by later
   * additions. Annotations live only here, in no map.
   */
  private final List<XsdBit> _topLevelOrdered = new ArrayList<XsdBit>();

  private final XsdDocument _schema;
  /**
   * Set once the first full parse has finished and never reset, so root children added to the XML
   * by other means afterwards are not read again.
   */
  private boolean _topLevelElementsDone = false;

  public Defined(XsdDocument schema)
  {
    _schema = schema;
  }

  /**
   * Only the map key changes. The ordered list and the XML are left as they are, and a category
   * code outside the six listed changes nothing.
   */
  public void changeName(int category, String name, String newName)
  {
    // category codes: 1 element, 2 attribute, 4 simple type, 5 complex type, 6 group, 7 attribute group
    if (category == 5)
    {
      _complexDefs.put(newName, _complexDefs.remove(name));
    }
    else if (category == 1)
    {
      _elementDefs.put(newName, _elementDefs.remove(name));
    }
    else if (category == 2)
    {
      _attributeDefs.put(newName, _attributeDefs.remove(name));
    }
    else if (category == 4)
    {
      _simpleDefs.put(newName, _simpleDefs.remove(name));
    }
    else if (category == 6)
    {
      _groupDefs.put(newName, _groupDefs.remove(name));
    }
    else if (category == 7)
    {
      _attributeGroupDefs.put(newName, _attributeGroupDefs.remove(name));
    }
  }

  /**
   * The bounds check uses the position among definitions of the same category. The move itself
   * places the definition directly before or after its same-category neighbour, both in the
   * overall list and among the XML siblings.
   */
  private boolean move(XsdTopLevel topLevel, int moveDelta)
  {
    // A fresh list filtered by category, so idx is the position among definitions of the same
    // kind, not in the overall list.
    List<? extends XsdBit> topLevelsOfThisType = getOrderedTopLevelElements(topLevel.getCategory());
    int idx = topLevelsOfThisType.indexOf(topLevel);
    // Only deltas of -1 and 1 pass, and moving the first one up or the last one down returns false
    // with no change; e.g. with three complex types, index 2 with delta 1 fails because 3 < 3 is
    // false.
    if ((idx > 0 && moveDelta == -1) || (((idx + 1) < topLevelsOfThisType.size()) && moveDelta == 1))
    {
      XsdBit neighbour = topLevelsOfThisType.get(idx + moveDelta);
      // idx is reused as the position in the overall list, which the REMOVED event reports.
      idx = _topLevelOrdered.indexOf(topLevel);
      _topLevelOrdered.remove(topLevel);
      Element xmlDefinition = topLevel.getXmlDefinition();
      // dom4j's elements(name) list and content list are backed by the parent element, so
      // removing from and inserting into them reorders the schema XML directly.
      List<Element> parentElements = xmlDefinition.getParent().elements(xmlDefinition.getName());
      int idxXml = parentElements.indexOf(xmlDefinition);
      // The XML neighbour is taken at the same offset among siblings with the same tag name.
      Element xmlNeighbour = parentElements.get(idxXml + moveDelta);
      parentElements.remove(xmlDefinition);
      topLevel.getSchema().fireEvent(new XsdEvent(null, topLevel, idx, XsdEvent.ACTION.REMOVED));
      // Example: a definition moved with delta -1 is reinserted directly before its same-category
      // neighbour and reported ADDED at that index.
      idx = _topLevelOrdered.indexOf(neighbour) + (moveDelta == 1 ? 1 : 0);
      _topLevelOrdered.add(idx, topLevel);
      List<Node> parentContent = xmlNeighbour.getParent().content();
      // content() also holds text and comment nodes, so the insert index is looked up there rather
      // than in the element-only list from before.
      parentContent.add(parentContent.indexOf(xmlNeighbour) + (moveDelta == 1 ? 1 : 0), xmlDefinition);
      // The ADDED event carries the definition's new index in the overall list.
      topLevel.getSchema().fireEvent(new XsdEvent(null, topLevel, idx, XsdEvent.ACTION.ADDED));
      return true;
    }
    return false;
  }

  public boolean moveUp(XsdTopLevel topLevel)
  {
    return move(topLevel, -1);
  }

  public boolean moveDown(XsdTopLevel topLevel)
  {
    return move(topLevel, 1);
  }

  public XsdComplexTypeTopLevel addComplexType(XsdComplexTypeTopLevel complexType)
  {
    // Parsing first loads the existing definitions. If it ran later, it would read the newly
    // appended XML as well and list the definition a second time.
    parseGlobalDefinitions();
    addComplexTypeToMap(complexType);
    // detach() removes the element from any current parent, since dom4j does not let a node with a
    // parent be added elsewhere.
    _schema.getSchemaXmlDefinition().getRootElement().add(complexType.getXmlDefinition().detach());
    return complexType;
  }

  /**
   * Indexes the definition only, without touching the XML; parseGlobalDefinitions uses it for
   * definitions already in the document.
   */
  void addComplexTypeToMap(XsdComplexTypeTopLevel complexType)
  {
    _complexDefs.put(complexType.getName(), complexType);
    _topLevelOrdered.add(complexType);
  }

  public XsdComplexTypeTopLevel getComplexType(String name)
  {
    parseGlobalDefinitions();
    return _complexDefs.get(name);
  }

  public boolean isComplexType(String name)
  {
    parseGlobalDefinitions();
    return _complexDefs.containsKey(name);
  }

  /**
   * Returns null for an unknown name and then leaves the list as it is. The XML element is not
   * removed here.
   */
  XsdComplexTypeTopLevel removeComplexTypeFromMap(String name)
  {
    XsdComplexTypeTopLevel xsdComplexType = _complexDefs.remove(name);
    if (xsdComplexType != null)
    {
      _topLevelOrdered.remove(xsdComplexType);
    }
    return xsdComplexType;
  }

  /**
   * Returns the live internal map, so changes made through it skip _topLevelOrdered.
   */
  public Map<String, XsdComplexTypeTopLevel> getComplexTypes()
  {
    parseGlobalDefinitions();
    return _complexDefs;
  }

  public XsdSimpleTypeTopLevel addSimpleType(XsdSimpleTypeTopLevel simpleType)
  {
    parseGlobalDefinitions();
    addSimpleTypeToMap(simpleType);
    _schema.getSchemaXmlDefinition().getRootElement().add(simpleType.getXmlDefinition().detach());
    return simpleType;
  }

  void addSimpleTypeToMap(XsdSimpleTypeTopLevel simpleType)
  {
    _simpleDefs.put(simpleType.getName(), simpleType);
    _topLevelOrdered.add(simpleType);
  }

  public XsdSimpleTypeTopLevel getSimpleType(String name)
  {
    parseGlobalDefinitions();
    return _simpleDefs.get(name);
  }

  public boolean isSimpleType(String name)
  {
    parseGlobalDefinitions();
    return _simpleDefs.containsKey(name);
  }

  XsdSimpleTypeTopLevel removeSimpleTypeFromMap(String name)
  {
    XsdSimpleTypeTopLevel xsdSimpleType = _simpleDefs.remove(name);
    if (xsdSimpleType != null)
    {
      _topLevelOrdered.remove(xsdSimpleType);
    }
    return xsdSimpleType;
  }

  public Map<String, XsdSimpleTypeTopLevel> getSimpleTypes()
  {
    parseGlobalDefinitions();
    return _simpleDefs;
  }

  /**
   * Same rule as the other ToMap methods: index only, no XML change.
   */
  XsdGroupTopLevel addGroupToMap(XsdGroupTopLevel group)
  {
    _groupDefs.put(group.getName(), group);
    _topLevelOrdered.add(group);
    return group;
  }

  public XsdGroupTopLevel getGroup(String name)
  {
    parseGlobalDefinitions();
    return _groupDefs.get(name);
  }

  public boolean isGroup(String name)
  {
    parseGlobalDefinitions();
    return _groupDefs.containsKey(name);
  }

  XsdGroupTopLevel removeGroupFromMap(String name)
  {
    XsdGroupTopLevel xsdGroup = _groupDefs.remove(name);
    if (xsdGroup != null)
    {
      _topLevelOrdered.remove(xsdGroup);
    }
    return xsdGroup;
  }

  public Map<String, XsdGroupTopLevel> getGroups()
  {
    parseGlobalDefinitions();
    return _groupDefs;
  }

  XsdAttributeGroupTopLevel addAttributeGroupToMap(XsdAttributeGroupTopLevel attributeGroup)
  {
    _attributeGroupDefs.put(attributeGroup.getName(), attributeGroup);
    _topLevelOrdered.add(attributeGroup);
    return attributeGroup;
  }

  public XsdAttributeGroupTopLevel getAttributeGroup(String name)
  {
    parseGlobalDefinitions();
    return _attributeGroupDefs.get(name);
  }

  public boolean isAttributeGroup(String name)
  {
    parseGlobalDefinitions();
    return _attributeGroupDefs.containsKey(name);
  }

  XsdAttributeGroupTopLevel removeAttributeGroupFromMap(String name)
  {
    XsdAttributeGroupTopLevel xsdAttributeGroup = _attributeGroupDefs.remove(name);
    if (xsdAttributeGroup != null)
    {
      _topLevelOrdered.remove(xsdAttributeGroup);
    }
    return xsdAttributeGroup;
  }

  public Map<String, XsdAttributeGroupTopLevel> getAttributeGroups()
  {
    parseGlobalDefinitions();
    return _attributeGroupDefs;
  }

  /**
   * Unlike the other add methods this one is package-private, but it follows the same parse,
   * index, then append order.
   */
  XsdAttributeTopLevel addAttribute(XsdAttributeTopLevel attribute)
  {
    parseGlobalDefinitions();
    addAttributeToMap(attribute);
    _schema.getSchemaXmlDefinition().getRootElement().add(attribute.getXmlDefinition().detach());
    return attribute;
  }

  void addAttributeToMap(XsdAttributeTopLevel attribute)
  {
    _attributeDefs.put(attribute.getName(), attribute);
    _topLevelOrdered.add(attribute);
  }

  public XsdAttributeTopLevel getAttribute(String name)
  {
    parseGlobalDefinitions();
    return _attributeDefs.get(name);
  }

  public boolean isAttribute(String name)
  {
    parseGlobalDefinitions();
    return _attributeDefs.containsKey(name);
  }

  XsdAttributeTopLevel removeAttributeFromMap(String name)
  {
    XsdAttributeTopLevel xsdAttribute = _attributeDefs.remove(name);
    if (xsdAttribute != null)
    {
      _topLevelOrdered.remove(xsdAttribute);
    }
    return xsdAttribute;
  }

  public Map<String, XsdAttributeTopLevel> getAttributes()
  {
    parseGlobalDefinitions();
    return _attributeDefs;
  }

  public XsdElementTopLevel addElement(XsdElementTopLevel element)
  {
    parseGlobalDefinitions();
    addElementToMap(element);
    _schema.getSchemaXmlDefinition().getRootElement().add(element.getXmlDefinition().detach());
    return element;
  }

  void addElementToMap(XsdElementTopLevel element)
  {
    _elementDefs.put(element.getName(), element);
    _topLevelOrdered.add(element);
  }

  public XsdElementTopLevel getElement(String name)
  {
    parseGlobalDefinitions();
    return _elementDefs.get(name);
  }

  public boolean isElement(String name)
  {
    parseGlobalDefinitions();
    return _elementDefs.containsKey(name);
  }

  XsdElementTopLevel removeElementFromMap(String name)
  {
    XsdElementTopLevel xsdElement = _elementDefs.remove(name);
    if (xsdElement != null)
    {
      _topLevelOrdered.remove(xsdElement);
    }
    return xsdElement;
  }

  public Map<String, XsdElementTopLevel> getElements()
  {
    parseGlobalDefinitions();
    return _elementDefs;
  }

  /**
   * A name counts when it is found in any of the six maps. Annotations have no name entry and
   * never count.
   */
  public boolean isDefined(String name)
  {
    parseGlobalDefinitions();
    if (_attributeDefs.containsKey(name) || _attributeGroupDefs.containsKey(name) || _complexDefs.containsKey(name)
        || _simpleDefs.containsKey(name) || _elementDefs.containsKey(name) || _groupDefs.containsKey(name))
    {
      return true;
    }
    return false;
  }

  /**
   * Simple types are checked first, so a name defined both ways resolves to the simple type.
   * Elements, attributes and groups are never returned, and the result is null when neither map
   * has the name.
   */
  public XsdType getType(String name)
  {
    parseGlobalDefinitions();
    XsdType type = getSimpleType(name);
    if (type == null)
    {
      type = getComplexType(name);
    }
    return type;
  }

  /**
   * The live list is returned, not a copy.
   */
  public List<? extends XsdBit> getOrderedTopLevelElements()
  {
    parseGlobalDefinitions();
    return _topLevelOrdered;
  }

  /**
   * Builds a new list on each call, keeping overall document order, so changing the result leaves
   * the index untouched.
   */
  public List<? extends XsdBit> getOrderedTopLevelElements(int category)
  {
    parseGlobalDefinitions();
    List<XsdBit> result = new ArrayList<XsdBit>();
    for (XsdBit topLevel : _topLevelOrdered)
    {
      if (topLevel.getCategory() == category)
      {
        result.add(topLevel);
      }
    }
    return result;
  }

  void parseGlobalDefinitions()
  {
    if (!_topLevelElementsDone)
    {
      // elements() yields only element children, so text and comments are skipped. Tags not
      // matched below, such as import or include, are ignored.
      List<Element> topLevelElements = _schema.getSchemaXmlDefinition().getRootElement().elements();
      for (Element topElement : topLevelElements)
      {
        // dom4j's getName is the local name, so the prefix and namespace are not checked.
        String name = topElement.getName();
        if ("simpleType".equals(name))
        {
          XsdSimpleTypeTopLevel type = XsdHelper.createSimpleTypeTopLevel(topElement, _schema);
          addSimpleTypeToMap(type);
        }
        else if ("complexType".equals(name))
        {
          XsdComplexTypeTopLevel type = XsdHelper.createComplexTypeTopLevel(topElement, _schema);
          addComplexTypeToMap(type);
        }
        else if ("element".equals(name))
        {
          XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(topElement, _schema);
          addElementToMap(xsdElement);
        }
        else if ("attribute".equals(name))
        {
          XsdAttributeTopLevel xsdAttribute = XsdHelper.createAttributeTopLevel(topElement, _schema);
          addAttributeToMap(xsdAttribute);
        }
        else if ("group".equals(name))
        {
          XsdGroupTopLevel group = XsdHelper.createGroupTopLevel(topElement, _schema);
          addGroupToMap(group);
        }
        else if ("attributeGroup".equals(name))
        {
          XsdAttributeGroupTopLevel attributeGroup = XsdHelper.createAttributeGroupTopLevel(topElement, _schema);
          addAttributeGroupToMap(attributeGroup);
        }
        else if ("annotation".equals(name))
        {
          // Annotations are created with a null parent and go only into the ordered list.
          XsdAnnotation annotation = XsdHelper.createAnnotation(null, topElement, _schema);
          _topLevelOrdered.add(annotation);
        }

      }
      // The flag is set only after the whole loop. If a factory call throws partway, it stays
      // false and the next call walks the whole root again.
      _topLevelElementsDone = true;
    }
  }
}
