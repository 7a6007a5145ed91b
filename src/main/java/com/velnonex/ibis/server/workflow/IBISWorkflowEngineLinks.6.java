package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.keymanager.TWFNameAndPartnerManagementModuleID;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds the links from system diagrams to technical workflows and their partner management
 * modules, plus the protocol-to-plugin name map used to match inbound partners.
 */
public class IBISWorkflowEngineLinks
{
  static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

  private final IBISWorkflowEngine myEngine;

  /**
   * hashtable with all TWF names and partner management module ids per system diagram name
   */
  private final Hashtable<String, Vector<TWFNameAndPartnerManagementModuleID>> mySystemDiagramsWithTWFPartnerManagementLinks = new Hashtable<String, Vector<TWFNameAndPartnerManagementModuleID>>();

  /**
   * mapping table for protocol partner management definition names to plugin names
   */
  private final Map<String, String> protocolPartnerManagementDefinitions = new HashMap<String, String>();

  /**
   * This private help method sets the partner based settings as workflow variables for
   * a partner manager determined workflow.
   *
   * @param technicalWFName          the main workflow technical workflow name of the determined partner manager workflow
   * @param workflowData             the workflow data of the determined partner manager workflow
   * @param partnerManagementModuleId the partner manager module id in this workflow
   * @param loopModuleInputList      workflow module elements by module id
   * @param workflowSystemProperties System properties
   * @param inboundPluginName        inbound plugin name
   * @param inboundModulePH          properties if inbound
   * @param outbound the given flag is true if the technical workflow with run mode "Outbound" should be mapped
   * @param alreadyProcessedPartnerIds an already existing working list of partner ids (can become extended by private method)
   * @param toDoListOfPartnerIds an already existing working list of partner ids (can become extended by private method)
   * @param schedulingLoopCnt the number of already made loops. Important for inbound partner detection
   *
   * @throws VelnonexException         1) if no Partner management configuration exists
   *                                 2) if no partner specific link between system diagram and technical workflow exist
   */
  private void processPMLink(final InputStream[] inputMessages, final String technicalWFName, final WorkflowData workflowData, final String partnerManagementModuleId,
                             final Hashtable<String, Element> loopModuleInputList, final IBISPropertyHandler workflowSystemProperties, final boolean outbound,
          final IBISPropertyHandler inboundModulePH, final String inboundPluginName, final Set<String> alreadyProcessedPartnerIds, final Set<String> toDoListOfPartnerIds,
                             final long schedulingLoopCnt) throws VelnonexException {


    // Outcomes: throws when no system diagram links this workflow and module, or when no partner
    // gets mapped. It returns quietly only when the module element or the system diagram data is
    // missing.
    if (Tracer.isDebugEnabled())    {
      Tracer.debug("processPMLink(technicalWFName=" + technicalWFName + ", partnerManagementModuleId=" + partnerManagementModuleId + ", inboundPluginName=" +
              inboundPluginName + ", outbound=" + outbound + " ...)");
    }


    // If workflow has an inbound protocol
    if (outbound == false && inboundPluginName != null)    {
      // get the inbound partner protocol plugin name for detection
        if (protocolPartnerManagementDefinitions.get(inboundPluginName) == null) {
            // we have to initialize the protocolPartnerManagementDefinitions-Hashtable
            initializeProtocolPartnerManagementDefinition();
        }
    }

    // At this point the protocol map has been filled if the inbound plugin was missing from it.
    // Outbound calls never fill it, which is harmless because outbound matching only compares
    // partner ids.
    boolean systemDiagramLinkFound = false;
    boolean partnerIdInConfigurationFound = false;
    String partnerId = "";

    // get all system diagram names in memory
    final Enumeration<String> systemDiagramKeys = mySystemDiagramsWithTWFPartnerManagementLinks.keys();
    // first search the system diagram with the corresponding link (first search parameter)
    while (systemDiagramKeys.hasMoreElements()) {
      final String systemDiagramName = systemDiagramKeys.nextElement();

      // Vector<TWFNameAndPartnerManagementModuleID> -> get the workflow links from the corresponding systemDiagramName
      final Vector<TWFNameAndPartnerManagementModuleID> linkPMList = mySystemDiagramsWithTWFPartnerManagementLinks.get(systemDiagramName);
      for (TWFNameAndPartnerManagementModuleID twfNameAndPartnerManagementModuleID : linkPMList) {
        final String twfName = twfNameAndPartnerManagementModuleID.getTwfName();
        final String pMModuleId = twfNameAndPartnerManagementModuleID.getPMModuleId();

        if (Tracer.isDebugEnabled())    {
          Tracer.debug("processPMLink: systemDiagramName=" + systemDiagramName + ", twfName=" + twfName + ", pmModuleId=" + pMModuleId);
        }

        // if we have an exists link between the system diagram and the given technical workflow
        if (technicalWFName.equalsIgnoreCase(twfName) && pMModuleId.equalsIgnoreCase(partnerManagementModuleId))  {
          systemDiagramLinkFound = true;
          // we have found the corresponding link between workflow and system diagram for the partner management settings
          if (Tracer.isDebugEnabled())    {
            Tracer.debug("processPMLink: PartnerManagementLink exists in " + systemDiagramName);
          }

          // get workflow module element from inputList for this partnerMengementId
          final Element pmWorkflowModuleElement = loopModuleInputList.get(partnerManagementModuleId) ;
          // This return ends the call without the final checks, even though a link was already
          // found.
          if (pmWorkflowModuleElement == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: pmWorkflowModuleElement == null, return ...");
            }
            // return if no module Element exists
            return;
          }

          IBISPropertyHandler twfPH = null ;
          final Element propertiesElement = pmWorkflowModuleElement.element("Properties");
          if (propertiesElement != null) {
            twfPH = IBISWorkflowEngineLinks.parseProperties(propertiesElement);
          }

          // A module without a Properties element also ends here with an exception.
          if (twfPH == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: twfPH == null, return ...");
            }
            // this config will cause a complete abort
            throw new VelnonexException("MissingPartnerMConfigurationId");
          }

          // search the PartnerManagementConfiguration property inside the module properties map
          final MapProperty twfPMProperty = (MapProperty) twfPH.get("PartnerManagementConfiguration");
          if (twfPMProperty == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: twfPMProperty == null, return ...");
            }
            // this config will cause a complete abort
            throw new VelnonexException("MissingPartnerMConfigurationId");
          }

          String typePM = twfPMProperty.get("Type").getStringValue();

          // Only outbound needs the partner id up front. Inbound derives the partner from the
          // protocol plugin instead.
          if (outbound) {
            final String IDPM = twfPMProperty.get("ID").getStringValue();

            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: typePM=" + typePM + ", IDPM=" + IDPM);
            }

            if (IDPM != null) {
              int indexId = IDPM.indexOf("@@@");
              if (indexId != -1) {
                // The condition is everything after the first "@@@". For example, "V@@@myVar"
                // gives "myVar" and "D@@@/Order/PartnerId" gives "/Order/PartnerId". An ID without
                // "@@@" leaves partnerId empty, which fails the check further down.
                final String condition = IDPM.substring(indexId + 3 , IDPM.length());

                if (StringUtil.isNotSet(condition)) {
                  // this config will cause a complete abort
                  throw new VelnonexException("MissingPartnerMConfigurationId");
                } else {

                  // we have 2 options : V -> Variable, D -> Data

                  // if definition type is Variable
                  if (IDPM.startsWith("V@@@")) {
                    partnerId = workflowSystemProperties.getProperty(condition);
                  } else
                    // if definition type is Data
                    if (IDPM.startsWith("D@@@")) {
                      // A failing XPath is only traced here. partnerId then keeps its earlier
                      // value, which is normally empty, so the isSet check below throws
                      // MissingPartnerMConfigurationId instead.
                      try {
                        // should throw an error of no partnerId can be detected from the calling workflow
                        partnerId = executeComplexConditionDataStreamXPath(condition, twfPH, inputMessages, workflowData.getXPathVersion());
                      } catch (VelnonexException ex) {
                        if (Tracer.isDebugEnabled()) {
                          Tracer.debug("processPMLink: error during partnerId reading ignored ...", ex);
                        }
                      }
                    } else {
                      // this config will cause a complete abort
                      throw new VelnonexException("MissingPartnerMConfigurationId");
                    }
                }
              }
            }

            // Outbound cannot continue without a partner id. It is stored as ISPartnerId here,
            // which is why the mapping method does not set it again for outbound.
            if (StringUtil.isSet(partnerId) == false) {
              // this config will cause a complete abort
              throw new VelnonexException("MissingPartnerMConfigurationId");
            } else {
              // partner id was found now. Set it for later reuse
              workflowSystemProperties.setProperty("ISPartnerId", partnerId);
            }
          }


          // get the workflow data for this workflow of the given systemDiagramName

          final WorkflowData systemDiagramWFData = myEngine.getWorkflowData(systemDiagramName);
          // A linked system diagram without workflow data ends the call quietly, with no
          // exception.
          if (systemDiagramWFData == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: systemDiagramWFData == null, return ...");
            }

            // return if no data exists
            return;
          }

          // read all properties of the SDCC (SD Communicationcloud)
          final List<MapProperty> pMPropertiesList = getPartnerManagementSettingsFromSDCommunicationCloudModules(systemDiagramWFData);
          for (MapProperty pMProperties : pMPropertiesList) {
            // get, if available, all TWF links from the Referencable TWFs list
            final ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");
            // The continue skips the whole settings entry, including its TWFLink below. A TWFLink
            // is therefore only looked at when ReferencableTWFs is present.
            if (referencableTWFs == null) {
              // next iteration, this list is optional
              continue;
            }

            for (int cntZ = 0; cntZ < referencableTWFs.size(); cntZ++)   {
              final IBISProperty propertyZ = referencableTWFs.get(cntZ);
              final String foundTwfName = propertyZ.getName();
              final String foundPMModuleId = propertyZ.getAttribute("moduleId");
              String foundPMReferencableTWFId = propertyZ.getAttribute("id");
              if (foundPMReferencableTWFId == null)   {
                // The two missing-id defaults differ on purpose: here "-1", for referenced TWFs
                // "0". So an entry lacking its id can only match a counterpart whose id is
                // literally "0" or "-1", never another entry that also lacks one.
                foundPMReferencableTWFId = "-1";
              }

              // we have found the corresponding link between workflow and system diagram
              if (technicalWFName.equalsIgnoreCase(foundTwfName) && partnerManagementModuleId.equalsIgnoreCase(foundPMModuleId))  {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("processPMLink: PartnerManagementLink in SystemDiagram found ...");
                }

                // set all entries of the Partners list as variables in the given workflowSystemProperties
                final ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
                if (partnersProperty != null) {
                  // iterate inside the "Partners"-list for each partner
                  for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
                    final IBISProperty partnerProp = partnersProperty.get(ppCounter);
                    if (partnerProp != null) {
                      if ("Partner".equals(partnerProp.getName()))   {
                        final MapProperty partnerMap = (MapProperty) partnerProp;

                        // Without Fields, id and name stay null, so an outbound match is
                        // impossible and inbound maps a null id.
                        final MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
                        if (fieldsMap == null && Tracer.isDebugEnabled()) {
                          Tracer.debug("processPMLink: fieldsMap == null" );
                        }

                        String foundId =  fieldsMap != null ? fieldsMap.getStringPropertyValue("Id",null) : null;
                        String foundName = fieldsMap != null ? fieldsMap.getStringPropertyValue("Name", null) : null;

                        // iterate inside the "ReferencedTWFs" list for each referenced TWF
                        final ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
                        if (referenceTWFs != null) {
                          for (int twfCounter = 0; twfCounter < referenceTWFs.size(); twfCounter++) {
                            final IBISProperty referencedTWFProp = referenceTWFs.get(twfCounter);
                            if (referencedTWFProp != null) {
                              if ("ReferencedTWF".equals(referencedTWFProp.getName()))   {
                                final MapProperty referencedTWF = (MapProperty) referencedTWFProp;
                                String foundProtocol = referencedTWF.getAttribute("protocol");

                                // The empty default keeps equalsIgnoreCase from failing when the
                                // protocol has no plugin mapping; an unmapped protocol then
                                // matches no inbound plugin.
                                String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
                                if (foundPluginName == null) {
                                  foundPluginName = "";
                                }

                                String foundReferencableTWFId = referencedTWF.getAttribute("referencableTWFId");
                                if (foundReferencableTWFId == null) {
                                  foundReferencableTWFId = "0";
                                }

                                // found correct
                                if (Tracer.isDebugEnabled()) {
                                  Tracer.debug("processPMLink: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName + ", foundPMReferencableTWFId=" + foundPMReferencableTWFId +
                                          ", foundReferencableTWFId=" + foundReferencableTWFId);
                                }

                                // A match needs equal referencable ids plus, for outbound, an
                                // equal partner id, or, for inbound, a protocol whose plugin name
                                // equals inboundPluginName. A null inboundPluginName never
                                // matches, because equalsIgnoreCase(null) is false.
                                if (foundPMReferencableTWFId.equalsIgnoreCase(foundReferencableTWFId) && ((outbound && (foundId != null && foundId.equalsIgnoreCase(partnerId))) ||
                                        (!outbound && (foundProtocol != null && foundPluginName.equalsIgnoreCase(inboundPluginName)))) ) {
                                  // For outbound this stays true, so every matching entry is
                                  // mapped and the last one's variables win.
                                  boolean doVariableMapping = true;

                                  // it is important to found only one dataset for that workflow
                                  // so only initiate the variable mapping if only one dataset was found

                                  if (outbound == false)  {
                                    // From the second scheduling loop on, the id is dropped from
                                    // the processed set before the check. A partner handled in an
                                    // earlier loop can therefore be mapped again, as long as
                                    // nothing was mapped yet in this call.
                                    if (schedulingLoopCnt > 1)   {
                                      // with higher loopcounter, we remove the already processed partner id
                                      // so that we have the possibility to retry it
                                      if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("processPMLink: scheduler loop, remove  " + foundId + " in alreadyProcessedPartnerIds");
                                      }
                                      alreadyProcessedPartnerIds.remove(foundId);
                                    }

                                    if ((partnerIdInConfigurationFound == true) || (alreadyProcessedPartnerIds.contains(foundId) == true))  {
                                      // not the first time
                                      doVariableMapping = false;

                                      // partner id was not found in alreadyProcessedPartnerIds list
                                      if (!alreadyProcessedPartnerIds.contains(foundId)) {
                                        // add partnerId to toDoList now (only do on time)
                                        toDoListOfPartnerIds.add(foundId);

                                        if (Tracer.isDebugEnabled()) {
                                          Tracer.debug("processPMLink: put " + foundId + " to toDoListOfPartnerIds");
                                        }
                                      }

                                    } else {
                                      // the first partner will always be mapped
                                      alreadyProcessedPartnerIds.add(foundId) ;
                                      if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("processPMLink: put " + foundId + " to alreadyProcessedPartnerIds");
                                      }
                                    }
                                  }

                                  // initiate the variable mapping if only one dataset was found

                                  if (doVariableMapping) {
                                    partnerIdInConfigurationFound = true;

                                    String foundFormat  = referencedTWF.getAttribute("format");

                                    // This path passes the partner's Fields and the settings entry
                                    // as field definitions. The TWFLink path passes neither.
                                    doVariableMappingForPartnerManagement(foundId, foundName, foundFormat , foundProtocol, workflowSystemProperties, outbound,
                                            referencedTWF, fieldsMap, inboundModulePH, pMProperties);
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

            // get, if available, the TWF link
            final MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink");
            if (twfLinkProperties != null) {
              final String foundTwfName = twfLinkProperties.get("Name").getStringValue();
              final String foundPMModuleId = twfLinkProperties.get("ModuleId").getStringValue();

              // we have found the corresponding link between workflow and system diagram
              if (technicalWFName.equalsIgnoreCase(foundTwfName) && partnerManagementModuleId.equalsIgnoreCase(foundPMModuleId))  {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("processPMLink: PartnerManagementLink in SystemDiagram found ...");
                }

                // set all entries of the Partners list as variables in the given workflowSystemProperties
                final ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
                // No Partners list means nothing to map for this entry; the continue moves on to
                // the next settings entry.
                if (partnersProperty == null) {
                  // next iteration, this list is optional
                  continue;
                }

                // iterate inside the "Partners"-list for each partner
                for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
                  final IBISProperty ppProp = partnersProperty.get(ppCounter);
                  if (ppProp != null) {
                    if ("Partner".equals(ppProp.getName()))   {
                      final MapProperty partnerMap = (MapProperty) ppProp;
                      // In the TWFLink path, id and protocol are capitalised attributes of the
                      // partner map. The ReferencableTWFs path reads them from Fields and a
                      // lowercase "protocol" attribute.
                      final String foundId = partnerMap.getAttribute("Id");
                      final String foundProtocol = partnerMap.getAttribute("Protocol");

                      String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
                      if (foundPluginName == null) {
                        foundPluginName = "";
                      }
                      // found correct
                      if (Tracer.isDebugEnabled()) {
                        Tracer.debug("processPMLink: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName);
                      }

                      // Same outbound and inbound matching rules as in the ReferencableTWFs path,
                      // minus the referencable-id comparison.
                      if ((outbound && (foundId != null && foundId.equalsIgnoreCase(partnerId))) || ((!outbound)  && (foundProtocol != null && foundPluginName.equalsIgnoreCase(inboundPluginName)))) {
                        boolean doVariableMapping = true;

                        // it is important to found only one dataset for that workflow
                        // so only initiate the variable mapping if only one dataset was found

                        if (outbound == false)  {
                          if (schedulingLoopCnt > 1)   {
                            // with higher loopcounter, we remove the already processed partner id
                            // so that we have the possibility to retry it
                            if (Tracer.isDebugEnabled()) {
                              Tracer.debug("processPMLink: scheduler loop, remove  " + foundId + " in alreadyProcessedPartnerIds");
                            }
                            alreadyProcessedPartnerIds.remove(foundId);
                          }

                          if ((partnerIdInConfigurationFound == true) || (alreadyProcessedPartnerIds.contains(foundId) == true))  {
                            // not the first time
                            doVariableMapping = false;

                            // partner id was not found in alreadyProcessedPartnerIds list
                            if (!alreadyProcessedPartnerIds.contains(foundId)) {
                              // add partnerId to todo list now (only do on time)
                              toDoListOfPartnerIds.add(foundId);

                              if (Tracer.isDebugEnabled()) {
                                Tracer.debug("processPMLink: put " + foundId + " to toDoListOfPartnerIds");
                              }
                            }

                          } else {
                            // the first partner will always be mapped
                            alreadyProcessedPartnerIds.add(foundId) ;
                            if (Tracer.isDebugEnabled()) {
                              Tracer.debug("processPMLink: put " + foundId + " to alreadyProcessedPartnerIds");
                            }
                          }
                        }

                        // initiate the variable mapping if only one dataset was found
                        if (doVariableMapping) {
                          partnerIdInConfigurationFound = true;

                          // Name and format are only read once the partner is actually mapped.
                          final String foundName = partnerMap.getAttribute("Name");
                          final String foundFormat = partnerMap.getAttribute("Format");

                          // No Fields map and no field definitions exist in this form, so only
                          // protocol and parameter settings become variables.
                          doVariableMappingForPartnerManagement(foundId, foundName, foundFormat ,
                                  foundProtocol, workflowSystemProperties, outbound, partnerMap, null, inboundModulePH, null);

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


    // The link check comes first, so a missing link is reported as MissingPartnerMConfigurationSD,
    // never as a missing partner.
    if (systemDiagramLinkFound == false)  {
      // this config will cause a complete abort
      throw new VelnonexException("MissingPartnerMConfigurationSD");
    }

    // Reached when links exist but no partner matched. For inbound the reported partnerId is
    // always empty.
    if (partnerIdInConfigurationFound == false)  {
      // this config will cause a complete abort
      throw new VelnonexException("MissingPartnerMConfigurationIdNotFound", partnerId);
    }
  }

  /**
   * This helpful method gets all 'SDCommunicationCloud' modules from the given workflow module data
   * and returns all attached partner management settings as IBIS property hierarchy.
   *
   * @param systemDiagramWFData the workflow module data related to the given system diagram
   *
   * @return the property hierarchy for all partner management settings
   */
  private List<MapProperty> getPartnerManagementSettingsFromSDCommunicationCloudModules(final WorkflowData systemDiagramWFData)  {
    // The list is empty when no module qualifies. Entries keep the module order, which decides
    // which inbound partner is mapped first.
    final List<MapProperty> pmPropertiesList = new ArrayList<MapProperty>();

    final Vector<WorkflowModuleData> moduleList = systemDiagramWFData.getModuleList();
    for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {
      final WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
      // is it a SDCommunicationCloud module ?
      if (tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("sdCommunicationCloud")) {
        // get the PartnerManagementSettings
        final IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();

        MapProperty pMProperties = null;
        if (wfModulePH != null)   {
          pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
        }

        if (pMProperties != null) {
          pmPropertiesList.add(pMProperties);
        }
      }
    }

    return pmPropertiesList;
  }

  /**
   * This helpful method executes the given complex (!!!) xPath condition for the given input message
   * and returns the xPath result as a string.
   *
   * @param xPathCondition          the given complex (!!!) xPath condition
   * @param wfModuleProperties      the workflow module properties for this inputMessages
   * @param inputMessages           the input messages for xPath processing
   * @param xPathVersion            the xPath version to use
   *
   * @return the result of the xPath query string
   *
   * @throws VelnonexException a) if an xpath processing error happened
   *                         b) each VelnonexException is a validation error during xPath processing
   */
  private String executeComplexConditionDataStreamXPath(final String xPathCondition, final IBISPropertyHandler wfModuleProperties,final InputStream[] inputMessages,
                                                        final String xPathVersion) throws VelnonexException   {
    if (Tracer.isDebugEnabled())    {
      Tracer.debug("executeXPathConditionAndReturnResultAsString(xPathCondition=" + xPathCondition + " ...)");
    }

    // Validate input message
    if ((inputMessages == null) || (inputMessages.length == 0) || (inputMessages[0] == null)) {
      throw new VelnonexException("MissingInputMessage");
    }

    // We CANNOT support 2, ... messages
    if (inputMessages.length != 1) {
      throw new VelnonexException("OnlyOneInputMessageSupported");
    }

    // Create Document
    final IBISProperty namespaceProperty = wfModuleProperties.get("namespacesMap");
    // Namespace rules: a namespacesMap MapProperty is used as given. With no namespacesMap at all,
    // the prefixes declared in the document are used. A namespacesMap of another type leaves the
    // map empty.
    Map<String, String> namespaces = new HashMap<String, String>();
    if (namespaceProperty instanceof MapProperty) {
      namespaces = ((MapProperty)namespaceProperty).toMap();
    }

    final NamespaceAware nsa = new NamespaceAware(inputMessages[0]);
    Document document = nsa.getDocument();
    if (namespaceProperty == null) {
       namespaces = nsa.getNamespacesByPrefix();
    }

    // The stream is read before this check, so a non-XML input has already been consumed when the
    // exception is thrown.
    if (document == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeXPathConditionAndReturnResultAsString: input message has no xml format ....");
      }
      throw new VelnonexException("InputIsNOTXMLMessage");
    }

    return IBISDemultiplexerHelper.executeComplexConditionDataStreamXPath(xPathCondition, document, null, namespaces, xPathVersion);
  }

  /**
   * This private method uses the given data for a variable mapping with the workflowSystemProperties
   *
   * @param partnerId                 current partner id for variabel mapping
   * @param partnerName                 current partner name for variabel mapping
   * @param format                          current format
   * @param protocol                  current protocol
   * @param workflowSystemProperties  transaction global IBIS workflow system properties
   * @param outbound              flag is true if it is an outbound mapping
   * @param partnerMap                map of partner
   * @param fieldsMap                 map of fields with special a map of custom fields
   * @param inboundModulePH           properties if inbound
   * @param partnerFieldDefinitions   map of variable definitions of partner fields
   */
  private void doVariableMappingForPartnerManagement(final String partnerId, final String partnerName, final String format, final String protocol,
                                                     final IBISPropertyHandler workflowSystemProperties, final boolean outbound, final MapProperty partnerMap, final MapProperty fieldsMap,
          final IBISPropertyHandler inboundModulePH, final MapProperty partnerFieldDefinitions) {
    if (Tracer.isDebugEnabled())    {
      Tracer.debug("doVariableMappingForPartnerManagement: partnerId=" + partnerId + ", partnerName=" + partnerName + ", format=" + format + ", protocol=" + protocol);
    }

    // Each variable is only set when a value exists, so an earlier value stays in place when the
    // new one is null.
    if (format != null)   {
      workflowSystemProperties.setProperty("ISPartnerFormat", format);
    }

    if (protocol != null)   {
      workflowSystemProperties.setProperty("ISPartnerProtocol", protocol);
    }

    if (partnerName != null)   {
      workflowSystemProperties.setProperty("ISPartnerName", partnerName);
    }

    // outbound has already set the partner id variable
    if (outbound == false)   {
      workflowSystemProperties.setProperty("ISPartnerId", partnerId);
    }

    // The prefixes keep the three groups apart: ISPartnerProtocol., ISPartnerParameter. and
    // ISPartnerFields.
    setMapPropertiesAsWFVariables((MapProperty) partnerMap.get("ProtocolSettings"), true, "ISPartnerProtocol.", workflowSystemProperties, outbound, inboundModulePH, null);
    setMapPropertiesAsWFVariables((MapProperty) partnerMap.get("AdditionalParameterSettings"), false, "ISPartnerParameter.", workflowSystemProperties, outbound, inboundModulePH, null);
    setMapPropertiesAsWFVariables(fieldsMap, false, "ISPartnerFields.", workflowSystemProperties, outbound, inboundModulePH, partnerFieldDefinitions);
  }


}
