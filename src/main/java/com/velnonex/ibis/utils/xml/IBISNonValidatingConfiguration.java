/*
 * Supplies a new DTDDVFactoryImpl as the DTD datatype validator factory whenever this Xerces
 * non-validating parser configuration asks for one.
 */
package com.velnonex.ibis.utils.xml;

import org.apache.xerces.impl.dv.DTDDVFactory;
import org.apache.xerces.impl.dv.dtd.DTDDVFactoryImpl;
import org.apache.xerces.parsers.NonValidatingConfiguration;

public class IBISNonValidatingConfiguration extends NonValidatingConfiguration {

	@Override
	protected DTDDVFactory createDatatypeValidatorFactory() {
		return new DTDDVFactoryImpl();
	}
	
}
