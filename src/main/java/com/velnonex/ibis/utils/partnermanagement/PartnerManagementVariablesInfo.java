package com.velnonex.ibis.utils.partnermanagement;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * VariablesInfoProvider for partner management support and the partner management plugin.
 * This VariablesInfoProvider provides information about variables managed for
 * the partner management.
 * 
 * All information about a specific partner will be available as partner variable.
 * Following partner variable types can be read:
 * - Standard variables
 * - Protocol specific variables (used to connect to a specific partner endpoint)
 * - Additionally selected parameter variables
 * 
 */
public class PartnerManagementVariablesInfo implements I_IBIS_ModuleVariablesInfoProvider {

	
	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariableNames()
	 */
	@Override
	public Set<String> getModuleVariableNames() {
		// Entries ending in ".*" stand for families whose members getModuleVariables names per
		// protocol property or parameter, as "ISPartnerProtocol." followed by the property name.
		Set<String> varNames = new HashSet<String>();
		
		//standard variables
		varNames.add("ISPartnerId");
		varNames.add("ISPartnerFormat");
		varNames.add("ISPartnerProtocol");
		varNames.add("ISPartnerName");
		
		//protocol variables
		varNames.add("ISPartnerProtocol.*");
		
		//parameter variables
		varNames.add("ISPartnerParameter.*");
		
		//field variables per partner
		varNames.add("ISPartnerFields.*");
		
		return varNames;
	}

	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariables(com.velnonex.ibis.utils.IBISPropertyHandler)
	 */
	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(
			IBISPropertyHandler moduleProperties) {
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
			
		// Only a Type of "inbound", in any case, selects inbound; any other or missing value
		// selects outbound.
		PartnerManagementServerConfig.ProtocolType protocolType = "inbound".equalsIgnoreCase(
				moduleProperties.getProperty("Type")) ? 
						PartnerManagementServerConfig.ProtocolType.INBOUND : PartnerManagementServerConfig.ProtocolType.OUTBOUND;

		
		//protocol variables based on the supported protocols
		if (moduleProperties.containsProperty("SupportedProtocols")) {
			ListProperty supportedProtocolsList = (ListProperty) moduleProperties.get("SupportedProtocols"); 
			for (IBISProperty supportedProtocolProperty : supportedProtocolsList.getPropertyArray()) {
				String protocolName = supportedProtocolProperty.getName();
				// getProtocolProperties returns a map even on error, so no null check is needed;
				// an unknown protocol just adds no variables.
				IBISProperty[] protocolProperties = PartnerManagementServerConfig.getInstance().getProtocolProperties(protocolName, protocolType).getPropertyArray();
				for (IBISProperty protocolProperty : protocolProperties) {
					String variableName = "ISPartnerProtocol." + protocolProperty.getName();
					varDefs.add(new IBISModuleVariableInfo(variableName, protocolProperty.getSchemaType()));
				}
			}
		}
		
		//parameters based on the additionally selected parameters
		if (moduleProperties.containsProperty("AdditionalParameters")) {
			ListProperty additionalParamsList = (ListProperty) moduleProperties.get("AdditionalParameters");
			for (IBISProperty paramProperty : additionalParamsList.getPropertyArray()) {
				String variableName = "ISPartnerParameter." + paramProperty.getName();
				// The parameter's value holds a type name, which is mapped to its schema type.
				String variableType = paramProperty.getStringValue();
				varDefs.add(new IBISModuleVariableInfo(variableName, PropertyFactory.getInstance().getSchemaTypeForType(variableType)));
			}
		}
		
		//standard variables
		varDefs.add(new IBISModuleVariableInfo("ISPartnerId"));
		varDefs.add(new IBISModuleVariableInfo("ISPartnerFormat"));
		varDefs.add(new IBISModuleVariableInfo("ISPartnerProtocol"));
		varDefs.add(new IBISModuleVariableInfo("ISPartnerName"));
		
		return varDefs;
	}

	
}
