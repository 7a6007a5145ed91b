/*
 * Changes the server's tracing switch and trace level, using the activate and level texts of the
 * operation content. doProcess applies the switch first and the level second. Each setter gets the
 * configured property through getServerConfigurationProperty and compares it with the requested
 * value. Only when they differ does it update the property and store it back with
 * ServerConfiguration.setProperty. Missing or blank inputs leave the matching setting untouched.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * Modifies the Trace Settings on the server
 */
public class ModifyTraceProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_MODIFY_TRACE = "modifyTrace";

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModifyTraceProcessor.class);
	
	
	/**********************************************************/
	/* Implementation of abstract AbstractISConfigurationProcessor
	/**********************************************************/

	@Override
	protected void doProcess() throws Exception {
		// When the client-login check is true, throwRemoteFunctionNotSupported is called before
		// either setting is read or changed.
		if (canLoginWithIBISClient()) {
            throwRemoteFunctionNotSupported();
        }			
		Boolean activateTrace = isActivateTrace();
		setActivateTrace(activateTrace);
		String level = getTraceLevel();
		setTraceLevel(level);
	}


	@Override
	protected String getOperationName() {
		return OPERATION_MODIFY_TRACE;
	}

	/**********************************************************/
	/* Trace Setting modification
	/**********************************************************/
	
	private void setTraceLevel(String level) throws VelnonexException {
		// Nothing is written unless the requested level differs from the current one, so sending
		// the current level again leaves the configuration as it is.
		SelectProperty traceLevelProperty = getTraceLevelProperty();
		if (isTraceLevelPropertyValueDifferent(traceLevelProperty, level)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setTraceLevel(): set trace level from [" + traceLevelProperty.getStringValue() + "] to [" + level + "]");
			}			
			traceLevelProperty.setSelectedItem(level);
			setServerConfigurationProperty(traceLevelProperty);
		}
	}
	
	boolean isTraceLevelPropertyValueDifferent(SelectProperty traceLevelProperty, String level) {
		if (isPropertySet(traceLevelProperty) && StringUtils.isNotBlank(level)) {
			// The comparison is case-sensitive: a current INFO and a requested info count as
			// different, and info is passed to setSelectedItem.
			return !traceLevelProperty.getStringValue().equals(level);
		} 
		return false;
	}

	
	private void setActivateTrace(Boolean activateTrace) throws VelnonexException {
		// A null flag means activate was missing or blank, and tracing is left as it is.
		if (activateTrace != null) {
			BooleanProperty tracingProperty = getTraceProperty();
			if (isTracingPropertyValueDifferent(tracingProperty, activateTrace)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("setActivateTrace(): set tracing from [" + tracingProperty.booleanValue() + "] to [" + activateTrace + "]");
				}			
				tracingProperty.setValue(activateTrace);
				setServerConfigurationProperty(tracingProperty);
			}
		}
	}

	boolean isTracingPropertyValueDifferent(BooleanProperty tracingProperty, Boolean activateTrace) {
		if (isPropertySet(tracingProperty)) {
			// Compares the Boolean objects with equals. A property whose string value is empty
			// counts as unset and is never changed by this method.
			return !tracingProperty.getBoolean().equals(activateTrace);
		} 
		return false;
	}
	
	/**********************************************************/
	/* operation content access
	/**********************************************************/
	
	String getTraceLevel() {
		return getTextFromChildElement("level");
	}


	Boolean isActivateTrace() {
		if (existsActivateTrace()) {
			// Boolean.valueOf gives true only for "true" in any case, so "yes" switches tracing
			// off rather than being ignored.
			return Boolean.valueOf(getActivateTrace());
		}
		return null;
	}
	
	boolean existsActivateTrace() {
		String activate = getActivateTrace();
		return StringUtils.isNotBlank(activate);
	}
	
	String getActivateTrace() {
		return getTextFromChildElement("activate");
	}

	
	/**********************************************************/
	/* system property access
	/**********************************************************/

	boolean isPropertySet(IBISProperty property) {
		// Unset means null or an empty string value. A value of only spaces counts as set here,
		// unlike the isNotBlank checks on the request text.
		return property != null && StringUtils.isNotEmpty(property.getStringValue());
	}

	private BooleanProperty getTraceProperty() {
		BooleanProperty property = ServerConfiguration.TracingIsActive;
		return (BooleanProperty) getServerConfigurationProperty(property);
	}

	private SelectProperty getTraceLevelProperty() {
		SelectProperty property = ServerConfiguration.TracingLevel;
		return (SelectProperty) getServerConfigurationProperty(property);
	}

	private IBISProperty getServerConfigurationProperty(IBISProperty property) {
		// Returns whatever copy() gives for the property held by ServerConfiguration. The setters
		// change that object, and the change takes effect only through
		// setServerConfigurationProperty.
		return ServerConfiguration.getProperty(property).copy();
	}


	private void setServerConfigurationProperty(IBISProperty property)	throws VelnonexException {
		ServerConfiguration.setProperty(property);
	}
	
	

}
