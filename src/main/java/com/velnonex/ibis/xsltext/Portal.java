package com.velnonex.ibis.xsltext;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

public final class Portal {

	private static final IBISTracer Tracer = IBISTracer.getTracer(Portal.class);

	private Portal(){
		//hide the constructor - this is a utility class
	}

	/**
	 * Checks whether the given portal user has the given portal role,
	 * either directly on the server or via the client connection.
	 *
	 * @param userName the portal user name
	 * @param role the portal role name
	 * @return true if the user is in the role; false otherwise or on error
	 */
	public static boolean isPortalUserInRole(String userName, String role) {
		boolean returnValue = false;

		// If a controller exists, the check runs in this process. Otherwise it is sent through the
		// client connection.
		if (IBISController.isControllerCreated()) {
			//Server side
			try {
				ProcessUserSystemInterface pu = ProcessUserSystemFactory.getInstance().newInterface(null);
				returnValue = pu.isUserInRole(userName, role);
			} catch (VelnonexException e) {
				// Errors are only traced at debug level, so the result stays false.
				Tracer.debug(e);
			} catch (VelnonexExternalException e) {
				Tracer.debug(e);
			}
		} else {
			//Client side
			I_IBISClientInterface client = IBISClient.getInstance();
			// Without a client instance the answer is false.
			if (client != null) {
				try {
					// User name and role travel as one parameter, joined by "@@@".
					String parameter = userName + "@@@" + role;
					String result = client.getObject(CurrentUser.getName(), parameter, "isPortalUserInRole");
					// Only "true", ignoring case, gives true. A null or other reply gives false.
					returnValue = Boolean.parseBoolean(result);
				} catch (VelnonexException e) {
					Tracer.debug(e);
				}
			}
		}
		return returnValue;
	}

}
