/*
 * Holds the data for one diff node in one of two forms: two dom4j documents plus the differing
 * element, or three untyped values for master, other and diff element. Each constructor fills only
 * its own group of fields, so the getters of the other group return null until their setters are
 * called.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.table;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * triple for the diff node to hold the important data 
 * 
 */
public class DiffTriple {

  /**
   * These three fields are filled only by the Document constructor.
   */
  private Document masterDoc;
  private Document otherDoc;
  private Element diffElement;
  /**
   * These three fields are filled only by the Object constructor and are set independently of the
   * Document fields.
   */
  private Object masterVal;
  private Object otherVal;
  private Object theDiffElement;
  
  public DiffTriple(Document theMasterDoc, Document theOtherDoc, Element theDiffElement) {
    masterDoc = theMasterDoc;
    otherDoc = theOtherDoc;
    diffElement = theDiffElement;
  }
  
  public DiffTriple(Object theMasterDoc, Object theOtherDoc, Object theDiffEle) {
	masterVal = theMasterDoc;
	otherVal = theOtherDoc;
    theDiffElement = theDiffEle;
  }
  
  public final Element getDiffElement() {
    return diffElement;
  }
  
  public final Document getMasterDoc() {
    return masterDoc;
  }
  
  public final Document getOtherDoc() {
    return otherDoc;
  }
  
  public final void setDiffElement(Element theDiffElement) {
    this.diffElement = theDiffElement;
  }
  
  public final void setMasterDoc(Document theMasterDoc) {
    this.masterDoc = theMasterDoc;
  }
  
  public final void setOtherDoc(Document theOtherDoc) {
    this.otherDoc = theOtherDoc;
  }

public Object getTheDiffElement() {
	return theDiffElement;
}

public void setTheDiffElement(Object theDiffElement) {
	this.theDiffElement = theDiffElement;
}

public Object getMasterVal() {
	return masterVal;
}

public void setMasterVal(Object masterVal) {
	this.masterVal = masterVal;
}

public Object getOtherVal() {
	return otherVal;
}

public void setOtherVal(Object otherVal) {
	this.otherVal = otherVal;
}
}
