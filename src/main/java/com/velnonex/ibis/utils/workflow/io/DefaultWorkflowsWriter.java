/*
 * Serializes a workflows model into an XML document built with dom4j and writes it to an output
 * stream. write stores the model in a field, then build creates a fresh document under an
 * IBISWorkflow root and walks it in order: groups, then workflows, then each workflow's modules
 * with their connections and links, then debug points, type-specific sections and test cases, with
 * optional encryption for protected workflows. Many scalar workflow settings are written only when
 * they differ from a fixed default, so an absent element corresponds to that default. Static
 * helpers add optional sub-elements such as translated names, comments, properties, metadata and
 * style sheets only when the source object has them.
 */
package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.module.actions.LocalModulePublishAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_BaseObject;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ScopeWorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writer that keeps the model being written and the document being built in instance fields; each
 * write call overwrites both.
 */
public class DefaultWorkflowsWriter
	extends AbstractWorkflowsWriter
{
	private static final String WORKFLOW_COMMENT = "Comment";

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(DefaultWorkflowsWriter.class);

	// instance variables
	private I_Workflows myWorkflows;

	// dom4j things
	private Document doc;
	/** build the xml and save to OutputStream
	 * @param out
	 * @throws com.velnonex.ibis.utils.VelnonexException
	 */
	public void write(I_Workflows wfs, OutputStream out)
	throws VelnonexException
	{
		// Delegates with pretty printing enabled.
		write(wfs, out, false);
	}

	/** build the xml and save to OutputStream
	 * @param out
	 * @throws com.velnonex.ibis.utils.VelnonexException
	 */
	public void write(I_Workflows wfs, OutputStream out, boolean disablePrettyPrinting)
	throws VelnonexException
	{
		try
		{
			Tracer.debug(" wfs write: " + wfs);
			// The model must be stored before build() runs, because build reads myWorkflows and
			// replaces doc with a new document.
			myWorkflows = wfs;
			build();

			// Passing true selects the compact output format instead of the indented one; both
			// formats are obtained from XmlUtil.
			OutputFormat of = disablePrettyPrinting ? XmlUtil.createFormatServerEncoding() : XmlUtil.createPrettyPrintFormatServerEncoding();
			XMLWriter writer = new XMLWriter(out, of);
			writer.write( doc );
			writer.flush();
		    out.flush();
		    // The caller's stream is closed here on success, so nothing more can be written to it
		    // after this call.
		    out.close();
		}
		catch (Exception e)
		{
			Tracer.debug(e);
			// Any failure, including runtime exceptions from build(), reaches the caller as
			// VelnonexException "WorkflowWritingFailed".
			throw new VelnonexException("WorkflowWritingFailed", e);
		}

	}

	/**
	 * Unlike addElement, a null text still yields an element, just an empty one; any non-null
	 * text, including an empty string, is set as its content.
	 */
	private static Element getElement(String name, String text)
	{
		if (text == null)
		{
			return DocumentHelper.createElement(name);
		}
		else
		{
			Element el = DocumentHelper.createElement(name);
			el.setText(text);
			return el;
		}
	}

	/**
	 * Null or empty values add nothing at all, so an optional string such as an empty Email leaves
	 * no element behind.
	 */
	private static void addElement(Element target, String name, String value)
	{
		if (value == null || value.length() == 0)
		{
			return;
		}
		target.addElement(name).setText(value);
	}

	/** build the xml document
	 *
	 */
	private void build()
	{

	    // dom4j code
	    this.doc = DocumentHelper.createDocument();
	    // The root element always carries the format version attribute "5.3".
	    Element root = doc.addElement( "IBISWorkflow" );
	    root.addAttribute("version", "5.3");
	    Element wfsElement = root.addElement("Workflows");

	    // Each group becomes a WorkflowGroup under Workflows, holding its name, optional
	    // translated names and portal roles ahead of its workflows.
	    for (I_WorkflowGroup wfg : myWorkflows.getWorkflowGroups())
	    {
	    	Element wfGroupElement = wfsElement.addElement("WorkflowGroup");
	    	wfGroupElement.addAttribute("workflowType", wfg.getWorkflowType());
		    wfGroupElement.addElement("WorkflowGroupName").addText(wfg.getName());
		    serializeNames("WorkflowGroupNames", wfGroupElement, wfg);
		    serializePortalProcessRoles(wfGroupElement, wfg.getPortalProcessRoles());

	    	for (I_Workflow wf : wfg.getWorkflows())
	    	{
	    	    // The workflow element is created detached and attached to its group only at the
	    	    // end, because the protected-workflow branch may replace it with a converted copy.
	    	    Element wfElement = DocumentHelper.createElement("Workflow");
	    	    // The workflow's comment passes through getValidCheckInComment before being
	    	    // written as the Comment element.
	    	    String workflowComment = LocalModulePublishAction.getValidCheckInComment(wf.getComment());
	    	    wfElement.addAttribute("workflowType", wf.getType());
	    	    // The status attribute appears only for new or modified workflows; version only
	    	    // for non-head versions; tag only for tagged ones.
	    	    if (wf.isNew() || wf.isModified())
	    	    {
	    	    	wfElement.addAttribute("status", wf.getStatus());
	    	    }
	    	    if (!wf.isHeadVersion())
	    	    {
	    	    	wfElement.addAttribute("version", wf.getVersion());
	    	    }
	    	    if (wf.isTagged())
	    	    {
	    	    	wfElement.addAttribute("tag", wf.getTag());
	    	    }
	    	    addElement(wfElement, "WorkflowName", wf.getName());
	    	    addElement(wfElement, "ProcessPackage", wf.getProcessPackage());
	    	    serializeNames("WorkflowNames", wfElement, wf);
	    	    // getUId() is dereferenced, so every workflow needs a non-null UId here.
	    	    addElement(wfElement, "WorkflowUId", wf.getUId().toString());
	    	    addElement(wfElement, "Responsible", wf.getResponsibleForDiagram());	    	
	    	    addElement(wfElement, "Comment", workflowComment);
	    	    serializeComments(wfElement, wf);
             addElement(wfElement, "Email", wf.getEmail());
	    	    // EmailDisabled is written only when it is true, so its text is always "true".
	    	    if (wf.isEmailDisabled())
             {
                addElement(wfElement, "EmailDisabled", String.valueOf(wf.isEmailDisabled()));
             }
		    addElement(wfElement, "CheckoutUser", wf.getCheckoutUser());
		    addElement(wfElement, "CheckinComment", wf.getCheckinComment());
		    // IsActive is written only as "false"; an absent element means the workflow is active.
		    if (!wf.isActive()) {
                wfElement.addElement("IsActive").setText("false");
		    }
		    if (wf.runsParallel()) {
	    		wfElement.addElement("RunsParallel").setText(String.valueOf(wf.runsParallel()));
	    	}

		    // Priority is omitted when it equals "normal"; equals is called on the value, so
		    // getPriority must not return null.
		    if (!wf.getPriority().equals("normal")) {
                wfElement.addElement("Priority").setText(wf.getPriority());
	    	}

		    // transient mode settings
		    if (wf.isTransientMode()) {
	    		wfElement.addElement("IsTransientMode").setText(String.valueOf(wf.isTransientMode()));
	    	}
		    // Inverted condition: this element is written only when file-system storage is off, so
		    // its text is always "false" and its absence means true.
		    if (!wf.isTransientModeDataStorageFileSystem()) {
	    		wfElement.addElement("IsTransientModeDataStorageFileSystem").setText(String.valueOf(wf.isTransientModeDataStorageFileSystem()));
	    	}
		    if (wf.isTransientModeDataStorageTransactionMode()) {
	    		wfElement.addElement("IsTransientModeDataStorageTransactionMode").setText(String.valueOf(wf.isTransientModeDataStorageTransactionMode()));
	    	}
		    if (wf.isTransientModeMonitoringSystemLog()) {
	    		wfElement.addElement("IsTransientModeMonitoringSystemLog").setText(String.valueOf(wf.isTransientModeMonitoringSystemLog()));
	    	}

		    // schema check of module messages
		    if (wf.isSchemaCheckOfModuleMessagesActive()) {
	    		wfElement.addElement("SchemaCheckOfModuleMessagesActive").setText(String.valueOf(wf.isSchemaCheckOfModuleMessagesActive()));
	    	}

		    // xpath version is always written
		    wfElement.addElement("XPathVersion").setText(wf.getXPathVersion());

		    // input/output logging/synchronized/number of messages active
		    if (wf.isInputOutputLogging()) {
	    		wfElement.addElement("InputOutputLogging").setText(String.valueOf(wf.isInputOutputLogging()));
	    	}
		    if (wf.isInputOutputSynchronizedWithSystemLog()) {
	    		wfElement.addElement("InputOutputLoggingSynchronized").setText(String.valueOf(wf.isInputOutputSynchronizedWithSystemLog()));
	    	}
		    // The count is compared as a string, so only the exact text "0" is omitted; for
		    // example "5" is written as "5".
		    if (!wf.getInputOutputNumberMessages().equals("0")) {
	    		wfElement.addElement("InputOutputNumberMessages").setText(String.valueOf(wf.getInputOutputNumberMessages()));
	    	}
		    if (wf.isSystemLogging()) {
	    		wfElement.addElement("SystemLogging").setText(String.valueOf(wf.isSystemLogging()));
	    	}
		    // Defaults are 10 days and 10000 entries; a workflow keeping 30 days writes
		    // MinDaysInSystemLog "30" and omits the count if it is still 10000.
		    if (wf.getMinDaysInSystemLog() != 10) {
	    		wfElement.addElement("MinDaysInSystemLog").setText(String.valueOf(wf.getMinDaysInSystemLog()));
	    	}
		    if (wf.getMinCountInSystemLog() != 10000) {
	    		wfElement.addElement("MinCountInSystemLog").setText(String.valueOf(wf.getMinCountInSystemLog()));
	    	}

		    //store the thread limit
		    if (wf.getThreadLimit() > 0)
		    {
		    	wfElement.addElement("ThreadLimit").setText(String.valueOf(wf.getThreadLimit()));
		    }

		    if (wf.isPrivileged())
		    {
		    	wfElement.addElement("Privileged").setText(String.valueOf(wf.isPrivileged()));
		    }
		    if (wf.isMemoryUsageRestricted())
		    {
		    	wfElement.addElement("MemoryUsageRestricted").setText(String.valueOf(wf.isMemoryUsageRestricted()));
		    }
		    // Defaults are 50 for memory usage and 1800 for its timeout; only other values are
		    // written.
		    if (wf.getMemoryUsage() !=  50)
		    {
		    	wfElement.addElement("MemoryUsage").setText(String.valueOf(wf.getMemoryUsage()));
		    }
		    if (wf.getMemoryUsageTimeout() != 1800)
		    {
		    	wfElement.addElement("MemoryUsageTimeout").setText(String.valueOf(wf.getMemoryUsageTimeout()));
		    }
		    if (wf.isWithProtectedAreas())
		    {
		    	wfElement.addElement("ProtectedAreas").setText(String.valueOf(wf.isWithProtectedAreas()));
		    }

		    // Roles, properties and metadata follow the scalar settings and precede the module
		    // elements.
		    serializePortalProcessRoles(wfElement, wf.getPortalProcessRoles());
		    serializeProperties(wfElement, wf);
		    serializeMetadata(wfElement, wf);

	    	// Each module becomes a WorkflowModule child of the workflow element.
	    	for (I_WorkflowModule wfModule : wf.getModules())
	    	{
			    Element wfModuleElement = wfElement.addElement("WorkflowModule");
			    wfModuleElement.addAttribute("moduleType", wfModule.getType());
			    if (!"head".equals(wfModule.getVersion())) {
				    wfModuleElement.addAttribute("version", wfModule.getVersion());
			    }
			    if (wfModule.isTagged())
			    {
			    	wfModuleElement.addAttribute("tag", wfModule.getTag());
			    }
				// ModuleId is always written, even when empty, whereas ModuleName is skipped when
				// null or empty.
				wfModuleElement.addElement("ModuleId").setText(wfModule.getId());
				addElement(wfModuleElement, "ModuleName", wfModule.getName());
				serializeNames("ModuleNames", wfModuleElement, wfModule);
				// Non-technical modules get their comments; technical modules get an IsActive
				// "false" element instead, and only when inactive.
				if (!wfModule.getType().equals("technical"))
				{
					addElement(wfModuleElement, "Comment", wfModule.getComment());
					serializeComments(wfModuleElement, wfModule);
				}
				else if (!wfModule.isActive())
				{
					wfModuleElement.addElement("IsActive").setText("false");
				}
				if (wfModule.getEndLoop() != null)
				{
					wfModuleElement.addElement("EndLoopId").setText(wfModule.getEndLoop().getId());
				}
				if (wfModule.getMetaInfo() != null)
				{
					wfModuleElement.addElement("MetaInfo").setText(wfModule.getMetaInfo());
				}
                serializeProperties(wfModuleElement, wfModule);
				serializeDrawObject(wfModuleElement, wfModule);
				serializeMetadata(wfModuleElement, wfModule);

				// Records whether DataAssignments were written so the system-properties block
				// below can log an error when both forms are present.
				boolean hasAssignments = false;
				//create data assignment element
				if (wf.getType().equals("technical"))
				{
					I_Assignments assignments = wfModule.getDataAssignments();
					if (!assignments.isEmpty())
					{
						hasAssignments = true;
						Element assignmentsElement =  assignments.asDom4JElement();
						wfModuleElement.add(assignmentsElement);
						Tracer.debug("writing assignments elements:" + assignments);
					}

					if (wfModule instanceof ScopeWorkflowModule && ((ScopeWorkflowModule)wfModule).hasVariableDefinitions())
					{
						//write localvariable definitions
						wfModuleElement.add(((ScopeWorkflowModule)wfModule).getVariableDefinitions().asDom4JElement());
					}

				}

				// system properties
				if (wf.getType().equals("technical"))
				{
					// Built detached and attached only if the mapping is non-empty, so a module
					// with no mappings gets no SystemProperties element.
					Element systemProp = getElement("SystemProperties", null);
					Map<String,I_WorkflowSystemPropertyMapping> propMap = wfModule.getSystemPropertiesMapping();
					if (propMap.size() > 0 && hasAssignments)
					{
						Tracer.error("Both DataAssignments and the old SystemProperties are set in the workflow!");
					}
					for (Map.Entry<String, I_WorkflowSystemPropertyMapping> entry : propMap.entrySet()) {
						// The namespace mapping entry is skipped here and written separately
						// below, so it always comes after the ordinary properties.
						if (entry.getKey().equals("is_system_namespacesMap")) {
							continue;
						}
						Element property = getElement("Property", null);
						property.addAttribute("name", entry.getKey());
						Element value = getElement("Value", entry.getValue().getValue());
						value.addAttribute("type", entry.getValue().getType());
						// The rem attribute is always present, as either "true" or "false".
						if (entry.getValue().isRemoveVariable())
						{
							value.addAttribute("rem", "true");
						}
						else
						{
							value.addAttribute("rem", "false");
						}
						property.add(value);
						// Each Property holds a typed Value followed by a Variable naming the
						// system property; a null value or name gives an empty element.
						Element variable = getElement("Variable", entry.getValue().getSystemPropertyName());
						property.add(variable);
						systemProp.add(property);
					}
					I_WorkflowSystemPropertyMapping ns = propMap.get("is_system_namespacesMap");
					if (ns != null) {
						Element property = getElement("Property", null);
						property.addAttribute("name", "is_system_namespacesMap");
						Map<String, String> namespaces = ns.getNamespaces();
						// With a null namespace map the namespace Property is dropped, yet if it
						// was the map's only entry the size check below still attaches an empty
						// SystemProperties element.
						if (namespaces != null) {
							for (Map.Entry<String,String> nsEntry : namespaces.entrySet()) {
								Element value = getElement("Namespace", nsEntry.getValue());
								value.addAttribute("prefix", nsEntry.getKey());
								property.add(value);
							}
							systemProp.add(property);
						}
					}

					// The size check counts every entry of the map, including the namespace entry.
					if (propMap.size() != 0)
					{
						wfModuleElement.add(systemProp);
					}
				}

				// stand-by and error transitions of the module
				if (wfModule.getStandByTransition() != null)
				{
					// Stand-by and error connections carry only the target id, a fixed type and
					// draw data, with no ConnectionId, names or comments.
					Element wftElement = wfModuleElement.addElement("Connection");
					wftElement.addAttribute("moduleOutId", wfModule.getStandByTransition().getTarget().getId());
					wftElement.addAttribute("type", "technicalStandBy");
					serializeDrawObject(wftElement, wfModule.getStandByTransition());
				}
				if (wfModule.getErrorTransition() != null)
				{
					Element wftElement = wfModuleElement.addElement("Connection");
					wftElement.addAttribute("moduleOutId", wfModule.getErrorTransition().getTarget().getId());
					wftElement.addAttribute("type", "technicalError");
					serializeDrawObject(wftElement, wfModule.getErrorTransition());
				}
				//normal Transitions
				for (I_WorkflowTransition wft : wfModule.getOutTransitions())
				{
					// Transitions without a target are skipped and leave no Connection element.
					if (wft.getTarget() == null)
					{
						continue;
					}
				    // Ordinary connections record their type, target module id and scope child id
				    // as attributes, then id, name, comments, draw data, metadata and properties
				    // as children.
				    Element wftElement = wfModuleElement.addElement("Connection");
				    wftElement.addAttribute("type", wft.getType());
				    wftElement.addAttribute("moduleOutId", wft.getTarget().getId());
				    wftElement.addAttribute("scopeChildId", wft.getScopeChildId());
				    addElement(wftElement, "ConnectionId", wft.getId());
				    addElement(wftElement, "ConnectionName", wft.getName());
				    serializeNames("ConnectionNames", wftElement, wft);
				    addElement(wftElement, "Comment", wft.getComment());
				    serializeComments(wftElement, wft);
				    serializeDrawObject(wftElement, wft);
				    serializeMetadata(wftElement, wft);
					serializeProperties(wftElement, wft);
				}
				if (wfModule.getParent() != null)
				{
					// The parent is referenced only by its module id.
					wfModuleElement.addElement("ParentModule").addAttribute("moduleId", wfModule.getParent().getId());
				}
				// Each workflow link records the linked workflow's name and type plus its watch
				// points.
				if (wfModule.hasWorkflowLinks())
				{
					for (I_WorkflowLink wfLink : wfModule.getWorkflowLinks())
					{
						Element wfLinkElement = wfModuleElement.addElement("WorkflowLink");
						wfLinkElement.addElement("WorkflowLinkId").setText(wfLink.getId());
						addElement(wfLinkElement, "WorkflowName", wfLink.getWorkflowName());
						addElement(wfLinkElement, "WorkflowType", wfLink.getWorkflowType());
						addElement(wfLinkElement, "Comment", wfLink.getComment());
						serializeComments(wfLinkElement, wfLink);

						if (wfLink.hasWatchPoints())
						{
							for (I_WorkflowWatchPoint wfWP : wfLink.getWatchPoints())
							{
								// Watch points missing either end are dropped without notice.
								if(wfWP.getFrom() != null && wfWP.getTo() != null)
								{
									Element wfWPElement = wfLinkElement.addElement("WorkflowWatchPoint");
									wfWPElement.addElement("WorkflowWatchPointId").setText(wfWP.getId());
									wfWPElement.addElement("From").setText(wfWP.getFrom());
									wfWPElement.addElement("To").setText(wfWP.getTo());
								}
							}
						}
					}
				}
	    	}
            // Start points without a target are skipped; a missing source is written as From "0".
            for (I_WorkflowTransition trans : wf.getDebugStartPoints())
            {
            	if (trans.getTarget() == null)
				{
					continue;
				}
                Element pointElement = wfElement.addElement("StartPoint");
                if (trans.getSource() == null)
                {
                	pointElement.addAttribute("From", "0");
                }
                else
                {
                 	pointElement.addAttribute("From", trans.getSource().getId());
                }
                pointElement.addAttribute("To", trans.getTarget().getId());
            }
            // Watch points always write the source id; a missing target is written as To "0".
            for (I_WorkflowTransition trans : wf.getDebugWatchPoints())
            {
                Element pointElement = wfElement.addElement("WatchPoint");
                pointElement.addAttribute("From", trans.getSource().getId());
                if (trans.getTarget() == null)
                {
                    pointElement.addAttribute("To", "0");
                }
                else
                {
                    pointElement.addAttribute("To", trans.getTarget().getId());
                }
            }
            // Break points follow the same From/To encoding as watch points and may add a
            // condition.
            for (I_WorkflowTransition trans : wf.getDebugBreakPoints())
            {
                Element pointElement = wfElement.addElement("BreakPoint");
                pointElement.addAttribute("From", trans.getSource().getId());
                if (trans.getTarget() == null)
                {
                    pointElement.addAttribute("To", "0");
                }
                else
                {
                    pointElement.addAttribute("To", trans.getTarget().getId());
                }

                // have a break point condition ?
                if (trans.hasBreakPointCondition())
                {
                    pointElement.addAttribute("Condition", trans.getBreakPointCondition());
                    // get namespaces
                    if (trans instanceof DefaultWorkflowTransition)
                    {
                        Map<String, String> namespaces = ((DefaultWorkflowTransition)trans).getBreakPointConditionNamespaces();

                        // The namespace map is wrapped in a property handler under the key
                        // "namespacesMap" so it serializes in the same property format used
                        // elsewhere.
                        IBISPropertyHandler handler = new IBISPropertyHandler();
                        handler.setProperty(MapProperty.valueOf("namespacesMap", namespaces));
                        // The root is detached from the handler's document first, because a dom4j
                        // element can only have one parent.
                        pointElement.add(handler.getDocument().getRootElement().detach());
                    }
                }
            }
            // Schemas are written for both technical and constraintsdiagram workflows; the
            // sections below only for technical ones.
            if (wf.isOfType("technical", "constraintsdiagram"))
            {
            	//write schemas Elements
            	WorkflowSchemas schemas = wf.getSchemas();
            	if (schemas != null)
            	{
            		wfElement.add(schemas.asDom4JElement());
            	}
            }
            if (wf.isOfType("technical"))
            {
            	//write variable definitions Elements
            	WorkflowVariableDefinitions var = wf.getVariableDefinitions();
            	// Builds a filtered copy of the definitions: local variables are copied as they
            	// are, global variables only when some module of this workflow uses them by name.
            	WorkflowVariableDefinitions variables = new WorkflowVariableDefinitions();
            	variables.setRequireVariableFiltering(var.isRequireVariableFiltering());
            	variables.ensureModuleVariableInfosAreLoaded();
            	for(VariableDefinition variable:var)
            	{
            		if(variable.isGlobalVariable())
            		{
            			// The break after the first module using the variable ensures each global
            			// variable is added at most once.
            			for (I_WorkflowModule module : wf.getModules())
            			{
            				//test if gv is used in wf module
            				if(module.getUsedVariableNames().size() > 0 &&
            						module.getUsedVariableNames().contains(variable.getName()))
            				{
            					WorkflowVariableDefinition gvDef = (WorkflowVariableDefinition) variable;
            					WorkflowVariableDefinition newGdef = gvDef;
            					// newGdef is the same object as the workflow's definition, so its
            					// used-in-module names are cleared and then refilled from the
            					// global registry's entry of the same name.
            					newGdef.setUsedInModuleEmpty();
            					gvDef = (WorkflowVariableDefinition)GlobalVariableUtil.getGlobalVariableDefinitions().getVariableDefinition(gvDef.getName()) ;
            					HashSet<String> usedWFName = gvDef.getUsedInModulesNames();

            					// Matching is by substring: for workflow "Order", registry names
            					// "Order.M1" and "OrderArchive.M3" both match while "Billing.M2"
            					// does not.
            					for(String wrkFlowName: usedWFName){
            						   if (wrkFlowName.contains(wf.getName()))
            						   {
                							newGdef.setUsedInModulesNames(wrkFlowName);
            						   }
            					}
            					variables.put(newGdef);
            					break;
            				}
            			}
            		}
            		else
            		{
            			variables.put(variable);
            		}
            	}
            	if (variables != null)
            	{
            		wfElement.add(variables.asDom4JElement());
            	}
            	//write WSDL definitions Elements
            	WorkflowWSDLs wsdls = wf.getWsdls();
            	// WSDLs, partner links and correlation sets are each written only when present and
            	// non-empty.
            	if ((wsdls != null) && (!wsdls.isEmpty()))
            	{
            		wfElement.add(wsdls.asDom4JElement());
            	}
            	WorkflowPartnerLinks partnerLinks = wf.getPartnerLinks();
            	if ((partnerLinks != null) && (!partnerLinks.isEmpty()))
            	{
            		wfElement.add(partnerLinks.asDom4JElement());
            	}
            	CorrelationSets correlationSets = wf.getCorrelationSets();
            	if ((correlationSets != null) && (!correlationSets.isEmpty()))
            	{
            		wfElement.add(correlationSets.asDom4JElement());
            	}
            }

            // Each test case contributes its own element under a single TestCases element.
            if (wf.hasTestCaseInfos())
            {
    	    	Element testCasesElement = wfElement.addElement("TestCases");
            	for (TestCaseInfo testCaseInfo : wf.getTestCaseInfos())
            	{
            		testCasesElement.add(testCaseInfo.asElement());
            	}
            }

            // Protection applies to the whole workflow element built so far, including modules,
            // connections and test cases.
            if (wf.isProtected())
            {
            	// encryption works on the W3C DOM, so convert there and back
            	try
            	{
					org.w3c.dom.Element e = XmlW3CUtil.convertFrom(wfElement, true);
					// The cipher refuses an element without a parent, so the detached copy
					// becomes its document's root first.
					XmlW3CUtil.replaceRootElement(e.getOwnerDocument(), e);
					WorkflowSecurityUtil.encryptWorkflow(e);
					wfElement = XmlW3CUtil.convertToDOM4j(e, true);
				}
				catch (Throwable t)
				{
					Tracer.error("Unable to store protected workflow '" + wf.getName() + "' in XML", t);
					// The failure is rethrown unchecked; write turns it into a VelnonexException.
					throw new RuntimeException("Unable to store protected workflow '" + wf.getName() + "' in XML", t);
				}
            }

            // Attaching happens last so that the possibly encrypted element is the one stored in
            // the group.
            wfGroupElement.add(wfElement);
	    	}
	    }
	}

    /**
     * Writes nothing for a null or empty list; otherwise each role becomes a RoleName child.
     */
    private static void serializePortalProcessRoles(Element targetElement, List<String> portalProcessRoles)
    {
    	if (portalProcessRoles != null && !portalProcessRoles.isEmpty())
    	{
    		Element processRolesElement = targetElement.addElement("PortalProcessRoles");
    		for (String portalProcessRole : portalProcessRoles)
    		{
    			processRolesElement.addElement("RoleName").setText(portalProcessRole);
    		}
    	}
    }

    /**
     * Only the additional-language names are written, under the given tag such as ModuleNames; the
     * primary name is written separately by the caller.
     */
    private static void serializeNames(String elementName, Element targetElement, I_BaseObject sourceObject)
    {
    	if (sourceObject.getTranslatableName().hasAdditionalLanguages())
    	{
    		IBISPropertyHandler ph = new IBISPropertyHandler(sourceObject.getTranslatableName().getAdditionalLanguagesAsMapProperty());
    		ph.setRootTagName(elementName);
    		targetElement.add(ph.getDocument().getRootElement());
    	}
    }

    /**
     * Same scheme as serializeNames, with the fixed tag "Comments" for additional-language
     * comments.
     */
    private static void serializeComments(Element targetElement, I_BaseObject sourceObject)
    {
    	if (sourceObject.getTranslatableComment().hasAdditionalLanguages())
    	{
    		IBISPropertyHandler ph = new IBISPropertyHandler(sourceObject.getTranslatableComment().getAdditionalLanguagesAsMapProperty());
    		ph.setRootTagName("Comments");
    		targetElement.add(ph.getDocument().getRootElement());
    	}
    }

    /**
     * Attaches the root element of the object's property document directly when the object reports
     * having properties.
     */
    private static void serializeProperties(Element targetElement, I_BaseObject sourceObject)
    {
    	if (sourceObject.hasProperties())
    	{
    		targetElement.add(sourceObject.getProperties().getDocument().getRootElement());
    	}
    }

    /**
     * Works like serializeProperties, but for the object's metadata document.
     */
    private static void serializeMetadata(Element targetElement, I_BaseObject sourceObject)
    {
    	if (sourceObject.hasMetadata())
    	{
    		targetElement.add(sourceObject.getMetadata().getDocument().getRootElement());
    	}
    }

    /**
     * Any exception from style serialization is swallowed, so the module or connection is still
     * written, just without style information.
     */
    private static void serializeDrawObject(Element targetElement, I_WorkflowDrawObject wfObject)
    {
        StyleSheet style = wfObject.getStyleSheet();
        try
        {
            targetElement.add(WorkflowUtils.serializeStyleSheet(style));
        }
        catch (Exception x)
        {
        	//ok, did not save style info
        }
    }

}
