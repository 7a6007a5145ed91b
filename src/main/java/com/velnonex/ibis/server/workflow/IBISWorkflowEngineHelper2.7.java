package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.utils.deployment.DeploymentPluginPropertiesConfigReader;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * IBISWorkflowEngineHelper2 helper class for deploy workflow
 */
public class IBISWorkflowEngineHelper2 {

	/** the tracer */
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);

	/**
	 * @param userName the user performing the deployment
	 * @param workingDirectory the deployment working directory
	 * @param remoteSystemList the names of the target systems
	 * @param modulePluginList filled with the plugin (or module type) per module name
	 * @param ibisDeployFileDirName the deploy XML file, or null to use the configured one
	 * @param workflowTypeList filled with the workflow type per workflow name
	 * @param remoteSystemLoginList the logins of the target systems
	 * @return Hashtable with workflows deploy properties (key WF name, value Hashtable with key(module name+id) and modules properties)
	 * @throws Exception
	 */
	private static Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> prepareWorkflowDeployList(String userName, String workingDirectory, List<String> remoteSystemList, Hashtable<String, String> modulePluginList, String ibisDeployFileDirName, Hashtable<String, String> workflowTypeList, List<String> remoteSystemLoginList) throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("prepareWorkflowDeployList(...)");
		}
		String localWorkingDirectory = workingDirectory + File.separator + "local";

		SAXReader reader = XMLProcessorUtil.getSaxReader();
		Document deployXMLDocument = null;
		// An explicit deploy file takes precedence over the deploy XML held in the configuration.
		if (ibisDeployFileDirName != null) {
			deployXMLDocument = XmlUtil.getDocumentThrowing(ibisDeployFileDirName);
		} else {
			deployXMLDocument = XmlUtil.getDocument(new StringReader(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getIBISDeployXMLString()));
		}

		DeploymentPluginPropertiesConfigReader deployXmlReader = new DeploymentPluginPropertiesConfigReader();
		Hashtable<String, Vector<String>> pluginDeployList = deployXmlReader.parseDeployXML(deployXMLDocument);

		String mFileName = localWorkingDirectory + File.separator + "module" + File.separator + "module.xml";
		// A missing local module.xml throws out of the method, unlike a missing remote one.
		FileInputStream mFis = new FileInputStream(mFileName);
		Document mDocument = reader.read(mFis);
		mFis.close();

		List<? extends Node> mModuleList = mDocument.createXPath("/IBISWorkflow/Modules/ModuleGroup/Module").selectNodes(mDocument);
		String moduleName = "";
		String pluginNameFound = "";
		for (Node node : mModuleList) {
			Element moduleNode = (Element) node;
			//pluginName
			Element pluginNameNode = moduleNode.element("PluginName");
			pluginNameFound = pluginNameNode.getText();
			//moduleName
			Element moduleNameNode = moduleNode.element("ModuleName");
			moduleName = moduleNameNode.getText();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found moduleName=" + moduleName + ", pluginName=" + pluginNameFound);
			}
			// A duplicate module name overwrites the earlier plugin name; the last one in document
			// order wins.
			modulePluginList.put(moduleName, pluginNameFound);
		}


		Hashtable<String, String> modulePluginListR = null;
		String remoteSystemNameFileDir = "";
		Hashtable<String, Hashtable<String, String>> moduleRemotePluginList = new Hashtable<String, Hashtable<String, String>>();
		for (String remoteSystemName : remoteSystemList) {
			// The internal import name is mapped to "import" so it is used as both the map key and
			// the working directory name.
			if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
				remoteSystemName = "import";
			}
			// The local system is skipped because its module.xml has already been read above.
			if (!remoteSystemName.equalsIgnoreCase("local")) {
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("moduleRemotePluginList: remoteSystemName=" + remoteSystemName);
					}
					modulePluginListR = new Hashtable<String, String>();

					String remoteWorkingDirectoryR = workingDirectory + File.separator + remoteSystemName;
					String mFileNameR = remoteWorkingDirectoryR + File.separator + "module" + File.separator + "module.xml";
					FileInputStream mFisR = new FileInputStream(mFileNameR);
					Document mDocumentR = reader.read(mFisR);
					mFisR.close();

					List<? extends Node> mModuleListR = mDocumentR.createXPath("/IBISWorkflow/Modules/ModuleGroup/Module").selectNodes(mDocumentR);
					for (Node node : mModuleListR) {
						Element moduleNode = (Element) node;
						//pluginName
						Element pluginNameNode = moduleNode.element("PluginName");
						pluginNameFound = pluginNameNode.getText();
						//moduleName
						Element moduleNameNode = moduleNode.element("ModuleName");
						moduleName = moduleNameNode.getText();
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("moduleRemotePluginList: found remote moduleName=" + moduleName + ", pluginName=" + pluginNameFound);
						}
						modulePluginListR.put(moduleName, pluginNameFound);
					}
					moduleRemotePluginList.put(remoteSystemName, modulePluginListR);
				} catch (Exception ex) {
					Tracer.debug("Exception during moduleRemotePluginList generation ignored ", ex);
				}
			}

		}


		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>();

		String wfFileName = localWorkingDirectory + File.separator + "workflow" + File.separator + "workflow.xml";
		// The presence of the local workflow.xml decides between workflow deployment and plain
		// module deployment.
		if (new File(wfFileName).exists()) {
			// Shared by all workflows, so each remote workflow.xml is parsed at most once during
			// this call.
			final RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer = new RemoteSystemWorkflowXMLDocumentsContainer();

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("prepareWorkflowDeployList: workflow deployment");
			}

			FileInputStream wfFis = new FileInputStream(wfFileName);
			Document wfDocument = reader.read(wfFis);
			wfFis.close();

			String workflowName = "";
			String workflowType = "";
			// Connector settings are preprocessed once per module name across all workflows, while
			// variables are preprocessed for every occurrence.
			Hashtable<String, String> alreadyProcesedModules = new Hashtable<String, String>();
			List<? extends Node> wfList = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
			for (Node nWfList : wfList) {
				Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> wfModuleDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>();
				//WorkflowName
				workflowName = ((Element) nWfList).element("WorkflowName").getText();
				//WorkflowType
				workflowType = ((Element) nWfList).attributeValue("workflowType");
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Found workflowName=" + workflowName);
				}
				List<Element> wfModuleList = ((Element) nWfList).elements("WorkflowModule");
				for (Element aWfModuleList : wfModuleList) {
					Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList = new Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>();
					Element moduleNode = aWfModuleList;
					//moduleName
					Element moduleNameNode = moduleNode.element("ModuleName");
					//moduleId
					Element moduleIdNode = moduleNode.element("ModuleId");
					moduleName = "";
					if (moduleNameNode != null) {
						moduleName = moduleNameNode.getText();
					}
					// ModuleId is required, while a missing ModuleName leaves the name as an empty
					// string.
					String moduleId = moduleIdNode.getText();

					// Only system diagrams read module Properties directly; all other types go
					// through variable and connector preprocessing.
					if ("systemdiagram".equals(workflowType)) {
						Element propertiesNode = moduleNode.element("Properties");
						if(propertiesNode != null) {
							Iterator<Element> proprtiesNodeIterator = propertiesNode.elementIterator();
							while (proprtiesNodeIterator.hasNext()) {
								Element propertyNode = proprtiesNodeIterator.next();
								if ("ResourceSettings".equals(propertyNode.attributeValue("name"))) {
									Iterator<Element> resourceProperties = propertyNode.elementIterator();
									while (resourceProperties.hasNext()) {
										Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
										Element resourceProperty = resourceProperties.next();
										if("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
											boolean isEncrypted = Boolean.parseBoolean(resourceProperty.attributeValue("encrypted"));
											// Password values are deciphered for the local entry,
											// and the encrypted flag is kept with the value.
											resourcePropertiesList.put("local", new ModuleVariableDeploymentData(PropertyHelper.decipherPassword(resourceProperty.getText()), isEncrypted));
										} else {
											resourcePropertiesList.put("local", new ModuleVariableDeploymentData(resourceProperty.getText(), false));
										}
										// Each remote system adds its own value under its name, or
										// "import" for the internal import name.
										for (int y = 0; y < remoteSystemList.size(); y++) {
											String remoteSystemName = remoteSystemList.get(y);
											if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
												remoteSystemName = "import";
											}
											if (!remoteSystemName.equalsIgnoreCase("local")) {
												// The directory uses the converted name, but the map
												// keys keep remoteSystemName.
												remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);

												boolean remoteModuleOK = true;
												modulePluginListR = moduleRemotePluginList.get(remoteSystemName);
												// Remote values are skipped only when the remote
												// system lists this module with a plugin name that
												// differs from the module name (ignoring case); a
												// module it does not list is still taken.
												if (modulePluginListR != null) {
													pluginNameFound = modulePluginListR.get(moduleName);
													if (pluginNameFound != null) {
														if (!moduleName.equalsIgnoreCase(pluginNameFound)) {
															remoteModuleOK = false;
															if (Tracer.isDebugEnabled()) {
																Tracer.debug("Remote module is another plugin, ignore module properties");
															}
														}
													}
												}
												if (remoteModuleOK) {
													String remoteModuleFileDirName = workingDirectory + File.separator + remoteSystemNameFileDir + File.separator + "workflow" + File.separator + "workflow.xml";
													if (new File(remoteModuleFileDirName).exists()) {
														ModuleVariableDeploymentData remotePropertyValue = getRemotePropertyValue(remoteModuleFileDirName, resourceProperty.attributeValue("name"), moduleName, moduleId);
														// A remote value is stored only when it is non-null,
														// so a missing key means no remote value exists.
														if (remotePropertyValue.getValue() != null) {
															resourcePropertiesList.put(remoteSystemName, remotePropertyValue);
														}
													} else {
														if (Tracer.isDebugEnabled()) {
															Tracer.debug("No properties found for " + moduleName + " in " + remoteModuleFileDirName);
														}
													}
												}
											}
										}
										// Keyed by the property name attribute; a repeated name
										// replaces the earlier entry.
										propertyDeployList.put(resourceProperty.attributeValue("name"), resourcePropertiesList);
									}

								} else if ("PartnerManagementSettings".equals(propertyNode.attributeValue("name"))) {
									HashMap<String, String> referencableTWFsMap = new HashMap<String, String>();
									Iterator<Element> partnerManagementProperties = propertyNode.elementIterator();
									while (partnerManagementProperties.hasNext()) {
										Element partnerManagementProperty = partnerManagementProperties.next();
										if ("ReferencableTWFs".equals(partnerManagementProperty.attributeValue("name"))) {
											Iterator<Element> referencableTWFs = partnerManagementProperty.elementIterator();
											while (referencableTWFs.hasNext()) {
												Element referencableTWF = referencableTWFs.next();
												String referencableTWFId = referencableTWF.attributeValue("id");
												// The TWF name is combined with its module id, e.g.
												// name "Order" and moduleId "m1" give
												// "Order@@@combined@@@m1".
												String referencableTWFName = referencableTWF.attributeValue("name") + "@@@combined@@@" + referencableTWF.attributeValue("moduleId");
												referencableTWFsMap.put(referencableTWFId, referencableTWFName);
											}
										} else if ("Partners".equals(partnerManagementProperty.attributeValue("name")) && referencableTWFsMap.size() > 0) {
											Iterator<Element> partner = partnerManagementProperty.elementIterator();
											while (partner.hasNext()) {
												Element singlePartner = partner.next();
												if ("Partner".equals(singlePartner.attributeValue("name"))) {
													Iterator<Element> fields = singlePartner.elementIterator();
													// Id and name are reset for each partner, so a
													// partner without Fields produces keys starting with
													// "null/null".
													String id = null;
													String name = null;
													while (fields.hasNext()) {
														Element singleField = fields.next();
														if ("Fields".equals(singleField.attributeValue("name"))) {
															Iterator<Element> fieldValues = singleField.elementIterator();
															while (fieldValues.hasNext()) {
																Element fieldValue = fieldValues.next();
																// The element after "Id" is taken in the same pass
																// and checked for "Name", so a Name directly after
																// Id is read without another loop turn.
																if ("Id".equals(fieldValue.attributeValue("name"))) {
																	id = fieldValue.getText();
																	fieldValue = fieldValues.next();
																}
																if ("Name".equals(fieldValue.attributeValue("name"))) {
																	name = fieldValue.getText();
																}
															}
														} else if ("ReferencedTWFs".equals(singleField.attributeValue("name"))) {
															Iterator<Element> fieldValues = singleField.elementIterator();
															while (fieldValues.hasNext()) {
																Element referencedTWF = fieldValues.next();
																if ("ReferencedTWF".equals(referencedTWF.attributeValue("name"))) {
																	// An unknown referencableTWFId gives null here, and
																	// string concatenation then puts the text "null"
																	// into the property key.
																	String referencedTWFName = referencableTWFsMap.get(referencedTWF.attributeValue("referencableTWFId"));
																	Iterator<Element> properties = referencedTWF.elementIterator();
																	while (properties.hasNext()) {
																		Element protocolProperty = properties.next();
																		Iterator<Element> property = protocolProperty.elementIterator();
																		while (property.hasNext()) {
																			Element resourceProperty = property.next();
																			Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
																			if("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
																				boolean isEncrypted = Boolean.parseBoolean(resourceProperty.attributeValue("encrypted"));
																				resourcePropertiesList.put("local", new ModuleVariableDeploymentData(PropertyHelper.decipherPassword(resourceProperty.getText()), isEncrypted));
																			} else {
																				resourcePropertiesList.put("local", new ModuleVariableDeploymentData(resourceProperty.getText(), false));
																			}
																			for (int y = 0; y < remoteSystemList.size(); y++) {
																				String remoteSystemName = remoteSystemList.get(y);
																				if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
																					remoteSystemName = "import";
																				}
																				if (!remoteSystemName.equalsIgnoreCase("local")) {
																					remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);

																					boolean remoteModuleOK = true;
																					modulePluginListR = moduleRemotePluginList.get(remoteSystemName);
																					if (modulePluginListR != null) {
																						pluginNameFound = modulePluginList.get(moduleName);
																						if (pluginNameFound != null) {
																							if (!moduleName.equalsIgnoreCase(pluginNameFound)) {
																								remoteModuleOK = false;
																								if (Tracer.isDebugEnabled()) {
																									Tracer.debug("Remote module is another plugin, ignore module properties");
																								}
																							}
																						}
																					}
																					if (remoteModuleOK) {
																						String remoteModuleFileDirName = workingDirectory + File.separator + remoteSystemNameFileDir + File.separator + "workflow" + File.separator + "workflow.xml";
																						if (new File(remoteModuleFileDirName).exists()) {
																							// The remote lookup key must match the one stored
																							// below:
																							// "id/name@@@combined@@@twfName@@@combined@@@propName",
																							// e.g.
																							// "P1/Acme@@@combined@@@Order@@@combined@@@m1@@@combined@@@Url".
																							ModuleVariableDeploymentData remotePropertyValue = getRemotePropertyValue(remoteModuleFileDirName, id + "/" + name + "@@@combined@@@" + referencedTWFName + "@@@combined@@@" + resourceProperty.attributeValue("name"), moduleName, moduleId);
																							if (remotePropertyValue.getValue() != null) {
																								resourcePropertiesList.put(remoteSystemName, remotePropertyValue);
																							}
																						} else {
																							if (Tracer.isDebugEnabled()) {
																								Tracer.debug("No properties found for " + moduleName + " in " + remoteModuleFileDirName);
																							}
																						}
																					}
																				}
																			}
																			propertyDeployList.put(id + "/" + name + "@@@combined@@@" + referencedTWFName + "@@@combined@@@" + resourceProperty.attributeValue("name"), resourcePropertiesList);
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
							// Without local Properties no local entries are added; each remote
							// workflow.xml path is handed over together with propertyDeployList.
							for (int y = 0; y < remoteSystemList.size(); y++) {
								String remoteSystemName = remoteSystemList.get(y);
								if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
									remoteSystemName = "import";
								}
								if (!remoteSystemName.equalsIgnoreCase("local")) {
									remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
									String remoteModuleFileDirName = workingDirectory + File.separator +
											remoteSystemNameFileDir + File.separator + "workflow" +
											File.separator + "workflow.xml";
									getAllRemoteProperties(remoteModuleFileDirName, moduleName, moduleId, remoteSystemName, propertyDeployList);
								}
							}
						}

						// For system diagrams the module's entry is replaced by the moduleType
						// attribute, overwriting the PluginName read from module.xml.
						modulePluginList.put(moduleName, moduleNode.attributeValue("moduleType"));
					} else {
						preprocessVariableForDeployment(userName, moduleNode, workflowName, remoteSystemList, workingDirectory, remoteWFDocsContainer, moduleName, moduleId, propertyDeployList, remoteSystemLoginList);

						if (alreadyProcesedModules.get(moduleName) == null) {
							alreadyProcesedModules.put(moduleName, "");
							preprocessSystemConnectorForDeployment(modulePluginList, moduleName, workflowName, pluginDeployList, localWorkingDirectory, remoteSystemList, moduleRemotePluginList, workingDirectory, propertyDeployList);
						}
					}
					// Modules with no properties are left out; the key is name plus id, e.g.
					// "Mail(12)".
					if (!propertyDeployList.isEmpty()) {
						wfModuleDeployList.put(moduleName + "(" + moduleId + ")", propertyDeployList);
					}
				}
				// Workflows without module properties are left out of the result, but their type
				// is still recorded below.
				if (!wfModuleDeployList.isEmpty()) {
					workflowDeployList.put(workflowName, wfModuleDeployList);
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("wfModuleDeployList.size()==0, no properties for merging found ...");
					}
				}
				workflowTypeList.put(workflowName, workflowType);
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("prepareWorkflowDeployList: module deployment");
			}

			Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> wfModuleDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>();
			// Module deployment uses the placeholder workflow name "-----" and id 0, giving keys
			// such as "Mail(0)".
			for (Node aMModuleList : mModuleList) {
				Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList = new Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>();
				Element moduleNode = (Element) aMModuleList;
				//moduleName
				Element moduleNameNode = moduleNode.element("ModuleName");
				moduleName = "";
				if (moduleNameNode != null) {
					moduleName = moduleNameNode.getText();
				}

				// The "-----" name here must match the key used for workflowDeployList below.
				preprocessSystemConnectorForDeployment(modulePluginList, moduleName, "-----", pluginDeployList, localWorkingDirectory, remoteSystemList, moduleRemotePluginList, workingDirectory, propertyDeployList);
				if (!propertyDeployList.isEmpty()) {
					wfModuleDeployList.put(moduleName + "(0)", propertyDeployList);
				}
			}
			if (!wfModuleDeployList.isEmpty()) {
				workflowDeployList.put("-----", wfModuleDeployList);
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("wfModuleDeployList.size()==0, no properties for merging found ...");
				}
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("prepareWorkflowDeployList: return workflowDeployList.size()=" + workflowDeployList.size());
		}
		return workflowDeployList;
	}

	/**
	 * Caches parsed remote workflow.xml documents by file name.
	 */
	private static class RemoteSystemWorkflowXMLDocumentsContainer {
		private final Map<String, RemoteSystemWorkflowXMLDocument> docsByFileNameMap;

		public RemoteSystemWorkflowXMLDocumentsContainer() {
			docsByFileNameMap = new HashMap<String, RemoteSystemWorkflowXMLDocument>();
		}

		/**
		 * Returns the RemoteSystemWorkflowXMLDocument with the specified file name.
		 * If no such object exists and the specified file on the file system exists, then
		 * the workflow xml document will be loaded into the RemoteSystemWorkflowXMLDocument
		 * and stored in this container; otherwise, null is returned.
		 * @param workflowXMLFileName the name of the workflow xml file representation on the
		 * file system which RemoteSystemWorkflowXMLDocument object shall be returned
		 * @return a RemoteSystemWorkflowXMLDocument object with the specified file name
		 */
		public RemoteSystemWorkflowXMLDocument getWorkflowXMLDocument(final String workflowXMLFileName) {
			// A file that does not exist is not cached, so a later call checks the disk again and
			// may still return null.
			RemoteSystemWorkflowXMLDocument workflowXMLDocument = docsByFileNameMap.get(workflowXMLFileName);
			if(workflowXMLDocument == null) {
				if(new File(workflowXMLFileName).exists()) {
					workflowXMLDocument = new RemoteSystemWorkflowXMLDocument(workflowXMLFileName);
					docsByFileNameMap.put(workflowXMLFileName, workflowXMLDocument);
				}
			}
			return workflowXMLDocument;
		}

		public Collection<RemoteSystemWorkflowXMLDocument> getAllWorkflowXMLDocuments() {
			// Returns the live map values, not a copy.
			return docsByFileNameMap.values();
		}
	}
}
