/*
 * Holds one validation implementation per job type and runs the requested ones in the order the
 * request lists them, appending each run's results to a single response. The constructor registers
 * the repository links check. Registering another implementation for the same type replaces the
 * earlier one.
 */
package com.velnonex.ibis.server.validation.impl;

import com.velnonex.ibis.server.validation.ServerSideValidation;
import com.velnonex.ibis.server.validation.ServerSideValidationService;
import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;
import java.util.Map;

public class ServerSideValidationServiceImpl implements ServerSideValidationService {

	private Map<ValidationJobType, ServerSideValidation> registeredValidationImpls = new HashMap<ValidationJobType, ServerSideValidation>();
	
	public ServerSideValidationServiceImpl() {
		registerValidationImpl(new RepositoryLinksConsistencyCheckImpl());
	}

	/**
	 * The type returned by getType is the map key, so it must not be null.
	 */
	public void registerValidationImpl(ServerSideValidation impl) {
		final ValidationJobType type = impl.getType();
		if (type == null) {
			throw new IllegalStateException("No type defined for implementation");
		}
		registeredValidationImpls.put(type, impl);
	}
	
	protected void resetValidationsReqistry() {
		registeredValidationImpls.clear();
	}

	public ServerSideValidationsResponseData invokeValidations(
			ServerSideValidationsRequestData dataContainer, String userName) throws VelnonexException {
		final ServerSideValidationsResponseData result = new ServerSideValidationsResponseData();
		// A type listed twice in the request runs twice, and its results appear twice.
		for (ValidationJobType validationType : dataContainer.getValidations()) {
			final ServerSideValidation validationImpl = registeredValidationImpls.get(validationType);
			final ServerSideValidationsResponseData validationRunResult = validationImpl.validate(dataContainer.getWorkflowNames(), dataContainer.getTagName(), userName);
			result.append(validationRunResult);
		}
		return result;
	}

}
