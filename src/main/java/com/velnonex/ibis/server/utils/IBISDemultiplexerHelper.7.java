package com.velnonex.ibis.server.utils;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import org.dom4j.Document;

/**
 * Orders workflow parts for demultiplexing and evaluates watch mode conditions against the input
 * message or workflow system properties.
 */
public class IBISDemultiplexerHelper
{
   static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

   private static void debugWorkflowParts(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts)
   {
      if (Tracer.isDebugEnabled())
      {
         for (int nbWFParts = 0; nbWFParts < workflowParts.size(); nbWFParts++)
         {
            Vector<RuntimeWorkflowModuleData> oneWFPart = (Vector<RuntimeWorkflowModuleData>) workflowParts
                  .elementAt(nbWFParts);
            for (int oneWFPartCnt = 0; oneWFPartCnt < oneWFPart.size(); oneWFPartCnt++)
            {
               RuntimeWorkflowModuleData rData = (RuntimeWorkflowModuleData) oneWFPart.elementAt(oneWFPartCnt);
               WorkflowModuleData mData = rData.getModuleData();
               if (Tracer.isDebugEnabled())
                  Tracer.debug(nbWFParts + ":" + oneWFPartCnt + " moduleName=" + mData.getModuleName() + ", moduleId="
                        + mData.getModuleId());
            }
         }
      }
   }

   /**
    * Reorders workflowParts in ascending processing order, keyed by the module at index 1 of each
    * part. The caller's processingOrderList is also changed: unknown modules are appended under
    * order 1.
    */
   private static void sortWorkflowPartsByProcessingOrder(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts,
         TreeMap<Integer, Vector<String>> processingOrderList)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("sortWorkflowPartsByProcessingOrder: workflowParts.size()=" + workflowParts.size());
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts before processing order sorting ---");
      debugWorkflowParts(workflowParts);
      Hashtable<String, Integer> processingOrderModuleList = new Hashtable<String, Integer>();
      Hashtable<String, Vector<RuntimeWorkflowModuleData>> processingOrderWorkflowPartList = new Hashtable<String, Vector<RuntimeWorkflowModuleData>>();
      Hashtable<String, Vector<Vector<RuntimeWorkflowModuleData>>> processingOrderWorkflowPartSplittingList = new Hashtable<String, Vector<Vector<RuntimeWorkflowModuleData>>>();
      Iterator<Integer> keys = processingOrderList.keySet().iterator();
      while (keys.hasNext())
      {
         Integer processingOrder = keys.next();
         Vector<String> moduleIdList = processingOrderList.get(processingOrder);
         for (int x = 0; x < moduleIdList.size(); x++)
         {
            String moduleId = (String) moduleIdList.elementAt(x);
            if (Tracer.isDebugEnabled())
               Tracer.debug("Debug: processingOrder=" + processingOrder + ", moduleId=" + moduleId);
            processingOrderModuleList.put(moduleId, processingOrder);
         }
      }
      for (int nbWFParts = 0; nbWFParts < workflowParts.size(); nbWFParts++)
      {
         Vector<RuntimeWorkflowModuleData> oneWFPart = (Vector<RuntimeWorkflowModuleData>) workflowParts
               .elementAt(nbWFParts);
         // Parts with fewer than two modules get no key and are lost when workflowParts is cleared
         // below.
         if (oneWFPart.size() > 1)
         {
            RuntimeWorkflowModuleData rData = (RuntimeWorkflowModuleData) oneWFPart.elementAt(1);
            String moduleId = rData.getModuleId();
            if (Tracer.isDebugEnabled())
               Tracer.debug("Add moduleId=" + moduleId + " to processingOrderWorkflowPartList");
            if (processingOrderWorkflowPartList.get(moduleId) != null)
            // special case - current splitting module already inside a WF-part
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Add splitting workflow part ...");
               Vector<Vector<RuntimeWorkflowModuleData>> splittingWorkflowPartList = (Vector<Vector<RuntimeWorkflowModuleData>>) processingOrderWorkflowPartSplittingList
                     .get(moduleId);
               if (splittingWorkflowPartList == null)
               {
                  splittingWorkflowPartList = new Vector<Vector<RuntimeWorkflowModuleData>>();
                  // On the first repeat, the earlier part is copied in as well, so all parts
                  // sharing this module come out together in the order they were found.
                  splittingWorkflowPartList.add(processingOrderWorkflowPartList.get(moduleId));
               }
               splittingWorkflowPartList.add(oneWFPart);
               processingOrderWorkflowPartSplittingList.put(moduleId, splittingWorkflowPartList);
            }
            // Only the last part per module is kept here; when a splitting list exists, the output
            // uses that list instead.
            processingOrderWorkflowPartList.put(moduleId, oneWFPart);
            if (processingOrderModuleList.get(moduleId) == null)
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("And add moduleId=" + moduleId + " with default to processingOrderList");
               // Modules without a configured order default to 1 and run after modules already
               // listed under 1.
               processingOrderModuleList.put(moduleId, 1);
               Integer key = new Integer("1");
               Vector<String> moduleIdList = processingOrderList.get(key);
               if (moduleIdList == null)
               {
                  moduleIdList = new Vector<String>();
               }
               moduleIdList.add(moduleId);
               processingOrderList.put(key, moduleIdList);
            }
         }
         else
         {
            if (Tracer.isDebugEnabled())
               Tracer.debug("oneWFPart.size() < 2 ...");
         }
      }
      // Safe to clear because every kept part is now held in the hashtables.
      workflowParts.clear();
      // now prepare the workflowParts-vector
      keys = processingOrderList.keySet().iterator();
      while (keys.hasNext())
      {
         Integer processingOrder = keys.next();
         Vector<String> moduleIdList = processingOrderList.get(processingOrder);
         for (int x = 0; x < moduleIdList.size(); x++)
         {
            String moduleId = (String) moduleIdList.elementAt(x);
            if (Tracer.isDebugEnabled())
               Tracer.debug("Prepare response: found moduleId=" + moduleId);
            if (processingOrderWorkflowPartList.get(moduleId) != null)
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Prepare response: processingOrder=" + processingOrder + ", moduleId=" + moduleId);
               Vector<Vector<RuntimeWorkflowModuleData>> splittingWorkflowPartList = (Vector<Vector<RuntimeWorkflowModuleData>>) processingOrderWorkflowPartSplittingList
                     .get(moduleId);
               if (splittingWorkflowPartList != null)
               {
                  if (Tracer.isDebugEnabled())
                     Tracer.debug("Process splitting workflow parts ... splittingWorkflowPartList.size()="
                           + splittingWorkflowPartList.size());
                  for (int y = 0; y < splittingWorkflowPartList.size(); y++)
                  {
                     workflowParts.add(splittingWorkflowPartList.get(y));
                  }
               }
               else
               {
                  workflowParts.add(processingOrderWorkflowPartList.get(moduleId));
               }
            }
            else
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Prepare response: moduleId=" + moduleId + " not in workflowParts list");
            }
         }
      }
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts after processing order sorting ---");
      debugWorkflowParts(workflowParts);
   }

   /**
    * Moves every workflow part whose second module is a Multiplexer ahead of the others. Recursion
    * depth equals the number of such parts found.
    */
   private static void sortWorkflowPartsBeforeProcessingRecursive(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts, int sortStartIndex)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("sortWorkflowPartsBeforeProcessingRecursive(...sortStartIndex=" + sortStartIndex + ")");
      if ((sortStartIndex + 1) > workflowParts.size())
      {
         if (Tracer.isDebugEnabled())
            Tracer.debug("(sortStartIndex+1) > workflowParts.size() ... return");
         return;
      }
      for (int nbWFParts = (sortStartIndex + 1); nbWFParts < workflowParts.size(); nbWFParts++)
      {
         Vector<RuntimeWorkflowModuleData> oneWFPart = (Vector<RuntimeWorkflowModuleData>) workflowParts
               .elementAt(nbWFParts);
         if (oneWFPart.size() > 1)
         {
            RuntimeWorkflowModuleData rData = (RuntimeWorkflowModuleData) oneWFPart.elementAt(1);
            WorkflowModuleData mData = rData.getModuleData();
            if ((mData.getPluginName().equals("Multiplexer")))
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Set WF-part with Mux=" + rData.getModuleName() + " on the top of the queue ... nbWFParts="
                        + nbWFParts);
               workflowParts.removeElementAt(nbWFParts);
               workflowParts.insertElementAt(oneWFPart, 0);
               // Removing at nbWFParts and inserting at 0 shifts the earlier parts up by one but
               // leaves later indices unchanged, so the scan resumes right after the moved part.
               // Each Multiplexer part goes to the front in reverse order of discovery, e.g. [A,
               // M1, B, M2] becomes [M2, M1, A, B]. The part at index 0 is never examined.
               sortWorkflowPartsBeforeProcessingRecursive(workflowParts, nbWFParts);
               return;
            }
         }
      }
   }

   private static void sortWorkflowPartsBeforeProcessing(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("sortWorkflowPartsBeforeProcessing workflowParts.size()=" + workflowParts.size());
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts before sorting ---");
      debugWorkflowParts(workflowParts);
      sortWorkflowPartsBeforeProcessingRecursive(workflowParts, 0);
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts after sorting ---");
      debugWorkflowParts(workflowParts);
   }

   /**
    * Marks in objectOutKeyTable every module that is nextModuleId, or any Multiplexer or Joiner,
    * provided it has an outgoing transition and is not moduleId itself. The table is used as a
    * set, so the value is an empty string; Hashtable rejects null values.
    */
   private static void findNextModuleForWorkflowPart(Vector<WorkflowModuleData> moduleVector, String moduleId,
         String nextModuleId, Hashtable<String, String> objectOutKeyTable, Hashtable<String, I_WorkflowTransition> moduleOutIdsTable)
   {
      for (int tCnt = 0; tCnt < moduleVector.size(); tCnt++)
      {
         WorkflowModuleData tData = (WorkflowModuleData) moduleVector.elementAt(tCnt);
         if (tData.getModuleId().equals(nextModuleId) || (tData.getPluginName().equals("Multiplexer"))
               || (tData.getPluginName().equals("Joiner")))
         {
            String objectOutKey = tData.getModuleId();
            I_WorkflowTransition wmt = moduleOutIdsTable.get(objectOutKey);
            if (wmt != null && moduleId.equals(objectOutKey) == false)
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("findNextModuleForWorkflowPart: moduleName=" + tData.getModuleName() + ", moduleId="
                        + tData.getModuleId() + ", nextModuleId=" + nextModuleId + ", input=" + tData.getInput()
                        + ", pluginName=" + tData.getPluginName() + "---> Set objectOutKey=" + objectOutKey);
               objectOutKeyTable.put(objectOutKey, "");
            }
         }
      }
   }

   public static boolean checkWatchModeConfigurationForModule(String watchModeConfiguration, String inputFileName,
         WorkflowData workflowData, IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties)
   {

      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule(watchModeConfiguration=" + watchModeConfiguration
               + ", inputFileName=" + inputFileName + ", moduleProperties=" + moduleProperties + " ... )");
      // A null, empty or exactly "@@@=@@@" configuration counts as no condition and yields false
      // without loading the input.
      if (watchModeConfiguration != null && !watchModeConfiguration.equals("")
            && !watchModeConfiguration.equals("@@@=@@@"))
      {
         Document inputDocument = getInputDocument(inputFileName);
         return checkWatchModeConfigurationForModule(watchModeConfiguration, inputDocument, workflowData, moduleProperties,
               workflowSystemProperties);
      }
      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule: invalid condition ... return false");
      return false;
   }

   /**
    * Returns null when no file name is set or the content cannot be read or parsed. Failures are
    * only logged at info level, and the stream is closed either way.
    */
   private static Document getInputDocument(String inputFileName)
   {
      if (StringUtil.isSet(inputFileName))
      {
         try (InputStream inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(inputFileName);)
         {
            return XmlUtil.getDocument(inputStream);
         }
         catch (IOException e)
         {
            if (Tracer.isInfoEnabled())
               Tracer.info("Skip loading input document. Cannot get input document content!", e);
         }
         catch (VelnonexException e)
         {
            if (Tracer.isInfoEnabled())
               Tracer.info("Skip loading input document. Input document has no Xml content!", e);
         }
      }
      return null;
   }

   static boolean checkWatchModeConfigurationForModule(String watchModeConfiguration, Document inputDocument,
         WorkflowData workflowData, IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule(watchModeConfiguration=" + watchModeConfiguration
               + ", inputDocument=" + inputDocument + ", moduleProperties=" + moduleProperties + " ... )");
      boolean messageOKForModule = false;
      try
      {
         Map<String, String> namespaces = new HashMap<String, String>();
         // use module specific namespaces from module properties definition if available, otherwise generate global_namespaces map
         if (moduleProperties != null)
         {
            IBISProperty namespaceProperty = moduleProperties.get("namespacesMap");
            // A configured namespace map takes precedence over namespaces found in the input
            // document.
            if (namespaceProperty instanceof MapProperty)
            {
               namespaces = ((MapProperty)namespaceProperty).toMap();
            }
            else if (inputDocument != null) //check namespaces from the input if no MapProperty is available
            {
               NamespaceAware nsa = new NamespaceAware(XmlUtil.documentToInputStream(inputDocument));
               namespaces.putAll(nsa.getNamespacesByPrefix());
            }
         }
         if (Tracer.isDebugEnabled())
            Tracer.debug("Found namespaces=" + namespaces);
         boolean conditionANDFlag = true;
         List<String> andCondParts = StringUtil.explode("@@@AND@@@", watchModeConfiguration);
         List<String> orCondParts = StringUtil.explode("@@@OR@@@", watchModeConfiguration);
         List<String> condParts;
         // The separator that yields more parts decides the mode, and a tie goes to AND. Only one
         // mode applies per configuration, so a part split out under one mode may still contain
         // the other separator.
         if (andCondParts.size() >= orCondParts.size())
         {
            condParts = andCondParts;
         }
         else
         {
            condParts = orCondParts;
            conditionANDFlag = false;
         }
         if (Tracer.isDebugEnabled())
            Tracer.debug("andCondParts.size()=" + andCondParts.size() + ", orCondParts.size()=" + orCondParts.size()
                  + ", condParts.size()=" + condParts.size() + ", conditionANDFlag=" + conditionANDFlag);

         Document wfspDocument = null;
         for (int x = 0; x < condParts.size(); x++)
         {
            // Reset for each part, so the result is the value of the last part evaluated. AND
            // stops at the first false and OR at the first true. If the final part is skipped as
            // malformed, the result is false even when earlier parts passed.
            messageOKForModule = false;
            String tmpString = condParts.get(x);
            if (Tracer.isDebugEnabled())
               Tracer.debug("--->  " + x + ".) condition = " + tmpString);
            // format is <xmlElementName>@@@<condition>@@@<value>
            List<String> conditionArray = StringUtil.explode("@@@", tmpString);
            if (Tracer.isDebugEnabled())
               Tracer.debug("conditionArray.size() = " + conditionArray.size());
            if (conditionArray.size() >= 2)
            {
               String xmlElementName = conditionArray.get(0);
               String condition = conditionArray.get(1);
               boolean isWFSPCondition = false;
               if (condition.startsWith("WFSP"))
               {
                  isWFSPCondition = true;
                  // The "WFSP" prefix selects the workflow system properties document instead of
                  // the input message; the remainder is the actual condition.
                  condition = condition.substring(4, condition.length());
               }
               String conditionValue = "";
               // With only element and condition given, the value defaults to an empty string.
               if (conditionArray.size() > 2)
                  conditionValue = conditionArray.get(2);
               if (Tracer.isDebugEnabled())
                  Tracer.debug("xmlElementName=" + xmlElementName + ", condition=" + condition + ", conditionValue="
                        + conditionValue + ", isWFSPCondition=" + isWFSPCondition);
               // Parts with fewer than two fields or an empty element name are skipped without
               // being evaluated.
               if (xmlElementName != null && !xmlElementName.equals(""))
               {
                  // Loaded lazily once and reused for later WFSP parts. workflowSystemProperties
                  // must be non-null when a WFSP condition is present.
                  if (isWFSPCondition && wfspDocument == null)
                  {
                     wfspDocument = workflowSystemProperties.getDocument();
                  }
                  messageOKForModule = checkComplexConditions(workflowSystemProperties, namespaces, inputDocument, wfspDocument,
                        xmlElementName, condition, conditionValue, isWFSPCondition, workflowData.getXPathVersion()); 
                  if (conditionANDFlag == false && messageOKForModule == true)
                  {
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("OR condition and messageOKForModule is true ... break-2 condition loop");
                     break;
                  }
                  if (conditionANDFlag == true && messageOKForModule == false)
                  {
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("AND condition and messageOKForModule is false ... break-2 condition loop");
                     break;
                  }
               }
               else if (Tracer.isDebugEnabled())
                  Tracer.debug("xmlElementName not valid");
            }
         }
      }
      catch (VelnonexException e1)
      {
         // Any exception ends evaluation with the current result. Because it is reset to false
         // before each part, a failure while checking a part yields false.
         Tracer.warn("VelnonexException ignored in checkWatchModeConfigurationForModule " + e1);
      }
      catch (Exception e)
      {
         Tracer.warn("Exception ignored in checkWatchModeConfigurationForModule " + e);
      }
      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule: return=" + messageOKForModule);
      return messageOKForModule;
   }

}
