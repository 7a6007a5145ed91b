/*
 * Declares getters and setters for one workflow module's settings. These cover identity and
 * version, users and comments, schema checks on input and output, connector, cluster and
 * scheduling flags, retry and timeout values, outgoing transitions and links, system-property
 * mappings, data assignments, property handlers, stylesheets, and per-language names and comments.
 * It links module data to GlobalModuleData through getGlobalModuleData and applyGlobalModuleData,
 * and copy produces a WorkflowModuleData. The interface extends Serializable, so implementations
 * take part in Java serialization.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The whole interface is deprecated, so every use of the type draws a deprecation warning, on top
 * of the two deprecated name accessors.
 */
@Deprecated
public interface ModuleData extends Serializable {

    public abstract GlobalModuleData getGlobalModuleData();

    /**
     * Deprecated string form; getModuleNameObject, which returns a ModuleName, carries no
     * deprecation.
     */
    @Deprecated
    public abstract String getModuleName();

    public abstract ModuleName getModuleNameObject();

    /**
     * Overloaded with the ModuleName setter, so a call with a bare null does not compile without a
     * cast, since both parameter types accept it.
     */
    @Deprecated
    public abstract void setModuleName(String moduleName);

    public abstract void setModuleName(ModuleName moduleName);

    public abstract String getVersion();

    public abstract void setVersion(String version);

    /**
     * Read-only in this interface, unlike version, which has a setter.
     */
    public abstract boolean isHeadVersion();

    public abstract boolean isProtected();

    public abstract void setProtected(boolean isProtected);

    public abstract String getModuleType2();

    public abstract void setModuleType2(String moduleType2);

    public abstract String getUser();

    public abstract void setUser(String user);

    public abstract String getWorkflowName();

    public abstract void setWorkflowName(String workflowName);

    public abstract String getInput();

    public abstract void setInput(String input);

    public abstract boolean isSchemaCheckOfInputMessage();

    public abstract void setSchemaCheckOfInputMessage(
            boolean schemaCheckOfInputMessage);

    public abstract boolean isSchemaCheckOfOutputMessage();

    public abstract void setSchemaCheckOfOutputMessage(
            boolean schemaCheckOfOutputMessage);

    public abstract String getSchemaForInputMessageCheck();

    public abstract void setSchemaForInputMessageCheck(
            String schemaForInputMessageCheck);

    public abstract String getSchemaForOutputMessageCheck();

    public abstract void setSchemaForOutputMessageCheck(
            String schemaForOutputMessageCheck);

    public abstract String getOutput();

    public abstract void setOutput(String output);

    public abstract String getPluginName();

    public abstract void setPluginName(String pluginName);

    public abstract String getComment();

    public abstract String getCheckinComment();

    public abstract void setCheckinComment(String checkinComment);

    public abstract String getCheckoutUser();

    public abstract void setCheckoutUser(String checkoutUser);

    public abstract String getExportUser();

    public abstract void setExportUser(String exportUser);

    public abstract boolean getIsActive();

    public abstract void setIsActive(boolean isActive);

    public abstract String getSourceFile();

    public abstract String getTargetFile();

    public abstract String getLastUpdate();

    public abstract void setLastUpdate(String lastUpdate);

    public abstract boolean hasInCluster();

    public abstract void setHasInCluster(boolean hasInCluster);

    public abstract boolean getIsInputOutputLogging();

    public abstract void setIsInputOutputLogging(boolean isInputOutputLogging);

    public abstract int getInputOutputNumberMessages();

    public abstract void setInputOutputNumberMessages(int inputOutputNumberMessages);

    public abstract boolean getIsInputOutputLoggingSynchronized();

    public abstract void setIsInputOutputLoggingSynchronized(boolean isInputOutputLoggingSynchronized);

    public abstract void setComment(String comment);

    public abstract String getModuleUId();

    public abstract void setModuleUId(String moduleUId);

    public abstract boolean getErrorSuppression();

    public abstract void setErrorSuppression(boolean suppression);

    public abstract boolean getIsInputConnector();

    public abstract void setIsInputConnector(boolean isInputConnector);

    public abstract boolean getIsOutputConnector();

    public abstract void setIsOutputConnector(boolean isOutputConnector);

    public abstract boolean getIsExecuteInCluster();

    public abstract void setIsExecuteInCluster(boolean isExecuteInCluster);

    public abstract boolean getIsScheduled();

    public abstract void setIsScheduled(boolean isScheduled);

    public abstract boolean getIsListenerConnector();

    public abstract void setIsListenerConnector(boolean isListenerConnector);

    public abstract int getRetryNumber();

    public abstract void setRetryNumber(int retryNumber);

    public abstract int getRetryInterval();

    public abstract void setRetryInterval(int retryInterval);

    /**
     * The timeout is set as a String but read back as a long, so each implementation decides how
     * the text becomes a number and what happens to text that is not one.
     */
    public abstract void setTimeout(String timeout);

    public abstract long getTimeout();

    /**
     * A separate boolean beside getTimeout, so callers can test for a timeout apart from its
     * value.
     */
    public abstract boolean isTimeout();

    public abstract boolean getLicenseIsOK();

    public abstract void setLicenseIsOK(boolean licenseIsOK);

    public abstract String getModuleNameAndId();

    public abstract String getModuleId();

    public abstract void setModuleId(String value);

    public abstract String getWorkflowModuleType();

    public abstract void setWorkflowModuleType(String workflowModuleType);

    public abstract boolean isModuleTypeTechnical();

    /**
     * Both transition tables are java.util.Hashtable, which throws NullPointerException for null
     * keys or values and synchronizes each call.
     */
    public abstract Hashtable<String, I_WorkflowTransition> getModuleOutIds();

    public abstract void setModuleOutIds(
            Hashtable<String, I_WorkflowTransition> moduleOutIds);

    public abstract Hashtable<String, I_WorkflowTransition> getModuleOtherOutIds();

    public abstract void setModuleOtherOutIds(
            Hashtable<String, I_WorkflowTransition> moduleOtherOutIds);

    /**
     * Takes a DefaultWorkflowTransition, a narrower type than the I_WorkflowTransition values the
     * tables hold.
     */
    public abstract void addModuleOutId(String key, DefaultWorkflowTransition transition);

    public abstract String getStandbyObjectOutKey();

    public abstract void setStandbyObjectOutKey(String standbyObjectOutKey);

    public abstract String getErrorObjectOutKey();

    public abstract void setErrorObjectOutKey(String errorObjectOutKey);

    public abstract String getScopeOutKey();

    public abstract void setScopeOutKey(String scopeOutKey);

    public abstract String getEndLoopId();

    public abstract void setEndLoopId(String endLoopId);

    /**
     * A java.util.Vector, synchronized per call like the Hashtables here.
     */
    public abstract Vector<DefaultWorkflowLink> getWorkflowLinkList();

    public abstract void setWorkflowLinkList(Vector<DefaultWorkflowLink> outKeys);

    /**
     * Unlike the other accessors this one can throw VelnonexException, so callers must handle it.
     */
    public abstract String getWorkflowLinkName() throws VelnonexException;

    /**
     * A boolean check alongside the mapping getters; putSystemPropertyMapping adds one keyed
     * entry, while putAllSystemPropertyMapping takes a whole map.
     */
    public abstract boolean hasSystemPropertiesMapping();

    public abstract Map<String, I_WorkflowSystemPropertyMapping> getSystemPropertiesMapping();

    public abstract void putSystemPropertyMapping(String key, I_WorkflowSystemPropertyMapping mapping);

    public abstract void putAllSystemPropertyMapping(Map<String, I_WorkflowSystemPropertyMapping> map);

    public abstract I_WorkflowSystemPropertyMapping getSystemPropertyMapping(String key);

    /**
     * Lets callers check for assignments before calling getDataAssignments.
     */
    public abstract boolean hasDataAssignments();

    public abstract I_Assignments getDataAssignments();

    public abstract void setDataAssignments(I_Assignments dataAssignments);

    /**
     * Module properties and metadata are two separate IBISPropertyHandler slots, each with its own
     * setter and getter.
     */
    public abstract void setWFModulePropertyHandler(
            IBISPropertyHandler wfModulePropertyHandler);

    public abstract IBISPropertyHandler getWFModulePropertyHandler();

    public abstract void setMetadata(IBISPropertyHandler metadata);

    public abstract IBISPropertyHandler getMetadata();

    public abstract String getTagName();

    public abstract void setTagName(String tagName);

    public abstract String getMetaInfo();

    public abstract void setMetaInfo(String metaInfo);

    /**
     * The StyleSheet and the raw DOM Node are kept in separate slots, each with its own setter.
     */
    public abstract StyleSheet getStyleSheet();

    public abstract Node getOrginalStyleSheet();

    public abstract void setOrginalStyleSheet(Node orginalStyleSheet);

    public abstract void setStyleSheet(StyleSheet styleSheet);

    /**
     * String-keyed Hashtables for names and comments per language; as Hashtables they reject null
     * keys and values.
     */
    public abstract void setLanguageComments(Hashtable<String, String> languageComments);

    public abstract Hashtable<String, String> getLanguageComments();

    public abstract void setLanguageNames(Hashtable<String, String> languageNames);

    public abstract Hashtable<String, String> getLanguageNames();

    public abstract Collection<String> getRepositoryReferences(String appendAt);

    /**
     * Takes the same GlobalModuleData type that getGlobalModuleData returns.
     */
    public abstract void applyGlobalModuleData(GlobalModuleData globalModuleData);

    /**
     * Declared to return WorkflowModuleData rather than this interface, so each implementation's
     * copy must produce that type or a subtype of it.
     */
    public abstract WorkflowModuleData copy();

}
