/*
 * Collects, in Hashtable maps, the frame elements of one workflow and the links between them. The
 * tables are filled through the addTo methods and then queried by module id or end id. Each add is
 * a put, so adding the same key again replaces the earlier entry. The getters return the live
 * tables rather than copies, so a caller that changes a returned table changes this container.
 * Hashtable rejects null keys and values, so every add method throws NullPointerException when
 * given null.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.util.Hashtable;

import org.dom4j.Element;

/**
 * The frames (loops, scopes, flows, labels) of one workflow, sorted by
 * IBISWorkflowEngineHelper.analyzeLoopModuleList into lookup tables keyed by module id. The
 * begin/end tables are keyed by the id of the end frame and hold the id of its begin frame.
 */
public class WorkflowFrameModulesContainer {

    /** Begin frames (every frame with an input port) by module id. */
    private final Hashtable<String, Element> loopModuleInputList = new Hashtable<String, Element>();
    /** Frame type of each begin frame, by module id. */
    private final Hashtable<String, String> loopModuleInputTypeList = new Hashtable<String, String>();
    /** End frames ("endLoop") by module id. */
    private final Hashtable<String, Element> loopModuleOutputList = new Hashtable<String, Element>();
    /** Frames that catch errors of the modules inside them, by module id. */
    private final Hashtable<String, Element> errorScopeList = new Hashtable<String, Element>();
    /** Parent module id of each label frame. */
    private final Hashtable<String, String> labelFrameList = new Hashtable<String, String>();
    /** Parent module id of each scope frame. */
    private final Hashtable<String, String> scopeParentList = new Hashtable<String, String>();
    /** Module id of each scope frame, by scope name. */
    private final Hashtable<String, String> scopeNameList = new Hashtable<String, String>();
    /**
     * Variable definitions stored per scope, keyed by the module id passed to
     * addToScopeVariableDefinitions.
     */
    private final Hashtable<String, WorkflowVariableDefinitions> scopeVariableDefinitions = new Hashtable<String, WorkflowVariableDefinitions>();
    /**
     * Maps a scope's end id to its begin id; read through getScopeBeginModuleId.
     */
    private final Hashtable<String, String> scopeBeginEndList = new Hashtable<String, String>();
    /**
     * This table and the next two each map an end frame id to the begin frame id of one loop kind.
     * Each is read only by its matching get...BeginModuleId method.
     */
    private final Hashtable<String, String> loopForEachBeginEndList = new Hashtable<String, String>();
    private final Hashtable<String, String> loopWhileBeginEndList = new Hashtable<String, String>();
    private final Hashtable<String, String> loopRepeatUntilBeginEndList = new Hashtable<String, String>();
    /**
     * Maps a flow's end id to its begin id; filled by addToFlowBeginEndList.
     */
    private final Hashtable<String, String> flowBeginEndList = new Hashtable<String, String>();

    /**
     * Replaces any frame already stored for moduleId.
     */
    public void addToLoopModuleInputList(String moduleId, Element frameElement) {
        loopModuleInputList.put(moduleId, frameElement);
    }

    public Hashtable<String, Element> getLoopModuleInputList() {
        return loopModuleInputList;
    }

    /**
     * True only for ids added with addToLoopModuleInputList. The type table is filled separately,
     * so it may not contain the same id.
     */
    public boolean isLoopInputModule(String moduleId) {
        return loopModuleInputList.containsKey(moduleId);
    }

    /**
     * Nothing here ties this table to loopModuleInputList; both must be filled for a begin frame
     * to have a type.
     */
    public void addToLoopModuleInputTypeList(String moduleId, String frameType) {
        loopModuleInputTypeList.put(moduleId, frameType);
    }

    /** The frame type of the begin frame, or null if moduleId is none. */
    public String getModuleTypeOfLoopInputModule(String moduleId) {
        return loopModuleInputTypeList.get(moduleId);
    }

    public void addToLoopModuleOutputList(String moduleId, Element frameElement) {
        loopModuleOutputList.put(moduleId, frameElement);
    }

    public Hashtable<String, Element> getLoopModuleOutputList() {
        return loopModuleOutputList;
    }

    /**
     * True only for ids added with addToLoopModuleOutputList.
     */
    public boolean isLoopOutputModule(String moduleId) {
        return loopModuleOutputList.containsKey(moduleId);
    }

    public void addToErrorScopeList(String moduleId, Element frameElement) {
        errorScopeList.put(moduleId, frameElement);
    }

    public Hashtable<String, Element> getErrorScopeList() {
        return errorScopeList;
    }

    public void addToLabelFrameList(String moduleId, String parentId) {
        labelFrameList.put(moduleId, parentId);
    }

    public Hashtable<String, String> getLabelFrameList() {
        return labelFrameList;
    }

    public void addToScopeParentList(String moduleId, String parentId) {
        scopeParentList.put(moduleId, parentId);
    }

    public Hashtable<String, String> getScopeParentList() {
        return scopeParentList;
    }

    /**
     * The key order is reversed here: the scope name is the key and the module id is the value,
     * unlike the other tables.
     */
    public void addToScopeNameList(String scopeName, String moduleId) {
        scopeNameList.put(scopeName, moduleId);
    }

    public Hashtable<String, String> getScopeNameList() {
        return scopeNameList;
    }

    public void addToScopeVariableDefinitions(String moduleId, WorkflowVariableDefinitions definitions) {
        scopeVariableDefinitions.put(moduleId, definitions);
    }

    public Hashtable<String, WorkflowVariableDefinitions> getScopeVariableDefinitions() {
        return scopeVariableDefinitions;
    }

    /**
     * Keyed by the end id, so a lookup goes from the end of a frame back to its begin. A second
     * begin for the same end replaces the first.
     */
    public void addToScopeBeginEndList(String endLoopId, String beginModuleId) {
        scopeBeginEndList.put(endLoopId, beginModuleId);
    }

    /** The begin frame of the scope or loop that ends with endLoopId, or null. */
    public String getScopeBeginModuleId(String endLoopId) {
        return scopeBeginEndList.get(endLoopId);
    }

    public void addToLoopForEachBeginEndList(String endLoopId, String beginModuleId) {
        loopForEachBeginEndList.put(endLoopId, beginModuleId);
    }

    /**
     * Returns null when endLoopId was never added as a for-each end.
     */
    public String getLoopForEachBeginModuleId(String endLoopId) {
        return loopForEachBeginEndList.get(endLoopId);
    }

    public void addToLoopWhileBeginEndList(String endLoopId, String beginModuleId) {
        loopWhileBeginEndList.put(endLoopId, beginModuleId);
    }

    /**
     * Returns null when endLoopId was never added as a while end.
     */
    public String getLoopWhileBeginModuleId(String endLoopId) {
        return loopWhileBeginEndList.get(endLoopId);
    }

    public void addToLoopRepeatUntilBeginEndList(String endLoopId, String beginModuleId) {
        loopRepeatUntilBeginEndList.put(endLoopId, beginModuleId);
    }

    /**
     * Returns null when endLoopId was never added as a repeat-until end.
     */
    public String getLoopRepeatUntilBeginModuleId(String endLoopId) {
        return loopRepeatUntilBeginEndList.get(endLoopId);
    }

    /**
     * Uses the same end-to-begin keying as the scope and loop tables.
     */
    public void addToFlowBeginEndList(String endLoopId, String beginModuleId) {
        flowBeginEndList.put(endLoopId, beginModuleId);
    }
}
