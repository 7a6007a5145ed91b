package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.keymanager.PartnerManagementData;
import com.velnonex.ibis.utils.keymanager.PartnerManagementModuleKey;
import com.velnonex.ibis.utils.keymanager.TWFNameAndPartnerManagementModuleID;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IBISWorkflowEngineLinks {

	static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

	private final IBISWorkflowEngine myEngine;

	//System resource name per linked system connector
	private final Hashtable<String, String> mySCSystemResourceNames = new Hashtable<String, String>();
	//Resource settings per linked system connector
	private final Hashtable<String, MapProperty> mySCSystemResources = new Hashtable<String, MapProperty>();
	//Lookup settings per linked system connector
	private final Hashtable<String, StringProperty> mySCRules = new Hashtable<String, StringProperty>();
	//Linked system connectors per system diagram
	private Hashtable<String, Vector<String>> mySCLinksForSystemResourceWF = new Hashtable<String, Vector<String>>();

	//Technical workflows and partner management modules linked from each system diagram
	//(<system diagram name>,<technical workflow name and partner management module id>)
	private final Hashtable<String, Vector<TWFNameAndPartnerManagementModuleID>> mySystemDiagramsWithTWFPartnerManagementLinks = new Hashtable<String, Vector<TWFNameAndPartnerManagementModuleID>>();

	//HTTP Urls from Partner Management
	public static Hashtable<String, String> myHTTPURLLinksFromPartnerManagement = new Hashtable<String, String>();
	//HTTP Urls from Partner Management per system diagram
	private final Hashtable<String, Vector<String>> myPartnerManagementHTTPURLLinks = new Hashtable<String, Vector<String>>();
	
	private final Map<String, String> protocolPartnerManagementDefinitions = new HashMap<String, String>();	
	/**
	 * Refreshes every system diagram whose partner management links name the given technical
	 * workflow, compared ignoring case. Each diagram is refreshed once even if several of its
	 * links match.
	 */
	private void updateSystemResourceLinksForTWF(WorkflowData technicalWorkflowData, boolean deleteFlag) {
		// A null workflow gives an empty name, so its debug trace still prints.
		String technicalWorkflowName = (technicalWorkflowData != null) ? technicalWorkflowData.getWorkflowName() : "";
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateSystemResourceLinksForTWF(technicalWorkflowName=" + technicalWorkflowName + " ...)");
		}
		
		//remove duplications of system diagrams
		Set<WorkflowData> alreadyRefreshedSystemDiagrams = new HashSet<WorkflowData>();
		//1) Update the link with technical workflow and system resource workflow (=mySystemDiagramsWithTWFPartnerManagementLinks)
		Enumeration<String> systemDiagramKeys = mySystemDiagramsWithTWFPartnerManagementLinks.keys();
		while (systemDiagramKeys.hasMoreElements()) {
			String systemDiagramName = systemDiagramKeys.nextElement();
			Vector<TWFNameAndPartnerManagementModuleID> linkPMList = mySystemDiagramsWithTWFPartnerManagementLinks.get(systemDiagramName);
			// The refresh below removes this diagram's entry and puts a new Vector, so the Vector
			// iterated here is not changed while the loop runs.
			for (TWFNameAndPartnerManagementModuleID twfNameAndPMModuleId : linkPMList) {
				String twfName = twfNameAndPMModuleId.getTwfName();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForTWF: systemDiagramName=" + systemDiagramName + ", twfName=" + twfName);
				}
				if (twfName.equalsIgnoreCase(technicalWorkflowName)) {
					//2) Get the system resource and build the link for it
					WorkflowData systemDiagram = myEngine.getWorkflowData(systemDiagramName);
					//Ignore empty or duplications of system diagrams
					if ( (systemDiagram != null) && (!alreadyRefreshedSystemDiagrams.contains(systemDiagram)) ) {										
						updateSystemResourceLinksForSystemConnectors(systemDiagram,deleteFlag);
						alreadyRefreshedSystemDiagrams.add(systemDiagram);
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds all link tables for one system diagram from its modules. With deleteFlag set it
	 * only removes entries and reports removals to the key manager.
	 */
	public synchronized void updateSystemResourceLinksForSystemConnectors(WorkflowData systemDiagramWorkflowData, boolean deleteFlag) {
		String systemResourceWorkflowName = systemDiagramWorkflowData.getWorkflowName();
		Vector<WorkflowModuleData> moduleList = systemDiagramWorkflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateSystemResourceLinksForSystemConnectors(systemResourceWorkflowName=" + systemResourceWorkflowName + ", moduleList.size = " + moduleList.size() + ", deleteFlag=" + deleteFlag + " ...)");
		}
		// Stale entries for this diagram are cleared before the rebuild. On delete nothing is
		// added back later, so clearing them is what removes the diagram's links.
		removeSystemDiagramRelatedData(systemResourceWorkflowName);
		if (isKeyManagerOnCoordinatorInitialized()) {
			//delete all partner management information from systemResource to technical workflow
			try {
				IBISController.getInstance().getKeyManager().removePartnerManagementForSystemDiagram(systemResourceWorkflowName);
			} catch (VelnonexException ex) {
				Tracer.error("Exception ignored in updateSystemResourceLinksForSystemConnectors ...", ex);					
			}
		}
		try {
			Vector<String> linkModuleList = new Vector<String>();
			Vector<TWFNameAndPartnerManagementModuleID> linkPMList = new Vector<TWFNameAndPartnerManagementModuleID>();
			for (WorkflowModuleData tmpModuleData : moduleList) {
				updateSystemResourceLinksForSystemConnector(tmpModuleData, systemDiagramWorkflowData, systemResourceWorkflowName, linkModuleList, linkPMList, deleteFlag);
			}  //end iterator moduleList
			// On delete the freshly collected lists are dropped, so the diagram keeps no entries.
			if (!deleteFlag) {
				// An empty list stores no entry at all, so a diagram without linked connectors is
				// absent from the table rather than mapped to an empty Vector.
				if (!linkModuleList.isEmpty()) {
					//overwrite old links
					mySCLinksForSystemResourceWF.put(systemResourceWorkflowName, linkModuleList);
					// The same table instance is passed to the setter after the entry is stored.
					setMySCLinksForSystemResourceWF(mySCLinksForSystemResourceWF);
				} 
				if (!linkPMList.isEmpty()) {
					//overwrite old links
					mySystemDiagramsWithTWFPartnerManagementLinks.put(systemResourceWorkflowName, linkPMList);
				}
			}
		} catch (Exception ex) {
			Tracer.error("Exception ignored in updateSystemResourceLinksForSystemConnectors ...", ex);
		}
	}

	/**
	 * Key manager calls are made only on the coordinator node and only when a key manager exists.
	 */
	private boolean isKeyManagerOnCoordinatorInitialized() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator() && IBISController.getInstance().keyManagerExists();
	}

	private void removeSystemDiagramRelatedData(String systemResourceWorkflowName) {
		if (mySCLinksForSystemResourceWF.get(systemResourceWorkflowName) != null) {
			// The connector names were stored in lower case when collected, so they match the keys
			// of the per-connector tables.
			for (String linkedSCName : mySCLinksForSystemResourceWF.get(systemResourceWorkflowName)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForSystemConnectors: delete linkedSCName=" + linkedSCName);
				}
				mySCSystemResources.remove(linkedSCName);
				mySCSystemResourceNames.remove(linkedSCName);
				if (mySCRules.get(linkedSCName) != null) {
					mySCRules.remove(linkedSCName);
				}
			}
			mySCLinksForSystemResourceWF.remove(systemResourceWorkflowName);
		}
		if (mySystemDiagramsWithTWFPartnerManagementLinks.get(systemResourceWorkflowName) != null) {
			mySystemDiagramsWithTWFPartnerManagementLinks.remove(systemResourceWorkflowName);
		}
		//Remove old HTTP URL links for partner management of this system diagram
		if (myPartnerManagementHTTPURLLinks.get(systemResourceWorkflowName) != null) {
			for (String httpURL : myPartnerManagementHTTPURLLinks.get(systemResourceWorkflowName)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForSystemConnectors: delete httpURL for partner management=" + httpURL);
				}
				// This table is static and shared by all instances. Only the URLs recorded for
				// this diagram are removed.
				myHTTPURLLinksFromPartnerManagement.remove(httpURL);		
			}
			myPartnerManagementHTTPURLLinks.remove(systemResourceWorkflowName);
		}		 				
	}

	private void updateSystemResourceLinksForSystemConnector(WorkflowModuleData moduleData, 
															 WorkflowData systemDiagramWorkflowData, 
															 String systemResourceWorkflowName, Vector<String> linkModuleList, 
															 Vector<TWFNameAndPartnerManagementModuleID> linkPMList, 
															 boolean deleteFlag) throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateSystemResourceLinksForSystemConnectors: moduleName=" + moduleData.getModuleName() + ", moduleType=" + moduleData.getWorkflowModuleType());
		}
		// Communication cloud modules are handled even on delete, so their key manager entries can
		// be removed. All other module types are only read when not deleting.
		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdCommunicationCloud")) {
			updateSystemResourceLinksForSDCommunicationCloudModule(moduleData, systemDiagramWorkflowData, systemResourceWorkflowName, linkPMList, deleteFlag);
		}
		if (!deleteFlag) {
			updateSDExternalSystemOrVRSuiteModulesNoDelete(moduleData, linkModuleList);
		}
	}

	private void updateSDExternalSystemOrVRSuiteModulesNoDelete(WorkflowModuleData moduleData, Vector<String> linkModuleList) {
		if (!isSystemDiagramExternalSystemOrVRSuiteModuleType(moduleData.getWorkflowModuleType())) {
			return;
		}
		IBISPropertyHandler wfModulePH = moduleData.getWFModulePropertyHandler();
		if (wfModulePH == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("wfModulePH == null");
			}
			return;
		}
		MapProperty resourceSettingsProperty = (MapProperty) wfModulePH.get("ResourceSettings");
		ListProperty resourcesLinkedProperty = (ListProperty) wfModulePH.get("ResourcesLinked");
		MapProperty rulesProperty = (MapProperty) wfModulePH.get("Rules");
		if (resourcesLinkedProperty != null) {
			for (int cnt = 0; cnt < resourcesLinkedProperty.size(); cnt++) {
				IBISProperty property = resourcesLinkedProperty.get(cnt);
				String linkedSCName = property.getStringValue();
				if (linkedSCName != null) {
					// Connector names are keyed in lower case so the tables match regardless of
					// how the name was written in the module.
					linkedSCName = linkedSCName.toLowerCase();
					if (Tracer.isDebugEnabled()) {
						Tracer.debug(cnt + ".) found linkedSCName=" + linkedSCName);
					}
					linkModuleList.add(linkedSCName);
					// Every connector linked from this module gets the same resource settings
					// object, which may be null.
					mySCSystemResources.put(linkedSCName, resourceSettingsProperty);
					mySCSystemResourceNames.put(linkedSCName, moduleData.getModuleName());
					if (wfModulePH.getProperty("ResourceType").equalsIgnoreCase("Complex Lookup Table")) {
						// The rules are looked up by the connector name as written, not the
						// lower-cased key. Only processing rules whose names appear in this list
						// are kept, in the order of the lookup table's own rule list.
						ArrayList list = setRuleList(((ListProperty) rulesProperty.get(property.getStringValue())).getListValue());
						ComplexLookupTableModel model = new ComplexLookupTableModel(IBISWorkflowEngine.getAACModelDataFacade().getModuleProperties(new ModuleName(linkedSCName)));
						List<ProcessingRule> rulelist = model.getProcessingRuleList();
						List<ProcessingRule> newRuleList = new ArrayList<ProcessingRule>();
						for (ProcessingRule rule : rulelist) {
							if (list.contains(rule.getName())) {
								newRuleList.add(rule);
							}
						}
						model.setProcessingRuleList(newRuleList);
						// Stores the lookup settings of the filtered model, so the connector sees
						// only the rules selected in the diagram.
						mySCRules.put(linkedSCName, (StringProperty) model.toPropertyHandler().get("LookupSettings"));

					}
				} //end if	
				else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("linkedSCName == null");
					}
				} //end else
			} //end for all settings
		}//end resourcesLinkedProperty != null
		//Debugging aspects
		if (Tracer.isDebugEnabled() && (resourceSettingsProperty != null) ) {
			List<String> settingsList = resourceSettingsProperty.getPropertyNames();
			for (int cnt = 0; cnt < settingsList.size(); cnt++) {
				String propertyName = settingsList.get(cnt);
				IBISProperty property = resourceSettingsProperty.get(propertyName);
				String propertyValue = property.getStringValue();
				//mask password
				if (property instanceof PasswordProperty) {
					// Password values are masked before they reach the trace.
					propertyValue = StringUtil.getPasswordFormatForTrace(propertyValue);
				}
				Tracer.debug(cnt + ".)found propertyName=" + propertyName + ", propertyValue=" + propertyValue);
			}
		}	
	}

	/**
	 * Collects the raw values of the listed properties, used as rule names for the filter above.
	 */
	private ArrayList setRuleList(LinkedList<IBISProperty> listValue) {
		ArrayList list = new ArrayList();
		for(int i = 0; i<listValue.size();i++){
			list.add(listValue.get(i).getValue());
		}
		return list;
	}

	private void updateSystemResourceLinksForSDCommunicationCloudModule(WorkflowModuleData tmpModuleData, WorkflowData systemDiagramWorkflowData, String systemResourceWorkflowName, Vector<TWFNameAndPartnerManagementModuleID> linkPMList, boolean deleteFlag) throws Exception {
		String moduleName = tmpModuleData.getModuleName();
		IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
		if (wfModulePH == null) {
			return;
		}
		MapProperty pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
		if (pMProperties == null) {
			return;
		}

		ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");				
		if (referencableTWFs != null) {
			//keyed by the id of the referencable TWF
			Hashtable<String, TWFNameAndPartnerManagementModuleID> referencableTWFsList = new Hashtable<String, TWFNameAndPartnerManagementModuleID>(); 
			for (IBISProperty property: referencableTWFs.getListValue()) {
				String twfKeyId = property.getAttribute("id");
				String twfName = property.getName();
				String pMModuleId = property.getAttribute("moduleId");
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);
				}
				final TWFNameAndPartnerManagementModuleID twfNameAndPMModuleId = new TWFNameAndPartnerManagementModuleID(twfName, pMModuleId);
				linkPMList.add(twfNameAndPMModuleId);
				referencableTWFsList.put(twfKeyId, twfNameAndPMModuleId);
			}
			ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
			if (partnersProperty != null) {
				for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
					IBISProperty mp = partnersProperty.get(ppCounter);
					if ( (mp != null) && ("Partner".equals(mp.getName())) ) {
						MapProperty partnerMap = (MapProperty) mp;
						MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
						if ((fieldsMap == null) && (Tracer.isDebugEnabled())) {
							Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: fieldsMap == null");
						}
						String foundId = (fieldsMap != null) ? fieldsMap.getStringPropertyValue("Id", null) : null;
						String foundName = (fieldsMap != null) ? fieldsMap.getStringPropertyValue("Name", null) : null;

						ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
						if (referenceTWFs != null) {
							for (int rtwfCounter = 0;rtwfCounter < referenceTWFs.size(); rtwfCounter++) {
								IBISProperty rtwf = referenceTWFs.get(rtwfCounter);
								if ( (rtwf != null) && ("ReferencedTWF".equals(rtwf.getName())) ) {
									MapProperty referencedTWF = (MapProperty) rtwf;
									String foundProtocol = referencedTWF.getAttribute("protocol");
									if (Tracer.isDebugEnabled()) {
										Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: foundProtocol=" + foundProtocol);
									}
									// If the protocol has no definition, the definitions are
									// initialized again before the second lookup. This runs for
									// each reference whose protocol is still unknown.
									if (protocolPartnerManagementDefinitions.get(foundProtocol) == null) {
										initializeProtocolPartnerManagementDefinition();
									}
									String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
									// An unknown protocol maps to an empty plugin name, so none of
									// the connector branches below match.
									if (foundPluginName == null) {
										foundPluginName = "";
									}	

									// HTTP URL links are recorded only for these three connector
									// plugins and never while deleting.
									if (!deleteFlag && ( (foundPluginName.equalsIgnoreCase("HTTP Connector")) || (foundPluginName.equalsIgnoreCase("AS2 Connector")) || (foundPluginName.equalsIgnoreCase("RosettaNet HTTPS Connector"))) ) {
										updatePMHttpUrlLinksFromProtocolSettings(systemResourceWorkflowName, foundId, referencedTWF, foundProtocol, foundPluginName);
									}
									String twfRefId = referencedTWF.getAttribute("referencableTWFId");
									// The key manager is touched only when the partner has both an
									// Id and a Name and the reference names a technical workflow
									// id.
									if ((foundId != null) && (foundName != null) && (twfRefId != null)) {
										TWFNameAndPartnerManagementModuleID twfNameAndPMModuleId = referencableTWFsList.get(twfRefId);
										// An id not found among the referencable workflows leaves
										// twfName and the module id null. They are still passed
										// on.
										String twfName = (twfNameAndPMModuleId != null) ? twfNameAndPMModuleId.getTwfName(): null;										
										String pMModuleId = (twfNameAndPMModuleId != null) ? twfNameAndPMModuleId.getPMModuleId(): null;										
										IBISPropertyHandler ph = new IBISPropertyHandler();
										MapProperty protocolSettings = (MapProperty) referencedTWF.get("ProtocolSettings");
										if (protocolSettings != null) {
											for (IBISProperty p : protocolSettings.getPropertyArray()) {
												ph.setProperty(p);
											}
										}
										//We have all information for update the key manager
										if (Tracer.isDebugEnabled()) {
											Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: update KeyManager ...");
										}
										// The active tag is looked up under the lower-cased module
										// name.
										String tag = myEngine.getActiveModuleTag(tmpModuleData.getModuleName().toLowerCase());
										// The same key is built for update and delete, so a later
										// delete finds the entry an earlier update created.
										PartnerManagementModuleKey partnerManagementModuleKey = new PartnerManagementModuleKey(moduleName, foundId, systemResourceWorkflowName, twfName);
										PartnerManagementData pmData = new PartnerManagementData(partnerManagementModuleKey, foundName, foundPluginName, ph, tmpModuleData, systemDiagramWorkflowData, tag);
										// Inbound and outbound are always set as opposites.
										final boolean isInboundType = isPartnerManagementInboundTypeInTWF(myEngine.getWorkflowData(twfName), pMModuleId);
										pmData.setInboundType(isInboundType);	
										pmData.setOutboundType(!isInboundType);	
										if (isKeyManagerOnCoordinatorInitialized()) {
											if (!deleteFlag) {
												IBISController.getInstance().getKeyManager().updatePartnerManagement(pmData);
											} else {
												IBISController.getInstance().getKeyManager().removePartnerManagement(pmData);
											}
										} //end isKeyManagerOnCoordinatorInitialized
									} //end foundId != null && foundName != null && twfRefId != null
								} //end rtwf != null && ReferencedTWF
							} //end iteration over ListProperty referenceTWFs
						}//end referenceTWFs != null						
					}//end mp != null && Partner
				} //end for
			} //end partnersProperty != null
		} //end referencableTWFs != null				
				
		//Handle modules with a single TWF link
		MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink"); 
		// Modules with a single TWFLink are read only when not deleting. Here the partner Id and
		// Protocol come from the partner's attributes, not from a Fields map.
		if (!deleteFlag && (twfLinkProperties != null)) {
			String twfName = twfLinkProperties.get("Name").getStringValue();
			String pMModuleId = twfLinkProperties.get("ModuleId").getStringValue();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("updateSystemResourceLinksForSystemConnectors: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);
			}
			linkPMList.add(new TWFNameAndPartnerManagementModuleID(twfName, pMModuleId));
			ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
			if (partnersProperty == null) {
				// Without partners only the workflow link itself is recorded.
				return;
			}
			for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
				IBISProperty partnerProp = partnersProperty.get(ppCounter);
				if ( (partnerProp != null) && ("Partner".equals(partnerProp.getName())) ) {
					MapProperty partnerMap = (MapProperty) partnerProp;
					String foundId = partnerMap.getAttribute("Id");
					String foundProtocol = partnerMap.getAttribute("Protocol");
					if (protocolPartnerManagementDefinitions.get(foundProtocol) == null) {
						initializeProtocolPartnerManagementDefinition();
					}
					String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
					if (foundPluginName == null) {
						foundPluginName = "";
					}	
					if ( foundPluginName.equalsIgnoreCase("HTTP Connector") || foundPluginName.equalsIgnoreCase("AS2 Connector") || foundPluginName.equalsIgnoreCase("RosettaNet HTTPS Connector") ) {
						updatePMHttpUrlLinksFromProtocolSettings(systemResourceWorkflowName, foundId, partnerMap, foundProtocol, foundPluginName);
					}													
				}//end if partnerProp != null
			} //end iteration loop
		}	//end propertyLink TWFLink found	
	} //end updateSystemResourceLinksForSDCommunicationCloudModule

}//end main class definition
