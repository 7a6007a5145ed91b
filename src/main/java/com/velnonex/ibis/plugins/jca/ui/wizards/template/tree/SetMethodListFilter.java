/*
 * Filter for the method selection list that keeps strings only when they start with the prefix
 * given at construction. Elements that are not strings are always shown; for example, with ":set",
 * ":setName" is kept and "getName" is hidden.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template.tree;

import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListFilter;

public class SetMethodListFilter implements IListFilter {
	
	private final String methodIncludePrefix;
	
	public SetMethodListFilter( String methodPrefixInclude ) {
		this.methodIncludePrefix = methodPrefixInclude;
	}

	/**
	 * shows only methods starting with the given prefix
	 */
	public boolean show( Object listElement ) {
		if( listElement instanceof String ) {
			String methodName = (String) listElement; 
			return methodName.startsWith( methodIncludePrefix );
		}
		return true;
	}
}
