/*
 * Exposes one list entry's member signature details, such as its name, return type, parameters and
 * declared throws, as plain strings and string arrays.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces;

public interface IListElement {

    public String getName();

    public String getReturnType();

    public String[] getParameters();

    public String getStaticModifier();

    public String getUnderlyingClass();

    public String[] getThrowDeclarations();

}
