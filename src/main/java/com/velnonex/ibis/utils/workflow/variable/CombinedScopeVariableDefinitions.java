/*
 * Combines a workflow's variable definitions with those of its enclosing scopes and error handler
 * branches into one VariableDefinitions view. The constructors and getDefinitionsOfChildScope
 * build an ordered list of scope ids, with the current scope last, plus maps from scope name to
 * id, id to name, and id to definitions. Lookups walk that list from the current scope outward,
 * checking error branch definitions before scope definitions, and fall back to workflow-level
 * definitions. Writes without a scope name go to the current scope, or to the workflow definitions
 * when no scope is set. save writes workflow and scope definitions back into the workflow and draw
 * model, then sends a synchronous update event.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 *
 *         This class is a composition of all variables in a scope hierarchy (outer scopes, current scope, error handler
 *         containers, error handler branches)
 *         <p>
 *         Background: scoping variables allow to store the same variable name multiple times
 *         <p>
 *         A set of variables for a certain scope does not lead to a single VariableDefinitions
 *         instance, but to a composite of several VariableDefinitions and all outer VariableDefinitions.
 */
public class CombinedScopeVariableDefinitions implements VariableDefinitions {
    private static final long serialVersionUID = 1L;

    /*
     * Logging
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(CombinedScopeVariableDefinitions.class);

    /**
     * Id of the current scope, and always the last entry of scopeIds when set; null means no
     * enclosing scope, so single-set operations fall back to wfVarDefinitions.
     */
    protected final String scopeId;
    /**
     * Ordered outermost first, current scope last; searches reverse it so inner definitions shadow
     * outer ones with the same name.
     */
    protected final List<String> scopeIds;
    
    /**
     * Key: scope name, Value: scope id
     */
    protected final Map<String, String> scopeNameToIdMap;
    /**
     * Key: scope id, Value: scope name
     */
    protected final Map<String, String> scopeIdToNameMap;
    /**
     * Key: scope id, Value: variables defined by scope
     */
    protected final Map<String, VariableDefinitions> scopeVarDefinitionsMap;
    /**
     * Keyed by error scope id. rename, getVariableDefinition and getVariableNames only look at
     * keys that also appear in scopeIds, while containsVariableDefinition and isEmpty scan every
     * value.
     */
    protected final Map<String, VariableDefinitions> errorBranchVarDefsMap;
    
    
    /**
     * Outermost level of the hierarchy, consulted only after every scope has been searched.
     */
    protected final WorkflowVariableDefinitions wfVarDefinitions;
    
    
    
    /**
     * Stores the given list and maps as passed, without copying, so callers decide what is shared;
     * only scopeIdToNameMap is built here.
     */
    protected CombinedScopeVariableDefinitions(String scopeId,
    		List<String> scopeIds,
    		Map<String, String> scopeNameToIdMap,
    		Map<String, VariableDefinitions> scopeVarDefinitionsMap,
    		Map<String, VariableDefinitions> errorBranchVarDefinitionsMap,
    		WorkflowVariableDefinitions wfVarDefinitions) {
    	this.scopeId = scopeId;
    	this.scopeIds = scopeIds;
    	this.scopeNameToIdMap = scopeNameToIdMap;
    	this.scopeVarDefinitionsMap = scopeVarDefinitionsMap;
    	this.errorBranchVarDefsMap = errorBranchVarDefinitionsMap;
    	this.wfVarDefinitions = wfVarDefinitions;
    	this.scopeIdToNameMap = getInverseMap(this.scopeNameToIdMap);
    }

    public CombinedScopeVariableDefinitions(WorkflowVariableDefinitions wfVarDefinitions){
    	this.scopeId = null;
    	this.scopeIds = new ArrayList<String>();
        this.scopeNameToIdMap = new HashMap<String, String>();
    	this.scopeVarDefinitionsMap = new HashMap<String, VariableDefinitions>();
    	this.errorBranchVarDefsMap = new HashMap<String, VariableDefinitions>();
    	// A null argument becomes an empty set, so the methods that call into wfVarDefinitions
    	// always have an object to call.
    	this.wfVarDefinitions = wfVarDefinitions != null ? wfVarDefinitions : new WorkflowVariableDefinitions(); 
    	this.scopeIdToNameMap = getInverseMap(this.scopeNameToIdMap);;
    }

    public CombinedScopeVariableDefinitions(I_Workflow workflow) {
        this(workflow,
                null,
                null);
    }

    public CombinedScopeVariableDefinitions(I_Workflow workflow, DrawPanelTechnicalWorkflowBase drawSurface, DrawElement fromModule){
    	this.scopeIds = new ArrayList<String>();
        this.scopeNameToIdMap = new HashMap<String, String>();
    	this.scopeVarDefinitionsMap = new HashMap<String, VariableDefinitions>();
    	this.errorBranchVarDefsMap = new HashMap<String, VariableDefinitions>();

    	// Without a module there is no scope lookup, and the instance behaves as a workflow-only
    	// view with empty scope maps.
    	Scope scope = fromModule != null ? ScopeUtil.getParentScope(drawSurface, fromModule) : null;
    	if(scope != null) {
    		TechnicalWorkflowDrawElementValue scopeValue = (TechnicalWorkflowDrawElementValue)scope.getDrawElementValue();
    		this.scopeId = scopeValue.getId();
    		// add all visible var defs from outside scopes to the final list of var defs
    		ArrayList<Scope> parentScopes = ScopeUtil.getParentScopes(drawSurface, scope);
    		// Inserting the direct parent scope at index 0 and then reversing the list puts it
    		// last, which matches the innermost-last rule of scopeIds.
    		parentScopes.add(0, scope);
    		for (Scope scopeInLoop : reverseList(parentScopes)) {
    			TechnicalWorkflowDrawElementValue scopeInLoopValue = (TechnicalWorkflowDrawElementValue)scopeInLoop.getDrawElementValue();
    			this.scopeIds.add(scopeInLoopValue.getId());
    			// Names are keyed by default-language text; if two scopes share that text, the
    			// later put (nearer the end of scopeIds) wins for all lookups by name.
    			this.scopeNameToIdMap.put(scopeInLoopValue.getName().getDefaultLanguageText(), scopeInLoopValue.getId());
				this.scopeVarDefinitionsMap.put(scopeInLoopValue.getId(), scopeInLoopValue.getVariableDefinitions());
			}
    		// Each map entry adds its definition to a per-error-scope set, which is created the
    		// first time its id is seen.
    		Map<String, VariableDefinition> errorScopeVarDefs = ScopeUtil.getAllErrorScopeHandlerVariableDefinitions(drawSurface, fromModule);
    		for (Map.Entry<String, VariableDefinition> entry : errorScopeVarDefs.entrySet()) {
    			String errorScopeId = entry.getKey();
    			VariableDefinitions errorBranchVarDefs = this.errorBranchVarDefsMap.get(errorScopeId);
    			if (errorBranchVarDefs == null) {
    				errorBranchVarDefs = new WorkflowVariableDefinitions();
    				this.errorBranchVarDefsMap.put(errorScopeId, errorBranchVarDefs);
    			}
				errorBranchVarDefs.put(entry.getValue());
			}
    	}
    	else {
    		this.scopeId = null;
    	}
    	// Workflow definitions are read whether or not a scope was found, so workflow must be
    	// non-null even when fromModule is null.
    	this.wfVarDefinitions = workflow.getVariableDefinitions();
    	// The inverse is built only after every name has been registered, so it covers all scopes
    	// added above.
    	this.scopeIdToNameMap = getInverseMap(this.scopeNameToIdMap);;
    }
    
    
    /**
     * Returns a new view one level deeper, with the child as current scope. The list and maps are
     * fresh copies, so this instance is unchanged, but the VariableDefinitions objects inside them
     * and wfVarDefinitions are shared, so edits through either view show in both.
     */
    public CombinedScopeVariableDefinitions getDefinitionsOfChildScope(
    		String childScopeId,
    		String childScopeName,
    		VariableDefinitions childScopeVariableDefinitions) {
    	
    	// prepare new lists and maps
    	List<String> newScopeIds = new ArrayList<String>(this.scopeIds);
    	newScopeIds.add(childScopeId);
    	Map<String, String> newScopeNameToIdMap = new HashMap<String, String>(this.scopeNameToIdMap);
    	newScopeNameToIdMap.put(childScopeName, childScopeId);
    	Map<String, VariableDefinitions> newScopeVarDefinitionsMap = new HashMap<String, VariableDefinitions>(this.scopeVarDefinitionsMap);
    	newScopeVarDefinitionsMap.put(
    			childScopeId,
    			childScopeVariableDefinitions != null ? childScopeVariableDefinitions : new WorkflowVariableDefinitions());
    	Map<String, VariableDefinitions> newErrorBranchVarDefsMap = new HashMap<String, VariableDefinitions>(this.errorBranchVarDefsMap);
    	
    	return new CombinedScopeVariableDefinitions(
    			childScopeId,
    			newScopeIds,
    			newScopeNameToIdMap,
    			newScopeVarDefinitionsMap,
    			newErrorBranchVarDefsMap,
    			this.wfVarDefinitions);
    }
    	
    
    /**
     *
     * @param <T>
     * @param list
     * @return a reversed copy of the given list
     */
    private static <T> ArrayList<T> reverseList(List<T> list) {
    	// Presized to the source size because every element is copied exactly once.
    	ArrayList<T> reversedList = new ArrayList<T>(list.size());
    	for (int i = list.size() - 1; i >= 0; i--) {
			reversedList.add(list.get(i));
		}
    	return reversedList;
    }

    /**
     * Creates a new map containing value/key pairs of the given map
     * @param <K>
     * @param <V>
     * @param map
     * @return a new map containing value/key pairs
     */
    private static <V, K> Map<V, K> getInverseMap(Map<K, V> map) {
    	// If two keys map to the same value, the entry iterated last wins, so one of the keys is
    	// lost in the inverse.
    	Map<V, K> inverseMap = new HashMap<V, K>();
    	for (Map.Entry<K, V> entry : map.entrySet()) {
			inverseMap.put(entry.getValue(), entry.getKey());
		}
    	return inverseMap;
    }

    /**
     * @return the most inner {@link VariableDefinitions} for this {@link CombinedScopeVariableDefinitions} instance
     */
    protected VariableDefinitions getInnerMostVariableDefinitions() {
    	// The current scope's own set; outer scopes and error branches are not reachable through
    	// this method.
    	if (this.scopeId != null) {
    		return this.scopeVarDefinitionsMap.get(this.scopeId);
    	}
    	else {
    		return this.wfVarDefinitions;
    	}
    }


    public void save(I_Workflow workflow, DrawPanelTechnicalWorkflowBase drawSurface){
        DrawModel drawModel = drawSurface.getModel();

    	// remove "new" attributes from all variable definitions of workflow and scopes
        for (VariableDefinition wfVarDef : getWorkflowVariableDefinitions().getVariableDefinitionsList()) {
            // Strips the "new" marker before the definitions are handed to the workflow, so the
            // stored definitions no longer carry it.
            wfVarDef.removeAttribute(WorkflowVariableDefinition.NewAttribute.class);
		}

    	// Set workflow variable definitions
        workflow.setVariableDefinitions(getWorkflowVariableDefinitions());

        // Set the updated scope variable definitions to the draw elements
        for (String scopeIdInLoop : this.scopeVarDefinitionsMap.keySet()) {
            // Each scope is found by id in the current draw model; a scope deleted since this view
            // was built returns null, and its edited definitions are not written anywhere.
            DrawElement scopeDrawElement = drawModel.getDrawElementById(scopeIdInLoop);

            //If scope was deleted, just move on
            if(scopeDrawElement != null){
                final TechnicalWorkflowDrawElementValue scopeDrawElementValue = (TechnicalWorkflowDrawElementValue) scopeDrawElement.getDrawElementValue();
                // The marker is removed before setVariableDefinitions, so the draw element
                // receives definitions without it.
                VariableUtil.removeVariableDefinitionAttribute(this.scopeVarDefinitionsMap.get(scopeIdInLoop), WorkflowVariableDefinition.NewAttribute.class);
                scopeDrawElementValue.setVariableDefinitions(this.scopeVarDefinitionsMap.get(scopeIdInLoop));
            }
		}

        // Fired only after the workflow and every surviving scope have been updated, so observers
        // see the final state.
        ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());

    }
    
    
    //
    // Delegation of methods to either scope variable definitions or workflow scope variable definitions
    //
    
    public VariableDefinition put(VariableDefinition value, String scopeName) {
    	// The by-name methods resolve the scope through scopeNameToIdMap; a name that is not
    	// registered, including any name for the workflow level, logs a warning and returns null
    	// here and false in the boolean variants.
    	String mappedScopeId = this.scopeNameToIdMap.get(scopeName);
    	if (mappedScopeId != null) {
    		return this.scopeVarDefinitionsMap.get(mappedScopeId).put(value);
    	}
    	else {
    		Tracer.warn("put(): scope '" + scopeName + "' not found!");
    		return null;
    	}
    }
    
    /**
     * Returns the live set stored for the scope, not a copy, so changes to it affect this view.
     */
    public VariableDefinitions getVariableDefinitions(String scopeName) {
    	String mappedScopeId = this.scopeNameToIdMap.get(scopeName);
    	if (mappedScopeId != null) {
    		return this.scopeVarDefinitionsMap.get(mappedScopeId);
    	}
    	else {
    		Tracer.warn("getVariableDefinitions(): scope '" + scopeName + "' not found!");
    		return null;
    	}
    }

    public boolean isValidNewVariableName(String variableName, boolean isOfMessageKind, String scopeName) {
    	String mappedScopeId = this.scopeNameToIdMap.get(scopeName);
    	if (mappedScopeId != null) {
    		// Checks the name scope itself; outer scopes and error branches are not consulted.
    		return this.scopeVarDefinitionsMap.get(mappedScopeId).isValidNewVariableName(variableName, isOfMessageKind);
    	}
    	else {
    		Tracer.warn("isValidNewVariableName(): scope '" + scopeName + "' not found!");
    		return false;
    	}
    }

    public boolean containsVariableDefinition(String variableName, String scopeName) {
    	String mappedScopeId = this.scopeNameToIdMap.get(scopeName);
    	if (mappedScopeId != null) {
    		// Only that scope's own set is searched; the unnamed containsVariableDefinition
    		// searches all levels.
    		return this.scopeVarDefinitionsMap.get(mappedScopeId).containsVariableDefinition(variableName);
    	}
    	else {
    		Tracer.warn("containsVariableDefinition(): scope '" + scopeName + "' not found!");
    		return false;
    	}
    }
    
    public List<String> getScopeNames() {
    	// HashMap key order, not the scope nesting order kept in scopeIds.
    	return new ArrayList<String>(this.scopeNameToIdMap.keySet());
    }
    
    //
    // Accessors
    //
    
    public WorkflowVariableDefinitions getWorkflowVariableDefinitions() {
    	return this.wfVarDefinitions;
    }


    
    
    //
    // Implement VariableDefinitions interface
    //
    
	@Override
	public void rename(String variableName, String newVariableName) {
		// Searches from the current scope outward, checking a scope's error branch before the
		// scope itself, and renames only the first match. For example, with scopeIds [A, B] and x
		// defined in both, only B's x is renamed and A's x keeps its name.
		for (String scopeIdInLoop : reverseList(this.scopeIds)) {
			VariableDefinitions errorBranchVarDefs = this.errorBranchVarDefsMap.get(scopeIdInLoop);
			if (errorBranchVarDefs != null) {
				if (errorBranchVarDefs.containsVariableDefinition(variableName)) {
					errorBranchVarDefs.rename(variableName, newVariableName);
					return;
				}
			}
			VariableDefinitions scopeVarDefs = this.scopeVarDefinitionsMap.get(scopeIdInLoop);
			if (scopeVarDefs.containsVariableDefinition(variableName)) {
				scopeVarDefs.rename(variableName, newVariableName);
				return;
			}
		}
		// Reached only when no scope holds the name; if nothing holds it, the call has no effect.
		if (this.wfVarDefinitions.containsVariableDefinition(variableName)) {
			this.wfVarDefinitions.rename(variableName, newVariableName);
		}
	}

	@Override
	public void rename(String variableName, String newVariableName, String workflowName) {
	}

	@Override
	public void clear() {
		// Only the current scope's set, or the workflow set when there is no scope, is cleared;
		// outer levels stay intact.
		getInnerMostVariableDefinitions().clear();
	}

	@Override
	public boolean containsVariableDefinition(String variableName) {
		// Since only a yes/no answer is needed, search order does not matter here, and every error
		// branch and scope entry is checked.
		for (VariableDefinitions variableDefinitions : this.errorBranchVarDefsMap.values()) {
			if (variableDefinitions.containsVariableDefinition(variableName)) {
				return true;
			}
		}
		for (VariableDefinitions variableDefinitions : this.scopeVarDefinitionsMap.values()) {
			if (variableDefinitions.containsVariableDefinition(variableName)) {
				return true;
			}
		}
		if (this.wfVarDefinitions.containsVariableDefinition(variableName)) {
			return true;
		}
		return false;
	}

	@Override
	public CombinedScopeVariableDefinitions copy() {
		// Scope, error branch and workflow sets are each replaced by their copy() result, but the
		// scopeIds list and the name map are passed as the same objects, so they are shared with
		// the original.
		Map<String, VariableDefinitions> scopeVarDefinitionsMapCopy = new HashMap<String, VariableDefinitions>();
		for (String scopeIdInLoop : this.scopeVarDefinitionsMap.keySet()) {
			scopeVarDefinitionsMapCopy.put(scopeIdInLoop, this.scopeVarDefinitionsMap.get(scopeIdInLoop).copy());
		}
		Map<String, VariableDefinitions> errorBranchVarDefsMapCopy = new HashMap<String, VariableDefinitions>();
		for (String scopeIdInLoop : this.errorBranchVarDefsMap.keySet()) {
			errorBranchVarDefsMapCopy.put(scopeIdInLoop, this.errorBranchVarDefsMap.get(scopeIdInLoop).copy());
		}
		return new CombinedScopeVariableDefinitions(this.scopeId,
				this.scopeIds,
				this.scopeNameToIdMap,
				scopeVarDefinitionsMapCopy,
				errorBranchVarDefsMapCopy,
				this.wfVarDefinitions.copy());
	}

	@Override
	public Map<String, String> getNormalizedNamespaces() {
		Map<String, String> namespaces = new HashMap<String, String>();
		// The namespace map is threaded through each call, first with workflow definitions and
		// then with scopes from outer to inner, so inner levels are applied last.
		namespaces = VariableUtil.getNormalizedNamespaces(this.wfVarDefinitions.getVariableDefinitionsList(), namespaces);
		for (String scopeIdInLoop : this.scopeIds) {
			VariableDefinitions scopeVarDefs = this.scopeVarDefinitionsMap.get(scopeIdInLoop);
			namespaces = VariableUtil.getNormalizedNamespaces(scopeVarDefs.getVariableDefinitionsList(), namespaces);
		}
		return namespaces;
	}

	@Override
	public VariableDefinition getVariableDefinition(String variableName) {
		// Uses the same order as rename. A definition found in a scope or error branch gets a
		// ScopeAttribute with that scope's name and id set on the stored object itself. A
		// workflow-level result gets no attribute.
		for (String scopeIdInLoop : reverseList(this.scopeIds)) {
			VariableDefinitions errorBranchVarDefs = this.errorBranchVarDefsMap.get(scopeIdInLoop);
			if (errorBranchVarDefs != null) {
				if (errorBranchVarDefs.containsVariableDefinition(variableName)) {
					WorkflowVariableDefinition.ScopeAttribute scopeAttrib = new WorkflowVariableDefinition.ScopeAttribute(this.scopeIdToNameMap.get(scopeIdInLoop), scopeIdInLoop);
					VariableDefinition varDef = errorBranchVarDefs.getVariableDefinition(variableName);
					varDef.setAttribute(scopeAttrib);
					return varDef;
				}
			}
			VariableDefinitions scopeVarDefs = this.scopeVarDefinitionsMap.get(scopeIdInLoop);
			if (scopeVarDefs.containsVariableDefinition(variableName)) {
				WorkflowVariableDefinition.ScopeAttribute scopeAttrib = new WorkflowVariableDefinition.ScopeAttribute(this.scopeIdToNameMap.get(scopeIdInLoop), scopeIdInLoop);
				VariableDefinition varDef = scopeVarDefs.getVariableDefinition(variableName);
				varDef.setAttribute(scopeAttrib);
				return varDef;
			}
		}
		if (this.wfVarDefinitions.containsVariableDefinition(variableName)) {
			return this.wfVarDefinitions.getVariableDefinition(variableName);
		}
		return null;
	}

	@Override
	public List<String> getVariableNames() {
		// The set merges names that occur at several levels into one entry; the returned order is
		// unspecified.
		Set<String> varNamesSet = new HashSet<String>();
		for (VariableDefinition variableDefinition : this.wfVarDefinitions.getVariableDefinitionsList()) {
			varNamesSet.add(variableDefinition.getName());
		}
		for (String scopeIdInLoop : this.scopeIds) {
			VariableDefinitions scopeVarDefs = this.scopeVarDefinitionsMap.get(scopeIdInLoop);
			for (VariableDefinition scopeVarDef : scopeVarDefs.getVariableDefinitionsList()) {
				varNamesSet.add(scopeVarDef.getName());
			}
			VariableDefinitions errorBranchVarDefs = this.errorBranchVarDefsMap.get(scopeIdInLoop);
			if (errorBranchVarDefs != null) {
				for (VariableDefinition errorBranchVarDef : errorBranchVarDefs.getVariableDefinitionsList()) {
					varNamesSet.add(errorBranchVarDef.getName());
				}
			}
		}
		return new ArrayList<String>(varNamesSet);
	}

	@Override
	public List<VariableValue> getVariableValues(IBISPropertyHandler values, boolean includeVarsWithNoValue,
			boolean includeUndefinedValues) {
		// Passing this makes VariableUtil work on the combined, shadow-resolved view rather than a
		// single level.
		return VariableUtil.getVariableValues(this, values, includeVarsWithNoValue, includeUndefinedValues);
	}

	@Override
	public Map<String, VariableValue> getVariableValuesMap(IBISPropertyHandler values,
			boolean includeVarsWithNoValue, boolean includeUndefinedValues) {
		return VariableUtil.getVariableValuesMap(this, values, includeVarsWithNoValue, includeUndefinedValues);
	}

	@Override
	public List<VariableDefinition> getVariableDefinitionsList() {
		// Later puts replace earlier ones: workflow first, then scopes outer to inner, with each
		// error branch after its scope, so each name maps to its innermost definition. For
		// example, x in the workflow and in scope B yields B's x, which matches
		// getVariableDefinition. Scope attributes are set on the stored definitions as a side
		// effect.
		Map<String, VariableDefinition> varDefsMap = new HashMap<String, VariableDefinition>();
		for (VariableDefinition variableDefinition : this.wfVarDefinitions.getVariableDefinitionsList()) {
			varDefsMap.put(variableDefinition.getName(), variableDefinition);
		}
		for (String scopeIdInLoop : this.scopeIds) {
			WorkflowVariableDefinition.ScopeAttribute scopeAttrib = new WorkflowVariableDefinition.ScopeAttribute(this.scopeIdToNameMap.get(scopeIdInLoop), scopeIdInLoop);
			VariableDefinitions scopeVarDefs = this.scopeVarDefinitionsMap.get(scopeIdInLoop);
			for (VariableDefinition scopeVarDef : scopeVarDefs.getVariableDefinitionsList()) {
				scopeVarDef.setAttribute(scopeAttrib);
				varDefsMap.put(scopeVarDef.getName(), scopeVarDef);
			}
			VariableDefinitions errorBranchVarDefs = this.errorBranchVarDefsMap.get(scopeIdInLoop);
			if (errorBranchVarDefs != null) {
				for (VariableDefinition errorBranchVarDef : errorBranchVarDefs.getVariableDefinitionsList()) {
					errorBranchVarDef.setAttribute(scopeAttrib);
					varDefsMap.put(errorBranchVarDef.getName(), errorBranchVarDef);
				}
			}
		}
		return new ArrayList<VariableDefinition>(varDefsMap.values());
	}

	@Override
	public boolean isEmpty() {
		// Checks every level, not just the scopes in scopeIds, and skips null entries, so a view
		// with no scopes and an empty workflow set is empty.
		if (this.wfVarDefinitions.getVariableDefinitionsList().isEmpty() == false) {
			return false;
		}
		for (VariableDefinitions variableDefinitions : this.scopeVarDefinitionsMap.values()) {
			if (variableDefinitions != null && variableDefinitions.isEmpty() == false) {
				return false;
			}
		}
		for (VariableDefinitions variableDefinitions : this.errorBranchVarDefsMap.values()) {
			if (variableDefinitions != null && variableDefinitions.isEmpty() == false) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isValidNewVariableName(String variableName, boolean isOfMessageKind) {
		// Validity is judged against the current scope's set only, so a name that is already used
		// in an outer scope or the workflow can still pass.
		return getInnerMostVariableDefinitions().isValidNewVariableName(variableName, isOfMessageKind);
	}

	@Override
	public VariableDefinition put(VariableDefinition value) {
		// Writes go to the innermost set; use put(value, scopeName) to target another scope.
		return getInnerMostVariableDefinitions().put(value);
	}

	@Override
	public void putAll(VariableDefinitions variables) {
		getInnerMostVariableDefinitions().putAll(variables);
	}

	@Override
	public VariableDefinition removeVariableDefinition(String variableName) {
		// Removes only from the innermost set; a definition with the same name in an outer level
		// stays visible afterwards.
		return getInnerMostVariableDefinitions().removeVariableDefinition(variableName);
	}

	@Override
	public int size() {
		// Counts distinct names after shadowing, so it can be smaller than the total number of
		// stored definitions; the whole list is rebuilt on each call.
		return getVariableDefinitionsList().size();
	}

	@Override
	public Element asDom4JElement() {
		return null;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		return null;
	}

	@Override
	public Iterator<VariableDefinition> iterator() {
		// Iterates over a freshly built list, so removing through the iterator only changes that
		// list and not the stored definitions.
		return getVariableDefinitionsList().iterator();
	}
}
