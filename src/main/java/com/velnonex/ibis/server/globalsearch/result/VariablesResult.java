/*
 * Search result for one variable: its workflow name and kind flags, plus the module name and id
 * when it was found in a Scope module. All flags default to false; VariablesSearch sets either
 * isScopeVariable or the definition-based flags, never both.
 */
package com.velnonex.ibis.server.globalsearch.result;

public class VariablesResult extends GlobalSearchResult {

    private String variableWorkflowName;

    private boolean inputVariable;

    private boolean outputVariable;

    private boolean systemVariable;

    private boolean moduleVariable;

    /**
     * VariablesSearch sets this only for definitions that are global and not system variables.
     */
    private boolean isGlobalVariable;
    
    /*
     * Variable declared inside a scope module
     */
    private boolean isScopeVariable;
    
    /**
     * Empty when the Scope element has no ModuleName child before its Variables child; null for
     * results that do not come from a Scope module.
     */
    private String scopeModuleName;
    
    private String scopeModuleId;

    public String getVariableWorfklowName() {
        return variableWorkflowName;
    }

    /**
     * Interns the name, so a null argument throws NullPointerException.
     */
    public void setVariableWorkflowName(String variableWorkflowName) {

        this.variableWorkflowName = variableWorkflowName.intern();
    }

    public boolean isInputVariable() {
        return inputVariable;
    }

    public void setInputVariable(boolean inputVariable) {
        this.inputVariable = inputVariable;
    }

    public boolean isOutputVariable() {
        return outputVariable;
    }

    public void setOutputVariable(boolean outputVariable) {
        this.outputVariable = outputVariable;
    }

    public boolean isSystemVariable() {
        return systemVariable;
    }

    public void setSystemVariable(boolean systemVariable) {
        this.systemVariable = systemVariable;
    }

    public boolean isModuleVariable() {
        return moduleVariable;
    }

    public void setModuleVariable(boolean moduleVariable) {
        this.moduleVariable = moduleVariable;
    }

    public boolean isGlobalVariable() {
        return isGlobalVariable;
    }

    public void setGlobalVariable(boolean globalVariable) {
        isGlobalVariable = globalVariable;
    }

    public boolean isScopeVariable() {
        return isScopeVariable;
    }

    public void setScopeVariable(boolean scopeVariable) {
        isScopeVariable = scopeVariable;
    }

    public String getScopeModuleName() {
        return scopeModuleName;
    }

    public void setScopeModuleName(String scopeModuleName) {
        this.scopeModuleName = scopeModuleName;
    }

    public String getScopeModuleId() {
        return scopeModuleId;
    }

    public void setScopeModuleId(String scopeModuleId) {
        this.scopeModuleId = scopeModuleId;
    }


}
