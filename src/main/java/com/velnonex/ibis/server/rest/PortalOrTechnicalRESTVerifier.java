/*
 * Checks HTTP Basic credentials for REST access in three ways: a fixed internal portal user
 * compared against the portal password, portal users checked through the process-user system for
 * the tenant named by the "client" query parameter, and technical users logged in through
 * IBISUserEngine. The request-level verify must run before the credential-level one, because it
 * stores the tenant in an instance field that getUserContext reads. The static IS_NO_PORTAL flag
 * is cleared on each credential check and set only after a technical login succeeds.
 */
package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Parameter;
import org.restlet.security.SecretVerifier;
import org.restlet.security.Verifier;

/**
 * velnonex Verifier for REST process user access
 *
 *
 */
public class PortalOrTechnicalRESTVerifier extends SecretVerifier {


    static final IBISTracer Tracer = IBISTracer.getTracer(PortalOrTechnicalRESTVerifier.class);

    String paramTenant = null;

    public static boolean IS_NO_PORTAL = false;

    public PortalOrTechnicalRESTVerifier() {
        super();
    }

    @Override
    public int verify(Request request, Response response) {
        Parameter param = request.getResourceRef().getQueryAsForm().getFirst("client");
        // A missing "client" parameter leaves the tenant null for the portal lookup that follows.
        paramTenant = (param != null ? param.getValue() : null);

        return super.verify(request, response);
    }


    @Override
    public int verify(String identifier, char[] secret) {
        Tracer.info("REST-Login as: " + identifier);

        int loggedIn = -1;
        // technical users may be addressed with this 12 character prefix
        boolean isPrefix = identifier.startsWith("__velnonex_IS_");
        // Cleared before any branch so that an earlier technical login does not leave the flag set
        // for this call.
        IS_NO_PORTAL = false;
        // REST access for velnonexISPortalUser
        if (identifier.equals("velnonexISPortalUser@@@intern")) {
            // Returns at once without reaching the other branches, whether or not the password
            // matches.
            if (new String(secret).equals(PortalFactory.getVelnonexISPortalUserPassword())) {
                return Verifier.RESULT_VALID;
            }
            return Verifier.RESULT_INVALID;
        }
        // The portal branch runs only when the process-user server is reported available and the
        // identifier lacks the technical prefix; a prefixed identifier always goes to the
        // technical login.
        if (ProcessUserSystemFactory.getInstance().checkProcessUserServerIsAvailable() != null
                && !isPrefix) {
            try {
                ProcessUserContext context = getUserContext(identifier);
                if (context != null) {
                    // REST access for portal user
                    if (!ProcessUserSystemFactory.getInstance().newInterface(context.getTenantName())
                            .isUserLoginValid(context.getUserName(), new String(secret))) {
                        return Verifier.RESULT_INVALID;
                    }
                    return Verifier.RESULT_VALID;
                }
            } catch (VelnonexException | VelnonexExternalException e) {
                Tracer.error("Error in REST authentification with portal user!", e);
                // Lookup or validation errors count as a failed login instead of propagating to
                // the caller.
                loggedIn = Verifier.RESULT_INVALID;
            }
        } else {
            if (isPrefix) {
                // Strips the 14-character "__velnonex_IS_" prefix, e.g. "__velnonex_IS_admin" becomes
                // "admin".
                identifier = identifier.substring("__velnonex_IS_".length());
            }
            // REST access for REST technical user
            try {
                // Success is signalled by returning normally; a VelnonexException means the
                // credentials were rejected.
                IBISUserEngine.getInstance().loginUserFast(identifier, new String(secret));
                loggedIn = Verifier.RESULT_VALID;
                IS_NO_PORTAL = true;
            } catch (VelnonexException e) {
                Tracer.debug(e);
                loggedIn = Verifier.RESULT_INVALID;
            }
        }

        if (loggedIn == Verifier.RESULT_INVALID) {
            Tracer.info("REST-Login was not successful!");
        }


        return loggedIn;

    }

    private ProcessUserContext getUserContext(String identifier) {
        // Uses the tenant captured by verify(Request, Response) together with the login
        // identifier.
        return new ProcessUserContext(paramTenant, identifier, null, false);
    }

}
