/*
 * Service contract that runs the validation types named in a request over its workflows at its tag
 * for one user and returns all results combined.
 */
package com.velnonex.ibis.server.validation;

import com.velnonex.ibis.server.validation.impl.ServerSideValidationsRequestData;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationsResponseData;
import com.velnonex.ibis.utils.VelnonexException;

public interface ServerSideValidationService {
	
	public static final String SERVICE_KEY="ServerSideValidation";

	ServerSideValidationsResponseData invokeValidations(ServerSideValidationsRequestData dataContainer, String userName) throws VelnonexException;

}
