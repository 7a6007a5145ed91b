package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Tracks and prunes links between workflow diagrams. The public methods are synchronized so the
 * three hashtables change together.
 */
public class IBISWorkflowEngineLinks {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);
	
	/** Workflow engine instance */
	private final IBISWorkflowEngine myEngine;
	
	
	/**
	 * Reverse index of myBPDListForTWFLinks: maps a twf name to the names of the bpds linking to
	 * it.
	 */
	private Hashtable<String, Set<String>> myTWFListForBPDLinks = new Hashtable<String, Set<String>>();
	
	
	/** contains a mapping of bpd & linked twf names - based on bpd name as key<br>
	 *  used for change detection */
	private final Hashtable<String, Set<String> > myBPDListForTWFLinks = new Hashtable<String, Set<String> >();
	
	/** contains a mapping of bpd & linked twfs<details> - based on bpd name as key<br>
	 *  used for change detection */
	private final Hashtable<String, Vector<DiagramTWFLinkDetails> > myBPDListForTWFLinksWithDetails = new Hashtable<String, Vector<DiagramTWFLinkDetails> >();

	
	
	/**
	 * Removes links of other workflows that point to no longer existing modules of the given workflow.
	 * @return A set of all workflows whose links to the given workflow were broken and removed.
	 * @param workflowData
	 * @param loginUser
	 */
	public synchronized Set<WorkflowData> getAffectedSourceWF(WorkflowData workflowData, String loginUser) {
		final WorkflowName 		currentPMName     	= workflowData.getWorkflowNameObject();
		final Set<String>  		pmNames 			= new HashSet <String>();
		final Set<WorkflowData> affactedWFList		= new HashSet <WorkflowData>();		
		
		if (null == pmNames) { return null; }
		
		// Which workflows count as possible link sources depends on the edited type:
		if (workflowData.getWorkflowType().equalsIgnoreCase("processmap")) {		
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("processmap")) {
					if(!wData.getWorkflowNameObject().getName().equals(currentPMName.getName())){
						pmNames.add(wData.getWorkflowNameObject().getName());
					}
				}
			}
		}
		
		if (workflowData.getWorkflowType().equalsIgnoreCase("bpd")) {		
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				// Because && binds tighter than ||, this reads as (processmap and not this
				// workflow) or (bpd and not this workflow).
				if((wData.getWorkflowType().equalsIgnoreCase("processmap")) && (!wData.getWorkflowNameObject().getName().equals(currentPMName.getName())) || (wData.getWorkflowType().equalsIgnoreCase("bpd")) && (!wData.getWorkflowNameObject().getName().equals(currentPMName.getName()))){
						pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}
		}
		
		if (workflowData.getWorkflowType().equalsIgnoreCase("organigram")) {		
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if((wData.getWorkflowType().equalsIgnoreCase("bpd")) || (wData.getWorkflowType().equalsIgnoreCase("processmap")) || ((wData.getWorkflowType().equalsIgnoreCase("organigram")) && (!wData.getWorkflowNameObject().getName().equals(currentPMName.getName()))) || (wData.getWorkflowType().equalsIgnoreCase("systemdiagram"))){
						pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}
		}

		
		
		
		if (workflowData.getWorkflowType().equalsIgnoreCase("constraintsdiagram")) {	
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("bpd")){
					pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}				
		}
		
		if (workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram")) {	
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("bpd")){
					pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}				
		}
		
		
		// bpd, constraintsdiagram, organigram and systemdiagram also take every soamap. The
		// HashSet keeps each name once, even when several branches add it.
		if(((workflowData.getWorkflowType().equalsIgnoreCase("bpd") || (workflowData.getWorkflowType().equalsIgnoreCase("constraintsdiagram")) || (workflowData.getWorkflowType().equalsIgnoreCase("organigram")) || (workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram"))))){
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("soamap")){
					pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}				
		}
		

		
		
		Vector<WorkflowModuleData> listOfModules = workflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLinkChanges(wfName=" + currentPMName.getName() + ", moduleList.size = " + listOfModules.size() + ")");
		}
		
		for (String sourcePMName : pmNames) {
			
			// The returned data is used without a null check, so every collected name must resolve
			// in the registry's engine.
			WorkflowData sourceWorkflowData = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(sourcePMName);
			Vector<WorkflowModuleData> moduleDetails = sourceWorkflowData.getModuleList(); 
			
			for (WorkflowModuleData moduleData : moduleDetails) {
				Vector<DefaultWorkflowLink> linkList = moduleData.getWorkflowLinkList();
				Vector<DefaultWorkflowLink> brokenLinks = new Vector<DefaultWorkflowLink>();
				for (DefaultWorkflowLink dfwl : linkList) {
					if (dfwl.getWorkflowName().equals(currentPMName.getName())) {
						Collection<I_WorkflowWatchPoint>workflowLinkWatchPointList = dfwl.getWatchPoints();
						//create new List for WorkflowWatchPoint Entry
						Collection<I_WorkflowWatchPoint> newWorkFlowWatchPoints = new ArrayList<I_WorkflowWatchPoint>();
						if (workflowLinkWatchPointList != null) {
							for (I_WorkflowWatchPoint wpt : workflowLinkWatchPointList) {
								String moduleID =wpt.getTo();
								boolean checkAvailibility = false;
								// A watch point survives only if its getTo equals a module id of
								// the edited workflow, compared case sensitively. Example: with
								// modules {A,B}, watch points to A and C leave only A.
								for (WorkflowModuleData wfmd : listOfModules){
									if (wfmd.getModuleId().equals(moduleID)){
										checkAvailibility = true;
									}
								}
								if (checkAvailibility) {
									newWorkFlowWatchPoints.add(wpt);
								}
							}
							// Survivors are collected first and applied afterwards, so the
							// collection being iterated is never modified inside its own loop.
							workflowLinkWatchPointList.retainAll(newWorkFlowWatchPoints);
							// A link left with no watch points is removed and its workflow is
							// reported. A link whose watch-point collection is null is left as is
							// and not reported.
							if (workflowLinkWatchPointList.size() == 0) {
								brokenLinks.add(dfwl);
								affactedWFList.add(sourceWorkflowData);
							}
						}
					}
				}
				// Removal happens after the loop for the same reason as above.
				linkList.removeAll(brokenLinks);
			}
		}
		return affactedWFList;
	}
	
	
	/**
	 * @param workflowData
	 * @param loginUser
	 */
	public synchronized Set<WorkflowData> checkLinkChangesInBPDFromEL(WorkflowData workflowData, String loginUser) {		
		// For a technical workflow, prunes soamap links to it. A watch point survives only if its
		// getFrom module still exists and that module's out ids contain its getTo. For any other
		// type the returned set is empty.
		final WorkflowName 		currentWorkflowName     	= workflowData.getWorkflowNameObject();
		final Set<String>  		sourceWorkFlowNames 			= new HashSet <String>();
		final Set<WorkflowData> affactedWFList		= new HashSet <WorkflowData>();		
		
		if (null == sourceWorkFlowNames) { return null; }
		
		if(workflowData.getWorkflowType().equalsIgnoreCase("technical")){
				for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
					if(wData.getWorkflowType().equalsIgnoreCase("soamap")){
						sourceWorkFlowNames.add(wData.getWorkflowNameObject().getName());
					}
				}								
		}
		Vector<WorkflowModuleData> listOfModules = workflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLinkChanges(wfName=" + currentWorkflowName.getName() + ", moduleList.size = " + listOfModules.size() + ")");
		}
		for (String sourceWorkflowName : sourceWorkFlowNames) {
			WorkflowData sourceWorkflowData = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(sourceWorkflowName);
			Vector<WorkflowModuleData> moduleDetails = sourceWorkflowData.getModuleList(); 
			for (WorkflowModuleData moduleData : moduleDetails) {
				Vector<DefaultWorkflowLink> linkList = moduleData.getWorkflowLinkList();
				Vector<DefaultWorkflowLink> brokenLinks = new Vector<DefaultWorkflowLink>();
				for (DefaultWorkflowLink dfwl : linkList) {
					if (dfwl.getWorkflowName().equals(currentWorkflowName.getName())) {
						Collection<I_WorkflowWatchPoint>workflowLinkWatchPointList = dfwl.getWatchPoints();
						//create new List for WorkflowWatchPoint Entry
						Collection<I_WorkflowWatchPoint> newWorkFlowWatchPoints = new ArrayList<I_WorkflowWatchPoint>();
						if (workflowLinkWatchPointList != null) {
							for (I_WorkflowWatchPoint wpt : workflowLinkWatchPointList) {
								String moduleID =wpt.getTo();
								String frommoduleID =wpt.getFrom();
								
								ArrayList<String> moduleIDS = new ArrayList<String>();
								boolean checkAvailibility = false;
								for (WorkflowModuleData wfmd : listOfModules){
									moduleIDS.add(wfmd.getModuleId());
									// The module id is compared ignoring case here, unlike
									// getAffectedSourceWF. The out-id key lookup stays case
									// sensitive. Example: a watch point from M1 to T2 is kept only
									// if module m1 or M1 exists and has the key T2 in
									// getModuleOutIds.
									if (wfmd.getModuleId().equalsIgnoreCase(frommoduleID)){
										Hashtable<String, I_WorkflowTransition> moduleOutputIds = wfmd.getModuleOutIds();
										if (moduleOutputIds.get(moduleID)!=null){
											checkAvailibility = true;
										}										
									}
								}									
								if (checkAvailibility) {
									newWorkFlowWatchPoints.add(wpt);
								}
							}
							workflowLinkWatchPointList.retainAll(newWorkFlowWatchPoints);
							if (workflowLinkWatchPointList.size() == 0) {
								brokenLinks.add(dfwl);
								affactedWFList.add(sourceWorkflowData);
							}
						}
					}
						
					
				}
				linkList.removeAll(brokenLinks);
			}
		}
		return affactedWFList;
	}

	
	/**
	 * Keeps the forward and reverse maps in step. The bpd is dropped from each linked twf's set,
	 * and a twf key goes once its set is empty. Then the bpd leaves both forward maps. An unknown
	 * bpd is a no-op. Every listed twf must have an entry in myTWFListForBPDLinks.
	 */
	private void removeBPDFromBPDListForTWFLinks(WorkflowName bpdName) {
		if (myBPDListForTWFLinks.containsKey(bpdName.getName())) {
			Set<String> twfNames = myBPDListForTWFLinks.get(bpdName.getName());
			for (String twfName : twfNames) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Delete twfLink=" + twfName);
				}

				Set<String> bpdNames = myTWFListForBPDLinks.get(twfName);
				bpdNames.remove(bpdName.getName());
				if (bpdNames.isEmpty()) {
					myTWFListForBPDLinks.remove(twfName);
				} else {
					myTWFListForBPDLinks.put(twfName, bpdNames);
				}
			}

			myBPDListForTWFLinks.remove(bpdName.getName());
			myBPDListForTWFLinksWithDetails.remove(bpdName.getName());
		}
	}
	
	/**
	 * For each bpd linking to this twf, checks each recorded input/output pair against the twf's
	 * current modules and reports vanished transitions into changedLinkedTwfs. Returns at once if
	 * no bpd links to this twf. deleteFlag is only traced.
	 */
	public synchronized void checkLinkChangesInTWF(WorkflowData workflowData, boolean deleteFlag, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser) {
		WorkflowName twfName = workflowData.getWorkflowNameObject();
		Set<String> bpdNames = myTWFListForBPDLinks.get(twfName.getName());

		if (null == bpdNames) { return; }

		Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLinkChangesInTWF(twfName=" + twfName.getName() + ", moduleList.size = " + moduleList.size() + 
					", deleteFlag=" + deleteFlag + ")");
		}
		for (String bpdName : bpdNames) {
			Vector<DiagramTWFLinkDetails> twfListWithDetails = myBPDListForTWFLinksWithDetails.get(bpdName);			
			if (twfListWithDetails == null) {
				continue;
			}

			for (DiagramTWFLinkDetails tmpLinkDetails : twfListWithDetails) {
				if (tmpLinkDetails.getChangedDiagramName().getName().equalsIgnoreCase(twfName.getName())) {
					
					List<String> twfInputIds = tmpLinkDetails.getTwFInputIds();
					List<String> twfOutputIds = tmpLinkDetails.getTwFOutputIds();
					// twfInputIds and twfOutputIds are parallel lists where pair i is input i with
					// output i. The output list must be at least as long as the input list.
					for (int cnt2 = 0; cnt2 < twfInputIds.size(); cnt2++){
						String inputId = twfInputIds.get(cnt2);
						String outputId = twfOutputIds.get(cnt2);
						ArrayList<String> moduleIDS = new ArrayList<String>();
						for (WorkflowModuleData mData : moduleList){
							moduleIDS.add(mData.getModuleId());
							// First pass: when a module has inputId, outputId must be among its
							// out ids. A module whose out ids are null is skipped.
							if (mData.getModuleId().equalsIgnoreCase(inputId)) {
									Hashtable<String, I_WorkflowTransition> moduleOutputIds = mData.getModuleOutIds();									
										if((moduleOutputIds!=null) && (moduleOutputIds.get(outputId)==null)){											
											deleteSourceLinksFromBPD(mData, outputId, inputId, workflowData, bpdName, tmpLinkDetails, twfName, loginUser, changedLinkedTwfs, true);											
									}
							}
						}
						// This second pass runs only when no module carries inputId. The roles
						// then swap: the module named by outputId must list inputId among its out
						// ids. The ids added to moduleIDS here never affect the contains check
						// above.
						if (!moduleIDS.contains(inputId)) {
							for (WorkflowModuleData mData : moduleList) {
								moduleIDS.add(mData.getModuleId());
								if (mData.getModuleId().equalsIgnoreCase(outputId)) {
									Hashtable<String, I_WorkflowTransition> moduleOutputIds = mData.getModuleOutIds();
									if ((moduleOutputIds != null)
											&& (moduleOutputIds.get(inputId) == null)) {
										deleteSourceLinksFromBPD(mData,	outputId, inputId, workflowData, bpdName, tmpLinkDetails, twfName, loginUser, changedLinkedTwfs, false);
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
	 * Records the change as TWFElementOrderChanged, then strips from the linked bpd module every
	 * watch point whose getFrom equals inputId. Links left with no watch points are dropped.
	 */
	private void deleteSourceLinksFromBPD(WorkflowModuleData mData, String outputId, String inputId, WorkflowData workflowData, String bpdName, DiagramTWFLinkDetails tmpLinkDetails, WorkflowName twfName, String loginUser, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, boolean condition) {
		DiagramTWFLinkDetails linkDetails = null;
		if (condition){
			linkDetails = new DiagramTWFLinkDetails(mData.getModuleName(), mData.getModuleId(), outputId, new ArrayList<String>(),
					new ArrayList<String>(), twfName, workflowData.getWorkflowUId(), workflowData
							.getWorkflowType(), new ArrayList<String>(),
					new ArrayList<String>(), loginUser, TimestampValidatorUtil
							.getDateFormatted(new Date()), new WorkflowName(
							bpdName), tmpLinkDetails
							.getChangedDiagramUID(), tmpLinkDetails
							.getChangedObjectId());
		}else{
			linkDetails = new DiagramTWFLinkDetails(mData.getModuleName(), mData.getModuleId(), outputId, new ArrayList<String>(),
					new ArrayList<String>(), twfName, workflowData.getWorkflowUId(), workflowData
							.getWorkflowType(), new ArrayList<String>(),
					new ArrayList<String>(), loginUser, TimestampValidatorUtil
							.getDateFormatted(new Date()), new WorkflowName(
							bpdName), tmpLinkDetails
							.getChangedDiagramUID(), tmpLinkDetails
							.getChangedObjectId());
		}
		linkDetails.setChangedReason("TWFElementOrderChanged");
		changedLinkedTwfs.add(linkDetails);		
		
		//delete source link from BPD side
		Vector<DefaultWorkflowLink> workFlowLink = ServerComponentRegistry
				.getInstance().getWorkflowEngine().getWorkflowData(tmpLinkDetails.getDiagramName().getName()).getModuleById(tmpLinkDetails.getObjectId())
				.getWorkflowLinkList();
			for (DefaultWorkflowLink workflowLink : workFlowLink){
				Collection<I_WorkflowWatchPoint> workflowLinkWatchPoints = workflowLink.getWatchPoints();
				//create new list for all workflow link watchpoint for deleting wpt correct source-module
				Collection<I_WorkflowWatchPoint> newWorkFlowWatchPoint = new ArrayList<I_WorkflowWatchPoint>();
				if (workflowLinkWatchPoints != null){
					for (I_WorkflowWatchPoint wpt : workflowLinkWatchPoints) {						
						if(inputId.equals(wpt.getFrom())){
							newWorkFlowWatchPoint.add(wpt);
						}						
					}
					workflowLinkWatchPoints.removeAll(newWorkFlowWatchPoint);
				}
			}
			Vector<DefaultWorkflowLink> deleteWorkFlowLinks = new Vector<DefaultWorkflowLink>();
			if(workFlowLink != null){
					for(DefaultWorkflowLink dfwl : workFlowLink){
						if (dfwl.getWatchPoints() != null){
							// Links whose watch points are null are kept rather than deleted.
							if (dfwl.getWatchPoints().size() == 0){
								deleteWorkFlowLinks.add(dfwl);
							}
						}
					}
					workFlowLink.removeAll(deleteWorkFlowLinks);						
				}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("checkLinkChangesInTWF: ElementOrderChanged ---> TWF "
						+ "inputId=" + inputId
						+ ", outputId=" + outputId);
			}
	}
	
	/**
	 * Compares a fresh link record with older records of the same object id (ignoring case) and
	 * adds the fresh record to changedLinkedTwfs. A differing name gives ElementNameChanged and
	 * takes precedence. Otherwise, differing input or output counts, or any current id absent from
	 * the old list, give ElementOrderChanged. Only membership is compared: old inputs [a,b] and
	 * new [b,a] report nothing, while new [a,c] reports ElementOrderChanged.
	 */
	private void getChangesInLinks(DiagramTWFLinkDetails linkDetails, Vector<DiagramTWFLinkDetails> oldTwfListWithDetails, Vector<DiagramTWFLinkDetails> changedLinkedTwfs) {
		String objectId = linkDetails.getObjectId();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getChangesInLinks(objectId="+objectId+" ...)");
		}
		boolean changeFound = false;
		for (DiagramTWFLinkDetails tmpLinkDetails : oldTwfListWithDetails) {
			if (tmpLinkDetails.getObjectId().equalsIgnoreCase(objectId)) {
				if (!linkDetails.getObjectName().equalsIgnoreCase(tmpLinkDetails.getObjectName())) {
					linkDetails.setChangedReason("ElementNameChanged");
					linkDetails.setObjectOldName(tmpLinkDetails.getObjectName());
					changedLinkedTwfs.add(linkDetails);
					changeFound = true;
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getChangesInLinks: ElementNameChanged ---> "
								+ "newElementName=" + linkDetails.getObjectName() + ", oldElementName=" + tmpLinkDetails.getObjectName());
					}
				}

				if (!changeFound && (linkDetails.getObjectInputIds().size()!=tmpLinkDetails.getObjectInputIds().size() ||	linkDetails.getObjectOutputIds().size()!=tmpLinkDetails.getObjectOutputIds().size())) {
					linkDetails.setChangedReason("ElementOrderChanged");
					changedLinkedTwfs.add(linkDetails);
					changeFound = true;
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getChangesInLinks: ElementOrderChanged ---> size different");
					}
				}

				if (!changeFound && !linkDetails.getObjectInputIds().isEmpty()) {
					for (String tmpId : linkDetails.getObjectInputIds()) {
						if (!tmpLinkDetails.getObjectInputIds().contains(tmpId)) {
							linkDetails.setChangedReason("ElementOrderChanged");
							changedLinkedTwfs.add(linkDetails);
							changeFound = true;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("getChangesInLinks: ElementOrderChanged ---> input changed");
							}
						}
					}
				}

				if (!changeFound && !linkDetails.getObjectOutputIds().isEmpty()) {
					for (String tmpId : linkDetails.getObjectOutputIds()) {
						if (!tmpLinkDetails.getObjectOutputIds().contains(tmpId)) {
							linkDetails.setChangedReason("ElementOrderChanged");
							changedLinkedTwfs.add(linkDetails);
							changeFound = true;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("getChangesInLinks: ElementOrderChanged ---> output changed");
							}
						}
					}
				}
			}
		}
	}	
}
