/*
 * Represents one copy step made of a From source, a To target and three flags that tune how the
 * step runs. Variable queries and renaming are passed to the source and the target, skipping
 * either one if it is null, and the results are merged. The two writers each produce a copy
 * element. Its flags become attributes, followed by the source and target child elements.
 */
package com.velnonex.ibis.utils.workflow.assignments;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class DefaultSingleAssignment implements I_SingleAssignment {

    private static final long serialVersionUID = 1L;

    private From from;

    private To to;

    /**
     * Set to false by the constructor. It is written out as yes or no under the attribute named by
     * SKIPASSIGNMENTFROMMAPPING.
     */
    private boolean skipAssignment;

    private boolean ignoreMissingFromData = false;

    /**
     * Unlike the other two flags, this one is written out only when true.
     */
    private boolean ignoreUninitializedFromVariable = false;

    /**
     * Both element writers use this attribute name, so the dom4j and W3C outputs match.
     */
    private static final String SKIPASSIGNMENTFROMMAPPING = "skipVariableAssignmentFromMapping";

    /**
     * Either argument may be null. The read and rename methods then skip that side, and the type
     * getters report UNDEFINED.
     */
    public DefaultSingleAssignment(From from, To to) {
        this.from = from;
        this.to = to;
        skipAssignment = false;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#setSkipAssignment(boolean)
	 */
    @Override
	public void setSkipAssignment(boolean skipAssignment) {
        this.skipAssignment = skipAssignment;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#isSkipAssignment()
	 */
    @Override
	public boolean isSkipAssignment() {
        return skipAssignment;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#getFrom()
	 */
    @Override
	public From getFrom() {
        return from;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#getTo()
	 */
    @Override
	public To getTo() {
        return to;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#setFrom(com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.From)
	 */
    @Override
	public void setFrom(From from) {
        this.from = from;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#setTo(com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.To)
	 */
    @Override
	public void setTo(To to) {
        this.to = to;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#isIgnoreMissingFromData()
	 */
    @Override
	public boolean isIgnoreMissingFromData() {
        return ignoreMissingFromData;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#setIgnoreMissingFromData(boolean)
	 */
    @Override
	public void setIgnoreMissingFromData(boolean value) {
        this.ignoreMissingFromData = value;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#setIgnoreUninitializedFromVariable(boolean)
	 */
    @Override
	public void setIgnoreUninitializedFromVariable(boolean ignoreUninitializedFromVariable) {
        this.ignoreUninitializedFromVariable = ignoreUninitializedFromVariable;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#isIgnoreUninitializedFromVariable()
	 */
    @Override
	public boolean isIgnoreUninitializedFromVariable() {
        return ignoreUninitializedFromVariable;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#getUsedVariableNames()
	 */
    @Override
	public Set<String> getUsedVariableNames() {
        // Starts from the fresh set built by getReadVariableNames, so adding the written name
        // changes nothing shared. A name that is both read and written appears once.
        Set<String> variableNames = getReadVariableNames();
        String writtenVariableName = getWrittenVariableName();
        if (writtenVariableName != null) {
            variableNames.add(writtenVariableName);
        }
        return variableNames;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#getReadVariableNames()
	 */
    @Override
	public Set<String> getReadVariableNames() {
        Set<String> readVariableNames = new HashSet<String>();
        // Both sides are asked for the names they read, and a null answer counts as no names. The
        // target contributes its read names too, apart from the one it writes.
        if (getFrom() != null) {
            Set<String> fromVN = getFrom().getReadVariableNames();
            if (fromVN != null) {
                readVariableNames.addAll(fromVN);
            }
        }
        if (getTo() != null) {
            Set<String> toVN = getTo().getReadVariableNames();
            if (toVN != null) {
                readVariableNames.addAll(toVN);
            }
        }
        return readVariableNames;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#getWrittenVariableName()
	 */
    @Override
	public String getWrittenVariableName() {
        // Only the target can write a variable. With no target the answer is null, and
        // DefaultAssignments skips null as nothing written.
        return (getTo() != null) ? getTo().getWrittenVariableName() : null;
    }

    /* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment#renameVariable(java.lang.String, java.lang.String)
	 */
    @Override
    public void renameVariable(String variableName, String newVariableName) {
        // The source and then the target receive the same rename pair; a null side is skipped.
        if (getFrom() != null) {
            getFrom().renameVariable(variableName, newVariableName);
        }
        if (getTo() != null) {
            getTo().renameVariable(variableName, newVariableName);
        }
    }

    @Override
    public String toString() {
        return "[from: " + from + ", to: " + to + "]";
    }

    @Override
    public From.Type getFromType() {
        // A missing source reports UNDEFINED rather than null, so callers can switch on the result
        // directly.
        return (getFrom() != null) ? getFrom().getType() : From.Type.UNDEFINED;
    }

    @Override
    public I_SingleAssignment.To.Type getToType() {
        return (getTo() != null) ? getTo().getType() : To.Type.UNDEFINED;
    }

    /**
     * Produces the same element as asDom4JElement.
     */
    public Element asELDom4JElement() {
        return asDom4JElement();
    }

    @Override
    public Element asDom4JElement() {
        // Both from and to must be non-null when this runs, because their writers are called
        // directly.
        Element copyElement = DocumentHelper.createElement("copy");
        // Attribute order is ignoreMissingFromData, then the optional
        // ignoreUninitializedFromVariable, then the skip attribute. A freshly built object gives
        // ignoreMissingFromData=no and skip=no, with no uninitialized attribute.
        copyElement.addAttribute("ignoreMissingFromData", this.isIgnoreMissingFromData() ? "yes" : "no");
        if(ignoreUninitializedFromVariable){
        	copyElement.addAttribute("ignoreUninitializedFromVariable", "yes");
        }
        copyElement.addAttribute(SKIPASSIGNMENTFROMMAPPING, this.isSkipAssignment() ? "yes" : "no");
        // The child order is always the source first, then the target.
        copyElement.add(getFrom().asDom4JElement());
        copyElement.add(getTo().asDom4JElement());
        return copyElement;
    }

    @Override
    public org.w3c.dom.Element asW3cDomElement(Document document){
        // Mirrors asDom4JElement attribute for attribute and child for child. It creates the nodes
        // through the given document, so they belong to it.
        org.w3c.dom.Element copyElement = document.createElement("copy");
        copyElement.setAttribute("ignoreMissingFromData", this.isIgnoreMissingFromData() ? "yes" : "no");
        if(ignoreUninitializedFromVariable){
        	copyElement.setAttribute("ignoreUninitializedFromVariable", "yes");
        }
        copyElement.setAttribute(SKIPASSIGNMENTFROMMAPPING, this.isSkipAssignment() ? "yes" : "no");
        copyElement.appendChild(getFrom().asW3cDomElement(document));
        copyElement.appendChild(getTo().asW3cDomElement(document));
        return copyElement;
    }
}
