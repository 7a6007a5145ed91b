/*
 * Ordered list of validation findings returned by a run; results from several validations are
 * merged into one container with append. The list is exposed through @XmlElementRef, so each
 * element is written under its own subclass's root element name.
 */
package com.velnonex.ibis.server.validation.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data container containing all server side validation results.
 * 
 *
 */
@XmlRootElement
public class ServerSideValidationsResponseData implements Serializable {

	private List<ServerSideValidationResult> validationResults = new ArrayList<ServerSideValidationResult>();


	public ServerSideValidationsResponseData() {
	}

	private static List<Class<? extends ServerSideValidationResult>> getAvailableResultTypes() {
		final List<Class<? extends ServerSideValidationResult>> availableResultTypes = 
            new ArrayList<Class<? extends ServerSideValidationResult>>();

		availableResultTypes.add(RepositoryLinksConsistencyCheckResult.class);
		return availableResultTypes;
	}

	public static Class[] getSerializationTypes() {
		final List<Class> serializationTypes = new ArrayList<Class>();
		serializationTypes.addAll(getAvailableResultTypes());
		serializationTypes.add(ServerSideValidationsResponseData.class);
		return serializationTypes.toArray(new Class[0]);
	}

	public void add(ServerSideValidationResult result) {
		validationResults.add(result);
	}
	
	/**
	 * Adds the other container's results after this one's; the other container is left unchanged.
	 */
	public void append(ServerSideValidationsResponseData data) {		
		validationResults.addAll(data.validationResults);
	}

	@XmlElementRef
	public List<ServerSideValidationResult> getValidationResults() {
		return validationResults;
	}

	public void setValidationResults(
			List<ServerSideValidationResult> validationResults) {
		this.validationResults = validationResults;
	}    

}
