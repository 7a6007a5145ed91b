/*
 * Stands for a use of a top-level type declared elsewhere in the schema: nearly every type query
 * and setter is forwarded to that top-level type, so all references to it share one restriction,
 * one set of redefinition links and one derivation list. Attaching the top-level also makes this
 * reference the type of its parent node, unless that parent is a derivation.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;

import java.util.List;

public abstract class XsdTypeReferenceImpl extends XsdContainerReferenceImpl implements XsdTypeReference {

  /**
   * The reference reuses the top-level type's XML definition element as its own, so both report
   * the same definition.
   */
  XsdTypeReferenceImpl(XsdBit parent, XsdTypeTopLevel refType){
    super(parent, refType.getXmlDefinition(), refType);
  }

  /**
   * After the link is stored, a parent that is a node (but not a derivation) gets this reference
   * as its type, so the node's type follows whichever top-level type is attached.
   */
  @Override
  public void setTopLevel(XsdTopLevel topLevel) {
    super.setTopLevel(topLevel);
    if (!(getParent() instanceof XsdDerivation)){
      if (getParent() instanceof XsdNode){
        ((XsdNode)getParent()).setType(this);
      }
    }
  }

  /**
   * Narrows the stored top-level type with a cast, so a top-level that is not an XsdTypeTopLevel
   * fails here with a ClassCastException.
   */
  public XsdTypeTopLevel getTopLevel(){
    return (XsdTypeTopLevel)super.getTopLevel();
  }

  public XsdRestriction getRestriction(){
    return getTopLevel().getRestriction();
  }

  /**
   * Changes the shared top-level type, so every other reference to it sees the new restriction as
   * well.
   */
  public void setRestriction(XsdRestriction restriction){
    getTopLevel().setRestriction(restriction);
  }

  /**
   * Derivations are looked up on the top-level object, which is what the identity check in
   * XsdTypeImpl compares against.
   */
  public List<XsdDerivation> getDerivations(){
    return getTopLevel().getDerivations();
  }

  public XsdDerivation getDerivation(){
    return getTopLevel().getDerivation();
  }

  public XsdDerivation removeDerivation(){
    return getTopLevel().removeDerivation();
  }

  public boolean isComplexType(){
    return getTopLevel().isComplexType();
  }

  public boolean isAnyType(){
    return getTopLevel().isAnyType();
  }

  public boolean isNumeric(){
    return getTopLevel().isNumeric();
  }

  public boolean isImplicit(){
    return getTopLevel().isImplicit();
  }

  public void setRedefineBase(XsdBit bit){
    getTopLevel().setRedefineBase(bit);
  }

  public XsdBit getRedefineBase(){
    return getTopLevel().getRedefineBase();
  }

  public XsdBit getRedefinedBy() {
    return getTopLevel().getRedefinedBy();
  }

  public void setRedefinedBy(XsdBit bit) {
    getTopLevel().setRedefinedBy(bit);
  }
}
