/*
 * Server-side part of the web application connector, which reports connection details and the
 * variables this module offers. getModuleVariableNames and getModuleVariables list the same four
 * names, once as a set and once as ordered info objects, so a new variable must be added to both.
 */
package com.velnonex.ibis.plugins.webapplication;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.inubitis.ISConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebApplication extends ISConnector implements
I_IBIS_ModuleVariablesInfoProvider {

	@Override
	public String getSystemConnectionIdentifier(String moduleId,
			String moduleName, IBISPluginPropertyHandler modulePropertyHandler)
			throws VelnonexException {
		// This connector reports no system connection identifier; callers always receive null.
		return null;
	}

	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(
			IBISPluginPropertyHandler modulePropertyHandler)
			throws VelnonexException {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		// Only the Login property is exposed, under the key userName. The client side fills it
		// with a generated GUID on upload or copy.
		serverDetails.put("userName", modulePropertyHandler.getProperty("Login"));
		return serverDetails;
	}
	
	@Override
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<String>();
		varNames.add("ISPortalUser");
		varNames.add("ISPortalTenant");
		varNames.add("ISWebAppName");
		varNames.add("ISWebAppTimeout");
		return varNames;
	}
	
	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {		
		// A list keeps the variables in insertion order, unlike the unordered set above.
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
		varDefs.add(new IBISModuleVariableInfo("ISPortalUser"));
		varDefs.add(new IBISModuleVariableInfo("ISPortalTenant"));
		varDefs.add(new IBISModuleVariableInfo("ISWebAppName"));
		varDefs.add(new IBISModuleVariableInfo("ISWebAppTimeout"));
		return varDefs;
	}

	
}
