/*
 * Declares a serializable, iterable collection of single assignments that carries a namespace map
 * and a validation flag. It offers variable-name queries and renaming over the whole set, plus
 * writers to dom4j and W3C DOM elements.
 */
package com.velnonex.ibis.utils.workflow.assignments;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.w3c.dom.Document;

public interface I_Assignments extends Serializable, Iterable<I_SingleAssignment>{


    public abstract Map<String, String> getNamespaces();

    public abstract void setNamespaces(Map<String, String> namespaces);

    public abstract List<I_SingleAssignment> getAssignmentList();

    public abstract void setAssignmentList(List<I_SingleAssignment> assignments);

    public abstract void addAssignments(List<I_SingleAssignment> assignmentsToAdd);

    public abstract void addAssignment(I_SingleAssignment assignment);

    public abstract boolean isEmpty();

    public abstract boolean isValidationEnabled();

    public abstract void setValidationEnabled(boolean value);

    /**
     * In DefaultAssignments, this is the union of every name read or written by any assignment.
     */
    public abstract Set<String> getUsedVariableNames();

    public abstract Set<String> getReadVariableNames();

    public abstract Set<String> getWrittenVariableNames();

    public abstract void renameVariable(String variableName,
            String newVariableName);

    public abstract Element asDom4JElement();

    /**
     * The given document is the factory for the new nodes.
     */
    public abstract org.w3c.dom.Element asW3cDomElement(Document document);

}
