package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.utils.WorkflowGroupDataWriter;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class WorkflowGroupData is used as a basis for (de)serialisation of a
 * WorkflowGroup. It stores all relevant data without backreferences to other
 * IBIS classes.
 */
public class WorkflowGroupData implements Serializable {

	/**
	 * Java serialization checks this value; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so the tracer is not part of the serialized state.
	 */
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WorkflowGroupData.class);

	private final String workflowGroupName;
	private final String workflowType;
	private final Vector<String> processRoles;
	private Hashtable<String, String> languageWorkflowGroupNames = new Hashtable<String, String>();
	
	private final String userName;

	/**
	 * Constructor of WorkflowGroupData.
	 * 
	 * @param workflowGroupName
	 *            - name of the WorkflowGroup.
	 * @param userName
	 *            - WorkflowGroupOwner.
	 * @param workflowType
	 * @param processRoles
	 *            - A list of processRoles.
	 */
	public WorkflowGroupData(String workflowGroupName, String userName,
			String workflowType, Vector<String> processRoles) {
		// The guard skips building the message string when debug output is off.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("WorkflowGroupData(workflowGroupName="
					+ workflowGroupName + ", userName=" + userName
					+ ", workflowType=" + workflowType + ", processRoles="
					+ processRoles + ")");
		}
		this.workflowGroupName = workflowGroupName;
		this.userName = userName;
		this.workflowType = workflowType;
		// A null role list is replaced by an empty Vector, so getProcessRoles never returns null
		// for objects made by this constructor.
		this.processRoles = (processRoles != null ? processRoles : new Vector<String>());
	}
	
	/**
	 * Constructor of WorkflowGroupData.
	 * Copy constructor giving a new userName.
	 * 
	 * @param oldWFGroupData Old workflowGroup data to copy.
	 * @param newUserName New user name to give to WFGroupData
	 */
	public WorkflowGroupData(final WorkflowGroupData oldWFGroupData, final String newUserName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("WorkflowGroupData: newUserName = " + newUserName + ", oldWFGroupData = " + oldWFGroupData);
		}
		this.userName = newUserName;
		this.workflowGroupName = oldWFGroupData.getWorkflowGroupName();
		this.workflowType = oldWFGroupData.getWorkflowType();
		// The role Vector is shared with oldWFGroupData, not copied, so changes through either
		// object show in both. languageWorkflowGroupNames is not copied, and the new object starts
		// with an empty table.
		this.processRoles = oldWFGroupData.getProcessRoles();
	}

	/**
	 * Returns a list with a number of (role)names.
	 * 
	 * @return A list of process roles belonging to the WorkflowGroup.
	 */
	public Vector<String> getProcessRoles() {
		return processRoles;
	}

	/**
	 * Get name of the WorkflowGroup.
	 * 
	 * @return Name of the WorkflowGroup.
	 */
	public String getWorkflowGroupName() {
		return this.workflowGroupName;
	}

	/**
	 * Get username of owner of the WorkflowGroup.
	 * 
	 * @return Username of owner of the WorkflowGroup.
	 */
	public String getUser() {
		return this.userName;
	}

	/**
	 * Returns the type of the WorkflowGroup.
	 * 
	 * @return String containing the type of workflows contained in this
	 *         WorkflowGroup.
	 */
	public String getWorkflowType() {
		return workflowType;
	}

	/**
	 * Returns a WorkflowGroupIdentifier as a String.
	 * The WorkflowGroupIdentifier consists of "WorkflowGroupName", "Username"
	 * and "WorkflowType" delimited by "@@@" and lower-cased,
	 * e.g. "mygroup@@@admin@@@bpel".
	 * 
	 * @return WorkflowGroupIdentifier
	 */
	public String getWorkflowGroupIdentifier() {
		// Lower-casing maps names that differ only in case to the same identifier, and a null part
		// appears as "null".
		return (getWorkflowGroupName() 
				+ "@@@" 
				+ getUser() 
				+ "@@@" 
				+ getWorkflowType()).toLowerCase();

	}

	public Hashtable<String, String> getLanguageWorkflowGroupNames() {
		return languageWorkflowGroupNames;
	}

	/**
	 * @param languageWorkflowGroupNames
	 *            The languageWorkflowGroupNames to set; null clears the
	 *            current names.
	 */
	public void setLanguageWorkflowGroupNames(
			Hashtable<String, String> languageWorkflowGroupNames) {
		// Null empties the current table in place, which also empties any table a caller got
		// earlier from the getter. A non-null table is stored without copying.
		if (languageWorkflowGroupNames == null) {
			this.languageWorkflowGroupNames.clear();
		} else {
			this.languageWorkflowGroupNames = languageWorkflowGroupNames;
		}
	}
	
	public Element asElement(Document ownerDocument) {
		return new WorkflowGroupDataWriter().writeToElement(ownerDocument, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WorkflowGroupData [workflowGroupName=");
		builder.append(workflowGroupName);
		builder.append(", userName=");
		builder.append(userName);
		builder.append(", workflowType=");
		builder.append(workflowType);
		builder.append("]");
		return builder.toString();
	}
}
