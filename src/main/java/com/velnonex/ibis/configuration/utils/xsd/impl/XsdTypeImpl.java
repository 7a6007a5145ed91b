/*
 * Models an XML Schema type: it records redefinition links and finds every derivation in the
 * schema that uses this type as its base. getDerivations walks the complex types, simple types,
 * element types and attribute types defined in the schema, recursing through nested containers and
 * collecting derivations whose base is this exact object. isNumeric follows the restriction chain
 * down to the type at its root and looks that name up in an embedded tree of the built-in XML
 * Schema types. setRestriction keeps at most one restriction child by removing the old one before
 * adding the new one, and toString builds a compact one-line summary for debugging.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public abstract class XsdTypeImpl extends XsdContainerImpl implements XsdType {

  /**
   * Type that redefines this one; toString appends its name as ":redefined by".
   */
  protected XsdBit _redefinedBy;
  /**
   * Type that this one redefines; it is only stored and returned here, and a reference reaches it
   * through its top-level type.
   */
  protected XsdBit _redefineBase;

  /**
   * The XML definition element is handed to the container superclass, which exposes it through
   * getXmlDefinition; toString reads that element's name.
   */
  XsdTypeImpl(XsdBit parent, Element typeDefintion, XsdDocument schema) {
    super(parent, typeDefintion, schema);

  }

  public void setRedefineBase(XsdBit bit){
    _redefineBase = bit;
  }

  public XsdBit getRedefineBase(){
    return _redefineBase;
  }

  /**
   * The scan starts at every definition the schema holds, not at this type, so the result can
   * include derivations nested anywhere in the schema; an empty list means nothing derives from
   * this type.
   */
  public List<XsdDerivation> getDerivations(){
    List <XsdDerivation> derivations = new ArrayList<XsdDerivation>();
    for (XsdComplexType complexType : getSchema().getDefinedBits().getComplexTypes().values()){
      getDerivations(derivations, complexType);
    }
    for (XsdSimpleType simpleType : getSchema().getDefinedBits().getSimpleTypes().values()){
      getDerivations(derivations, simpleType);
    }
    for (XsdElement element : getSchema().getDefinedBits().getElements().values()){
      getDerivations(derivations, element.getType());
    }
    for (XsdAttribute attribute : getSchema().getDefinedBits().getAttributes().values()){
      getDerivations(derivations, attribute.getType());
    }

    return derivations;
  }

  /**
   * Depth-first walk: a child can be both a derivation and a container, so it is first tested as a
   * match and then searched for nested matches.
   */
  private void getDerivations(List<XsdDerivation> derivations, XsdContainer container){
    for (XsdBit child : container.getChildren()){
      // Identity comparison: only derivations whose base is this very object match;
      // XsdTypeReferenceImpl forwards getDerivations to its top-level type, so a query made
      // through a reference compares against that top-level object.
      if (child instanceof XsdDerivation && ((XsdDerivation)child).getBase() == this){
        derivations.add((XsdDerivation) child);
      }
      // Recursion reaches inline types inside elements, sequences or derivations, for example a
      // restriction nested in an anonymous simpleType of a local element.
      if (child instanceof XsdContainer){
        getDerivations(derivations, (XsdContainer) child);
      }
    }
  }

  /**
   * Matches by local name only, so any type named "anyType" returns true whatever its namespace.
   */
  public boolean isAnyType() {
    return "anyType".equals(getName());
  }

  public XsdBit getRedefinedBy() {
    return _redefinedBy;
  }

  public void setRedefinedBy(XsdBit bit) {
    _redefinedBy = bit;
  }

  /**
   * Replaces rather than adds, so a type never carries two restriction children; passing the same
   * restriction again removes it and then adds it back.
   */
  public void setRestriction(XsdRestriction restriction) {
    XsdRestriction old = getRestriction();
    if (old != null){
      removeChild(old);
    }
    addChild(restriction);
  }

  /**
   * Types with no parent are those declared directly in the schema; a nested, anonymous type
   * always has a parent.
   */
  public boolean isTopLevel(){
    return getParent() == null;
  }

  public boolean isNumeric(){
    // Complex types are never numeric and skip the lookup; for simple types this starting value is
    // overwritten by the result of the lookup.
    boolean isNumeric = !isComplexType();
    if (isNumeric){
      //check if base type is numeric
      XsdType base = this;
      // Walks the restriction chain to its end: if A restricts B and B restricts int, base moves
      // from A to B to int and stops at the first type without a restriction.
      XsdRestriction restriction = getRestriction();
      while (restriction != null){
        base = restriction.getBase();
        restriction = base.getRestriction();
      }
      // The embedded tree groups the built-in types, and only the types under g:numbers count as
      // numeric: float, double, decimal and everything derived from integer.
      try {
        //built-in XML Schema type hierarchy; numeric types are below g:numbers
        Document typeSytem = XmlUtil.getDocument(new StringReader("<!-- XML Schema type system - http://www.w3.org/TR/xmlschema-2/#built-in-datatypes --><t:anyType xmlns:t='types' xmlns:g='groups' type='ur'>" +
        "    <t:anySimpleType type='ur'>" +
        "    <g:dateTimes>" +
        "      <t:duration type='primitive'/>" +
        "      <t:dateTime type='primitive'/>" +
        "      <t:time type='primitive'/>" +
        "      <t:date type='primitive'/>" +
        "      <t:gYearMonth type='primitive'/>" +
        "      <t:gYear type='primitive'/>" +
        "      <t:gMonthDay type='primitive'/>" +
        "      <t:gDay type='primitive'/>" +
        "      <t:gMonth type='primitive'/>" +
        "    </g:dateTimes>" +
        "    <g:numbers>" +
        "      <t:float type='primitive'/>" +
        "      <t:double type='primitive'/>" +
        "      <t:decimal type='primitive'>" +
        "        <t:integer type='derived'>" +
        "          <t:nonPositiveInteger type='derived'>" +
        "            <t:negativeInteger type='derived'/>" +
        "          </t:nonPositiveInteger>" +
        "          <t:nonNegativeInteger type='derived'>" +
        "            <t:unsignedLong type='derived'>" +
        "              <t:unsignedInt type='derived'>" +
        "                <t:unsignedShort type='derived'>" +
        "                  <t:unsignedByte type='derived'/>" +
        "                </t:unsignedShort>" +
        "              </t:unsignedInt>" +
        "            </t:unsignedLong>" +
        "            <t:positiveInteger type='derived'/>" +
        "          </t:nonNegativeInteger>" +
        "          <t:long type='derived'>" +
        "            <t:int type='derived'>" +
        "              <t:short type='derived'>" +
        "                <t:byte type='derived'/>" +
        "              </t:short>" +
        "            </t:int>" +
        "          </t:long>" +
        "        </t:integer>" +
        "      </t:decimal>" +
        "    </g:numbers>" +
        "    <t:string type='primitive'>" +
        "      <t:normalizedString type='derived'>" +
        "        <t:token type='derived'>" +
        "          <t:language type='derived'/>" +
        "          <t:Name type='derived'>" +
        "            <t:NCName type='derived'>" +
        "              <t:ID type='derived'/>" +
        "              <t:IDREF type='derived'>" +
        "                <t:IDREFS type='derived'/>" +
        "              </t:IDREF>" +
        "              <t:ENTITY type='derived'>" +
        "                <t:ENTITIES type='derived'/>" +
        "              </t:ENTITY>" +
        "            </t:NCName>" +
        "          </t:Name>" +
        "          <t:NMTOKEN type='derived'>" +
        "            <t:NMTOKENS type='derived'/>" +
        "          </t:NMTOKEN>" +
        "        </t:token>" +
        "      </t:normalizedString>" +
        "    </t:string>" +
        "    <t:boolean type='primitive'/>" +
        "    <t:base64Binary type='primitive'/>" +
        "    <t:hexBinary type='primitive'/>" +
        "    <t:anyURI type='primitive'/>" +
        "    <t:QName type='primitive'/>" +
        "    <t:NOTATION type='primitive'/>" +
        "  </t:anySimpleType>" +
        " </t:anyType>"));
        // The // axis matches a type at any depth below g:numbers, so "unsignedByte", nested six
        // levels down, is found just as "float" is; a base named "string" lies outside that group
        // and gives no match.
        XPath xpath = DocumentHelper.createXPath("/t:anyType/t:anySimpleType/g:numbers//t:"+base.getName());
        Map<String, String> namespaces = new HashMap<String, String>();
        namespaces.put("t", "types");
        namespaces.put("g", "groups");
        isNumeric = xpath.selectSingleNode(typeSytem) != null;
      } catch (VelnonexException e) {
        // A failure to parse the embedded tree is rethrown as the schema package's own unchecked
        // exception rather than returned as false.
        throw new XsdException(e);
      }
    }

    return isNumeric;

  }

  public boolean isImplicit(){
    return false;
  }

  /**
   * The output is diagnostic text, for example "Order  c:extension of BaseOrder" for a named
   * complexType that extends BaseOrder.
   */
  @Override
  public String toString(){
    StringBuffer s = new StringBuffer();
    if(getName()!=null)
      s.append(getName()).append("  ");
    else {
      s.append("(unnamed type)").append("  ");
    }
    // Only the first letter of the definition element's local name is added, such as 'c' for
    // complexType or 's' for simpleType.
    s.append(getXmlDefinition().getName().charAt(0));

    if (isComplexType()){
      XsdContent content = ((XsdComplexType)this).getContent();
      if (content != null){
        // The "[s]" marker is added only when a complex type has complex content; a complex type
        // with simple content or no content gets no marker.
        if (content.isComplexContent()){
          s.append("[s]");
        }
      }
    }

    if (isReference()){
      s.append(":reference of ").append(((XsdReference)this).getTopLevel().getName());
    }
    XsdBit redefined = getRedefinedBy();
    if (redefined != null){
      s.append(":redefined by ").append(redefined.getName());
    }
    {
      XsdRestriction restriction = getRestriction();
      // Restriction and extension are each printed only when they have a resolved base, so an
      // unresolved base leaves no suffix.
      if(restriction!=null && restriction.getBase()!=null)
        s.append(":restriction of ").append(restriction.getBase().getName());
    }
    // category 5: complex type
    if (getCategory() == XsdBit.COMPLEX_TYPE){
      XsdExtension extension = ((XsdComplexType) this).getExtension();
      if(extension!=null && extension.getBase()!=null)
        s.append(":extension of ").append(extension.getBase().getName());
    }
    return s.toString();
  }
}
