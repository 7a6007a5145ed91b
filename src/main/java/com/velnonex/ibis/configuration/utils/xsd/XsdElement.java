/*
 * Declares an element node with a position index, occurrence bounds held as ints, a composition
 * category and lookup of child nodes by XsdQName. UNBOUNDED, which is -1, is the int reserved for
 * a maximum with no upper limit.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import com.velnonex.ibis.configuration.utils.xsd.impl.XsdQName;

import java.util.List;

public interface XsdElement extends XsdNode {

  public final static int UNBOUNDED = -1;

  int getIndex();

  int getMinOccurs();

  void setMinOccurs(int minOccurs);

  int getMaxOccurs();

  void setMaxOccurs(int maxOccurs);

  String getOccurrence();

  int getCompositionCategory();

  List<XsdNode> getChildNodes();

  XsdNode getChildNode(XsdQName qname);
}
