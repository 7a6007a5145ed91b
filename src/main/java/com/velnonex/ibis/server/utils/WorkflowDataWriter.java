/*
 * Serializes an in-memory workflow description into a DOM element tree for storage. writeToElement
 * builds a Workflow element from the top-level settings, then appends property handlers, start,
 * break and watch points, one WorkflowModule element per module, the variable, schema, WSDL,
 * partner-link and correlation sections and the frames, and encrypts the result when the workflow
 * is protected. Modules, their connections and system-property mappings are written by static
 * helpers that all create nodes in the one document passed down from the caller. Two instance
 * flags, set before writing, decide whether the user and workflow-group name elements are
 * included.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Not thread-safe as a shared instance while the two flags are being changed, because
 * writeToElement reads them on every call; the static helpers hold no state.
 */
public class WorkflowDataWriter
{
   /**
    * Shared by the instance method and the static helpers; debug messages are built only after an
    * isDebugEnabled check in the loops and module code.
    */
   private final static IBISTracer Tracer = IBISTracer.getTracer(WorkflowDataWriter.class);

   /**
    * A complete XML document whose only element is an empty IBISWorkflow root, which is a
    * different root name from the Workflow element built below.
    */
   public static final String EMPTY_WORKFLOW_ELEMENT_STRING = "<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>";

   /**
    * Both flags start false, so the UserOrUserGroupName and WorkflowGroupName elements are left
    * out unless the matching setter is called before writeToElement.
    */
   private boolean writeUserOrUserGroupNameElement;
   private boolean writeWorkflowGroupNameElement;

   /**
    * Whether writeToElement includes the UserOrUserGroupName element; a missing user is logged as
    * an error either way.
    */
   public void setWriteUserOrUserGroupNameElement(boolean writeElement)
   {
      this.writeUserOrUserGroupNameElement = writeElement;
   }
   /**
    * whether to write the element &lt;WorkflowGroupName&gt; to the XML output
    * 
    * @param writeElement
    */
   public void setWriteWorkflowGroupNameElement(boolean writeElement)
   {
      this.writeWorkflowGroupNameElement = writeElement;
   }

   /**
    * Creates a fresh Xerces DocumentImpl to own the nodes, builds the Workflow element in it and
    * converts that element to dom4j. The element is never attached to the document as its root;
    * the conversion receives it as a detached node.
    */
   public Element writeToDom4JElement(WorkflowData wfData)
   {
      Document document = new DocumentImpl();
      org.w3c.dom.Element workflowElement = writeToElement(document, wfData);
      return XmlW3CUtil.convertToDOM4j(workflowElement);
   }

   /**
    * The returned element belongs to the given document but is not appended to it; attaching it is
    * up to the caller. Collections such as the process roles, test cases, start points, break
    * points, watch points and module list are used without null checks, so WorkflowData must
    * supply them at least as empty collections. The order of appends below fixes the order of
    * child elements in the output.
    */
   public org.w3c.dom.Element writeToElement(Document document, WorkflowData wfData)
   {
      org.w3c.dom.Element workflowElement = document.createElement("Workflow");
      //Write the changed data
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "WorkflowName", wfData.getWorkflowName());

      //data without a user is still written, but reported
      if(StringUtil.isNotSet(wfData.getUser()))
      {
         // Only logged; writing continues and the element is produced without a user.
         Tracer.error("writeToElement: user not set in WorkflowData "+wfData);
      }
      if (writeUserOrUserGroupNameElement)
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "UserOrUserGroupName", wfData.getUser());
      }
      if (writeWorkflowGroupNameElement) 
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "WorkflowGroupName", wfData.getWorkflowGroupName());
      }
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "ProcessPackage", wfData.getProcessPackageName());
      // Type and version go on the Workflow element as attributes, not as child elements, and are
      // left out when not set.
      if (StringUtil.isSet(wfData.getWorkflowType()))
      {
         workflowElement.setAttribute("workflowType", wfData.getWorkflowType());
      }
      //Write workflow version
      if (StringUtil.isSet(wfData.getVersion()))
      {
         workflowElement.setAttribute("version", wfData.getVersion());
      }
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "WorkflowUId", wfData.getWorkflowUId());
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "Comment", wfData.getComment());
      addMapPropertyElement(workflowElement,"Comments", wfData.getLanguageComments());
      addMapPropertyElement(workflowElement,"WorkflowNames", wfData.getLanguageWorkflowNames());
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "Email", wfData.getEmail());
      // Only a true value is written; false is the default and produces no EmailDisabled element.
      if (wfData.getIsEmailDisabled())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "EmailDisabled", String.valueOf(wfData.getIsEmailDisabled()));
      }
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "Responsible", wfData.getResponsible());
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "CheckinComment", wfData.getCheckinComment());
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "UserComment", wfData.getUserComment());
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "CheckoutUser", wfData.getCheckoutUser());
      // Unlike the flags further down, IsActive is always passed on, whether true or false.
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "IsActive", String.valueOf(wfData.getIsActive()));

      /**
       * Write the Portal Process Roles if existing ...
       */
      Vector<String> portalProcessRoles = wfData.getProcessRoles();
      // An empty role vector produces no PortalProcessRoles wrapper at all; a null vector would
      // throw here.
      if (!portalProcessRoles.isEmpty())
      {
         org.w3c.dom.Element processRolesElement = XmlW3CUtil.addNewElement(workflowElement, "PortalProcessRoles");
         // The index loop exists so the debug output can number each role starting at 0.
         for (int cnt = 0; cnt < portalProcessRoles.size(); cnt++)
         {
            String processRole = portalProcessRoles.get(cnt);
            XmlW3CUtil.addNewElementIfTextIsSet(processRolesElement, "RoleName", processRole);
            
            if(Tracer.isDebugEnabled())
            {
               Tracer.debug(cnt+".) Found portalprocessRole="+processRole);
            }
         }
      }
      
      
      /**
       * Write the test cases
       */
      Set<String> testCases = wfData.getTestCases();
      // TestCase elements follow the iteration order of the returned set, and each name is stored
      // in a repository attribute rather than as text.
      if(!testCases.isEmpty())
      {
         org.w3c.dom.Element testCasesElement = XmlW3CUtil.addNewElement(workflowElement, "TestCases");
         for(String testCase : testCases)
         {
            XmlW3CUtil.addNewElementWithAttribute(testCasesElement, "TestCase", "repository", testCase);
         }
      }

      //Additional attributes, written only when differing from the defaults
      if (wfData.getRunsParallel())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "RunsParallel", String.valueOf(wfData.getRunsParallel()));
      }
      if (wfData.getThreadLimit() != 0)
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "ThreadLimit", String.valueOf(wfData.getThreadLimit()));
      }
      if (wfData.isPrivileged())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "Privileged", String.valueOf(wfData.isPrivileged()));
      }
      // A null priority is not equal to "normal", so the helper is still called, with null.
      if (!"normal".equals(wfData.getPriority()))
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "Priority", wfData.getPriority());
      }

      // The transient-mode sub-settings are written only inside transient mode; the file-system
      // storage flag is passed on whether true or false, while the monitoring and transaction
      // flags only when true.
      if (wfData.getIsTransientMode())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "IsTransientMode", String.valueOf(wfData.getIsTransientMode()));
         if(wfData.getIsTransientModeMonitoringSystemLog())
         {
            XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "IsTransientModeMonitoringSystemLog", String.valueOf(wfData.getIsTransientModeMonitoringSystemLog()));
         }          
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "IsTransientModeDataStorageFileSystem", String.valueOf(wfData.getIsTransientModeDataStorageFileSystem()));
         if(wfData.getIsTransientModeDataStorageTransactionMode())
         {
            XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "IsTransientModeDataStorageTransactionMode", String.valueOf(wfData.getIsTransientModeDataStorageTransactionMode()));
         }          
         }
      if (wfData.getIsInputOutputLogging())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement,"InputOutputLogging", String.valueOf(wfData.getIsInputOutputLogging()));
      }
      // The message count is a string compared case-insensitively with "0", so "0" writes nothing
      // and "25" writes InputOutputNumberMessages; a null value would throw.
      if (!wfData.getInputOutputNumberMessages().equalsIgnoreCase("0"))
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement,"InputOutputNumberMessages", String.valueOf(wfData.getInputOutputNumberMessages()));
      }
      if (wfData.getIsInputOutputLoggingSynchronized())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement,"InputOutputLoggingSynchronized", String.valueOf(wfData.getIsInputOutputLoggingSynchronized()));
      }
      if (wfData.getHasSpecialSystemLogging())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "SystemLogging", String.valueOf(wfData.getHasSpecialSystemLogging()));
      }            
      // Defaults are 10000 for the minimum count and 10 for the minimum time. The time value is
      // written under the element name MinDaysInSystemLog.
      if (wfData.getMinCountInSystemLog()!= 10000)
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "MinCountInSystemLog", String.valueOf(wfData.getMinCountInSystemLog()));
      }        
      if (wfData.getMinTimeInSystemLog() != 10)
      {
        XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "MinDaysInSystemLog", String.valueOf(wfData.getMinTimeInSystemLog()));
      }        
      // MemoryUsage and MemoryUsageTimeout are written only together with the restriction flag, so
      // readers should expect all three or none.
      if (wfData.getIsMemoryUsageRestricted())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "MemoryUsageRestricted", String.valueOf(wfData.getIsMemoryUsageRestricted()));
         //And the two additional parameters
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "MemoryUsage", String.valueOf(wfData.getMemoryUsage()));
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "MemoryUsageTimeout", String.valueOf(wfData.getMemoryUsageTimeout()));
      }        
      if (wfData.getIsSchemaCheckOfModuleMessagesActive())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "SchemaCheckOfModuleMessagesActive", String.valueOf(wfData.getIsSchemaCheckOfModuleMessagesActive()));
      }
      if(wfData.getProtectedAreaActive())
      {
         XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "ProtectedAreas", String.valueOf(wfData.getProtectedAreaActive()));
      }      
      XmlW3CUtil.addNewElementIfTextIsSet(workflowElement, "XPathVersion", wfData.getXPathVersion());
      //Handle the standard properties as "WorkflowPropertyHandler".
      if(wfData.getWFPropertyHandler() != null)
      {
         addSerializedPropertyHandlerToElement(document, workflowElement, wfData.getWFPropertyHandler());
      }    
      
      //Handle the "WorkflowMetadata"
      if(wfData.getWFMetadata() != null)
      {
         addSerializedPropertyHandlerToElement(document, workflowElement, wfData.getWFMetadata());
      }        
      
      
      // Each map entry becomes one StartPoint, with the integer key as From and the string value
      // as To; an unset value leaves the To attribute out.
      for (Map.Entry<Integer, String> entry : wfData.getStartPoints().entrySet())
      {
         addNewElementWithAttributes(workflowElement, "StartPoint", "From", entry.getKey().toString(), "To", entry.getValue());
      }
      //BreakPoints
      Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> tmpBreakPoints = wfData
            .getBreakPoints();
      for (Map.Entry<Integer, Hashtable<Integer, IBISPropertyHandler>> entry : tmpBreakPoints
            .entrySet())
      {
         Integer fromBP = entry.getKey();
         Hashtable<Integer, IBISPropertyHandler> tmpToBreakPoints = entry.getValue();
         for (Map.Entry<Integer, IBISPropertyHandler> tmpToBreakPoint : tmpToBreakPoints
               .entrySet())
         {
            Integer toBP = tmpToBreakPoint.getKey();
            org.w3c.dom.Element newElement = addNewElementWithAttributes(workflowElement, "BreakPoint", "From", fromBP.toString(),
                  "To", toBP.toString());
			// Adds the handler's namespace map, if it has one, as a child of the BreakPoint
			// element just created.
			appendNamespaceMapToElement(newElement, tmpToBreakPoint.getValue());
         }
      }
      //WatchPoints
      Hashtable<Integer, Hashtable<Integer, String>> tmpWatchPoints = wfData.getWatchPoints();
      Enumeration<Integer> tmpWatchPointKeys = tmpWatchPoints.keys();
      while (tmpWatchPointKeys.hasMoreElements())
      {
         Integer fromWP = tmpWatchPointKeys.nextElement();
         Hashtable<Integer, String> tmpToWatchPoints = tmpWatchPoints.get(fromWP);
         Enumeration<Integer> tmpToWatchPointKeys = tmpToWatchPoints.keys();
         while (tmpToWatchPointKeys.hasMoreElements())
         {
            Integer toWP = tmpToWatchPointKeys.nextElement();
            addNewElementWithAttributes(workflowElement, "WatchPoint", "From", fromWP.toString(), "To", toWP.toString());
         }
      }

      Vector<WorkflowModuleData> moduleList = wfData.getModuleList();
      if(Tracer.isDebugEnabled())Tracer.debug("writeWorkflowAsXMLDocument ---> moduleList.size = "
                                          +moduleList.size());

      // Each module is built as a standalone element in the same document and then appended, so
      // modules appear in list order.
      for (WorkflowModuleData tmpModuleData : moduleList)
      {
         org.w3c.dom.Element wfModuleElement = serializeWorkflowModuleData(document, tmpModuleData);
         workflowElement.appendChild(wfModuleElement);
      }
      
      // Variables and schemas are skipped when null, empty or when their serialization returns
      // null; WSDLs, partner links and correlation sets below are only checked for null and empty
      // before being appended.
      WorkflowVariableDefinitions variables = wfData.getVariableDefinitions();
      if (variables != null && !variables.isEmpty())
      {
         org.w3c.dom.Element variablesElement = variables.asW3cDomElement(document);
         if (variablesElement != null)
         {
            workflowElement.appendChild(variablesElement);
         }
      }
      
      WorkflowSchemas schemas = wfData.getSchemas();
      if(schemas != null && !schemas.isEmpty())
      {
         org.w3c.dom.Element schemasElement = schemas.asW3cDomElement(document);
         if (schemasElement != null)
         {
            workflowElement.appendChild(schemasElement);
         }
      }
      
      WorkflowWSDLs wsdls = wfData.getWsdls();
      if(wsdls != null && !wsdls.isEmpty())
      {
         org.w3c.dom.Element wsdlsElement = wsdls.asW3cDomElement(document);
         workflowElement.appendChild(wsdlsElement);
      }
      
      WorkflowPartnerLinks partnerLinks = wfData.getPartnerLinks();
      if(partnerLinks != null && !partnerLinks.isEmpty())
      {
         org.w3c.dom.Element partnerLinksElement = partnerLinks.asW3cDomElement(document);
         workflowElement.appendChild(partnerLinksElement);
      }
      
      CorrelationSets correlationSets = wfData.getCorrelationSets();
      if(correlationSets != null && !correlationSets.isEmpty())
      {
         org.w3c.dom.Element correlationSetsElement = correlationSets.asW3cDomElement(document);
         workflowElement.appendChild(correlationSetsElement);
      }
      /**
       * only if not empty: write the frames to that document
       */
      if(wfData.getFramesSize() > 0)
      {
         // Frames are elements of another document, so each is deep-copied into this document with
         // importNode before being appended.
         for(org.w3c.dom.Element frameElement: wfData.getFrames())
         {
            workflowElement.appendChild(document.importNode(frameElement, true));
         }
      }
      
      // Encryption runs last so that it covers every child appended above. Any Throwable,
      // including errors, is logged and rethrown as IllegalStateException, so a protected workflow
      // is never returned unencrypted.
      if(wfData.isProtected())
      {
         Tracer.debug("Workflow is protected.");
         try
         {
            WorkflowSecurityUtil.encryptWorkflow(workflowElement);
         }
         catch(Throwable t)
         {
            Tracer.error("Unable to store workflow " + wfData.getWorkflowName());
            Tracer.error(t);
            throw new IllegalStateException("Unable to store workflow " + wfData.getWorkflowName(), t);
         }
      }

      return workflowElement;
   }

   /**
    * Uses the owner document of the target element, so the namespace node is created in the same
    * document as the BreakPoint it is added to.
    */
   private void appendNamespaceMapToElement(org.w3c.dom.Element element, IBISPropertyHandler handler) {
		//Save the namespace map of the properties (if any)
		Node namespaceElement = createNamespaceElement(handler, element.getOwnerDocument());
		if (namespaceElement != null) {
			element.appendChild(namespaceElement);
		}
	}

   /**
    * Returns null when the handler is null or empty, or when its namespacesMap property is missing
    * or not a MapProperty. Otherwise the property's dom4j element is detached from any dom4j
    * parent and converted into a node of the given W3C document.
    */
   private Node createNamespaceElement(IBISPropertyHandler handler, Document w3cDomDocumentToImportIn) {
		if (handler == null || handler.isEmpty()) {
			return null;
		}

		IBISProperty namespaceProperty = handler.get("namespacesMap");
		if (namespaceProperty instanceof MapProperty) {
			Element namespaceElement = namespaceProperty.toElement();
			return XmlW3CUtil.toW3CNode((Element)namespaceElement.detach(), true, w3cDomDocumentToImportIn);
		}

		return null;
	}

/**
 * Builds one WorkflowModule element; attributes come first, then ModuleId, ModuleName, parent and
 * loop data, style sheet, system-property mappings, assignments, properties, metadata,
 * connections, links and finally the comments. Module data must provide a non-null
 * system-properties map and link list, which are used without null checks.
 */
private static org.w3c.dom.Element serializeWorkflowModuleData(Document document, WorkflowModuleData wfModuleData)
   {

      if(Tracer.isDebugEnabled())Tracer.debug("serializeWorkflowModuleData: ModuleName="+wfModuleData.getModuleName()+", moduleId="+wfModuleData.getModuleId()+", version="+wfModuleData.getVersion());
      org.w3c.dom.Element wfModuleElement = document.createElement("WorkflowModule");
      if(StringUtil.isSet(wfModuleData.getWorkflowModuleType()))
      {
         wfModuleElement.setAttribute("moduleType", wfModuleData.getWorkflowModuleType());
      }
      // Write module version
      if (StringUtil.isSet(wfModuleData.getVersion()))
      {
         wfModuleElement.setAttribute("version", wfModuleData.getVersion());
      }
      // Write module Tagname
      if (wfModuleData.getTagName() != null)
      {
         wfModuleElement.setAttribute("tag", wfModuleData.getTagName());
      }
      XmlW3CUtil.addNewElementIfTextIsSet(wfModuleElement, "ModuleId", wfModuleData.getModuleId());
      XmlW3CUtil.addNewElementIfTextIsSet(wfModuleElement, "ModuleName", wfModuleData.getModuleName());
	  if(null != wfModuleData.getOriginalModuleName())
	  {
		  XmlW3CUtil.addNewElementIfTextIsSet(wfModuleElement, "OriginalModuleName", wfModuleData.getOriginalModuleName());
	  }
      // The scope-out key is written as the moduleId attribute of a ParentModule element, not as
      // text.
      if (wfModuleData.getScopeOutKey() != null)
      {
         XmlW3CUtil.addNewElementWithAttribute(wfModuleElement, "ParentModule", "moduleId", wfModuleData.getScopeOutKey());
      }
      XmlW3CUtil.addNewElementIfTextIsSet(wfModuleElement, "EndLoopId", wfModuleData.getEndLoopId());

      // Any failure while importing the original style sheet is logged at debug level only, and
      // the module is written without it.
      try
      {
         if (wfModuleData.getOrginalStyleSheet() != null)
         {
            wfModuleElement.appendChild(document.importNode(wfModuleData.getOrginalStyleSheet(),
                  true));
         }
      }
      catch (Exception ex)
      {
         Tracer.debug("Exception ignored in styleSheet ...", ex);
      }
      // Old-style system property mappings go into a single SystemProperties child built by
      // serializeOldVariableMappings.
      if (!wfModuleData.getSystemPropertiesMapping().isEmpty())
      {
         if(Tracer.isDebugEnabled())Tracer.debug("... wfSystemProperties found");
         wfModuleElement.appendChild(serializeOldVariableMappings(document, wfModuleData.getSystemPropertiesMapping()));
      }
      if (wfModuleData.hasDataAssignments())
      {
         org.w3c.dom.Element assignmentsW3cElement = wfModuleData.getDataAssignments()
               .asW3cDomElement(document);
         Tracer.debug("writing assignments: " + wfModuleData.getDataAssignments());
         wfModuleElement.appendChild(assignmentsW3cElement);
      }
      //Module Properties
      if (wfModuleData.getWFModulePropertyHandler() != null)
      {
         addSerializedPropertyHandlerToElement(document, wfModuleElement, wfModuleData
               .getWFModulePropertyHandler());
      }
      XmlW3CUtil.addNewElementIfTextIsSet(wfModuleElement, "MetaInfo", wfModuleData.getMetaInfo());
      //Module Metadata
      if (wfModuleData.getMetadata() != null)
      {
         addSerializedPropertyHandlerToElement(document, wfModuleElement, wfModuleData.getMetadata());
      }
      // Regular and other outgoing transitions are written into the same module element, both as
      // Connection children, so a reader cannot tell them apart by element name.
      if (wfModuleData.getModuleOutIds() != null)
      {
         writeConnectionObjectToXML(document,wfModuleElement, wfModuleData.getModuleOutIds());
      }
      if (wfModuleData.getModuleOtherOutIds() != null) {
         writeConnectionObjectToXML(document, wfModuleElement, wfModuleData.getModuleOtherOutIds());
      }

      // add link entries into XMLDocument ...
      for (DefaultWorkflowLink link : wfModuleData.getWorkflowLinkList())
      {
         // One WorkflowLink element per link, holding the link id, target workflow name, type,
         // comment and its watch points.
         org.w3c.dom.Element wfLinkElement = XmlW3CUtil.addNewElement(wfModuleElement, "WorkflowLink");

         XmlW3CUtil.addNewElementIfTextIsSet(wfLinkElement, "WorkflowLinkId", link.getId());
         XmlW3CUtil.addNewElementIfTextIsSet(wfLinkElement, "WorkflowName", link.getWorkflowName());
         Map<String, String> langmap = link.getTranslatableName().getAdditionalLanguagesAsMap();
         // Each additional-language name becomes an attribute on the element child appended last,
         // which is the WorkflowName element when one was added just before. The cast requires the
         // document to be a Xerces DOM implementation, as the DocumentImpl from
         // writeToDom4JElement is.
         for (Map.Entry<String, String> entry : langmap.entrySet())
         {
            ((ElementImpl) wfLinkElement).getLastElementChild().setAttribute(entry.getKey(), entry.getValue());
         }
         XmlW3CUtil.addNewElementIfTextIsSet(wfLinkElement, "WorkflowType", link.getWorkflowType());
         XmlW3CUtil.addNewElementIfTextIsSet(wfLinkElement, "Comment", link.getComment());
         // A null watch-point list is skipped; otherwise each watch point becomes a
         // WorkflowWatchPoint child with id, From and To elements.
         if (link.getWatchPoints() != null)
         {
            for (I_WorkflowWatchPoint tmpWP : link.getWatchPoints())
            {
               org.w3c.dom.Element wfWatchPointElement = XmlW3CUtil.addNewElement(wfLinkElement,
                     "WorkflowWatchPoint");
               XmlW3CUtil.addNewElementIfTextIsSet(wfWatchPointElement, "WorkflowWatchPointId", tmpWP.getId());
               XmlW3CUtil.addNewElementIfTextIsSet(wfWatchPointElement, "From", tmpWP.getFrom());
               XmlW3CUtil.addNewElementIfTextIsSet(wfWatchPointElement, "To", tmpWP.getTo());
            }
         }

      }

      // ----- Comment ---------------
      XmlW3CUtil.addNewElementIfTextIsSet(wfModuleElement, "Comment", wfModuleData.getComment());
      // Module comments and names in further languages use the same Comments/ModuleNames layout as
      // the workflow level (see addMapPropertyElement).
      addMapPropertyElement(wfModuleElement,"Comments", wfModuleData.getLanguageComments());
      addMapPropertyElement(wfModuleElement,"ModuleNames", wfModuleData.getLanguageNames());
      return wfModuleElement;
   }

   /**
    * Writes one Property element per mapping, named by the map key. A mapping of type "N" holds
    * only namespaces: for example prefix "x" with URI "urn:a" yields a Namespace child with prefix
    * x and text urn:a, and no Value or Variable. Any other type yields a Value element with type
    * and rem attributes and optional text, followed by a Variable element naming the system
    * property. A null type would throw.
    */
   private static org.w3c.dom.Element serializeOldVariableMappings(Document document,
         Map<String, I_WorkflowSystemPropertyMapping> systemPropertiesMapping)
   {
      org.w3c.dom.Element wfSystemPropertiesElement = document.createElement("SystemProperties");
      for (String pName : systemPropertiesMapping.keySet())
      {
         I_WorkflowSystemPropertyMapping propMapping = systemPropertiesMapping.get(pName);
         org.w3c.dom.Element pTmpNode = XmlW3CUtil.addNewElementWithAttribute(wfSystemPropertiesElement, "Property", "name", pName);
         if (propMapping.getType().equals("N"))
         {
            Map<String,String> namespaces = propMapping.getNamespaces();
            for(String prefix : namespaces.keySet())
            {
               String uri = namespaces.get(prefix);
               org.w3c.dom.Element namespaceElement = XmlW3CUtil.addNewElementWithAttribute(pTmpNode, "Namespace", "prefix", prefix);
               namespaceElement.setTextContent(uri);
            }
            // Skips the Value and Variable output for namespace-only mappings.
            continue;
         }

         org.w3c.dom.Element valueElement = addNewElementWithAttributes(pTmpNode,"Value", "type", propMapping.getType(),"rem", String.valueOf(propMapping.isRemoveVariable()));
         if(propMapping.getValue() != null)            {
            valueElement.setTextContent(propMapping.getValue());
         }
         XmlW3CUtil.addNewElementIfTextIsSet(pTmpNode, "Variable", propMapping.getSystemPropertyName());
      }
      return wfSystemPropertiesElement;
   }
   
   

   /**
    * Creates the element in the parent's owner document and appends it last; a parent without an
    * owner document is rejected with IllegalArgumentException. Each attribute is set only when its
    * name is non-null and its value is set, so for example From "3" with To "" yields an element
    * with only From="3".
    */
   private static org.w3c.dom.Element addNewElementWithAttributes(org.w3c.dom.Element parentElement, String elementName, String attributeName, String attributeValue, String attributeName2, String attributeValue2)
   {
      if (parentElement.getOwnerDocument() == null)
      {
         throw new IllegalArgumentException("addNewElementWithAttributes: parentNode "+parentElement.getNodeName()+" must have an owner document");
      }
      org.w3c.dom.Element newElement = parentElement.getOwnerDocument().createElement(elementName);
      if(attributeName != null && StringUtil.isSet(attributeValue))
      {
         newElement.setAttribute(attributeName, attributeValue);
      }
      if(attributeName2 != null && StringUtil.isSet(attributeValue2))
      {
         newElement.setAttribute(attributeName2, attributeValue2);
      }
      parentElement.appendChild(newElement);
      return newElement;
   }

   /**
    * Writes one Connection element per key of the transition table, in Hashtable order. Key "0" is
    * the start module and is skipped. Any "###" suffix is cut off before the key is used as
    * moduleOutId, so "12###a" becomes "12"; two keys such as "12###a" and "12###b" therefore both
    * produce Connection elements with moduleOutId 12.
    */
   private static void writeConnectionObjectToXML(Document document, org.w3c.dom.Element wfModuleElement, Hashtable<String, I_WorkflowTransition> moduleIdList)
   {
      I_WorkflowTransition connectionObject = null;
      int indexTmp;
      String objectOutKey = null;
      Enumeration<String> keyEnum = moduleIdList.keys();
      while (keyEnum.hasMoreElements())
      {
         objectOutKey = keyEnum.nextElement();
         // Start module can be ignored (we need no connections to this module)
         if ("0".equals(objectOutKey))
         {
            continue;
         }
         // The lookup uses the full key, before the suffix is removed; a null value for a key
         // would throw further down.
         connectionObject = moduleIdList.get(objectOutKey);
         // remove additional information after "###" at the end of a objectOutKey
         indexTmp = objectOutKey.indexOf("###");
         objectOutKey = indexTmp != -1 ? objectOutKey.substring(0, indexTmp) : objectOutKey;

         org.w3c.dom.Element connectionElement = XmlW3CUtil.addNewElement(wfModuleElement, "Connection");
         connectionElement.setAttribute("moduleOutId", objectOutKey);

            if (StringUtil.isSet(connectionObject.getType()))
            {
               connectionElement.setAttribute("type", connectionObject.getType());
            }
            
            XmlW3CUtil.addNewElementIfTextIsSet(connectionElement, "scopeChildId", connectionObject.getScopeChildId());

            XmlW3CUtil.addNewElementIfTextIsSet(connectionElement, "ConnectionName", connectionObject.getName());

            // Additional-language names and comments are written only when a translatable object
            // exists and has languages beyond the default one.
            if(connectionObject.getTranslatableName() != null && connectionObject.getTranslatableName().hasAdditionalLanguages())
            {
               addMapPropertyElement(connectionElement, "ConnectionNames",  connectionObject.getTranslatableName().getAdditionalLanguagesAsMap());
            }
            
            

            XmlW3CUtil.addNewElementIfTextIsSet(connectionElement, "Comment", connectionObject.getComment());

            if(connectionObject.getTranslatableComment() != null && connectionObject.getTranslatableComment().hasAdditionalLanguages())
            {
               addMapPropertyElement(connectionElement, "Comments",  connectionObject.getTranslatableComment().getAdditionalLanguagesAsMap());
            }
            
            XmlW3CUtil.addNewElementIfTextIsSet(connectionElement, "ConnectionId", connectionObject.getConnectionID());
            // Connection properties are serialized as a whole property document, the same way as
            // workflow and module properties.
            if (connectionObject.hasProperties())
            {
               addSerializedPropertyHandlerToElement(document, connectionElement, connectionObject.getProperties());
            }
            try
            {
                // The style sheet is serialized to a string, parsed back into a node and imported
                // into this document; any exception along the way is logged at debug level and the
                // connection is kept without a style sheet.
                Node styleNode = XmlW3CUtil.convertFrom(WorkflowUtils.serializeStyleSheet(connectionObject.getStyleSheet()), true);
               if (styleNode != null)
               {
                  connectionElement.appendChild(document.importNode(styleNode, true));
               }
            }
            catch (Exception ex)
            {
               Tracer.debug("Exception ignored in styleSheet ...", ex);
            }
      }

   }

   /**
    * An empty handler adds nothing; otherwise the root element of the handler's own document is
    * converted into a node of parmDocument and appended to the parent. A null handler would throw,
    * so callers check for null first.
    */
   private static void addSerializedPropertyHandlerToElement(Document parmDocument, org.w3c.dom.Element parentElement, IBISPropertyHandler propertyHandler)
   {
      if(Tracer.isDebugEnabled())Tracer.debug("addSerializedPropertyHandlerToElement()  propertyHandler="+propertyHandler);
      if (propertyHandler.isEmpty())
      {
         return;
      }
      Node propertyHandlerAsElement = XmlW3CUtil.documentRootElementToW3CElement(propertyHandler
            .getDocument(), true, parmDocument);
      parentElement.appendChild(propertyHandlerAsElement);
   }
   
   /**
    * Null or empty maps produce no element. Otherwise a wrapper with version attribute 4.1 holds
    * one Property per entry, with the key in a name attribute and the value as text; for example
    * {"en": "Note"} under Comments yields a Comments element containing a Property named en with
    * text Note. Entry order follows the map's iteration order.
    */
   public static void addMapPropertyElement(org.w3c.dom.Element parentElement, String mapPropertyElementName, Map<String,String> properties)
   {
      if(properties == null || properties.isEmpty())
      {
         return;
      }
      org.w3c.dom.Element mapPropertyElement = XmlW3CUtil.addNewElementWithAttribute(parentElement, mapPropertyElementName, "version", "4.1");
      for(Map.Entry<String,String> propertyEntry: properties.entrySet())
      {
         org.w3c.dom.Element propertyElement = XmlW3CUtil.addNewElementWithAttribute(mapPropertyElement, "Property", "name", propertyEntry.getKey());
         propertyElement.setTextContent(propertyEntry.getValue());
      }
   }
}
