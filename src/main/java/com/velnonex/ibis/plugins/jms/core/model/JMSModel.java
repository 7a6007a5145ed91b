package com.velnonex.ibis.plugins.jms.core.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * Model of this plugin
 */
public class JMSModel {
	
	private static final String PROPERTY_KEY_INPUT_OUTPUT_AS_XML = "InputOutputAsXml";

	private final IBISPropertyHandler handler;
	
	
	/**
	 * Constructor of this model
	 * @param handler the property handler to be used
	 */
	public JMSModel(final IBISPropertyHandler handler) {
		this.handler = handler;
	}
	
	
	public void setInputOutputAsXml(final boolean inputOutputAsXml) {
		this.handler.setProperty(PROPERTY_KEY_INPUT_OUTPUT_AS_XML, inputOutputAsXml);
	}
	
	
	public void removeInputOutputAsXml() {
		this.handler.removeProperty(PROPERTY_KEY_INPUT_OUTPUT_AS_XML);
	}
	
	
	public boolean isInputOutputAsXml() {		
		// An absent property reads as false, so after removal this behaves as if set to false.
		return this.handler.getBoolProperty(PROPERTY_KEY_INPUT_OUTPUT_AS_XML, false);
	}
}
