/*
 * Collects the settings of one workflow in mutable fields and turns them into a single
 * WorkflowData object. A caller creates the builder with the workflow's name, unique id, group
 * name and user. It then chains any of the set methods, each of which stores one value and returns
 * the same builder, and finally calls createWorkflowData. Settings that are never set keep the
 * field initialisers below as their defaults. The builder does no checking of its own: whatever is
 * stored when the build call runs is handed over, and the builder can be built from again
 * afterwards.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class WorkflowDataBuilder {

	/**
	 * These three identity values are final and fixed by the constructor; no setter changes them.
	 */
	private final WorkflowName workflowName;
	private final String workflowUId;
	private final String workflowGroupName;

	/**
	 * Optional settings start as null, false or a fixed default, and keep that value unless their
	 * setter is called before createWorkflowData.
	 */
	private String comment = null;
	private String email = null;
	private boolean isEmailDisabled = false;	
	/**
	 * Starts as an empty list rather than null; setModuleList replaces the list object itself, so
	 * passing null leaves null here.
	 */
	private List<WorkflowModuleData> moduleList = new ArrayList<>();
	private String user = null;
	private String userDirectory = null;
	private String checkoutUser = null;	
	private boolean isActive = false;
	private boolean runsParallel = false;
	private String workflowType = null;
	private String checkinComment = null;
	private String userComment = null;
	/**
	 * Priority is held as text, with "normal" used when setPriority is never called.
	 */
	private String priority = "normal";
	private boolean isTransientMode = false;
	private boolean isInputOutputLogging = false;
	/**
	 * The message count is stored as a String, starting at "0", and is passed on unparsed.
	 */
	private String inputOutputNumberMessages = "0";
	private boolean isInputOutputLoggingSynchronized = false;
	private boolean hasSpecialSystemLogging = false;
	/**
	 * The count and time thresholds for system logging default to 10000 and 10 and are handed over
	 * exactly as stored.
	 */
	private long minCountInSystemLog = 10000;
	private long minTimeInSystemLog = 10;
	private IBISPropertyHandler wfPropertyHandler = null;
	private IBISPropertyHandler wfMetadata = null;
	private int threadLimit = 0;
	/**
	 * Has no initialiser, so it is false unless setPrivileged is called; it is not a constructor
	 * argument of WorkflowData but is applied afterwards in createWorkflowData.
	 */
	private boolean privileged;

	private Hashtable<String, String> languageComments = null;
	/**
	 * processRoles, partnerLinks, correlationSets and testCases are created once per builder, so
	 * every WorkflowData built from one builder without calling their setters receives the same
	 * instances.
	 */
	private Vector<String> processRoles = new Vector<String>();
	private WorkflowVariableDefinitions variables = null;
	private WorkflowSchemas schemas = null;
	private WorkflowWSDLs workflowWSDLs = null;
	private WorkflowPartnerLinks partnerLinks = new WorkflowPartnerLinks();
	private CorrelationSets correlationSets = new CorrelationSets();
	private LinkedListSet<String> testCases = new LinkedListSet<String>();
	private String responsible = null;

	/**
	 * Unlike the other flags, file-system storage for transient mode defaults to true.
	 */
	private boolean isTransientModeDataStorageFileSystem = true;
	private boolean isTransientModeDataStorageTransactionMode = false;
	private boolean isTransientModeMonitoringSystemLog = false;

	/**
	 * @deprecated in favor of #WorkflowDataBuilder(WorkflowName, String, String, String)
	 */
	@Deprecated
	public WorkflowDataBuilder(String workflowName, String workflowUId,
			String workflowGroupName, String user) {
		// Wraps the plain name in a WorkflowName and delegates, so both constructors end in the
		// same state.
		this(new WorkflowName(workflowName), workflowUId, workflowGroupName, user);
	}

	public WorkflowDataBuilder(WorkflowName workflowName, String workflowUId,
			String workflowGroupName, String user) {
		this.workflowName = workflowName;
		this.workflowUId = workflowUId;
		this.workflowGroupName = workflowGroupName;
		// user is set only here; the builder offers no setter for it.
		this.user = user;
	}

	/**
	 * Each setter stores its argument unchanged, without null or range checks, and returns this so
	 * calls can be chained; calling the same setter twice keeps the last value.
	 */
	public WorkflowDataBuilder setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public WorkflowDataBuilder setEmail(String email) {
		this.email = email;
		return this;
	}

	public WorkflowDataBuilder setIsEmailDisabled(boolean isEmailDisabled) {
		this.isEmailDisabled = isEmailDisabled;
		return this;
	}

	public WorkflowDataBuilder setModuleList(List<WorkflowModuleData> moduleList) {
		this.moduleList = moduleList;
		return this;
	}

	public WorkflowDataBuilder setUserDirectory(String userDirectory) {
		this.userDirectory = userDirectory;
		return this;
	}

	public WorkflowDataBuilder setCheckoutUser(String checkoutUser) {
		this.checkoutUser = checkoutUser;
		return this;
	}
	
	public WorkflowDataBuilder setIsActive(boolean isActive) {
		this.isActive = isActive;
		return this;
	}

	public WorkflowDataBuilder setRunsParallel(boolean runsParallel) {
		this.runsParallel = runsParallel;
		return this;
	}

	public WorkflowDataBuilder setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
		return this;
	}

	public WorkflowDataBuilder setCheckinComment(String checkinComment) {
		this.checkinComment = checkinComment;
		return this;
	}

	public WorkflowDataBuilder setUserComment(String userComment) {
		this.userComment = userComment;
		return this;
	}

	public WorkflowDataBuilder setPriority(String priority) {
		this.priority = priority;
		return this;
	}

	public WorkflowDataBuilder setIsTransientMode(boolean isTransientMode) {
		this.isTransientMode = isTransientMode;
		return this;
	}

	public WorkflowDataBuilder setIsInputOutputLogging(boolean isInputOutputLogging) {
		this.isInputOutputLogging = isInputOutputLogging;
		return this;
	}

	public WorkflowDataBuilder setInputOutputNumberMessages(String inputOutputNumberMessages) {
		this.inputOutputNumberMessages = inputOutputNumberMessages;
		return this;
	}

	public WorkflowDataBuilder setIsInputOutputLoggingSynchronized(boolean isInputOutputLoggingSynchronized) {
		this.isInputOutputLoggingSynchronized = isInputOutputLoggingSynchronized;
		return this;
	}

	public WorkflowDataBuilder setHasSpecialSystemLogging(boolean hasSpecialSystemLogging) {
		this.hasSpecialSystemLogging = hasSpecialSystemLogging;
		return this;
	}

	public WorkflowDataBuilder setMinCountInSystemLog(long minCountInSystemLog) {
		this.minCountInSystemLog = minCountInSystemLog;
		return this;
	}

	public WorkflowDataBuilder setMinTimeInSystemLog(long minTimeInSystemLog) {
		this.minTimeInSystemLog = minTimeInSystemLog;
		return this;
	}

	public WorkflowDataBuilder setWfPropertyHandler(IBISPropertyHandler wfPropertyHandler) {
		this.wfPropertyHandler = wfPropertyHandler;
		return this;
	}

	public WorkflowDataBuilder setWfMetadata(IBISPropertyHandler wfMetadata) {
		this.wfMetadata = wfMetadata;
		return this;
	}

	public WorkflowDataBuilder setThreadLimit(int threadLimit) {
		this.threadLimit = threadLimit;
		return this;
	}

	public WorkflowDataBuilder setPrivileged(boolean privileged) {
		this.privileged = privileged;
		return this;
	}

	public WorkflowDataBuilder setLanguageComments(Hashtable<String, String> languageComments) {
		this.languageComments = languageComments;
		return this;
	}

	/**
	 * Replaces the default empty Vector with the given object; a null argument is stored as null.
	 */
	public WorkflowDataBuilder setProcessRoles(Vector<String> processRoles) {
		this.processRoles = processRoles;
		return this;
	}

	public WorkflowDataBuilder setVariables(WorkflowVariableDefinitions variables) {
		this.variables = variables;
		return this;
	}

	public WorkflowDataBuilder setSchemas(WorkflowSchemas schemas) {
		this.schemas = schemas;
		return this;
	}

	public WorkflowDataBuilder setWorkflowWSDLs(WorkflowWSDLs workflowWSDLs) {
		this.workflowWSDLs = workflowWSDLs;
		return this;
	}

	public WorkflowDataBuilder setPartnerLinks(WorkflowPartnerLinks partnerLinks) {
		this.partnerLinks = partnerLinks;
		return this;
	}

	public WorkflowDataBuilder setCorrelationSets(CorrelationSets correlationSets) {
		this.correlationSets = correlationSets;
		return this;
	}

	public WorkflowDataBuilder setTestCases(LinkedListSet<String> testCases) {
		this.testCases = testCases;
		return this;
	}

	public WorkflowDataBuilder setResponsible(String responsible) {
		this.responsible = responsible;
		return this;
	}

	public WorkflowDataBuilder setIsTransientModeDataStorageFileSystem(boolean isTransientModeDataStorageFileSystem) {
		this.isTransientModeDataStorageFileSystem = isTransientModeDataStorageFileSystem;
		return this;
	}

	public WorkflowDataBuilder setIsTransientModeDataStorageTransactionMode(
			boolean isTransientModeDataStorageTransactionMode) {
		this.isTransientModeDataStorageTransactionMode = isTransientModeDataStorageTransactionMode;
		return this;
	}

	public WorkflowDataBuilder setIsTransientModeMonitoringSystemLog(boolean isTransientModeMonitoringSystemLog) {
		this.isTransientModeMonitoringSystemLog = isTransientModeMonitoringSystemLog;
		return this;
	}

	/**
	 * May be called more than once; each call creates a new WorkflowData from the current field
	 * values without resetting the builder.
	 */
	public WorkflowData createWorkflowData() {

		// Arguments are positional and must follow the parameter order of the WorkflowData
		// constructor; userComment goes last, after the transient-mode flags, not beside
		// checkinComment.
		WorkflowData workflowData = new WorkflowData(this.workflowName, this.workflowUId, this.workflowGroupName, this.comment, this.email,
				this.isEmailDisabled, this.moduleList, this.user, this.userDirectory, this.checkoutUser, this.isActive, this.runsParallel,
				this.workflowType, this.checkinComment, this.priority, this.isTransientMode, this.isInputOutputLogging, this.inputOutputNumberMessages,
				this.isInputOutputLoggingSynchronized, this.hasSpecialSystemLogging, this.minCountInSystemLog, this.minTimeInSystemLog,
				this.wfPropertyHandler, this.wfMetadata, this.threadLimit, this.languageComments, this.processRoles, this.variables,
				this.schemas, this.workflowWSDLs, this.partnerLinks, this.correlationSets, this.testCases, this.responsible,
				this.isTransientModeDataStorageFileSystem, this.isTransientModeDataStorageTransactionMode,
				this.isTransientModeMonitoringSystemLog, this.userComment);

		// Privileged is applied through a setter after construction, so it is already in place on
		// the returned object before the caller sees it.
		workflowData.setPrivileged(this.privileged);

		return workflowData;
	}

}
