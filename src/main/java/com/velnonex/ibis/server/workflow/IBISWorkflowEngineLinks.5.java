package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.dom4j.Element;

public class IBISWorkflowEngineLinks
{

   static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

   /**
    * Shared by every engine instance: key is an HTTP server URL, value is the system resource
    * workflow it was found in. A later put for the same URL replaces the earlier workflow name.
    */
   public static Hashtable<String, String> myHTTPURLLinksFromPartnerManagement = new Hashtable<String, String>();

   private final IBISWorkflowEngine myEngine;

   // key is the linked system connector name, value is the name of the system resource module
   private final Hashtable<String, String> mySCSystemResourceNames = new Hashtable<String, String>();

   // key is the linked system connector name, value is the resource settings of the system resource module
   private final Hashtable<String, MapProperty> mySCSystemResources = new Hashtable<String, MapProperty>();

   // key is the system resource workflow name, value is the list of linked system connector names
   private Hashtable<String, Vector<String>> mySCLinksForSystemResourceWF = new Hashtable<String, Vector<String>>();

   /**
    * Key is the system resource workflow name, value is the HTTP server URLs read from its
    * ServerName settings.
    */
   private final Hashtable<String, Vector<String>> myPartnerManagementHTTPURLLinks = new Hashtable<String, Vector<String>>();

   /**
    * Collects every ProtocolSettings property named ServerName (any case) as an HTTP URL of the
    * system resource workflow. The forward and reverse maps are both updated. The list is appended
    * without a duplicate check, so repeated calls for the same workflow add the same URL again.
    * Returns without change when there is no ProtocolSettings map.
    */
   private void updatePMHttpUrlLinksFromProtocolSettings(String systemResourceWorkflowName, String foundId, MapProperty protocolSettingsMap,
         String foundProtocol, String foundPluginName)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("updateSystemResourceLinksForSystemConnectors: " + "foundId=" + foundId + ", foundProtocol=" + foundProtocol
               + ", foundPluginName=" + foundPluginName);

      MapProperty map = (MapProperty) protocolSettingsMap.get("ProtocolSettings");
      if (map == null)
         return;

      for (String propertyNameTmp : map.getPropertyNames())
      {
         if (propertyNameTmp.equalsIgnoreCase("ServerName"))
         {
            IBISProperty p = map.get(propertyNameTmp);
            String httpServerURL = p.getStringValue();
            if (Tracer.isDebugEnabled())
               Tracer.debug("Found httpServerURL=" + httpServerURL);

            Vector<String> httpURLs = myPartnerManagementHTTPURLLinks.get(systemResourceWorkflowName);
            if (httpURLs == null)
               httpURLs = new Vector<String>();
            httpURLs.add(httpServerURL);
            // The put is needed when the list was newly created above. For an existing list it
            // stores the same object again.
            myPartnerManagementHTTPURLLinks.put(systemResourceWorkflowName, httpURLs);

            myHTTPURLLinksFromPartnerManagement.put(httpServerURL, systemResourceWorkflowName);
         }
      }
   }

   /**
    * Removes parmModuleName (compared ignoring case) from the links of every system resource
    * workflow that lists it, then saves each changed workflow. Failures are logged per workflow,
    * so one bad workflow does not stop the others.
    */
   public synchronized void removeSystemResourceLinksForSystemConnectors(String suParentUserName, String parmModuleName,
         ModelChangeContext context)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("removeSystemResourceLinksForSystemConnectors(moduleName=" + parmModuleName + ")");

      // mySCLinksForSystemResourceWF
      Enumeration<String> systemResourceWFKeys = mySCLinksForSystemResourceWF.keys();
      while (systemResourceWFKeys.hasMoreElements())
      {
         String workflowName = systemResourceWFKeys.nextElement();
         Vector<String> linkModuleListRead = mySCLinksForSystemResourceWF.get(workflowName);
         for (int mCntR = 0; mCntR < linkModuleListRead.size(); ++mCntR)
         {
            String moduleNameR = linkModuleListRead.elementAt(mCntR);
            if (Tracer.isDebugEnabled())
               Tracer.debug("systemResourceWF=" + workflowName + ": " + mCntR + ".) linkedSCName=" + moduleNameR);
            if (moduleNameR.equalsIgnoreCase(parmModuleName))
            {
               try
               {
                  WorkflowData workflowData = myEngine.getWorkflowData(workflowName);
                  if (workflowData != null)
                  {
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("systemResourceWorkflow found for user=" + workflowData.getUser());

                     Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
                     // Rebuilt from all matching modules of this workflow. It holds only the links
                     // that survive the removal.
                     Vector<String> linkModuleList = new Vector<String>();
                     for (int mCnt = 0; mCnt < moduleList.size(); ++mCnt)
                     {
                        WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
                        String moduleName = tmpModuleData.getModuleName();
                        String moduleType = tmpModuleData.getWorkflowModuleType();
                        if (Tracer.isDebugEnabled())
                           Tracer.debug(mCnt + ".) moduleName=" + moduleName + ", moduleType=" + moduleType);
                        if (isSystemDiagramExternalSystemOrVRSuiteModuleType(moduleType))
                        {
                           IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
                           if (wfModulePH != null)
                           {
                              MapProperty resourceSettingsProperty = (MapProperty) wfModulePH
                                    .get("ResourceSettings");
                              ListProperty resourcesLinkedProperty = (ListProperty) wfModulePH
                                    .get("ResourcesLinked");
                              if (resourcesLinkedProperty != null)
                              {
                                 // Only the last matching index is kept, so when one module lists
                                 // parmModuleName more than once, only that last entry is removed.
                                 // Removal waits until the scan ends so the indices read by the
                                 // loop stay valid.
                                 int deleteIndex = -1;

                                 int cnt = 0;
                                 while (cnt < resourcesLinkedProperty.size())
                                 {
                                    IBISProperty property = resourcesLinkedProperty.get(cnt);
                                    String linkedSCName = property.getStringValue();
                                    if (linkedSCName != null)
                                    {
                                       // Linked names are lower-cased before they are stored, so
                                       // the rebuilt list and both caches are keyed in lower case.
                                       linkedSCName = linkedSCName.toLowerCase();
                                       if (Tracer.isDebugEnabled())
                                          Tracer.debug((cnt + ".) found linkedSCName=" + linkedSCName));
                                       if (linkedSCName.equalsIgnoreCase(parmModuleName))
                                       {
                                          // delete this entry ...
                                          deleteIndex = cnt;

                                          MapProperty rulesProperty = (MapProperty) wfModulePH
                                                .get("Rules");
                                          // A module without ResourceType throws here. The catch
                                          // below absorbs it, which skips the save for the whole
                                          // workflow.
                                          if (wfModulePH.get("ResourceType").getValue()
                                                .equals("Complex Lookup Table"))
                                          {
                                             if (rulesProperty != null)
                                             {
                                                Map<String, List> rulesMap = rulesProperty.toMap();
                                                if (rulesMap != null)
                                                {
                                                   if (rulesMap.containsKey(parmModuleName))
                                                   {
                                                      // Rules are keyed by linked connector name. The
                                                      // reduced map is written back as a new Rules
                                                      // property.
                                                      rulesMap.remove(parmModuleName);
                                                      wfModulePH.setProperty(MapProperty.valueOf("Rules",
                                                            rulesMap));
                                                   }
                                                }
                                             }
                                          }

                                          if (Tracer.isDebugEnabled())
                                             Tracer.debug("Delete Link for " + linkedSCName);
                                       } else
                                       {
                                          // keep the remaining links ...
                                          linkModuleList.add(linkedSCName);
                                          // Surviving links refresh the name-to-settings and
                                          // name-to-module caches from the current module data.
                                          mySCSystemResources.put(linkedSCName, resourceSettingsProperty);
                                          mySCSystemResourceNames.put(linkedSCName, moduleName);
                                       }
                                    } else
                                    {
                                       if (Tracer.isDebugEnabled())
                                          Tracer.debug("linkedSCName == null");
                                    }
                                    ++cnt;
                                 }
                                 if (deleteIndex != -1)
                                    resourcesLinkedProperty.removeProperty(deleteIndex);
                              }
                           } else
                           {
                              if (Tracer.isDebugEnabled())
                                 Tracer.debug("wfModulePH == null");
                           }
                        }
                     } // end moduleList (workflow modules) ...

                     // When no links remain, the workflow keeps its previous entry in
                     // mySCLinksForSystemResourceWF instead of getting an empty list.
                     if (!linkModuleList.isEmpty())
                     {
                        mySCLinksForSystemResourceWF.put(workflowName, linkModuleList);
                        setMySCLinksForSystemResourceWF(mySCLinksForSystemResourceWF);
                     }
                     // Reached only when the cached link list named parmModuleName, so the
                     // workflow is saved even if its modules no longer held that link.
                     workflowData.setCheckinComment("DefaultCommitCommentRemoved");

                     updateWorkflowData(context, workflowData, suParentUserName);
                  } else
                  {
                     Tracer.debug("removeSystemResourceLinksForSystemConnectors: " + "workflow " + workflowName
                           + " not found in server");
                  }
               } catch (Exception ex)
               {
                  Tracer.debug("removeSystemResourceLinksForSystemConnectors: " + "exception ignored ... ", ex);
               }
            }
         } // end for ...
      } // end while ...

      if (Tracer.isDebugEnabled())
         Tracer.debug("removeSystemResourceLinksForSystemConnectors returned OK");
   }

   /**
    * Returns the partner IDs that partner management modules feeding this system connector yield
    * and that are not yet processed. Returns an empty set for a workflow without frames.
    * loopModuleInputList is filled here when empty, so the caller can pass the same table back and
    * skip the analysis next time.
    */
   public synchronized Set<String> processPartnerManagementLinkInbound(WorkflowData workflowData, String parmModuleName, String parmModuleId,
         String pluginName, IBISPropertyHandler modulePH, IBISPropertyHandler workflowSystemProperties,
         Set<String> alreadyProcessedPartnerIds, Hashtable<String, Element> loopModuleInputList, long schedulingLoopCnt)
   {
      String technicalWFName = workflowData.getWorkflowName();

      if (Tracer.isDebugEnabled())
         Tracer.debug("processPartnerManagementLinkInbound(technicalWFName=" + technicalWFName + ", systemConnectorModuleName="
               + parmModuleName + ", systemConnectorModuleId=" + parmModuleId + ", schedulingLoopCnt=" + schedulingLoopCnt + " ...)");
      if (workflowData.getFramesSize() == 0)
      {
         return new HashSet<String>();
      }

      // all partnerIds that haven't been processed at any other time ...
      Set<String> toDoListOfPartnerIds = new HashSet<String>();

      // analyze the loop modules only if the caller has not done so yet
      if (loopModuleInputList.isEmpty())
      {
         WorkflowFrameModulesContainer workflowFrameModulesContainer = new WorkflowFrameModulesContainer();
         IBISWorkflowEngineHelper.analyzeLoopModuleList(workflowFrameModulesContainer, workflowData);
         loopModuleInputList.putAll(workflowFrameModulesContainer.getLoopModuleInputList());
      }

      if (!loopModuleInputList.isEmpty())
      {
         Enumeration<String> keys = loopModuleInputList.keys();
         while (keys.hasMoreElements())
         {
            String partnerManagementModuleId = keys.nextElement();
            if (Tracer.isDebugEnabled())
               Tracer.debug("processPartnerManagementLinkInbound: " + "process partnerManagementModuleId=" + partnerManagementModuleId);
            Element loopWorkflowModuleElement = loopModuleInputList.get(partnerManagementModuleId);
            if (loopWorkflowModuleElement != null)
            {
               String loopType = loopWorkflowModuleElement.attributeValue("moduleType");
               if ((loopType != null) && loopType.equalsIgnoreCase("PartnerManagement"))
               {
                  List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
                  for (Element element : loopOutputModules)
                  {
                     String moduleOutIdTmp = "moduleOutId";
                     String foundModuleId = element.attributeValue(moduleOutIdTmp);
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("processPartnerManagementLinkInbound: " + "foundModuleId=" + foundModuleId);
                     // Only connections whose output module id equals this connector's id,
                     // ignoring case, are followed.
                     if (foundModuleId.equalsIgnoreCase(parmModuleId))
                     {
                        if (Tracer.isDebugEnabled())
                           Tracer.debug("processPartnerManagementLinkInbound: process foundModuleId");

                        // read PM linked systems ...
                        try
                        {
                           // An VelnonexException from one partner management module is logged and
                           // skipped, so the returned set may hold the IDs of the other modules
                           // only.
                           processPMLink(null, technicalWFName, workflowData, partnerManagementModuleId, loopModuleInputList,
                                 workflowSystemProperties, false, modulePH, pluginName,
                                 alreadyProcessedPartnerIds, toDoListOfPartnerIds, schedulingLoopCnt);
                        } catch (VelnonexException ex)
                        {
                           if (Tracer.isDebugEnabled())
                              Tracer.debug("processPMLink: error during partnerId reading ignored ...", ex);
                        }
                     }
                  }
               } else
               {
                  if (Tracer.isDebugEnabled())
                     Tracer.debug("processPartnerManagementLinkInbound: " + "loopType invalid ...");
               }
            } else
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("processPartnerManagementLinkInbound: " + "domNode == null");
            }
         }
      }
      return toDoListOfPartnerIds;
   }

   /**
    * Unlike the inbound path, errors from processPMLink reach the caller. No partner ID tracking
    * is passed, and the loop count is fixed at 1.
    */
   public synchronized void processPartnerManagementLinkOutbound(InputStream[] inputMessages, String technicalWFName,
         WorkflowData workflowData, String partnerManagementModuleId, Hashtable<String, Element> loopModuleInputList,
         IBISPropertyHandler workflowSystemProperties) throws VelnonexException
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("processPartnerManagementLinkOutbound(technicalWFName=" + technicalWFName + ", partnerManagementModuleId="
               + partnerManagementModuleId + " ...)");
      processPMLink(inputMessages, technicalWFName, workflowData, partnerManagementModuleId, loopModuleInputList, workflowSystemProperties, true,
            null, null, null, null, 1L);
   }

}
