/*
 * Holds an ordered list of single assignments, a prefix-to-URI namespace map and a validation
 * flag, and answers questions about the whole list. Variable-name queries and renaming are passed
 * to each I_SingleAssignment, and the results are merged into sets. The two element writers emit
 * one Assignments element whose copy children come from each assignment in list order. The getters
 * hand out the live list and map, so changes made through them alter this object.
 */
package com.velnonex.ibis.utils.workflow.assignments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class DefaultAssignments implements I_Assignments{

    private static final long serialVersionUID = 1L;

    /**
     * Maps each prefix to a namespace URI. It may hold an empty prefix for a default namespace,
     * which the element writers leave out.
     */
    private Map<String, String> namespaces;

    private List<I_SingleAssignment> assignments;

    /**
     * Defaults to false until set, and is written out only when true.
     */
    private boolean validationEnabled;

    public DefaultAssignments() {
        this.assignments = new ArrayList<I_SingleAssignment>();
        this.namespaces = new HashMap<String, String>();
    }

    /**
     * Null arguments become empty collections. Non-null ones are kept as given, not copied, so the
     * caller's later edits show up here.
     */
    public DefaultAssignments(List<I_SingleAssignment> assignments,
            Map<String, String> namespaces) {
        this.assignments = assignments == null ? new ArrayList<I_SingleAssignment>() : assignments;
        this.namespaces = namespaces == null ? new HashMap<String, String>() : namespaces;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#getNamespaces()
	 */
    @Override
	public Map<String, String> getNamespaces() {
        return this.namespaces;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#setNamespaces(java.util.Map)
	 */
    @Override
	public void setNamespaces(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#getAssignmentList()
	 */
    @Override
	public List<I_SingleAssignment> getAssignmentList() {
        return assignments;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#setAssignmentList(java.util.List)
	 */
    @Override
	public void setAssignmentList(List<I_SingleAssignment> assignments) {
        this.assignments = assignments;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#addAssignment(com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment)
	 */
    @Override
	public void addAssignment(I_SingleAssignment assignment) {
        // Appends to the end of whatever list is current, including one passed to
        // setAssignmentList. Order is kept and duplicates are not removed.
        this.assignments.add(assignment);
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#addAssignments(java.util.List)
	 */
    @Override
	public void addAssignments(List<I_SingleAssignment> assignmentsToAdd) {
    	assignments.addAll(assignmentsToAdd);
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#isEmpty()
	 */
    @Override
	public boolean isEmpty() {
        return getAssignmentList().isEmpty();
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#isValidationEnabled()
	 */
    @Override
	public boolean isValidationEnabled() {
        return validationEnabled;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#setValidationEnabled(boolean)
	 */
    @Override
	public void setValidationEnabled(boolean value) {
        this.validationEnabled = value;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#getUsedVariableNames()
	 */
    @Override
	public Set<String> getUsedVariableNames() {
        // A HashSet merges names, so two assignments that both touch x yield one x. The written
        // name is added separately, and only when it is not null.
        Set<String> variableNames = new HashSet<String>();
        for (I_SingleAssignment assign : getAssignmentList()) {
            variableNames.addAll(assign.getUsedVariableNames());
            String writtenVariableName = assign.getWrittenVariableName();
            if (writtenVariableName != null) {
                variableNames.add(writtenVariableName);
            }
        }
        return variableNames;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#getReadVariableNames()
	 */
    @Override
	public Set<String> getReadVariableNames() {
        Set<String> variableNames = new HashSet<String>();
        for (I_SingleAssignment assign : getAssignmentList()) {
            variableNames.addAll(assign.getReadVariableNames());
        }
        return variableNames;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#getWrittenVariableNames()
	 */
    @Override
	public Set<String> getWrittenVariableNames() {
        // An assignment whose target writes no variable returns null and is skipped, so the result
        // can be smaller than the list.
        Set<String> variableNames = new HashSet<String>();
        for (I_SingleAssignment assign : getAssignmentList()) {
            String writtenVariableName = assign.getWrittenVariableName();
            if (writtenVariableName != null) {
                variableNames.add(writtenVariableName);
            }
        }
        return variableNames;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_Assignments#renameVariable(java.lang.String, java.lang.String)
	 */
    @Override
	public void renameVariable(String variableName, String newVariableName) {
        // Renaming is handed to every assignment in list order; this object keeps no variable
        // names of its own.
        for (I_SingleAssignment assign : getAssignmentList()) {
            assign.renameVariable(variableName, newVariableName);
        }
    }

    @Override
    public String toString() {
        // With one assignment and no namespaces, the result is assignments:, a newline, then copy
        // [from: ..., to: ...]; and a newline. The namespaces line appears only when the map is
        // not empty.
        StringBuilder sb = new StringBuilder("assignments:\n");
        for (I_SingleAssignment assign : getAssignmentList()) {
            sb.append("copy " + assign + ";\n");
        }
        if (!namespaces.isEmpty()) {
            sb.append("namespaces:\n" + namespaces);
        }
        return sb.toString();
    }

    @Override
    public Element asDom4JElement() {

        Element assignmentsElement = DocumentHelper.createElement("Assignments");
        for(I_SingleAssignment assignment : getAssignmentList()){
            assignmentsElement.add(assignment.asDom4JElement());
        }
        // Entries with a null URI, an empty prefix or an empty URI are dropped. So a default
        // namespace stored under the empty prefix does not survive the write.
        for (String prefix : getNamespaces().keySet()) {
            String uri = getNamespaces().get(prefix);
            if (uri != null && !"".equals(prefix) && !"".equals(uri)) {
                assignmentsElement.addNamespace(prefix, uri);
            }
        }
        // Leaving the attribute out when false matches the reader, which treats a missing validate
        // as false.
        if (isValidationEnabled()) {
            assignmentsElement.addAttribute("validate", "yes");
        }
        return assignmentsElement;
    }

    @Override
    public org.w3c.dom.Element asW3cDomElement(Document document) {

        org.w3c.dom.Element assignmentsElement = document.createElement("Assignments");
        for(I_SingleAssignment assignment : getAssignmentList()){
            assignmentsElement.appendChild(assignment.asW3cDomElement(document));
        }
        for (String prefix : getNamespaces().keySet()) {
            String uri = getNamespaces().get(prefix);
            if (uri != null && !"".equals(prefix) && !"".equals(uri)) {
            	// The declaration is set as an ordinary attribute named xmlns:prefix. For prefix p
            	// and URI urn:x this gives xmlns:p="urn:x".
            	assignmentsElement.setAttribute("xmlns:"+prefix, uri);
            }
        }
        if (isValidationEnabled()) {
            assignmentsElement.setAttribute("validate", "yes");
        }
        return assignmentsElement;
    }

	@Override
	public Iterator<I_SingleAssignment> iterator() {
		// The iterator runs over the live list, so for-each loops see assignments in insertion
		// order. A remove through the iterator changes this object.
		return getAssignmentList().iterator();
	}


}
