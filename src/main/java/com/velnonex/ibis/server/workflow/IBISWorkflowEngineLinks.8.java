package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Resolves an inbound HTTP URL to the partner-management TWF module of a communication cloud, and
 * edits the partner lists of those clouds.
 */
public class IBISWorkflowEngineLinks
{

	// Get a tracer instance
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

	// Remember the engine
	private final IBISWorkflowEngine myEngine;

	/**
	 * Cache from protocol name to connector plugin name, filled lazily by
	 * initializeProtocolPartnerManagementDefinition. It is only read and written from synchronized
	 * methods.
	 */
	private final Map<String, String> protocolPartnerManagementDefinitions = new HashMap<String, String>();
	
	/**
	 * 
	 * @param systemDiagramName
	 *            name of TWF
	 * @param httpURL
	 *            input httpURL
	 * @param variables
	 *            TWF-link variables
	 * @param inboundModulePH
	 *            input Workflow Module PropertyHandler
	 * @param artificalPartnerID
	 *            can be null
	 * @return WorkflowModuleData
	 */
	private synchronized WorkflowModuleData getModuleDataFromPartnerManagementAndUpdateProperties(String systemDiagramName, String httpURL, IBISPropertyHandler variables, IBISPropertyHandler inboundModulePH, String artificalPartnerID)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: systemDiagramName=" + systemDiagramName + ", httpURL=" + httpURL + ", artificialPartnerID=" + artificalPartnerID);

		// Search the diagram
		WorkflowData workflowData = myEngine.getActiveWorkflowData(systemDiagramName);
		// The active version of the diagram is preferred; the stored version is used only when no
		// active one exists.
		if (workflowData == null) //Fall back
			workflowData = myEngine.getWorkflowData(systemDiagramName);

		// Diagram unknown
		if (workflowData == null)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: systemDiagramName not found, return null");
			// An unknown diagram is not an error; the caller gets null, the same as when no link
			// matches.
			return null;
		}

		// Iterate over all modules
		for (WorkflowModuleData tmpModuleData : workflowData.getModuleList())
		{
			// Only communication clouds
			String moduleType = tmpModuleData.getWorkflowModuleType();
			if (!"sdCommunicationCloud".equalsIgnoreCase(moduleType))
			{
				continue;
			}
			IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
			if (wfModulePH == null)
				continue;
			MapProperty pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
			if (pMProperties == null)
				continue;

			 // Search for referencable TWFs (partner management links)
			ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");
			if (referencableTWFs != null)
			{
				if (Tracer.isDebugEnabled())
					Tracer.debug("Number of referenceable workflows: " + referencableTWFs.size());

				for (int cntZ = 0; cntZ < referencableTWFs.size(); cntZ++)
				{
					IBISProperty referencableTWFProperty = referencableTWFs.get(cntZ);
					String twfName = referencableTWFProperty.getName();
					String pMModuleId = referencableTWFProperty.getAttribute("moduleId");
					String foundPMReferencableTWFId = referencableTWFProperty.getAttribute("id");
					// A missing id becomes "-1", while a missing referencableTWFId below becomes
					// "0", so two entries that both lack the attribute never match each other.
					if (foundPMReferencableTWFId == null)
						foundPMReferencableTWFId = "-1";  // no id attribute set
					if (Tracer.isDebugEnabled())
						Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);

					//Partners
					ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");

					if (partnersProperty == null)
					{
						Tracer.debug("No partners configured.");
					}
					else
					{
						boolean foundURL = false;
						for (int cntX = 0; cntX < partnersProperty.size(); cntX++)
						{
							IBISProperty property = partnersProperty.get(cntX);
							String propertyName = property.getName();
							if ("Partner".equalsIgnoreCase(propertyName))
							{
								String foundId = null;
								String foundName = null;
								MapProperty fieldsMap;

								MapProperty partnerMap = (MapProperty) property;
	
								fieldsMap = (MapProperty) partnerMap.get("Fields");
								if (fieldsMap != null)
								{
									// Fields is expected to hold both Id and Name entries;
									// getValue is called directly on the lookup result.
									foundId = (String) fieldsMap.get("Id").getValue();
									foundName = (String) fieldsMap.get("Name").getValue();
								}
								else
								{
									if (Tracer.isDebugEnabled())
										Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: fieldsMap == null");
								}

								ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
								// iterate over the referenced TWFs
								if (referenceTWFs == null)
								{
									Tracer.debug("No referenced TWFs");
								}
								else
								{
									for (int cntY = 0; cntY < referenceTWFs.size(); cntY++)
									{
										IBISProperty property2 = referenceTWFs.get(cntY);
										String propertyName2 = property2.getName();
										if ("ReferencedTWF".equalsIgnoreCase(propertyName2))
										{
											MapProperty referencedTWF = (MapProperty) property2;
											String foundProtocol = referencedTWF.getAttribute("protocol");
											// check definitions
											if (protocolPartnerManagementDefinitions.get(foundProtocol) == null)
												initializeProtocolPartnerManagementDefinition();
											String foundReferencableTWFId = referencedTWF.getAttribute("referencableTWFId");
											if (foundReferencableTWFId == null)
												foundReferencableTWFId = "0";

												if (Tracer.isDebugEnabled())
													Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: foundPMReferencableTWFId=" + foundPMReferencableTWFId + ", foundReferencableTWFId=" + foundReferencableTWFId);
												if (foundPMReferencableTWFId.equalsIgnoreCase(foundReferencableTWFId))
												{
													// May be null for an unknown protocol. The literal
													// is the receiver of equalsIgnoreCase, so null
													// simply fails the connector check.
													String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
													if ("HTTP Connector".equalsIgnoreCase(foundPluginName) || "AS2 Connector".equalsIgnoreCase(foundPluginName) || "RosettaNet HTTPS Connector".equalsIgnoreCase(foundPluginName))
													{
														if (Tracer.isDebugEnabled())
															Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName);

														MapProperty map = (MapProperty) referencedTWF.get("ProtocolSettings");
														boolean lastPartner = false;
														// Evaluated for the referencable TWF named by the
														// link, not for systemDiagramName.
														boolean isInboundType = isPartnerManagementInboundTypeInTWF(IBISController.getInstance().getWorkflowEngine().getWorkflowData(twfName), pMModuleId);
														String foundFormat = "";
														// True only for the final entry of the Partners
														// list, whatever its type.
														if (cntX == partnersProperty.size()-1)
														{
															lastPartner = true;
														}
														if (map != null)
														{
															for (String propertyNameTmp : map.getPropertyNames())
															{
																if (propertyNameTmp.equalsIgnoreCase("ServerName"))
																{
																	IBISProperty p = map.get(propertyNameTmp);
																	String httpServerURL = p.getStringValue();
					
																	// httpURL must not be null because it is the
																	// receiver here. URLs are compared
																	// case-insensitively.
																	if (httpURL.equalsIgnoreCase(httpServerURL))
																	{
																		if (Tracer.isDebugEnabled())
																			Tracer.debug("Found httpServerURL=" + httpServerURL);
																		// foundURL is set before the partner id check, so a
																		// URL match rejected by pmIdMatchesAS2Module still
																		// enables the fallback for the last partner.
																		foundURL = true;

																		// Skips only to the next entry of the protocol
																		// settings map, not to the next partner.
																		if (!pmIdMatchesAS2Module(artificalPartnerID, foundId, map))
																			continue;
	
																		//////////////// check for INBOUND
																		if (isInboundType)
																		{
																			foundFormat = referencedTWF.getAttribute("format");
																			doVariableMappingForPartnerManagement(foundId, foundName, foundFormat, foundProtocol, variables, false, referencedTWF, fieldsMap, inboundModulePH, pMProperties);
																			// The first matching partner wins, so list order
																			// decides between partners that share a server name.
																			return getModuleDataForPartnerManagementFromTWF(twfName, pMModuleId, foundPluginName);
																		}
																		else
																		{
																			if (Tracer.isDebugEnabled())
																				Tracer.debug("Found httpServerURL is not in inbound PM ...");
																		}
																	}
																}
															}
	
															// Multiple TWF - if there is no partner known for the endpoint - just use the TWF for the endpoint (for inbound)
															if (lastPartner && foundURL)
															{
																if (isInboundType)
																{
																	// Partner values are blanked but foundPluginName is
																	// kept, so the variable mapping runs without partner
																	// identity.
																	foundId = "";
																	foundName = "";
																	foundFormat = "";
																	foundProtocol = "";
																	doVariableMappingForPartnerManagement(foundId, foundName, foundFormat, foundProtocol, variables, false, referencedTWF, fieldsMap, inboundModulePH, pMProperties);
																	return getModuleDataForPartnerManagementFromTWF(twfName, pMModuleId, foundPluginName);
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
			else
			{
				// single TWFLink
				MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink");
				if (twfLinkProperties != null)
				{
					// Name and ModuleId must both be present; getStringValue is called without a
					// null check.
					String twfName = twfLinkProperties.get("Name").getStringValue();
					String pMModuleId = twfLinkProperties.get("ModuleId").getStringValue();
					if (Tracer.isDebugEnabled())
						Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);
	
					//Partners
					ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
					if (partnersProperty != null)
					{
						for (int cntX = 0; cntX < partnersProperty.size(); cntX++)
						{
							IBISProperty property = partnersProperty.get(cntX);
							String propertyName = property.getName();
							if (propertyName.equalsIgnoreCase("Partner"))
							{
								MapProperty partnerMap = (MapProperty) property;
								String foundId = partnerMap.getAttribute("Id");
								String foundProtocol = partnerMap.getAttribute("Protocol");

								// if protocolPartnerManagementDefinitions doesn't contain protocol => initialise 
								if (protocolPartnerManagementDefinitions.get(foundProtocol) == null)
									initializeProtocolPartnerManagementDefinition();

								String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
								if (foundPluginName == null)
									foundPluginName = "";
								if (foundPluginName.equalsIgnoreCase("HTTP Connector") || foundPluginName.equalsIgnoreCase("AS2 Connector") || foundPluginName.equalsIgnoreCase("RosettaNet HTTPS Connector"))
								{
									if (Tracer.isDebugEnabled())
										Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName);

									MapProperty map = (MapProperty) partnerMap.get("ProtocolSettings");
									if (map != null)
									{
										for (String propertyNameTmp : map.getPropertyNames())
										{
											if (propertyNameTmp.equalsIgnoreCase("ServerName"))
											{
												IBISProperty p = map.get(propertyNameTmp);
												String httpServerURL = p.getStringValue();
				
												if (httpURL.equalsIgnoreCase(httpServerURL))
												{
													if (Tracer.isDebugEnabled())
														Tracer.debug("Found httpServerURL=" + httpServerURL);

													if (isPartnerManagementInboundTypeInTWF(IBISController.getInstance().getWorkflowEngine().getWorkflowData(twfName), pMModuleId))
													{
														String foundName = partnerMap.getAttribute("Name");
														String foundFormat = partnerMap.getAttribute("Format");
														doVariableMappingForPartnerManagement(foundId, foundName, foundFormat, foundProtocol, variables, false, partnerMap, null, inboundModulePH, null);
														return getModuleDataForPartnerManagementFromTWF(twfName, pMModuleId, foundPluginName);
													}
													else
													{
														if (Tracer.isDebugEnabled())
															Tracer.debug("Found httpServerURL is not in inbound PM ...");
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
		// Null when no communication cloud links to a TWF for this URL.
		return null;
	}

	/**
	 * A null artificalPartnerID accepts every partner. Otherwise the comparison is case-sensitive,
	 * unlike the URL match.
	 */
	private boolean pmIdMatchesAS2Module(String artificalPartnerID, String foundId, MapProperty map) {

		if (artificalPartnerID == null)
			return true;
		else
		{
			// With AS2 id based mapping the ASFrom value is compared instead of the partner id
			if (Tracer.isDebugEnabled())
				Tracer.debug("Compare artifical ID '"+artificalPartnerID+"'with: '"+foundId+"'");
			
			boolean as2IdBasedPmMapping = detectAs2IdBasedPmMapping(map);

			// With Use.ASFrom.AsPartnerId set, the ASFrom protocol setting replaces the partner
			// id, and a missing ASFrom rejects the partner.
			if (as2IdBasedPmMapping)
			{
				if (!map.containsProperty("ASFrom"))
					return false;
				else
					foundId = map.get("ASFrom").getStringValue();
			}			
			
			if (!artificalPartnerID.equals(foundId))
			{
				Tracer.debug("Artifical ID not match.");
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns false when the map is null or the flag is absent.
	 */
	private boolean detectAs2IdBasedPmMapping(MapProperty map)
	{
		boolean as2IdBasedPmMapping = false;
		if (map != null && map.containsProperty("Use.ASFrom.AsPartnerId"))
		{
			as2IdBasedPmMapping = map.get("Use.ASFrom.AsPartnerId").booleanValue();
		}
		return as2IdBasedPmMapping;
	}
	
	/**
	 * Updates the partners of one communication cloud of a workflow.
	 * 
	 * @param loginUser
	 * @param systemDiagramName
	 * @param sdCommunicationCloudId
	 * @param newPartnerAndSettingsListData
	 *            can be null
	 * @throws VelnonexException
	 */
	public synchronized void updatePartnerManagementForOneCommunicationCloud(String loginUser, String systemDiagramName, String sdCommunicationCloudId, String newPartnerAndSettingsListData, boolean deleteAllPartners, boolean createOnePartner, boolean deleteOnePartner, boolean updateOnePartner, String partnerData, String checkInComment) throws VelnonexException, DocumentException
	{

		// Both strings are parsed before anything is touched, so malformed XML throws
		// DocumentException with the workflow unchanged. An unset string yields null.
		Element newPartnerAndSettingsListElement = parseXMLString(newPartnerAndSettingsListData);
		Element elementData = parseXMLString(partnerData);
		if (Tracer.isDebugEnabled())
		{

			Tracer.debug("updatePartnerManagementForOneCommunicationCloud(loginUser=" + loginUser + ", deleteAllPartners=" + deleteAllPartners + ", systemDiagramName=" + systemDiagramName + ", sdCommunicationCloudId=" + sdCommunicationCloudId);
		}
		// Validation and change are split into two passes: the first pass only checks the request
		// and sets updateRequired, and every VelnonexException is thrown there, so a rejected
		// request leaves the workflow data unmodified.
		boolean updateRequired = false;
		String inputPartnerId = null;
		if (elementData != null)
			inputPartnerId = getPartnerIdFromElement(elementData);

		WorkflowData wData = myEngine.getWorkflowData(systemDiagramName);
		if (wData == null)
		{
			throw new VelnonexException("MissingWorkflowWithName", systemDiagramName);
		}
		Vector<WorkflowModuleData> moduleList = wData.getModuleList();
		// If no module has the given cloud id, nothing is thrown and updateRequired stays false,
		// so the call does nothing.
		for (int mCnt = 0; mCnt < moduleList.size(); mCnt++)
		{
			WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);

			String moduleType = tmpModuleData.getWorkflowModuleType();
			// only sdCommunicationCloud
			if (moduleType.equalsIgnoreCase("sdCommunicationCloud"))
			{
				//only for selected sdCommunicationCloudId
				if (tmpModuleData.getModuleId().equalsIgnoreCase(sdCommunicationCloudId))
				{
					IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
					MapProperty pMProperties = null;
					if (wfModulePH != null)
					{
						pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
					}
					if (pMProperties == null)
					{
						throw new VelnonexException("MissingPartnerMConfiguration");
					}
					ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
					// Deleting all partners from an empty or missing list does not by itself force
					// a save.
					if (deleteAllPartners)
					{
						if (checkPartnerExistsForDelete(partnersProperty))
						{
							updateRequired = true;
						}
					}
					if (newPartnerAndSettingsListElement != null)
					{
						updateRequired = true;
					}
					// The flags may be combined. Create requires the id to be absent and delete or
					// update require it to be present, so create together with delete or update
					// always throws.
					if (createOnePartner || deleteOnePartner || updateOnePartner)
					{
						if (inputPartnerId == null)
						{
							throw new VelnonexException("MissingPartnerIdInInput");
						}
						if (createOnePartner)
						{
							// With false as the last argument the partner list is only searched,
							// not changed.
							if (partnersProperty != null && checkExistsOrDeletePartnerEntry(inputPartnerId, partnersProperty, false))
							{
								throw new VelnonexException("PartnerIdAlreadyExists", inputPartnerId);
							}
							updateRequired = true;
						}
						if (deleteOnePartner || updateOnePartner)
						{
							if (partnersProperty == null || !checkExistsOrDeletePartnerEntry(inputPartnerId, partnersProperty, false))
							{
								throw new VelnonexException("MissingPartnerMConfigurationIdNotFound", inputPartnerId);
							}
							updateRequired = true;
						}
					}
				}
			}
		}
		if (updateRequired)
		{

			// The existing check-in comment is kept unless a non-empty one is given.
			if (StringUtil.isSet(checkInComment))
				wData.setCheckinComment(checkInComment);
			// Second pass applies the changes that the first pass validated.
			moduleList = wData.getModuleList();
			for (int mCnt = 0; mCnt < moduleList.size(); mCnt++)
			{
				WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
	
				String moduleType = tmpModuleData.getWorkflowModuleType();
				// only sdCommunicationCloud
				if (moduleType.equalsIgnoreCase("sdCommunicationCloud"))
				{
					//only for selected sdCommunicationCloudId
					if (tmpModuleData.getModuleId().equalsIgnoreCase(sdCommunicationCloudId))
					{
						IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
						MapProperty pMProperties = null;
						if (wfModulePH != null)
						{
							pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
						}
						if (pMProperties == null)
						{
							throw new VelnonexException("MissingPartnerMConfiguration");
						}
	
						ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
						if (deleteAllPartners)
						{
							// Removal is done before any additions below.
							pMProperties.removeProperty("Partners");
						}
						
						if (newPartnerAndSettingsListElement != null)
						{
							// A missing Partners list is created only when there is something to
							// add.
							if (partnersProperty == null)
								partnersProperty = new ListProperty("Partners");			
							addPartnerAndSettings(newPartnerAndSettingsListElement, partnersProperty, pMProperties);
						}					
						if (createOnePartner)
						{
							if (partnersProperty == null)
								partnersProperty = new ListProperty("Partners");			
							addPartnerAndSettings(elementData, partnersProperty, pMProperties);
						}
						if (deleteOnePartner)
						{
							checkExistsOrDeletePartnerEntry(inputPartnerId, partnersProperty, true);								
						}
						if (updateOnePartner)
						{
							updatePartnerAndSettings(inputPartnerId, elementData, partnersProperty, pMProperties);
						}	
					}
				}
			} // end modules
			// Saved once, after all matching modules have been changed.
			updateWorkflowDataAndSyncEngine(loginUser, wData);
		}
	}

	/**
	 * An IOException is only traced; the caller is not told, and the cache sync is skipped when
	 * the write fails.
	 */
	private void updateWorkflowDataAndSyncEngine(String loginUser, WorkflowData wData)
	{
		try
		{
			//Write data
			updateWorkflowDataIgnoreExceptions(new ModelChangeContext(loginUser), wData, null);
			// Update diagram in engine
			myEngine.synchronizeWorkflowDataWithCache(wData);
		}
		catch (IOException ex)
		{
			Tracer.debug("Unable to update and sync workflow data ", ex);
		}
	}

	/**
	 * True only for a non-null, non-empty list.
	 */
	private boolean checkPartnerExistsForDelete(ListProperty partnersProperty)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("checkPartnerExistsForDelete");
		if (partnersProperty == null)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkPartnerExistsForDelete: partnersProperty == null; return false");
			return false;
		}
		if (partnersProperty.size() > 0)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkPartnerExistsForDelete:" + partnersProperty.size() + " Partner(s) available for delete; return true");
			return true;
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("checkPartnerExistsForDelete: return false");
		return false;
	}

	/**
	 * Returns the root element, or null for an unset string.
	 */
	private Element parseXMLString(String inputXmlStr) throws DocumentException
	{
		Element node = null;
		if (StringUtil.isSet(inputXmlStr))
		{
			Document originalDoc = XMLProcessorUtil.getSaxReader().read(new StringReader(inputXmlStr));
			node = originalDoc.getRootElement();
		}
		return node;
	}	
}
