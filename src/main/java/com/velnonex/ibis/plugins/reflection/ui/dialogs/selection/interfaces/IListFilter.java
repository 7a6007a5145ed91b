/*
 * A per-object predicate: show returns true when the given item should stay visible.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces;

public interface IListFilter {

    public boolean show(Object o);

}
