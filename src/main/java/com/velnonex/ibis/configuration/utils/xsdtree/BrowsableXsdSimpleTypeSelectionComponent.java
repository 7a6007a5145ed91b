/*
 * Type picker limited to simple types: both constructors pass true for the simple-types-only flag
 * of BrowsableXsdTypeSelectionComponent.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

public class BrowsableXsdSimpleTypeSelectionComponent extends BrowsableXsdTypeSelectionComponent {

	private static final long serialVersionUID = 1L;
	
	public BrowsableXsdSimpleTypeSelectionComponent(){
		super(true);
	}
	
	public BrowsableXsdSimpleTypeSelectionComponent(XsdDocument xsdDocument){
		super(xsdDocument, true);
	}
}
