/*
 * Accepts every element; MethodSelectionDialog starts with it and falls back to it when given a
 * null filter.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListFilter;

/**
 * Default filter to allow showing list elements in a dialog.
 *
 *
 */
public class DefaultListFilter implements IListFilter {

  @Override
  public boolean show(Object listElement) {
    return true;
  }

}
