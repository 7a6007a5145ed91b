/*
 * Holds one workflow's search result: its names, group, type, comments, a count and a list of
 * Module entries. Each Module is an inner object bound to the enclosing model. createModule makes
 * one with a name, and addToModuleList must be called separately to store it. Both the model and
 * Module sort by one name field but compare equal by a display name, and hashCode follows that
 * display name so hashed collections agree with equals.
 */
package com.velnonex.ibis.portal.bpc.data;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.json.JSONArray;

/**
 * ProcessDocumentationSearchDataModel is a Simple POJO Class used to set the data which comes from query result and
 * used for actual Filtering and Rendering
 */
public class ProcessDocumentationSearchDataModel implements Comparable<ProcessDocumentationSearchDataModel>{

    /**
     * String fields start as empty strings, so getters return empty text rather than null until a
     * setter stores null.
     */
    private String workflowName="";
    private String workflowDisplayName="";
    private String workflowGroup="";
    private String workflowGroupDisplayName="";
    private String comments="";
    private String workflowType="";
    /**
     * getModuleList hands out this same list rather than a copy, and addToModuleList appends to
     * whichever list is currently held.
     */
    private List<Module> moduleList =new ArrayList<>();

    private int count=0;

    public ProcessDocumentationSearchDataModel(){
    }

    /**
     *
     * Module is an inner class which holds the information about a module of the workflow.
     */
    public class Module implements Comparable<Module> {
        private String moduleName = "";
        private String moduleDisplayName="";
        private String moduleId= "";
        private String moduleType= "";
        private String moduleComment= "";
        /**
         * metadata, properties and technicalModuleType have no initial value and stay null until
         * set.
         */
        private JSONArray metadata;
        private IBISProperty properties;
        private String technicalModuleType;

        public String getTechnicalModuleType() {
            return technicalModuleType;
        }

        public void setTechnicalModuleType(String technicalModuleType) {
            this.technicalModuleType = technicalModuleType;
        }

        public IBISProperty[] getProperties() {
            // Casts the stored property to MapProperty, so it throws NullPointerException if
            // setProperties was never called and ClassCastException if another IBISProperty type
            // was stored.
            return ((MapProperty)properties).getPropertyArray();
        }

        public void setProperties(IBISProperty properties) {
            this.properties = properties;
        }

        public Module(){
        }

        public String getModuleName() {
            return moduleName;
        }
        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }
        public String getModuleDisplayName() {
            return moduleDisplayName;
        }

        public void setModuleDisplayName(String moduleDisplayName) {
            this.moduleDisplayName = moduleDisplayName;
        }

        public String getModuleId() {
            return moduleId;
        }
        public void setModuleId(String moduleId) {
            this.moduleId = moduleId;
        }
        public String getModuleType() {
            return moduleType;
        }
        public void setModuleType(String moduleType) {
            this.moduleType = moduleType;
        }

        public JSONArray getMetadata() {
            return metadata;
        }

        public void setMetadata(JSONArray metadata) {
            this.metadata = metadata;
        }

        public String getModuleComments(){
            return moduleComment;
        }

        public void setModuleComment(String comment) {
            this.moduleComment = comment;
        }

        @Override
        public int compareTo(@NotNull Module mod) {
            // Orders modules by moduleName. If either name is null the pair counts as equal, so a
            // stable sort keeps such modules in their existing relative order.
            if(moduleName!=null && mod.moduleName!=null){
                return this.moduleName.compareTo(mod.moduleName);
            }
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equals=false;
            // Equality rests only on moduleDisplayName, not on the moduleName used by compareTo.
            // It is true only when StringUtil.isSet accepts both names and they match exactly, and
            // false in every other case. A sorted set therefore merges modules by name, while a
            // hashed set merges them by display name.
            if (obj instanceof Module moduleModel){
                if(StringUtil.isSet(this.moduleDisplayName) && StringUtil.isSet(moduleModel.moduleDisplayName)){
                    equals = this.moduleDisplayName.equals(moduleModel.moduleDisplayName);
                }
            }
            return equals;
        }

        @Override
        public int hashCode() {
            int result = 7;
            // Example: a null display name gives 31 * 7 + 0 = 217. Equal display names always give
            // equal hashes, which matches equals.
            result = 31 * result + (moduleDisplayName != null ? moduleDisplayName.hashCode() : 0);
            return result;
        }
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getWorkflowDisplayName() {
        return workflowDisplayName;
    }

    public void setWorkflowDisplayName(String workflowDisplayName) {
        this.workflowDisplayName = workflowDisplayName;
    }

    public String getWorkflowGroup() {
        return workflowGroup;
    }

    public void setWorkflowGroup(String workflowGroup) {
        this.workflowGroup = workflowGroup;
    }

    public String getWorkflowGroupDisplayName() {
        return workflowGroupDisplayName;
    }

    public void setWorkflowGroupDisplayName(String workflowGroupDisplayName) {
        this.workflowGroupDisplayName = workflowGroupDisplayName;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Module> getModuleList(){
        return moduleList;
    }
    /**
     * Replaces the list reference. Later addToModuleList calls append to this list, so it must be
     * non-null and must accept add.
     */
    public void setModuleList(List<Module> moduleList){
        this.moduleList=moduleList;
    }

    public void addToModuleList(Module module){
        this.moduleList.add(module);
    }
    /**
     * Because Module is a non-static inner class, it needs an enclosing instance, and this model
     * supplies it. The method sets the module's name but does not add it; call addToModuleList to
     * keep it.
     */
    public Module createModule(String modulename){
        Module module=new Module();
        module.setModuleName(modulename);
        return module;
    }

    @Override
    public int compareTo(@NotNull ProcessDocumentationSearchDataModel dataModel) {
        // Sorts models by workflowDisplayName; a null on either side returns 0.
        if(workflowDisplayName!=null && dataModel.workflowDisplayName!=null){
            return this.workflowDisplayName.compareTo(dataModel.workflowDisplayName);
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals=false;
        // Follows the same rule as Module.equals, applied to workflowDisplayName.
        if (obj instanceof ProcessDocumentationSearchDataModel dataModel){
            if(StringUtil.isSet(this.workflowDisplayName) && StringUtil.isSet(dataModel.workflowDisplayName)){
                equals = this.workflowDisplayName.equals(dataModel.workflowDisplayName);
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int result = 7;
        // Hashes only workflowDisplayName, the field that equals compares, starting from 7 and
        // multiplying by 31.
        result = 31 * result + (workflowDisplayName != null ? workflowDisplayName.hashCode() : 0);
        return result;
    }

}
