/*
 * Translates module type names between an internal vocabulary and an external one, through two
 * HashMaps filled once in the constructor so each pair can be looked up in either direction.
 * getInternal maps the external type of a Node back to the internal name. getExternal maps a
 * workflow module's type, or builds a name from the plugin name for technical and global modules.
 * Each instance builds its own pair of maps.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.external.model.Node;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleData;

import java.util.HashMap;
import java.util.Map;

public class ModuleTypeMapping {

	/**
	 * Filled only through putInMap, which writes each pair into both maps; reusing a name on one
	 * side overwrites the earlier pair in that map only.
	 */
	private final Map<String, String> internToExtern = new HashMap<String, String>();
	private final Map<String, String> externToIntern = new HashMap<String, String>();

	public ModuleTypeMapping() {
		putInMap("cdClass", "boClass");
		putInMap("sdPartner", "sdPartner");
		putInMap("sdVelnonexIS", "sdVelnonexIS");
		putInMap("sdVelnonexRC", "sdVelnonexRC");
		putInMap("sdExtSystem", "sdExtSystem");
		putInMap("sdCommunicationCloud", "sdCommunicationCloud");
		putInMap("sdFirewall", "sdFirewall");
		putInMap("sdUserTask", "sdUserTask");
		putInMap("orgUnit", "orgUnit");
		putInMap("orgRole", "orgRole");
		putInMap("orgChiefRole", "orgChiefRole");
		putInMap("orgPerson", "orgPerson");
		putInMap("orgSubstitutePerson", "orgSubstitutePerson");
		putInMap("Label", "label");
		putInMap("Comment", "comment");
		putInMap("RepositoryImage", "repositoryImage");
		putInMap("Text", "text");
		
		putInMap("Process", "twProcess");
		putInMap("Scope", "twScope");
		putInMap("SwitchLoop", "twSwitchLoop");
		putInMap("WhileLoop", "twWhileLoop");
		putInMap("RepeatUntilLoop", "twRepeatUntilLoop");
		putInMap("ForEachLoop", "twForEachLoop");
		putInMap("If", "twIf");
		putInMap("Flow", "twFlow");
		putInMap("Pick", "twPick");	
		putInMap("endLoop", "twEndLoop");		
		putInMap("technicalError", "twError");
		putInMap("technicalStandBy", "twStandBy");
		// The reverse lookup of "tw" yields "technical", but getExternal does not use this entry,
		// because it handles "technical" by plugin name.
		putInMap("technical", "tw");
		putInMap("PartnerManagement", "twPartnerManagement");
		putInMap("TransactionScope", "twTransactionScope");
				
		putInMap("StartEvent", "bpdStartEvent");
		putInMap("IntermediateEvent", "bpdIntermediateEvent");
		putInMap("StopEvent", "bpdStopEvent");
		putInMap("CallActivity", "bpdCallActivity");
		putInMap("Task", "bpdTask");
		putInMap("SubProcess", "bpdSubProcess");
		putInMap("Gateway", "bpdGateway");
		putInMap("DataObject", "bpdDataObject");
		putInMap("DataStore", "bpdDataStore");
		putInMap("DataInput", "bpdDataInput");
		putInMap("DataOutput", "bpdDataOutput");
		putInMap("Message", "bpdMessage");
		putInMap("Group", "bpdGroup");
		putInMap("TextAnnotation", "bpdTextAnnotation");
		putInMap("PoolHorizontal", "bpdPoolHorizontal");
		putInMap("PoolVertical", "bpdPoolVertical");
		putInMap("PoolBlackBox", "bpdPoolBlackBox");
		putInMap("PoolLane", "bpdPoolLane");
		putInMap("Communication", "bpdCommunication");
		putInMap("SubConversation", "bpdSubConversation");
		putInMap("CallConversation", "bpdCallConversation");
		putInMap("ChoreographyTask", "bpdChoreographyTask");
		putInMap("ChoreographySubProcess", "bpdChoreographySubProcess");
		putInMap("CallChoreographyActivity", "bpdCallChoreographyActivity");
		
		putInMap("ProcessMapProcess", "pmProcess");
		putInMap("ProcessMapProcessGroup", "pmProcessGroup");
		putInMap("ProcessMapRoundRectangle", "pmRoundRectangle");
		putInMap("ProcessMapArrowDown", "pmArrowDown");
		putInMap("ProcessMapArrowUp", "pmArrowUp");
		putInMap("ProcessMapProcessUser", "pmProcessUser");
	}

	private void putInMap(String internalName, String externalName) {
		internToExtern.put(internalName,externalName);
		externToIntern.put(externalName,internalName);
	}
	
	/**
	 * Gives null when the Node's type is not one of the external names registered above, for
	 * example a plugin-built name such as "twSendMail".
	 */
	public String getInternal(Node pib) {
		return externToIntern.get(pib.getType());
	}

	public String getExternal(WorkflowModuleData pmd){
		String type = pmd.getWorkflowModuleType();
		// A null type or "technical" falls through to the plugin name, so a plugin named "Send
		// Mail" gives "twSendMail". Any other type not in the map gives null.
		if(type != null && !type.equals("technical")){
			return internToExtern.get(type);
		}else{
			return "tw"+pmd.getPluginName().replaceAll(" ",""); //remove spaces from the plugin name
		}
	}

	/**
	 * Global modules take the plugin-name form whatever their type.
	 */
	public String getExternal(GlobalModuleData gmd) {
		return "tw"+gmd.getPluginName().replaceAll(" ",""); //remove spaces from the plugin name
	}
}
