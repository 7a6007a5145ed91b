package com.velnonex.ibis.configuration.form;

/**
 * Declares no members of its own beyond those inherited from XulGroup.
 */
public interface XulAbsoluteLayout extends XulGroup {
  // do nothing this is only a marker class
}
