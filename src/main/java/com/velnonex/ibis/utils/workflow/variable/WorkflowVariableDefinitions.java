/*
 * Holds the workflow variable definitions of one context, accepts only WorkflowVariableDefinition
 * entries, and writes them out as a dom4j or W3C "Variables" element. That element carries
 * namespace declarations and an optional requireVariableFiltering flag. A one-way flag records
 * whether module variable infos have been loaded. After ensureModuleVariableInfosAreLoaded has run
 * once, put decorates each added definition and rename re-decorates renamed module variables.
 * Definitions added before that first call are decorated inside it instead, so the order of calls
 * decides when decoration happens. copy carries this flag over to the clone without decorating the
 * copied entries again.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.configuration.workflowtool.variable.ModuleVariablesInfoAccess;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.ModuleVariableAttribute;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * wrapper/holder for a set of workflow variable definitions belonging to a certain context
 *
 */
public class WorkflowVariableDefinitions extends BaseVariableDefinitions {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * DOM4J XML element name for representing WorkflowVariableDefinitions instances
	 */
	public static final String ELEMENT_VARIABLES = "Variables";
	public static final String ATTRIBUTE_REQUIRE_VARIABLE_FILTERING = "requireVariableFiltering";
	
	/**
	 * Written out as an attribute only when true, so false and absent mean the same thing.
	 */
	private boolean requireVariableFiltering;
	
	/**
	 * Once true, it is never reset to false by any method of this class.
	 */
	private boolean moduleVariableInfosLoaded = false;
	
	
	/**
	 * constructs an empty instance with no members
	 */
	public WorkflowVariableDefinitions(){
		super();
	}
	
	/**
	 * construct an empty instance but with a preset initial size
	 */
	public WorkflowVariableDefinitions(int size){
		super(size);
	}
	
	public void setRequireVariableFiltering(boolean requireVariableFiltering){
		this.requireVariableFiltering = requireVariableFiltering;
	}

	public boolean isRequireVariableFiltering(){
		return this.requireVariableFiltering;
	}		
		
	/**
     * Decorates all contained variable definitions with their module variable infos once;
     * variable definitions added or renamed afterwards are decorated as well.
     */
    public void ensureModuleVariableInfosAreLoaded(){
        // The whole list is decorated only on the first call. The flag is set after the loop, so
        // if decoration throws, the flag stays false and the next call retries every definition.
        if (!this.moduleVariableInfosLoaded){
            for (VariableDefinition varDef : getVariableDefinitionsList()){
                ModuleVariablesInfoAccess.getInstance().decorateModuleVariableDefinition(varDef);
            }
        }
        moduleVariableInfosLoaded = true;
    }
    
    /**
     * puts the given variableDefinition into this WorkflowVariableDefinitions instance.
     * only WorkflowVariableDefinition instances are accepted.
     */
    public VariableDefinition put(VariableDefinition varDef){
        // Other definition types are rejected before any decoration or storage takes place.
        if (! (varDef instanceof WorkflowVariableDefinition)){
            throw new IllegalArgumentException("Not a WorkflowVariable");
        }
        
        // Decoration happens before super.put, so the stored definition is already decorated.
        if (this.moduleVariableInfosLoaded){
            ModuleVariablesInfoAccess.getInstance().decorateModuleVariableDefinition(varDef);
        }
            
        return super.put(varDef);
    }
    
    @Override
    public void rename(String variableName, String newVariableName){
        super.rename(variableName, newVariableName);
        // A missing entry under the new name means the base rename stored nothing under it.
        VariableDefinition newVarDef = this.variableDefinitions.get(newVariableName);
        
        if (newVarDef == null){
            return; // rename failed as not existent
        }        
        // refresh module variable definitions potentially
        if (this.moduleVariableInfosLoaded 
                && newVarDef.hasAttribute(ModuleVariableAttribute.class)){
            
            // Only module variables are decorated again, because their module information is
            // looked up from the variable's new name.
            ModuleVariablesInfoAccess.getInstance().decorateModuleVariableDefinition(newVarDef);
        }            
    }

	/**
     * generates a DOM4J XML representation of this WorkflowVariableDefinitions instance.
     */
	public Element asDom4JElement() {
		Element variablesElement = DocumentHelper.createElement(ELEMENT_VARIABLES);
		// An empty instance produces a bare Variables element without namespace declarations; the
		// W3C variant declares them in every case.
		if (!this.isEmpty()){
		    
		    Map<String,String> variableNamespaces = getNormalizedNamespaces();
		    
			for (String varName : getVariableNames()){
				VariableDefinition var = getVariableDefinition(varName);
				Element varElement = var.asDom4JElement();
				// Definitions that produce no element are silently left out.
				if (varElement != null){
					variablesElement.add(varElement);
				}
			}
			for (Map.Entry<String,String> entry : variableNamespaces.entrySet()){
				variablesElement.addNamespace(entry.getKey(), entry.getValue());
			}
		}
		if (isRequireVariableFiltering()){
			variablesElement.addAttribute(ATTRIBUTE_REQUIRE_VARIABLE_FILTERING, "true");
		}
		
		return variablesElement;
	}

	public org.w3c.dom.Element asW3cDomElement(Document document){
		org.w3c.dom.Element variablesElement = document.createElement("Variables");
		
		Map<String,String> variableNamespaces = getNormalizedNamespaces();
		for (String varName : getVariableNames()){
			VariableDefinition var =  getVariableDefinition(varName);
			org.w3c.dom.Element varElement = var.asW3cDomElement(document);
			if (varElement != null){
				variablesElement.appendChild(varElement);
			}
		}
		for (Map.Entry<String,String> entry : variableNamespaces.entrySet()){
			// Namespaces are written as plain "xmlns:" attributes through setAttribute rather than
			// as namespace-aware attributes.
			variablesElement.setAttribute("xmlns:" + entry.getKey(), entry.getValue());
		}
		if (isRequireVariableFiltering()){
			variablesElement.setAttribute(ATTRIBUTE_REQUIRE_VARIABLE_FILTERING, "true");
		}
		
		return variablesElement;
	}

	public WorkflowVariableDefinitions copy() {
	    // The clone is pre-sized to the current count, although message-part entries are skipped
	    // below.
	    WorkflowVariableDefinitions clone = new WorkflowVariableDefinitions(this.variableDefinitions.size());
		for (String variableName : getVariableNames()){
			VariableDefinition var = getVariableDefinition(variableName);
			// Message-part variables are left out of the copy.
			if (! (var.getVariableType() instanceof MessagePartType)){
				// The clone's loaded flag is still false at this point, so put does not decorate
				// the copies; the flag is copied only afterwards.
				clone.put(var.copy());
			}
		}
		clone.moduleVariableInfosLoaded = this.moduleVariableInfosLoaded;
		
		clone.setRequireVariableFiltering(isRequireVariableFiltering());		
		return clone;
	}
	
	public String toString(){
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[WorkflowVariableDefinitions: ");
		// Entries appear in the iteration order of the underlying map.
		for (VariableDefinition varDef : this.variableDefinitions.values()){
			strBuilder.append(varDef.toString()).append("; ");
		}
		strBuilder.append("]");
		return strBuilder.toString();
	}
}
