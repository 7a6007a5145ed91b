/*
 * Declares an identity constraint that exposes its selector path, field paths, refer value and
 * uniqueness flag.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdKey extends XsdBit {

   String getSelectorPath();

   List<String> getFieldPaths();

   boolean isOnlyUnique();

   String getRefer();

}
