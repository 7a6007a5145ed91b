/*
 * Lets a central authentication step ask each implementation which request parameter it reads,
 * then turn that parameter's value into a ProcessUserContext or fail with a checked exception.
 */
package com.velnonex.ibis.external.systems;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.processUser.ProcessUserContext;

/**
 * This interface allows a central authentification mechanism to request all implementations of process user interactor
 * to look for a specific field in the given http request and verify the user session from there
 *
 */
public interface ProcessUserAuthentificationContext {

    public String getRequestAuthParamName();

    public ProcessUserContext getUserContext(String portalSessionIdKey) throws VelnonexExternalException;

}
