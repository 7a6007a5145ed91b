/*
 * Reports general server facts as a list of name/value SystemInformation entries, serialized
 * through encodeJaxb. On GET it adds five fixed entries: version, free memory, active node count
 * for the requesting user, license expiration date and days until expiry. It then adds the last
 * start-up and shutdown times when they are set, and one entry per pair in the server-info map.
 * Methods other than GET and OPTIONS return early through showCustomErrorMessage. Any Throwable is
 * handed to the inherited handleException.
 */
package com.velnonex.ibis.server.rest.system;

import com.velnonex.ibis.external.systeminformation.SystemInformation;
import com.velnonex.ibis.external.systeminformation.SystemInformationList;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISRuntime;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class SystemRestlet extends AbstractVelnonexRestlet {

	/**
	 * The bridge is created once per restlet instance and reused for every request. It supplies
	 * version, memory, cluster and server-info values.
	 */
	private final ModelBridge modelBridge = new ModelBridge();

	@Override
	public void handle(Request request, Response response) {
		// The list is built fresh on each call, so entries from one request never carry into the
		// next.
		SystemInformationList systemInformationList = new SystemInformationList();
		try {
			Method method = request.getMethod();
			if (Method.OPTIONS.equals(method)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else if (Method.GET.equals(method)) {
				String userVal = getParameterValue(request, "userid");
				String userFragment = (String) request.getAttributes().get(
						"user");
				// The "user" path attribute takes precedence over the "userid" query parameter.
				// theUser is null when neither is given, and it is passed to getClusterInfo as is.
				String theUser = (userFragment != null ? userFragment : userVal);

				SystemInformation versioninfo = new SystemInformation();
				versioninfo.setName("Version");
				versioninfo.setValue(modelBridge.getIsVersion());
				systemInformationList.getSystemInformation().add(versioninfo);

				SystemInformation memoryInfo = new SystemInformation();
				memoryInfo.setName("FreeMemory");
				memoryInfo.setValue(modelBridge.getFreeMemory());
				systemInformationList.getSystemInformation().add(memoryInfo);

				SystemInformation clusterInfo = new SystemInformation();
				clusterInfo.setName("ActiveNodesCount");
				clusterInfo.setValue(modelBridge.getClusterInfo(theUser));
				systemInformationList.getSystemInformation().add(clusterInfo);
				
				SystemInformation licenseExpirationDateInfo = new SystemInformation();
				licenseExpirationDateInfo.setName("LicenseExpirationDate");
				licenseExpirationDateInfo.setValue(String.valueOf(IBISController.getLicenseReader().getExpirationDate()));
				systemInformationList.getSystemInformation().add(licenseExpirationDateInfo);
				
				SystemInformation daysUntilLicenseExpiryInfo = new SystemInformation();
				daysUntilLicenseExpiryInfo.setName("DaysUntilLicenseExpiry");
				daysUntilLicenseExpiryInfo.setValue(String.valueOf(IBISController.getLicenseReader().daysUntilLicenseExpires()));
				systemInformationList.getSystemInformation().add(daysUntilLicenseExpiryInfo);
				
				// The start-up and shutdown entries are optional. With both set and a server map
				// of three pairs, the list holds 5 + 2 + 3 = 10 entries. With neither set, it
				// holds 8.
				String processEngineStartUp = 
						IBISRuntime.getStartUpShutdownTime("System Start");
				if (StringUtil.isSet(processEngineStartUp)) {
					SystemInformation startUpInfo = new SystemInformation();
					startUpInfo.setName("LastSystemStartUpTime");
					startUpInfo.setValue(processEngineStartUp);
					systemInformationList.getSystemInformation().add(startUpInfo);
				}
				String processEngineShutdown = 
						IBISRuntime.getStartUpShutdownTime("System Shutdown");
				if (StringUtil.isSet(processEngineShutdown)) {
					SystemInformation shutdowntInfo = new SystemInformation();
					shutdowntInfo.setName("LastSystemShutdownTime");
					shutdowntInfo.setValue(processEngineShutdown);
					systemInformationList.getSystemInformation().add(shutdowntInfo);
				}
				
				Map<String, String> serverInformationMap = modelBridge
						.getServerInfo();
				// Entries take their names from the map keys, so a key equal to one of the fixed
				// names above yields two entries with the same name.
				for (Map.Entry<String, String> serverEntry : serverInformationMap
						.entrySet()) {
					SystemInformation systemInformation = new SystemInformation();
					systemInformation.setName(serverEntry.getKey());
					systemInformation.setValue(serverEntry.getValue());
					systemInformationList.getSystemInformation().add(
							systemInformation);
				}

				encodeJaxb(response, systemInformationList);
			} else {
				// Passes the status code the response holds at this point, since no status has
				// been set yet on this path. Returning here skips the 200 below.
				showCustomErrorMessage(response, null, response.getStatus()
						.getCode());
				return;
			}
			// Reached after both the OPTIONS and GET branches. Only the unsupported-method branch
			// returns before this line.
			response.setStatus(Status.SUCCESS_OK);
		} catch (Throwable e) {
			handleException(e, response);
		}
	}

}
