/*
 * Declares the contract for a named collection of workflow variable definitions, plus a shared
 * empty implementation of it. The contract covers adding, renaming, looking up and removing
 * definitions by name, exporting them as dom4j or W3C DOM elements, and resolving values through
 * an IBISPropertyHandler. The nested empty class holds no state; its reads report nothing, and its
 * add and remove calls throw. Value lookups are handed to VariableUtil with the empty set itself
 * as input.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * Extends Iterable so callers can loop over the definitions directly, and Serializable so
 * instances can be stored or sent whole.
 */
public interface VariableDefinitions extends Serializable, Iterable<VariableDefinition> {
    /**
     * One shared empty instance; because copy() returns this, every copy of it is this same
     * object.
     */
    public static final VariableDefinitions EMPTY_INSTANCE = new EmptyVariableDefinitions();

    void putAll(VariableDefinitions variables);

    VariableDefinition put(VariableDefinition value);

    void rename(String variableName, String newVariableName);

    /**
     * Same as the two-argument rename, with an extra workflowNAme argument passed through to the
     * implementation.
     */
    void rename(String variableName, String newVariableName, String workflowNAme);

    void clear();

    boolean containsVariableDefinition(String variableName);

    VariableDefinition getVariableDefinition(String variableName);

    boolean isEmpty();

    List<String> getVariableNames();

    VariableDefinition removeVariableDefinition(String variableName);

    int size();

    /**
     * The empty implementation returns false for every name, so it accepts no new variable at all.
     */
    boolean isValidNewVariableName(String variableName, boolean isOfMessageKind);

    List<VariableDefinition> getVariableDefinitionsList();

    /**
     * @return the dom4j element representing all VariableDefinitions in this object
     */
    Element asDom4JElement();

    /**
     * @return the w3c dom element representing all VariableDefinitions in this object
     */
    org.w3c.dom.Element asW3cDomElement(final Document pDocument);

    /**
     * @return the normalized namespaces defined by the {@link VariableDefinition}s
     */
    Map<String, String> getNormalizedNamespaces();

    /**
     * Creates a copy of this VariableDefinitions
     */
    VariableDefinitions copy();

    /**
     * The two flags choose whether variables without a value and values with no definition are
     * included in the result.
     */
    List<VariableValue> getVariableValues(IBISPropertyHandler values, boolean includeVarsWithNoValue,
            boolean includeUndefinedValues);

    Map<String, VariableValue> getVariableValuesMap(IBISPropertyHandler values, boolean includeVarsWithNoValue,
            boolean includeUndefinedValues);

    /**
     * Empty marker implementation of VariableDefinitions
     */
    public static class EmptyVariableDefinitions implements VariableDefinitions {
        private static final long serialVersionUID = 1L;

        @Override
        public Element asDom4JElement() {
            // Returns null rather than an empty element, so callers of asDom4JElement must handle
            // a null result.
            return null;
        }

        @Override
        public org.w3c.dom.Element asW3cDomElement(final Document pDocument) {
            // Likewise returns null and ignores pDocument, so no node is created in that document.
            return null;
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean containsVariableDefinition(final String variableName) {
            return false;
        }

        @Override
        public VariableDefinitions copy() {
            // There is no state to duplicate, so the same instance serves as its own copy.
            return this;
        }

        @Override
        public Map<String, String> getNormalizedNamespaces() {
            return Collections.emptyMap();
        }

        @Override
        public VariableDefinition getVariableDefinition(final String variableName) {
            return null;
        }

        @Override
        public List<VariableDefinition> getVariableDefinitionsList() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getVariableNames() {
            return Collections.emptyList();
        }

        @Override
        public List<VariableValue> getVariableValues(IBISPropertyHandler values, boolean includeVarsWithNoValue,
                boolean includeUndefinedValues) {
            // Hands this empty set to VariableUtil and passes both flags through unchanged.
            return VariableUtil.getVariableValues(this, values, includeVarsWithNoValue, includeUndefinedValues);
        }

        @Override
        public Map<String, VariableValue> getVariableValuesMap(IBISPropertyHandler values,
                boolean includeVarsWithNoValue, boolean includeUndefinedValues) {
            return VariableUtil.getVariableValuesMap(this, values, includeVarsWithNoValue, includeUndefinedValues);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean isValidNewVariableName(final String variableName, final boolean isOfMessageKind) {
            // Returns false even though no name is taken, so no variable can ever be added to the
            // empty set.
            return false;
        }

        @Override
        public VariableDefinition put(final VariableDefinition value) {
            // Adding to the shared empty instance is refused, so a caller must replace it with a
            // real implementation before storing definitions.
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(final VariableDefinitions variables) {
            throw new UnsupportedOperationException();
        }

        @Override
        public VariableDefinition removeVariableDefinition(final String variableName) {
            // Removal throws here even though nothing exists to remove, while clear() and rename()
            // return quietly.
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public void rename(String variableName, String newVariableName) {
        }

        @Override
        public void rename(String variableName, String newVariableName, String workflowNAme) {
        }

        @Override
        public Iterator<VariableDefinition> iterator() {
            // The typed local gives the iterator the right element type; its hasNext() is false
            // from the first call.
            final List<VariableDefinition> emptyList = Collections.emptyList();
            return emptyList.iterator();
        }
    }

}
