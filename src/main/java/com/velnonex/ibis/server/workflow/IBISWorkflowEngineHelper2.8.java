package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class IBISWorkflowEngineHelper2
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);

	/**
	 * Reads the workflow file and returns the value of one property of the module whose name (any
	 * case) and id match. The value is null and the flag false when nothing matches. No loop stops
	 * early, so the last match in document order wins.
	 */
	private static ModuleVariableDeploymentData getRemotePropertyValue(String wfFileName, String propertyName, String moduleName, String moduleId)
		throws Exception
	{
		Element wfPropertyList;
		String importModuleName;
		Element wfModuleList;
		String workflowName;
		Element wfList;

		String remotePropertyValue = null;
		boolean isEncrypted = false;
		SAXReader reader = XMLProcessorUtil.getSaxReader();
		FileInputStream wfFis = new FileInputStream(wfFileName);

		Document wfDocument = reader.read(wfFis);
		wfFis.close();
		List<? extends Node> wfList2 = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
		for (Node aWfList2 : wfList2) {
			wfList = (Element) aWfList2;
			workflowName = wfList.element("WorkflowName").getText();
			if (Tracer.isDebugEnabled())
				Tracer.debug("Found workflowName=" + workflowName);
			List<Element> wfModuleList2 = wfList.elements("WorkflowModule");
			for (Element aWfModuleList2 : wfModuleList2) {
				wfModuleList = aWfModuleList2;
				importModuleName = wfModuleList.element("ModuleName") != null ? wfModuleList.element("ModuleName").getText() : "";
				// Module names are compared ignoring case, ids exactly. Once the name matches, a
				// ModuleId element must be present.
				if (moduleName.equalsIgnoreCase(importModuleName) && moduleId.equals(wfModuleList.element("ModuleId").getText())) {
					wfPropertyList = wfModuleList.element("Properties");
					if (wfPropertyList != null) {

						for (Iterator<Element> i = wfPropertyList.elementIterator(); i.hasNext();) {

							Element wfProperty = i.next();

							if ("ResourceSettings".equals(wfProperty.attributeValue("name"))) {
								for (Iterator<Element> resourceProperties = wfProperty.elementIterator(); resourceProperties.hasNext();) {
									Element resourceProperty = resourceProperties.next();
									if (resourceProperty.attributeValue("name").equals(propertyName)) {
                                        if ("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
                                            // Boolean.valueOf gives true only for "true" in any
                                            // case; a missing attribute gives false. The text goes
                                            // through decipherPassword whatever the flag says.
                                            isEncrypted = Boolean.valueOf(
                                                    resourceProperty.attributeValue("encrypted")).booleanValue();
                                            remotePropertyValue = PropertyHelper.decipherPassword(resourceProperty.getText());
                                        }
                                        else
                                        	remotePropertyValue = resourceProperty.getText();
                                    }
								}

							} else if ("PartnerManagementSettings".equals(wfProperty.attributeValue("name"))) {
								// Maps ReferencableTWF id to "name@@@combined@@@moduleId". It has
								// to be filled before the Partners entry is reached, so
								// ReferencableTWFs must come first among these settings.
								HashMap<String, String> referencableTWFsMap = new HashMap<String, String>();

								Iterator<Element> partnerManagementProperties = wfProperty
										.elementIterator();
								// propertyName must split into at least four parts: partner
								// "id/name", referencable TWF name, its module id, and the
								// property name. For example
								// "7/P@@@combined@@@T@@@combined@@@3@@@combined@@@Url" gives
								// id_name "7/P", TWF "T@@@combined@@@3" and property "Url".
								String[] propertyArray = propertyName.split("@@@combined@@@");
								String newPropertyName = propertyArray[3];
								String sourceReferencedTWFName = propertyArray[1] + "@@@combined@@@" + propertyArray[2];
								String id_name = propertyArray[0];

								while (partnerManagementProperties.hasNext()) {
									Element partnerManagementProperty = partnerManagementProperties
											.next();

									if ("ReferencableTWFs".equals(partnerManagementProperty
											.attributeValue("name"))) {
										//Iterate through the ReferencableTWFs of this module
										Iterator<Element> referencableTWFs = partnerManagementProperty
												.elementIterator();
										while (referencableTWFs.hasNext()) {
											//get the ReferencableTWFs id and name of this module
											Element referencableTWF = referencableTWFs
													.next();
											String referencableTWFId = referencableTWF
													.attributeValue("id");
											// Built in the same form as sourceReferencedTWFName so
											// the two can be compared directly.
											String referencableTWFName = referencableTWF
													.attributeValue("name") + "@@@combined@@@" + referencableTWF
													.attributeValue("moduleId");
											//put them into an hashmap
											referencableTWFsMap.put(referencableTWFId,
													referencableTWFName);
										}

									} else if ("Partners".equals(partnerManagementProperty
											.attributeValue("name"))) {
										//Iterate through the Partners of this module
										Iterator<Element> partner = partnerManagementProperty
												.elementIterator();
										while (partner.hasNext()) {
											//Iterate through the fields of this Partner
											Element singlePartner = partner.next();
											if ("Partner".equals(singlePartner
													.attributeValue("name"))) {
												Iterator<Element> fields = singlePartner
														.elementIterator();

												String idNew = null;
												String nameNew = null;

												while (fields.hasNext()) {
													//Get the partner id and name
													Element singleField = fields.next();
													if ("Fields".equals(singleField
															.attributeValue("name"))) {
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {
															Element fieldValue = fieldValues
																	.next();
															// An Id field is expected to be directly followed by
															// its Name field. The next element is taken here so
															// the Name check below sees it in the same pass.
															if ("Id".equals(fieldValue
																	.attributeValue("name"))) {
																idNew = fieldValue.getText();
																fieldValue = fieldValues.next();
															}
															if ("Name".equals(fieldValue
																	.attributeValue("name"))) {
																nameNew = fieldValue.getText();
															}
														}

													}
													// Compare the id and name
													// with the id and name of the
													// passed property value
													// and if they match, iterate
													// through the Referenced TWFs
													// of this partner
													else if ("ReferencedTWFs"
															.equals(singleField
																	.attributeValue("name"))
															&& id_name.equals(idNew + "/"
																	+ nameNew)) {
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {
															Element referencedTWF = fieldValues
																	.next();
															if ("ReferencedTWF"
																	.equals(referencedTWF
																			.attributeValue("name"))) {
																//Look up the name of the ReferencableTWF referenced by this partner
																String referencedTWFNameRemote = referencableTWFsMap
																		.get(referencedTWF
																				.attributeValue(
																						"referencableTWFId"));
																//Compare this name of ReferencableTWF with the name of the passed property value
																if (sourceReferencedTWFName
																		.equals(referencedTWFNameRemote)) {
																	// If they match
																	// iterate through the Properties of this Referencable TWF
																	Iterator<Element> properties = referencedTWF
																			.elementIterator();
																	while (properties
																			.hasNext()) {
																		Element protocolProperty = properties
																				.next();
																		Iterator<Element> Property = protocolProperty
																				.elementIterator();
																		while (Property
																				.hasNext()) {
																			// Compare the names of the Properties
																			Element resourceProperty = Property
																					.next();
																			if (resourceProperty
																					.attributeValue(
																							"name")
																					.equals(newPropertyName)) {
																				//If they match, get the value
																				if ("Password"
																						.equalsIgnoreCase(resourceProperty
																								.attributeValue("type"))) {
																					isEncrypted = Boolean
																							.valueOf(
																									resourceProperty
																											.attributeValue("encrypted"))
																							.booleanValue();
																					remotePropertyValue = PropertyHelper
																							.decipherPassword(resourceProperty
																									.getText());
																				} else
																					remotePropertyValue = resourceProperty
																							.getText();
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
		}
		// remotePropertyValue stays null if no property matched.
		return new ModuleVariableDeploymentData(remotePropertyValue, isEncrypted);
	}

	/**
	 * Adds every resource property and partner TWF property of the matching module to
	 * propertyDeployList. Each entry holds the remote value under remoteSystemName and an empty
	 * placeholder under "local". Later entries with the same key replace earlier ones.
	 */
	private static void getAllRemoteProperties(String wfFileName, String moduleName, String moduleId, String remoteSystemName, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList) throws Exception {
		Element wfPropertyList;
		String importModuleName;
		Element wfModuleList;
		Element wfList;
		SAXReader reader = XMLProcessorUtil.getSaxReader();
		FileInputStream wfFis = new FileInputStream(wfFileName);
		Document wfDocument = reader.read(wfFis);
		wfFis.close();
		List<? extends Node> wfList2 = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
		for (Node aWfList2 : wfList2) {
			wfList = (Element) aWfList2;
			String workflowName = wfList.element("WorkflowName").getText();
			if (Tracer.isDebugEnabled())
				Tracer.debug("Found workflowName=" + workflowName);

			List<Element> wfModuleList2 = wfList.elements("WorkflowModule");
			for (Element aWfModuleList2 : wfModuleList2) {
				wfModuleList = aWfModuleList2;
				importModuleName = wfModuleList.element("ModuleName") != null ? wfModuleList.element("ModuleName").getText() : "";
				if (moduleName.equalsIgnoreCase(importModuleName) && moduleId.equals(wfModuleList.element("ModuleId").getText())) {
					wfPropertyList = wfModuleList.element("Properties");
					if (wfPropertyList != null) {

						for (Iterator<Element> i = wfPropertyList.elementIterator(); i.hasNext(); ) {
							Element wfProperty = i.next();

							if ("ResourceSettings".equals(wfProperty.attributeValue("name"))) {
								for (Iterator<Element> resourceProperties = wfProperty.elementIterator(); resourceProperties.hasNext(); ) {
									// A fresh table per property, so entries never share their
									// per-system values.
									Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
									Element resourceProperty = resourceProperties.next();
									// Resource settings are always stored as not encrypted.
									resourcePropertiesList.put(remoteSystemName, new ModuleVariableDeploymentData(resourceProperty.getText(), false));
									resourcePropertiesList.put("local", new ModuleVariableDeploymentData("", false));
									propertyDeployList.put(resourceProperty.attributeValue("name"), resourcePropertiesList);
								}
							}

							else if ("PartnerManagementSettings".equals(wfProperty.attributeValue("name"))) {
								Iterator<Element> partnerManagementProperties = wfProperty.elementIterator();
								while (partnerManagementProperties.hasNext()) {

									Element partnerManagementProperty = partnerManagementProperties
											.next();

									if ("Partners".equals(partnerManagementProperty
											.attributeValue("name"))) {
										//Iterate through the Partners of this module
										Iterator<Element> partner = partnerManagementProperty
												.elementIterator();
										while (partner.hasNext()) {

											//Iterate through the fields of this Partner
											Element singlePartner = partner.next();
											if ("Partner".equals(singlePartner
													.attributeValue("name"))) {

												Iterator<Element> fields = singlePartner
														.elementIterator();

												//Get the partner id and name
												String id = null;
												// id and name are filled from the Fields element. If
												// ReferencedTWFs comes first, the keys built below
												// start with "null/null".
												String name = null;

												while (fields.hasNext()) {
													Element singleField = fields.next();
													if ("Fields".equals(singleField
															.attributeValue("name"))) {
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {
															Element fieldValue = fieldValues
																	.next();
															if ("Id".equals(fieldValue
																	.attributeValue("name"))) {
																id = fieldValue.getText();
																// As in getRemotePropertyValue, the element
																// following Id is consumed as the candidate Name
																// field.
																fieldValue = fieldValues.next();
															}
															if ("Name".equals(fieldValue
																	.attributeValue("name"))) {
																name = fieldValue.getText();
															}
														}

													} //Get its ReferencedTWFs
													else if ("ReferencedTWFs"
															.equals(singleField
																	.attributeValue("name"))) {
														//Iterate through the ReferencedTWFs
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {

															Element referencedTWF = fieldValues
																	.next();
															if ("ReferencedTWF"
																	.equals(referencedTWF
																			.attributeValue("name"))) {
																//iterate through the Properties of this Referencable TWF

																Iterator<Element> properties = referencedTWF
																		.elementIterator();
																while (properties.hasNext()) {
																	Element protocolProperty = properties
																			.next();	
																	Iterator<Element> Property = protocolProperty
																			.elementIterator();
																	while (Property.hasNext()) {
																		//Get the values from this Properties
																		Element resourceProperty = Property
																				.next();
																		Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
																		if ("Password"
																				.equalsIgnoreCase(resourceProperty
																						.attributeValue("type"))) {
																			boolean isEncrypted = Boolean
																					.valueOf(
																							resourceProperty
																									.attributeValue("encrypted"))
																					.booleanValue();
																			resourcePropertiesList
																					.put(remoteSystemName,
																							new ModuleVariableDeploymentData(
																									PropertyHelper
																											.decipherPassword(resourceProperty
																													.getText()),
																									isEncrypted));
																		} else
																			resourcePropertiesList
																					.put(remoteSystemName,
																							new ModuleVariableDeploymentData(
																									resourceProperty.getText(), false));
																		// An empty local value is added so every entry has a
																		// "local" slot next to the remote one.
																		resourcePropertiesList
																				.put("local",
																						new ModuleVariableDeploymentData(
																								"", false));
																		//put them into the hashtable keyed by partner id/name and property name
																		propertyDeployList
																				.put(id
																						+ "/"
																						+ name
																						+ "@@@combined@@@"
																						+ resourceProperty
																								.attributeValue("name"),
																						resourcePropertiesList);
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

	/**
	 * For a module that uses a system connector plugin, collects each connector property's local
	 * value and the values found in the remote systems' copies of the module file. Results go into
	 * propertyDeployList keyed by property name. It does nothing when the module has no plugin or
	 * the plugin has no property list.
	 */
	private static void preprocessSystemConnectorForDeployment(Hashtable<String, String> modulePluginList, String moduleName, String workflowName, Hashtable<String, Vector<String>> pluginDeployList, 
			String localWorkingDirectory,
			List<String> remoteSystemList, Hashtable<String, Hashtable<String, String>> moduleRemotePluginList,
			String workingDirectory, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList)
	{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("preprocessSystemConnectorForDeployment(...)");
		}
		IBISPropertyHandler remotePH;
		// using system connector? 
		String pluginName = modulePluginList.get(moduleName);
		if (pluginName == null)
			return;

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(workflowName + ".) Found WF moduleName=" + moduleName + " (" + pluginName + ") for deployment");
		}
		Vector<String> connectorPropertyList = pluginDeployList.get(pluginName);
		if (connectorPropertyList == null)
			return;

		// Local module file path, e.g. module "MyConn" reads
		// <localWorkingDirectory>/module/myconn.xml. The name is lowercased here and for the
		// remote files.
		IBISPropertyHandler ph = new IBISPropertyHandler(localWorkingDirectory + File.separator + "module" + File.separator + moduleName.toLowerCase() + ".xml");
		// This changes the vector held in pluginDeployList itself, so the added or removed entry
		// is seen by later calls for the same plugin.
		String remoteConnectorCheck = ph.getProperty("RemoteConnector");
		if (remoteConnectorCheck != null && remoteConnectorCheck.equalsIgnoreCase("true"))
			connectorPropertyList.add("RemoteConnectorUrl");
		else
			connectorPropertyList.remove("RemoteConnectorUrl");

		for (int x = 0 ; x < connectorPropertyList.size(); ++x) {
			String propertyName = connectorPropertyList.get(x);
			String propertyText = null;
			// The next list entry, used only in trace output. It stays null for the last entry.
			if(x+1 < connectorPropertyList.size())
				propertyText= connectorPropertyList.get(x+1);

			String propertyValue = ph.getProperty(propertyName, "");
			String remotePropertyValue;
			String remoteSystemNameFileDir;
			Hashtable<String, String> modulePluginListR;

			Hashtable<String, ModuleVariableDeploymentData> propertyList = new Hashtable<String, ModuleVariableDeploymentData>();
			boolean remotePropertyFound = false;
			// Entries starting with "text@@@" get no local or remote values. They are still put at
			// the end if their local lookup is non-empty.
			if (!propertyName.startsWith("text@@@")) {
				propertyList.put("local", new ModuleVariableDeploymentData(propertyValue, false));
				if (Tracer.isDebugEnabled()) {
					String propertyValueForTrace = propertyValue;
					// Password values are traced only in masked form, here and for remote values.
					if ("Password".equalsIgnoreCase(propertyName))
						propertyValueForTrace = StringUtil.getPasswordFormatForTrace(propertyValue);
					Tracer.debug("0.-) preprocessSystemConnectorForDeployment: remoteSystemName=local, remotePropertyValue=" + propertyValueForTrace + ", propertyText=" + propertyText + ", propertyName=" + propertyName + ", propertyValue=" + propertyValueForTrace);
				}
				for (int y = 0 ; y < remoteSystemList.size(); ++y) {
					boolean remoteModuleOK = true;
					String remoteSystemName = remoteSystemList.get(y);
					// The import pseudo-system is keyed as "import" in moduleRemotePluginList,
					// propertyList and the remote directory name.
					if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment"))
						remoteSystemName = "import";

					// The local value was already stored above, so a "local" entry in the remote
					// list is skipped.
					if (remoteSystemName.equalsIgnoreCase("local")) {
						continue;
					}

					remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);

					modulePluginListR = moduleRemotePluginList.get(remoteSystemName);
					if (modulePluginListR != null) {
						String pluginNameR = modulePluginListR.get(moduleName);
						// If the remote system maps this module to a different plugin, its
						// property names do not apply, and only the local value is kept for that
						// system. A remote system with no mapping for the module is still read.
						if (pluginNameR != null && !pluginName.equalsIgnoreCase(pluginNameR)) {
							remoteModuleOK = false;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("Remote module is another plugin, ignore module properties");
							}
						}
					}
					if (remoteModuleOK) {
						String remoteModuleFileDirName = workingDirectory + File.separator + remoteSystemNameFileDir + File.separator + "module" + File.separator + moduleName.toLowerCase() + ".xml";
						if (new File(remoteModuleFileDirName).exists()) {
							remotePH = new IBISPropertyHandler(remoteModuleFileDirName);
							remotePropertyValue = remotePH.getProperty(propertyName);
							// Only systems whose module file defines the property get an entry. A
							// missing property is not stored as empty.
							if (remotePropertyValue != null) {
								propertyList.put(remoteSystemName, new ModuleVariableDeploymentData(remotePropertyValue, false));
								remotePropertyFound = true;
							}
							if (Tracer.isDebugEnabled()) {
								String propertyValueForTrace = remotePropertyValue;
								if ("Password".equalsIgnoreCase(propertyName))
									propertyValueForTrace = StringUtil.getPasswordFormatForTrace(remotePropertyValue);
								Tracer.debug(y + ".) preprocessSystemConnectorForDeployment: remoteSystemName=" + remoteSystemName + ", remotePropertyValue=" + propertyValueForTrace);
							}
						} else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("No properties found for " + moduleName + " in " + remoteModuleFileDirName);
							}
						}
					}
				}  // for (remote systems)
			}
			// A property is deployed when it has a non-empty local value or at least one remote
			// value. Otherwise it is left out of propertyDeployList entirely.
			if (!propertyValue.equalsIgnoreCase("") || remotePropertyFound)
				propertyDeployList.put(propertyName, propertyList);
		}
	}
}
