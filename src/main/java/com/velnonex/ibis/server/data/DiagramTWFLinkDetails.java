package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

/**
 * Transfer object, which contains the details of the 
 * diagram TWF link (one-to-one info)
 */
public class DiagramTWFLinkDetails {
	/**
	 * The tracer for logging.
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer(DiagramTWFLinkDetails.class);

	/**
	 * Top-level constructor of predefined objects
	 * @param myObjectName - String object name
	 * @param myObjectId - String object id
	 * @param myObjectId2 - String object id2
	 * @param myObjectInputIds - List of String object input ids
	 * @param myObjectOutputIds - List of String object output ids
	 * @param myDiagramName - WorkflowName diagram name
	 * @param myDiagramUID - String diagram UID
	 * @param myDiagramType - String diagram type
	 * @param myTwFInputIds - List of String tWf input ids
	 * @param myTwFOutputIds - List of String tWf output ids
	 * @param myChangedUserName - String changed user name
	 * @param myChangedTime - String changed date and time
	 * @param myChangedDiagramName - WorkflowName changed diagram name
	 * @param myChangedDiagramUID - String changed diagram UID
	 * @param myChangedObjectId - String changed object id
	 */
	public DiagramTWFLinkDetails(final String myObjectName, final String myObjectId, final String myObjectId2, final List<String> myObjectInputIds, final List<String> myObjectOutputIds,
								final WorkflowName myDiagramName, final String myDiagramUID, final String myDiagramType, final List<String> myTwFInputIds, final List<String> myTwFOutputIds,
								final String myChangedUserName, final String myChangedTime, final WorkflowName myChangedDiagramName, final String myChangedDiagramUID, final String myChangedObjectId) {
		// Many adjacent parameters share a type (String, List, WorkflowName), so a swapped
		// argument compiles silently. The lists are stored as passed, not copied, so later changes
		// by the caller show through the getters.
		this.myObjectName = myObjectName;
		this.myObjectId = myObjectId;
		this.myObjectId2 = myObjectId2;
		this.myObjectInputIds = myObjectInputIds;
		this.myObjectOutputIds = myObjectOutputIds;
		this.myDiagramName = myDiagramName;
		this.myDiagramUID = myDiagramUID;
		this.myDiagramType = myDiagramType;
		this.myTwFInputIds = myTwFInputIds;
		this.myTwFOutputIds = myTwFOutputIds;
		this.myChangedUserName = myChangedUserName;
		this.myChangedTime = myChangedTime;
		this.myChangedDiagramName = myChangedDiagramName;
		this.myChangedDiagramUID = myChangedDiagramUID;
		this.myChangedObjectId = myChangedObjectId;
	}	
	
	/**
	 * Set myChangedReason value
	 * @param String myChangedReason
	 */
	public void setChangedReason(final String myChangedReason) {
		// The changed reason and the old object name are the only mutable fields. Both stay null
		// until their setter is called.
		this.myChangedReason = myChangedReason;
	}
	
	/**
	 * Set myObjectOldName value
	 * @param String myObjectOldName
	 */
	public void setObjectOldName(final String myObjectOldName) {
		this.myObjectOldName = myObjectOldName;
	}
		
	/**
	 * Get myObjectName value
	 * @return String myObjectName
	 */
	public String getObjectName() {
		return this.myObjectName;
	}	
	
	/**
	 * Get myObjectOldName value
	 * @return String myObjectOldName
	 */
	public String getObjectOldName() {
		return this.myObjectOldName;
	}	
	
	/**
	 * Get myObjectId value
	 * @return String myObjectId
	 */
	public String getObjectId() {
		return this.myObjectId;
	}	
	
	/**
	 * Get myObjectId2 value
	 * @return String myObjectId2
	 */
	public String getObjectId2() {
		return this.myObjectId2;
	}
	
	/**
	 * Get myObjectInputIds value
	 * @return List<String> myObjectInputIds
	 */
	public List<String> getObjectInputIds() {
		// This returns the stored list itself, so changes made through it affect this object. The
		// same holds for every list getter.
		return this.myObjectInputIds;
	}	
	
	/**
	 * Get myObjectOutputIds value
	 * @return List<String> myObjectOutputIds
	 */
	public List<String> getObjectOutputIds() {
		return this.myObjectOutputIds;
	}
	
	/**
	 * Get myDiagramName value
	 * @return WorkflowName myDiagramName
	 */
	public WorkflowName getDiagramName() {
		return this.myDiagramName;
	}	
	
	/**
	 * Get myDiagramUID value
	 * @return String myDiagramUID
	 */
	public String getDiagramUID() {
		return this.myDiagramUID;
	}
	
	/**
	 * Get myDiagramType value
	 * @return String myDiagramType
	 */
	public String getDiagramType() {
		return this.myDiagramType;
	}	
		
	/**
	 * Get myTwFInputIds value
	 * @return List<String> myTwFInputIds
	 */
	public List<String> getTwFInputIds() {
		return this.myTwFInputIds;
	}
	
	/**
	 * Get myTwFOutputIds value
	 * @return List<String> myTwFOutputIds
	 */
	public List<String> getTwFOutputIds() {
		return this.myTwFOutputIds;
	}
	
	/**
	 * Get myChangedReason value
	 * @return String myChangedReason
	 */
	public String getChangedReason() {
		return this.myChangedReason;
	}	
	
	/**
	 * Get myChangedUserName value
	 * @return String myChangedUserName
	 */
	public String getChangedUserName() {
		return this.myChangedUserName;
	}	
	
	/**
	 * Get myChangedTime value
	 * @return String myChangedTime
	 */
	public String getChangedTime() {
		return this.myChangedTime;
	}	
	
	/**
	 * Get myChangedDiagramName value
	 * @return WorkflowName myChangedDiagramName
	 */
	public WorkflowName getChangedDiagramName() {
		return this.myChangedDiagramName;
	}	

	/**
	 * Get myChangedDiagramUID value
	 * @return String myChangedDiagramUID
	 */
	public String getChangedDiagramUID() {
		return this.myChangedDiagramUID;
	}
	
	/**
	 * Get myChangedObjectId value
	 * @return String myChangedObjectId
	 */
	public String getChangedObjectId() {
		return this.myChangedObjectId;
	}	
		
	private String myChangedReason = null;
	private String myObjectOldName;
	
	private final String myObjectName;
	private final String myObjectId;
	private final String myObjectId2;
	private final List<String> myObjectInputIds;
	private final List<String> myObjectOutputIds;
	private final WorkflowName myDiagramName;
	private final String myDiagramUID;
	
	private final String myDiagramType;
	private final List<String> myTwFInputIds;
	private final List<String> myTwFOutputIds;
	
	private final String myChangedUserName;
	private final String myChangedTime;	
	private final WorkflowName myChangedDiagramName;
	private final String myChangedDiagramUID;
	private final String myChangedObjectId;
	

}
