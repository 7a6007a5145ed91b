/*
 * Maps the multipart reply of a remote IS connector call back onto the local workflow. The
 * attachment with content id responseMessage is copied into the first output stream. The
 * attachment with content id outputVariables is parsed into properties and merged into the
 * workflow system properties according to the module settings. The merge either copies the
 * returned variables over existing ones or writes each one under a configurable prefix.
 * removeHiddenAndSystemVariables strips hidden and system entries from a property set.
 */
package com.velnonex.ibis.plugins.inubitis.remote;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

public class ISConnectorOutputHandler {
    
    /**
     * When a responseMessage attachment is present, outputMessages must hold at least one stream;
     * only index 0 is ever written.
     */
    public void process(OutputStream[] outputMessages,
			IBISPropertyHandler workflowSystemProperties,
			List<Attachment> allAttachments,
			IBISPluginPropertyHandler moduleProperties)
			throws VelnonexException {

		try {
		    Attachment responseMessage = getAttachmentById(allAttachments, "responseMessage");
		    
		    // A missing attachment is simply skipped, so a reply with neither attachment leaves
		    // the stream and the properties untouched.
		    if(null != responseMessage) {
		        /*
		         * Now value of response stream available.
		         * Extract the input stream from Dataobject of attachment.
		         */
		        DataHandler rdh = responseMessage.getDataHandler();
		        IBISPluginStreamUtils.readStream(rdh.getInputStream(), outputMessages[0]);
		    }

		    Attachment outputVariables = getAttachmentById(allAttachments, "outputVariables");
		    
		    if(null != outputVariables) {
		        /*
		         * Now value of output variables stream available.
		         * Extract the input stream from Dataobject of attachment.
		         */
		        DataHandler rdh = outputVariables.getDataHandler();
		        
		        IBISPropertyHandler targetProperties = new IBISPropertyHandler(rdh.getInputStream());		        
		        addOutputVariables(workflowSystemProperties, targetProperties, moduleProperties);
		    }
		    
		} catch (IOException ex) {
			// IOExceptions from reading an attachment or parsing the variables are reported under
			// the key IError.
			throw new VelnonexException("IError", ex);
		}

	}
	
	/**
	 * Adds output variables to workflow system properties.
	 * 
	 * @param sourceProperties
	 * @param targetProperties
	 * @param moduleProperties
	 */
	public void addOutputVariables(IBISPropertyHandler sourceProperties, IBISPropertyHandler targetProperties, IBISPluginPropertyHandler moduleProperties) {
	    
	    // Nothing is merged unless ReturnVariables is set. OverwriteVariables defaults to true, so
	    // the prefix path runs only when it is explicitly false.
	    if(moduleProperties.getBoolProperty("ReturnVariables", false)) {
	        if(moduleProperties.getBoolProperty("OverwriteVariables", true)) {
	            /*
	             * Overwrite source properties
	             */
	            sourceProperties.setProperties(targetProperties);
	        } else {
	            prefixVariables(sourceProperties, moduleProperties, targetProperties);
	        }
	    }
	}
	
	/**
	 * Returns the first attachment whose content id matches exactly, or null when none does.
	 */
	private Attachment getAttachmentById(List<Attachment> allAttachments, String contentId) {
        for(Attachment attachment : allAttachments) {
            if(attachment.getContentId().equals(contentId)) {
                return attachment;
            }
        }
        return null;
    }
	
	/**
	 * With the default prefix, a returned variable named status is stored as isconnector.status;
	 * workflow variables with other names are kept.
	 */
	private void prefixVariables(IBISPropertyHandler workflowSystemProperties, IBISPluginPropertyHandler moduleProperties, IBISPropertyHandler targetProperties) {
        for(String propertyName : targetProperties.getPropertyNames()) {
            String newPropertyName = getNewPropertyName(moduleProperties, propertyName);
            workflowSystemProperties.setProperty(newPropertyName, targetProperties.getProperty(propertyName));
        }
    }
	
	/**
     * Creates the name of the new property.
     * 
     * @param moduleProperties
     * @param propertyName
     * @return the prefixed property name
     */
    private String getNewPropertyName(IBISPluginPropertyHandler moduleProperties, String propertyName) {
        // The prefix is read again for each property and falls back to isconnector. when
        // VariablePrefixValue is unset.
        String variablePrefix = moduleProperties.getProperty("VariablePrefixValue", "isconnector.");
        return variablePrefix + propertyName;
    }
	
    /**
     * Deletes the hidden and system variables.
     * 
     * @param workflowSystemProperties
     * @return the given properties without hidden and system variables
     */
	public IBISPropertyHandler removeHiddenAndSystemVariables(IBISPropertyHandler workflowSystemProperties) {		
	    // Changes the given handler in place and returns that same object, so the caller's
	    // properties lose these entries too.
	    workflowSystemProperties.getPropertyNames().forEach(propName -> {
	        if((propName.startsWith("_hidden.") || 
                    WorkflowVariableDefinitionsFactory.isSystemVariable(propName))) {
	            workflowSystemProperties.removeProperty(propName);
	        }
	    });
		return workflowSystemProperties;
	}	

}
