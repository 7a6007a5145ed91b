/*
 * Keeps RuleVariable objects in a map keyed by name and implements VariableDefinitions over them.
 * It is filled from a "variables" element, from a list, or by add and put, and is written back as
 * a "variables" element. For rule evaluation, replaceInXPath inlines each plain variable's value
 * into XPath text. getUnreplacedVariableValues supplies properties for anyElement variables, which
 * the XPath reaches through their unique names. Variables that wrap workflow variables are left
 * out of both. Each iteration follows HashMap order, which is unspecified.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class RuleVariables implements VariableDefinitions {
    
    private static final long serialVersionUID = 1L;
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(RuleVariables.class);

    public static final String ELEMENT_NAME_VARIABLES = "variables";
    
    /**
     * Keyed by each variable's name at the time it was added. Adding another variable with the
     * same name replaces the first, and RuleVariable.setName outside rename leaves the old key in
     * place.
     */
    private Map<String, RuleVariable> ruleVariables;
    
    /**
     * Constructor.
     */
    public RuleVariables() {
        this.ruleVariables = new HashMap<String, RuleVariable>();
    }
    
    /**
     * Constructor.
     * @param ruleVariables
     */
    public RuleVariables(List<RuleVariable> ruleVariables) {
        this();
        setVariables(ruleVariables);
    }
    
    /**
     * Constructor that reads the RuleVariables from a dom4j Element.
     * @param ruleVariablesElement
     */
    @SuppressWarnings("unchecked")
    public RuleVariables(Element ruleVariablesElement) {
        this();
        if( ruleVariablesElement!=null ) {
            List<Element> variablesElement = 
                ruleVariablesElement.elements(RuleVariable.ELEMENT_NAME_VARIABLE);
            for (Element variableElement : variablesElement) {
                // Each child "variable" element is parsed by RuleVariable. One without a name
                // attribute throws and aborts the constructor, and a repeated name keeps the later
                // variable.
                addVariable(new RuleVariable(variableElement));
            }
        }
    }
    
    /**
     * Creates a new RuleVariables object.
     * @return
     */
    public static RuleVariables createNewInstance() {
        return new RuleVariables();
    }
    
    public List<RuleVariable> getVariables() {
        return getVariables(false);
    }
    
    public List<RuleVariable> getVariables(boolean withoutWorkflowVarWrapperVars) {
        // A new list on each call. With the flag set, wrappers of workflow variables are skipped.
        List<RuleVariable> vars = new ArrayList<RuleVariable>();
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            if (withoutWorkflowVarWrapperVars && ruleVariable.isWorkflowVariableWrapper()) {
                continue;
            }
            vars.add(ruleVariable);
        }
        return vars;
    }
     
    public RuleVariable getVariable(String variableName) {
        return ruleVariables.get(variableName);
    }
    
    public void setVariables(List<RuleVariable> ruleVariables) {
        // Cleared first, so afterwards only the given variables remain. For duplicate names the
        // last one in the list wins.
        this.ruleVariables.clear();
        for (RuleVariable ruleVariable : ruleVariables) {
            addVariable(ruleVariable);
        }
    }
    
    public void addVariable(RuleVariable ruleVariable) {
        ruleVariables.put(ruleVariable.getName(), ruleVariable);
    }
    
    public void addVariables(List<RuleVariable> ruleVariables) {
        for (RuleVariable ruleVariable : ruleVariables) {
            addVariable(ruleVariable);
        }
    }
    
    public IBISPropertyHandler getValuesAsPropertyHandler() {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            
            if (ruleVariable.isWorkflowVariableWrapper()) {
                
                // Wrappers add an example value from VariableUtil instead of their own property.
                properties.setProperty(VariableUtil.getExampleValue(ruleVariable, null, null));
            } else {
                
                properties.setProperty(ruleVariable.getPropertyValue());
            }
        }
        return properties;
    }
    
    public String replaceInXPath(String xPathToReplaceVariablesIn) {
        
        String xPath = xPathToReplaceVariablesIn;
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            
            // Wrappers are not replaced and stay as $name in the result. Pattern.quote keeps regex
            // characters in a name literal.
            if (!ruleVariable.isWorkflowVariableWrapper() ) {
                // The trailing lookahead stops $a from matching inside $ab or $a-b: with a = 5, "$a + $ab"
                // becomes "5 + $ab". quoteReplacement keeps $ and \ in the value literal.
                xPath = xPath.replaceAll("\\$" + Pattern.quote(ruleVariable.getName())
                        + "(?![\\p{L}\\p{N}\\p{M}_.\\-\\u00B7])",
                        Matcher.quoteReplacement(ruleVariable.getValueForReplacementInXPathString()));
            }
        }
        return xPath;
    }
    
    public IBISPropertyHandler getUnreplacedVariableValues() {
        
        IBISPropertyHandler values = new IBISPropertyHandler();
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            
            if (!ruleVariable.isWorkflowVariableWrapper() &&
                    ruleVariable.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ANYELEMENT)) {
                
                // The copied property takes the unique name that
                // getValueForReplacementInXPathString wrote into the XPath as a $ reference, so an
                // evaluator given these values can bind it.
                values.setProperty(ruleVariable.getPropertyValue().copy(ruleVariable.getUniqueNameForXPathString()));
            }
        }
        return values;
    }
    
    @Override
    public Element asDom4JElement() {
        
        Element variablesElement = DocumentHelper.createElement(ELEMENT_NAME_VARIABLES);
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            
            // Variables with an unset name, such as a fresh createNewInstance, are not written.
            if( StringUtil.isSet(ruleVariable.getName()) ) {
                variablesElement.add(ruleVariable.asDom4JElement());
            }
        }
        return variablesElement;
    }
    
    @Override
    public String toString() {
        
        StringBuilder builder = new StringBuilder("[");
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            
            builder.append(ruleVariable.toString()).append(" ");
        }
        return builder.append("]").toString();
    }

    
    @Override
    public org.w3c.dom.Element asW3cDomElement(Document document) {
        return null;
    }

    @Override
    public void clear() {
        ruleVariables.clear();
    }
    
    @Override
    public boolean containsVariableDefinition(String variableName) {
        return ruleVariables.containsKey(variableName);
    }
    
    @Override
    public RuleVariables copy() {
        return DeepCopy.copy(this);
    }
    
    @Override
    public Map<String, String> getNormalizedNamespaces() {
        return VariableUtil.getNormalizedNamespaces(getVariableDefinitionsList(), null);
    }
    
    @Override
    public RuleVariable getVariableDefinition(String variableName) {
        return getVariable(variableName);
    }
    
    @Override
    public List<VariableDefinition> getVariableDefinitionsList() {
        List<VariableDefinition> vars = new ArrayList<VariableDefinition>();
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            vars.add(ruleVariable);
        }
        return vars;
    }
    
    @Override
    public List<String> getVariableNames() {
        return new ArrayList<String>(ruleVariables.keySet());
    }
    
    @Override
    public List<VariableValue> getVariableValues(IBISPropertyHandler values, boolean includeVarsWithNoValue,
            boolean includeUndefinedValues) {
        return new ArrayList<VariableValue>(getVariableValuesMap(values,
                includeVarsWithNoValue, includeUndefinedValues).values());
    }
    
    @Override
    public Map<String, VariableValue> getVariableValuesMap(
            IBISPropertyHandler values, boolean includeVarsWithNoValue,
            boolean includeUndefinedValues) {
        // Logs each incoming property at debug level only.
        for (IBISProperty property : values.getPropertyList()) {
            Tracer.debug(" - "+property);
        }
        Map<String, VariableValue> variableValuesMap = 
            VariableUtil.getVariableValuesMap(this, values, includeVarsWithNoValue, 
                    includeUndefinedValues);
        // For every non-wrapper variable, the entry from VariableUtil is replaced by one built
        // from the variable's own property, so the defined rule value wins over a value passed in.
        // Wrapper entries keep what VariableUtil produced.
        for (RuleVariable ruleVariable : ruleVariables.values()) {
            if (!ruleVariable.isWorkflowVariableWrapper()) {
                VariableValue variableValue = 
                    new VariableValue(ruleVariable, ruleVariable.getPropertyValue());
                variableValuesMap.put(ruleVariable.getName(), variableValue);
            }
        }
        return variableValuesMap;
    }
    
    @Override
    public boolean isEmpty() {
        return ruleVariables.isEmpty();
    }
    
    @Override
    public boolean isValidNewVariableName(String variableName, boolean isOfMessageKind) {
        // Rejects a name already in use and any name that is not an XML NCName, for example "1abc"
        // or "a:b".
        if (containsVariableDefinition(variableName)) {
            return false;
        }
        if (!XmlUtil.isNCName(variableName)) {
            return false;
        }
        return true;
    }
    
    @Override
    public VariableDefinition put(VariableDefinition value) {
        // Returns the variable stored before under that name, or null. Any other definition type
        // throws IllegalArgumentException.
        if (value instanceof RuleVariable) {
            RuleVariable existingVar = getVariable(value.getName());
            addVariable((RuleVariable)value);
            return existingVar;
        } else {
            throw new IllegalArgumentException("not a RuleVariable");
        }
    }
    
    @Override
    public void putAll(VariableDefinitions variables) {
        for (String variableName : variables.getVariableNames()) {
            // A definition that is not a RuleVariable makes put throw, and the definitions added
            // before it stay added.
            put(variables.getVariableDefinition(variableName));
        }
    }
    
    @Override
    public void rename(String variableName, String newVariableName) {
        // Renaming to the same name, or from an unknown name, does nothing. Otherwise the
        // variable's own name and its map key change together, and a variable already under the
        // new name is replaced.
        if (variableName.equals(newVariableName)) {
            return;
        }
        RuleVariable ruleVariable = ruleVariables.remove(variableName);
        if (ruleVariable == null) {
            return;
        }
        ruleVariable.setName(newVariableName);
        addVariable(ruleVariable);
    }
    
    @Override
    public void rename(String variableName, String newVariableName, String workflowName) {
    }
    
    @Override
    public VariableDefinition removeVariableDefinition(String variableName) {
        return ruleVariables.remove(variableName);
    }
    
    @Override
    public int size() {
        return ruleVariables.size();
    }
    
    @Override
    public Iterator<VariableDefinition> iterator() {
        // Iterates a fresh list, so removing through this iterator does not change the map.
        return getVariableDefinitionsList().iterator();
    }
    
}
