/*
 * Carries one change notification to XsdEventListener instances. It holds the bit concerned and an
 * ACTION kind, and optionally a child, that child's index and the bit it replaced. Each longer
 * constructor chains to the shorter one, so any field a caller leaves out stays null, or zero for
 * the index. Only previous can change after construction, through setPrevious.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public class XsdEvent {

  private XsdBit _bit;
  
  private XsdBit _child;
  
  private XsdBit _previous;
  
  private int _index;

  private ACTION _action;

  public enum ACTION {
    ADDED, REMOVED, CHANGED, CHANGED_STRUCTURE
  }
  
  public XsdEvent(XsdBit bit, ACTION action) {
    _bit = bit;
    _action = action;
  }
  
  public XsdEvent(XsdBit bit, XsdBit child, int index, ACTION action) {
    this(bit, action);
    _child = child;
    _index = index;
  }
  
  public XsdEvent(XsdBit bit, XsdBit child, int index, XsdBit previous, ACTION action) {
    this(bit, child, index, action);
    _previous = previous;
  }
  
  public XsdBit getPrevious() {
	return _previous;
  }
  
  public void setPrevious(XsdBit bit) {
	_previous = bit;
  }
  
  /**
   * @return the bit
   */
  public XsdBit getBit() {
    return _bit;
  }
  
  /**
   * @return the child
   */
  public XsdBit getChild() {
    return _child;
  }
  
  public int getIndex() {
    return _index;
  }
  
  /**
   * @return the action
   */
  public ACTION getAction() {
    return _action;
  }
  
  @Override
  public String toString() {
    // The index and the previous bit are not included in this text.
    return "XsdEvent - bit: " + _bit + "  child:" + _child + "  action: " + _action;
  }

}
