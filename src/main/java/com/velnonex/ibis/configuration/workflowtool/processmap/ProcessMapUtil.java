/*
 * Collects, for a named workflow, every module of every process map that links to it, and turns
 * those results into diagram elements. The public getProcessMapLinks scans the user, user-group
 * and super-group workflow sources into one Hashtable. List keys are either a watch point's target
 * module id or, for links without watch points, the process map's name. processProcessMapLinkData
 * reads that table to attach LinkData to resource link elements on a compound element. addElements
 * reads it to add workflow link data for the name-keyed entries. addLinkedElements places an
 * element with its workflow link into a model.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowModuleSelector;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ProcessMapUtil
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessMapUtil.class);

	/**
	 * @param workflowName
	 * @param selector
	 * @param type
	 */
	public static Hashtable<String, ArrayList<LinkData>> getProcessMapLinks(
			String workflowName, I_WorkflowModuleSelector selector, String type) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getLinks(workflowName=" + workflowName + ")");

		// One table gathers results from all three sources, so list keys and overwrite rules are
		// shared between them.
		Hashtable<String, ArrayList<LinkData>> processMapLinksResult = new Hashtable<String, ArrayList<LinkData>>();
		
		// Module-id lists append across the three sources. A process map name seen in a later
		// source replaces the list stored by an earlier one.
		getProcessMapLinks(workflowName, ServerWorkflows.getInstance().getUserWorkflows(), processMapLinksResult, selector, type);
		getProcessMapLinks(workflowName, ServerWorkflows.getInstance().getUserGroupWorkflows(), processMapLinksResult, selector, type);
		getProcessMapLinks(workflowName, ServerWorkflows.getInstance().getUserSuperGroupWorkflows(), processMapLinksResult, selector, type);
		return processMapLinksResult;
	}

	/**
	 * @param workflowName
	 * @param wfs
	 * @param processMapLinksResult
	 */
	private static void getProcessMapLinks(String workflowName, I_Workflows wfs,
			Hashtable<String, ArrayList<LinkData>> processMapLinksResult, I_WorkflowModuleSelector selector, String type) {
		// A missing source adds nothing.
		if (wfs != null) {
			// Only workflows of the given type are scanned.
			Collection<I_Workflow> processMaps = wfs.getWorkflows(WorkflowSelectorFactory.onlyOfType(type));
			getProcessMapLinks(workflowName, processMaps, processMapLinksResult, selector);
		}
	}

	/**
	 * @param workflowName
	 * @param processMaps
	 * @param processMapLinksResult
	 * @param selector
	 */
	public static void getProcessMapLinks(String workflowName,
			Collection<I_Workflow> processMaps,
			Hashtable<String, ArrayList<LinkData>> processMapLinksResult, I_WorkflowModuleSelector selector) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getLinks"
					+ "(workflowName="
					+ workflowName
					+ ", processMaps=..., links=...)");
		// A null collection leaves the result table unchanged.
		if (processMaps != null) {
			for (I_Workflow processMap : processMaps) {
				// The selector decides which modules are considered. Null or empty module
				// collections are skipped.
				Collection<I_WorkflowModule> modules = processMap.getModules(selector);
				if (modules != null && !modules.isEmpty()) {
					for (I_WorkflowModule m : modules) {
						if (m.getWorkflowLinks() != null) {
							for (I_WorkflowLink workflowLink : m
									.getWorkflowLinks()) {
								// Only links that point at the requested workflow name add
								// entries.
								if (workflowLink.getWorkflowName().equals(
										workflowName)) {
									ArrayList<LinkData> values = new ArrayList<LinkData>();
									if (workflowLink.getWatchPoints() != null) {
										for (I_WorkflowWatchPoint workflowLinkWatchPoint : workflowLink.getWatchPoints()) {												
												// A new LinkData is made for each watch point. It
												// records the process map and module, while the
												// watch point only supplies the key.
												LinkData processMaplinkData = new LinkData(false,processMap,m);
												String moduleId = workflowLinkWatchPoint.getTo();
												// Appends when a list already exists for the target
												// module and otherwise starts one. For example, two
												// watch points both targeting module "42" leave a
												// two-element list under "42".
												if (processMapLinksResult != null && 
														processMapLinksResult.size()>0 && 
														processMapLinksResult.get(moduleId) != null) {
													values = processMapLinksResult.get(moduleId);
													values.add(processMaplinkData);
													processMapLinksResult.put(moduleId, values);
												} else {
													// each target module gets its own list
													values = new ArrayList<LinkData>();
													values.add(processMaplinkData);
													processMapLinksResult.put(moduleId, values);
												}												
										}
									}
									else {
										// A link without watch points is keyed by the process
										// map's name instead of a module id.
										LinkData processMaplinkData = new LinkData(false,processMap,m);
										ArrayList<LinkData> linkDatas = new ArrayList<LinkData>();
										linkDatas.add(processMaplinkData);
										// put replaces any list already under this name, so only
										// the last such link per map name survives.
										processMapLinksResult.put(processMap.getName(), linkDatas);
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
	 * @param m
	 * @param processMapLinks
	 * @param drawElement
	 * @param drawModel
	 * @param added
	 */
	public static void processProcessMapLinkData(I_WorkflowModule m,
			Hashtable<String, ArrayList<LinkData>> processMapLinks,
			DrawElement drawElement, DrawModel drawModel,
			Hashtable<String, ArrayList<LinkData>> added) {
		// Only compound elements can hold the anchored resource link children this method adds to.
		if (drawElement instanceof CompoundDrawElement) {
			String drawElementId = drawElement.getDrawElementValue().getId();
			// The presence check uses the element's value id, but the list is read under the
			// module's id. Each LinkData in that list is then handled in turn.
			if (processMapLinks.get(drawElementId) != null) {
				ArrayList<LinkData> linkDataList = processMapLinks.get(m.getId());
				for (int i=0;i < linkDataList.size();i++) {
					LinkData linkData = linkDataList.get(i);
					// Children are read again for each LinkData.
					ArrayList<AnchoredDrawElement> anchoredChilds = ((CompoundDrawElement)drawElement).getAnchoredChildren()
							.getAllChildren();
					boolean createNewResourceLink = true;
					//If a resource link already exists in this server process, not need to create another one
					if (anchoredChilds != null) {
						// The LinkData is added to every ResourceLink child found, not only the
						// first one.
						for (DrawElement drawElem : anchoredChilds) {
							if (drawElem instanceof ResourceLink){
								ResourceLinkValue resourceLinkValue = (ResourceLinkValue)drawElem.getDrawElementValue();
								resourceLinkValue.getPoolLinksContainer().addLinkData(linkData);
								createNewResourceLink = false;
							}
						}						
					}
					
					// If no ResourceLink child was found, a new one of resource type "processmap"
					// is anchored to drawElement and added to the model.
					if (createNewResourceLink){
						ResourceLinkValue resourceLinkValue = new ResourceLinkValue();
						resourceLinkValue.setResourceType("processmap");
						resourceLinkValue.getPoolLinksContainer().addLinkData(linkData);
						resourceLinkValue.setName(new TranslatableText("ResourceLink")); //$NON-NLS-1$
						ResourceLink resourceLink = new ResourceLink(drawElement);
						resourceLink.setDrawElementValue(resourceLinkValue);
						drawModel.add(resourceLink);
						// Records the module's whole list in added, keyed by module id.
						added.put(m.getId(), processMapLinks.get(m.getId()));
					}						
				}
			}
		}
	}

	/**
	 * Sets the drawElementValue to the drawElements and creates a WorkflowLink
	 * @param drawElements
	 * @param drawModel
	 * @param drawElementValue
	 */
	public static void addLinkedElements(DrawElement drawElements,DrawModel drawModel,DrawElementValue drawElementValue)
	{
		// The value is set before the WorkflowLink is built around the element, and the link is
		// added to the model ahead of the element.
		drawElements.setDrawElementValue(drawElementValue);
		WorkflowLink wfLink = new WorkflowLink(drawElements);
		drawModel.add(wfLink);
		drawModel.add(drawElements);
	}

	/**
	 * @param drawElements
	 * @param processMapLinks
	 * @param workflowType
	 */
	public static void addElements(DrawElement drawElements,Hashtable<String, ArrayList<LinkData>> processMapLinks,String workflowType)
	{
		// Entries whose list is null are skipped.
		Iterator processMapLinksIterator = processMapLinks.entrySet().iterator();
		//Iterator values
		while (processMapLinksIterator.hasNext()){
			Map.Entry entry = (Map.Entry)processMapLinksIterator.next();
			String name = (String)entry.getKey();
			if (entry.getValue() != null){
				try{
					//Only process map names and server process names works with this.
					Integer.parseInt(name);
				}
				catch(NumberFormatException nfe){
					// Only the first LinkData in each list is used, for its target module id.
					LinkData linkData = ((ArrayList<LinkData>)entry.getValue()).get(0);
					// The element's value must implement LinkDataSupport, or the cast on the next
					// line throws ClassCastException.
					LinkData workflowLinkData = new LinkData(false,workflowType,name,linkData.getTargetModuleId());
					((LinkDataSupport)drawElements.getDrawElementValue()).getLinkDataContainer().addLinkData(workflowLinkData);
				}
			}
		}
	}
}
