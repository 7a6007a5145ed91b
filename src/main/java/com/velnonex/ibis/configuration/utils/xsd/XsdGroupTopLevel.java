/*
 * Declares a global group that tracks the group references pointing at it, typed as
 * XsdGroupReference.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdGroupTopLevel extends XsdGroup, XsdTopLevel {

   @Override
   List<XsdGroupReference> getReferences();

   void addReference(XsdGroupReference bit);

   void removeReference(XsdGroupReference bit);

}
