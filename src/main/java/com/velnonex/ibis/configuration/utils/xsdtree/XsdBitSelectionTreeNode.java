/*
 * Tree node used by the selection trees, either as a category carrying only a label or as an entry
 * wrapping one type or element and marked as coming from an external schema or not. Categories are
 * filled through addTypes or addElements, which create one entry node per item.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.Collection;
import java.util.Vector;

/**
 * Custom tree node for the xsd bit
 * selection trees
 * 
 * 
 */
public class XsdBitSelectionTreeNode extends XsdTreeNode {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Category node: sets the label but no item, so it groups entries rather than standing for
	 * one.
	 */
	public XsdBitSelectionTreeNode(String category){
		super();
		children = new Vector<>();
		_name = category;
	}
	
	/**
	 * Entry node: the label is the item's own name, so an unnamed type gives a null label.
	 */
	public XsdBitSelectionTreeNode(XsdBit type, boolean isExternalSchema) {
		children = new Vector<>();
        _name = type.getName();
        _xsdBit = type;
        setExternal(isExternalSchema);
    }
    
    public void addTypes(Collection<? extends XsdType> types, boolean isExternalSchema){
    	for(XsdType type : types){
    		// Only types with no redefining type are listed; a type that has been redefined is
    		// skipped.
    		if(type.getRedefinedBy() == null){
    			add(new XsdBitSelectionTreeNode(type, isExternalSchema));
    		}
    	}
	}
	
	/**
	 * Every element is added; unlike addTypes there is no redefinition filter.
	 */
	public void addElements(final Collection<XsdElementTopLevel> xsdElements, final boolean isExternalSchema) {
		for(final XsdElement xsdElement : xsdElements){
			add(new XsdBitSelectionTreeNode(xsdElement, isExternalSchema));
		}
	}
}
