package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerField;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerFields;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.keymanager.PartnerManagementData;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.dom4j.Element;

/**
 * Reads and writes partner management settings kept on system diagram clouds and in technical
 * workflows, on behalf of the wrapped engine.
 */
public class IBISWorkflowEngineLinks {
    
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);
    
    /**
     * the wrapped engine instance
     */
    private final IBISWorkflowEngine myEngine;
    
    
    
    /**
     * Copies each entry of map into workflowSystemProperties under variableNameSuffix + name. It
     * then adds defaults for defined partner fields that are still unset. A null map returns at
     * once, so no defaults are set either.
     */
    private void setMapPropertiesAsWFVariables(MapProperty map, boolean changeInboundModulePH,
    		String variableNameSuffix, IBISPropertyHandler workflowSystemProperties, boolean outbound,
    		IBISPropertyHandler inboundModulePH, MapProperty partnerFieldDefinitions) {
    	
    	if (map == null) {
    		return;
    	}
    	
    	List<String> propertyNames = map.getPropertyNames();
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("setMapPropertiesAsWFVariables: variableNameSuffix="+variableNameSuffix
            		+", changeInboundModulePH="+changeInboundModulePH+", propertyNames.size()="
            		+propertyNames.size());
        }
    	
    	for (int cnt = 0; cnt < propertyNames.size(); cnt++) {
    		String propertyName = propertyNames.get(cnt);
    		// variableNameSuffix is put in front of the name. Suffix "ISPartnerFields." with
    		// property "Id" gives "ISPartnerFields.Id", which the check below skips.
    		String newPropertyName = variableNameSuffix + propertyName;
    		// id and name of the partner are not copied as workflow variables
    		if (!newPropertyName.equalsIgnoreCase("ISPartnerFields.Id")
    				&& !newPropertyName.equalsIgnoreCase("ISPartnerFields.Name")) {
    			IBISProperty p = map.get(propertyName);
    			IBISProperty np = p.copy(variableNameSuffix + propertyName);
    			workflowSystemProperties.setProperty(np);
    			String propertyValue = p.getStringValue();
    			if (Tracer.isDebugEnabled()) {
    	            Tracer.debug(cnt+".) propertyName="+propertyName+", propertyValue="+propertyValue);
    	        }
    			// The inbound module handler gets the property under its unprefixed name. This
    			// happens only for inbound calls with a non-empty value, so empty values never
    			// overwrite it.
    			if (changeInboundModulePH && !outbound && StringUtil.isSet(propertyValue)) {
    				inboundModulePH.setProperty(p);
    			}
    		}
    	}
    	
    	// set default values for defined partner fields that have no value yet
    	if (partnerFieldDefinitions != null) {
    		// Defaults run after the copy loop, so a value copied from map always wins over a
    		// default.
    		DefinedPartnerFields definedPartnerFields = new DefinedPartnerFields();
    		definedPartnerFields.setValuesFrom(partnerFieldDefinitions);
    		for (DefinedPartnerField definedPartnerField : definedPartnerFields.getAll()) {
    			String tmpPropertyName = definedPartnerField.getName();
    			String tmpPropertyType = definedPartnerField.getType();
    			String newPropertyName = variableNameSuffix + tmpPropertyName;
    			if (!newPropertyName.equalsIgnoreCase("ISPartnerFields.Id")
    					&& !newPropertyName.equalsIgnoreCase("ISPartnerFields.Name")
    					&& workflowSystemProperties.getProperty(newPropertyName) == null) {
    				if (Tracer.isDebugEnabled()) {
    		            Tracer.debug("Set default property for propertyName="+newPropertyName+", propertyType="
    		            		+tmpPropertyType);
    		        }
    				// Boolean fields default to false and every other type to an empty string. The
    				// continue keeps the string default from replacing the boolean one.
    				if (tmpPropertyType.equalsIgnoreCase("Boolean")) {
    					workflowSystemProperties.setProperty(new BooleanProperty(newPropertyName,
    							Boolean.valueOf(false)));
    					continue;
    				}
    				workflowSystemProperties.setProperty(new StringProperty(newPropertyName, ""));
    			}
    		}
    	}
    }
    
    
    
    /**
     * Returns the module a PartnerManagement loop connects to whose plugin name matches, ignoring
     * case. Returns null when the workflow is unknown or nothing matches.
     */
    private WorkflowModuleData getModuleDataForPartnerManagementFromTWF(
    		String workflowName, String partnerModuleId, String pluginName) {
    	
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getModuleDataForPartnerManagementFromTWF: workflowName="+workflowName
            		+", partnerModuleId="+partnerModuleId+", pluginName="+pluginName);
        }
    	
    	WorkflowData workflowData = myEngine.getWorkflowData(workflowName);
    	if (workflowData == null) {
    		if (Tracer.isDebugEnabled()) {
                Tracer.debug("getModuleDataForPartnerManagementFromTWF: technicalWorkflowName not found, return null");
            }
    		return null;
    	}
		
      //get all loop modules of the workflow
    	WorkflowFrameModulesContainer container = new WorkflowFrameModulesContainer();
    	IBISWorkflowEngineHelper.analyzeLoopModuleList(container, workflowData);
    	Hashtable<String, Element> 
    	loopModuleInputList = container.getLoopModuleInputList();
    	
    	//return the first outgoing module of a partner management loop with the given plugin name
    	Collection<Element> collection = loopModuleInputList.values();
		// Hashtable iteration order is unspecified. When several loops qualify, which module is
		// returned is not fixed.
		Iterator<Element> iterator = collection.iterator();
		while (iterator.hasNext()) {
			Element loopNode = iterator.next();
			if (loopNode != null) {
				String partnerMgmtModuleType = loopNode.attributeValue("moduleType");
				if ("PartnerManagement".equalsIgnoreCase(partnerMgmtModuleType)) {
					@SuppressWarnings("unchecked")
					List<Element> loopOutputModules = loopNode.elements("Connection");
					Iterator<Element> iterator2 = loopOutputModules.iterator();
					while (iterator2.hasNext()) {
						Element element = iterator2.next();
						// moduleOutId names the module on the outgoing end of the connection.
						String tmpModuleId = element.attributeValue("moduleOutId");
						WorkflowModuleData tmpModuleData = 
							myEngine.getModuleDataForWorkflowAndModuleId(workflowName, tmpModuleId, false, null);
						if (tmpModuleData != null) {
							String tmpPluginName = tmpModuleData.getPluginName();
							if (tmpPluginName.equalsIgnoreCase(pluginName)) {
								if (Tracer.isDebugEnabled()) {
						            Tracer.debug("getModuleDataForPartnerManagementFromTWF: found tmpModuleId="+
						            		tmpModuleId+", tmpPluginName="+tmpPluginName);
						        }
								return tmpModuleData;
							}
						}
						
					}
				}
			}
		}
		
		return null;
    }
    
    
    
    
    /**
     * Works in two modes. With a null newPropertyHandler it collects the partner's protocol
     * settings into the returned handler. Otherwise it writes the new properties into the stored
     * settings, returns an empty handler and saves the system diagram if anything was written.
     */
    private IBISPropertyHandler getOrUpdateProtocolSettingsForPartnerManagement(String partnerId, 
    		String systemDiagramName, String cloudName, String twfName, String loginUser, 
    		IBISPropertyHandler newPropertyHandler) {
    	
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOrUpdateProtocolSettingsForPartnerManagement(...)");
        }
    	
    	IBISPropertyHandler returnPH = new IBISPropertyHandler();
    	boolean changedSomething = false;
    	
    	WorkflowData workflowData = myEngine.getWorkflowData(systemDiagramName);
    	if (workflowData != null) {
    		List<WorkflowModuleData> list = workflowData.getModuleList();
    		Iterator<WorkflowModuleData> iterator = list.iterator();
    		while (iterator.hasNext()) {
				WorkflowModuleData tmpModuleData = iterator.next();
				String moduleName = tmpModuleData.getModuleName();
				// Module name and module type are both compared ignoring case.
				if (moduleName.equalsIgnoreCase(cloudName)) {
					String moduleType = tmpModuleData.getWorkflowModuleType();
					if ("sdCommunicationCloud".equalsIgnoreCase(moduleType)) {
						IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
						if (wfModulePH == null) {
							continue;
						}
						
						MapProperty pMProperties = (MapProperty)wfModulePH.get("PartnerManagementSettings");
						if (pMProperties == null) {
							continue;
						}
						
						ListProperty referencableTWFs = 
							(ListProperty)pMProperties.get("ReferencableTWFs");
						if (referencableTWFs != null) {
							for (int cntZ = 0; cntZ < referencableTWFs.size(); ++cntZ) {
								IBISProperty propertyZ = referencableTWFs.get(cntZ);
								String tmpTwfName = propertyZ.getName();
								if (tmpTwfName.equalsIgnoreCase(twfName)) {
									String foundPMReferencableTWFId = propertyZ.getAttribute("id");
									if (foundPMReferencableTWFId == null) {
										// A missing id becomes "-1", while a missing
										// referencableTWFId below becomes "0". So two missing ids
										// never match each other.
										foundPMReferencableTWFId = "-1";
									}
									
									String foundPMReferencablepMModuleId = 
										propertyZ.getAttribute("moduleId");
									if (foundPMReferencablepMModuleId == null) {
										foundPMReferencablepMModuleId = "-1";
									}
								
								ListProperty partnersProperty = ((ListProperty) pMProperties.get("Partners"));
								if (partnersProperty != null) {
									for (int cntX = 0; cntX < partnersProperty.size(); ++cntX) {
										IBISProperty property = partnersProperty.get(cntX);
										String propertyName = property.getName();
										if ("Partner".equalsIgnoreCase(propertyName)) {
											MapProperty partnerMap = (MapProperty)property;
											String foundPartnerId;
											MapProperty fieldsMap = (MapProperty)partnerMap.get("Fields");
											if (fieldsMap != null) {
												// A partner without Fields gets id "-1" and can only
												// match a partnerId of "-1".
												foundPartnerId = (String)fieldsMap.get("Id").getValue();
											} else {
												foundPartnerId = "-1";
											}
											if (foundPartnerId.equalsIgnoreCase(partnerId)) {
												ListProperty referenceTWFs = 
													(ListProperty) partnerMap.get("ReferencedTWFs");
												if (referenceTWFs != null) {
													for (int cntY = 0; cntY < referenceTWFs.size(); ++cntY) {
														IBISProperty property2 = referenceTWFs.get(cntY);
														String propertyName2 = property2.getName();
														if ("ReferencedTWF".
																equalsIgnoreCase(propertyName2)) {
															MapProperty referencedTWF = (MapProperty)property2;
															
															String foundReferencableTWFId = 
																referencedTWF.getAttribute(
																		"referencableTWFId");
															if (foundReferencableTWFId == null) {
																foundReferencableTWFId = "0";
															}
															if (foundPMReferencableTWFId.equalsIgnoreCase(
																	foundReferencableTWFId)) {
																MapProperty map = (MapProperty)referencedTWF.get(
																		"ProtocolSettings");
																if (map != null) {
																	// Read mode. If several referenced TWFs match, later
																	// ones overwrite same-named properties from earlier
																	// ones.
																	if (newPropertyHandler == null) {
																		List<String> propertyList = 
																			map.getPropertyNames();
																		Iterator<String> iterator2 = 
																			propertyList.iterator();
																		while (iterator2.hasNext()) {
																			String propertyNameTmp = iterator2.next();
																			IBISProperty prop = map.get(propertyNameTmp);
																			returnPH.setProperty(prop);
																//import to keyManager
																		}
																		// The connector flags come from the technical
																		// workflow, looked up through the controller's
																		// engine. InputConnector and OutputConnector are
																		// always opposite.
																		boolean isInboundType = 
																			isPartnerManagementInboundTypeInTWF(
																				IBISController.getInstance().getWorkflowEngine().
																				getWorkflowData(twfName),
																				foundPMReferencablepMModuleId);
																			returnPH.setProperty(
																					"InputConnector", 
																					isInboundType);
																			returnPH.setProperty(
																					"OutputConnector", 
																					!isInboundType);
																	} else {
																		List<String> newProperties = 
																			newPropertyHandler.getPropertyNames();
																		Iterator<String> iterator2 = 
																			newProperties.iterator();
																		while (iterator2.hasNext()) {
																			String propertyNameTmp = iterator2.next();
																			IBISProperty prop = 
																				newPropertyHandler.get(propertyNameTmp);
																			// Removing first makes the new property replace the
																			// old entry instead of adding next to it.
																			map.removeProperty(prop.getName());
																			map.setProperty(prop);
																			// export from keyManager
																			changedSomething = true;
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
								}
							}
						}
						
						
					}
				}
			}
    	} else {
    		if (Tracer.isDebugEnabled()) {
                Tracer.debug("getOrUpdateProtocolSettingsForPartnerManagement: systemDiagramName not found ...");
            }
    	}
    	
    	// The diagram is saved only in update mode and only after a match, so loginUser is not
    	// needed for reads.
    	if (changedSomething) {
    		updateWorkflowDataIgnoreExceptions(
        			new ModelChangeContext(loginUser), workflowData, null);
    	}
    	
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOrUpdateProtocolSettingsForPartnerManagement: returnPH="+returnPH);
        }
    	return returnPH;
    }
    
    
    /**
	 * This method returns the protocol settings of the given partner for the
	 * given TWF, as configured in the partner management settings of the given
	 * cloud on the given system diagram, for the key manager.
     * 
     * @param partnerId
     * @param systemDiagramName
     * @param cloudName
     * @param twfName
     * @return the protocol settings, empty if none are found
     */
    public synchronized IBISPropertyHandler
            getPropertiesForKeyManager(String partnerId, String systemDiagramName, String cloudName, String twfName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getPropertiesForKeyManager: partnerId="+partnerId+", systemDiagramName="+
            					systemDiagramName+", cloudName="+cloudName+", twfName="+twfName);
        }
        
        // Null handler selects read mode, so nothing is saved and no user is needed.
        return getOrUpdateProtocolSettingsForPartnerManagement(partnerId, systemDiagramName, cloudName, 
        		twfName, null, null);
    }

    
    /**
	 * This method updates the protocol settings of the partner given by the
	 * partner management data with the properties from the key manager and
	 * saves the system diagram if something changed.
	 * 
	 * @param pmData
	 * @param loginUser
	 * @param newPropertyHandler
	 */

    public synchronized void updateKeyStoreFromKeyManager(PartnerManagementData pmData, String  loginUser,
    		IBISPropertyHandler newPropertyHandler) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateKeyStoreFromKeyManager: partner management data ="+pmData
            		+"logionUser="+loginUser+", newPropertyHandler = "+newPropertyHandler);
        }
        // A non-null newPropertyHandler selects update mode. A null one only reads and the result
        // is discarded.
        getOrUpdateProtocolSettingsForPartnerManagement(pmData.getPartnerId(), pmData.getSystemDiagramName(), 
        		pmData.getCloudName(), pmData.getWorkflowName(), loginUser, newPropertyHandler);
    }

}
