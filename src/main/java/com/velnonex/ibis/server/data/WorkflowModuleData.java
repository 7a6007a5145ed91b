/*
 * Holds the data of one module placed in a workflow: its id, type, outgoing transitions, link
 * list, system-property and data mappings, style sheet and multi-language texts. Module-wide
 * attributes such as name, version, user, flags and retry settings are not stored here but read
 * and written through a GlobalModuleData. That object may be shared with other holders when it is
 * passed to the first constructor. Several containers are created lazily by their getters, so
 * callers test for content with the has-methods to avoid creating them. copy builds a new instance
 * around a copied GlobalModuleData but hands most other objects over by reference, so the copy and
 * its source share them.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

public class WorkflowModuleData implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Separator at which getCheckoutUser cuts the stored checkout user; the frame-name suffixes
   * built in createModuleDataForFrame start with the same three characters but are written out as
   * literals.
   */
  private static final String ATATAT = "@@@";

  private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowModuleData.class);

  private String myModuleType;

  private String myModuleId;

  private Node myStyleSheet;

  /**
   * Outgoing transitions keyed by out id; it stays null until a getter or addModuleOutId creates
   * it, and setModuleOutIds may set it back to null.
   */
  private Hashtable<String, I_WorkflowTransition> myModuleOutIds;

  /**
   * Second transition table, created lazily in the same way as myModuleOutIds; nothing in this
   * class moves entries between the two.
   */
  private Hashtable<String, I_WorkflowTransition> myModuleOtherOutIds;

  public static enum FrameBeginOrEndSuffix {
    BEGIN, END,
  }

  private String myErrorObjectOutKey = null;

  private String myStandbyObjectOutKey = null;

  private String myScopeOutKey = null;

  private String myEndLoopId = null;

  /**
   * Final, so the map instance never changes; putAllSystemPropertyMapping replaces its content
   * instead of the reference, and getSystemPropertiesMapping hands out this live map.
   */
  private final Map<String, I_WorkflowSystemPropertyMapping> myWorkflowSystemProperties = new HashMap<String, I_WorkflowSystemPropertyMapping>();

  /**
   * Created on demand by getDataAssignments; hasDataAssignments reads it without creating it.
   */
  private I_Assignments assignments = null;

  private IBISPropertyHandler myWFModulePropertyHandler = null;

  private IBISPropertyHandler myMetadata = null;

  // multi language attributes
  private Hashtable<String, String> myLanguageNames = new Hashtable<String, String>();

  /**
   * Both language tables start as empty tables, and their setters never store null, so the getters
   * never return null.
   */
  private Hashtable<String, String> myLanguageComments = new Hashtable<String, String>();

  private String myMetaInfo = null;

  /**
   * Starts empty rather than null; copy passes it on only when it has entries, so an empty source
   * leaves the copy with its own empty list.
   */
  private Vector<DefaultWorkflowLink> myWorkflowLinkList = new Vector<DefaultWorkflowLink>();

  /**
   * Final; every name, version, user, flag and retry accessor goes through this object, and
   * applyGlobalModuleData changes its values in place rather than swapping it.
   */
  private final GlobalModuleData globalModuleData;

  private String workflowModuleOriginalName;

  private boolean originalNameSet; /* true if original name is set */

  private String myTagName = null;

  /**
   * Keeps the given object itself, so changes made through any holder of it are visible to all of
   * them.
   */
  public WorkflowModuleData(GlobalModuleData globalModuleData) {
    this.globalModuleData = globalModuleData;
  }

  @Deprecated
  public WorkflowModuleData(String moduleName, String pluginName) {
    globalModuleData = new GlobalModuleData(moduleName, pluginName);
  }

  public WorkflowModuleData(ModuleName moduleName, String pluginName) {
    globalModuleData = new GlobalModuleData(moduleName, pluginName);
  }

  public static WorkflowModuleData createModuleDataForFrame(String moduleType, String moduleId,
      FrameBeginOrEndSuffix beginOrEnd) {
    String frameNameSuffix = beginOrEnd == FrameBeginOrEndSuffix.BEGIN ? "@@@Begin"
        : "@@@End";
    String moduleName = moduleType + frameNameSuffix;
    String pluginName = moduleType;
    GlobalModuleData globalModuleData = new GlobalModuleData(moduleName, pluginName);
    WorkflowModuleData moduleData = new WorkflowModuleData(globalModuleData);
    moduleData.setModuleId(moduleId);
    moduleData.setWorkflowModuleType(moduleType);
    return moduleData;
  }

  public GlobalModuleData getGlobalModuleData() {
    return globalModuleData;
  }

  @Deprecated
  public String getModuleName() {
    return globalModuleData.getModuleName();
  }

  public ModuleName getModuleNameObject() {
    return globalModuleData.getModuleNameObject();
  }

  public void setModuleName(String newModuleName) {
    globalModuleData.setModuleName(new ModuleName(newModuleName));
  }

  public void setOriginalModuleName(String aOriginalModuleName) {
    globalModuleData.setOriginalModuleName(aOriginalModuleName);
  }

  public String getOriginalModuleName() {
    return globalModuleData.getOriginalModuleName();
  }

  public void setModuleName(ModuleName newModuleName) {
    globalModuleData.setModuleName(newModuleName);
  }

  public String getVersion() {
    return globalModuleData.getVersion();
  }

  public void setVersion(String version) {
    globalModuleData.setVersion(version);
  }

  public boolean isHeadVersion() {
    return globalModuleData.isHeadVersion();
  }

  public String getUser() {
    return globalModuleData.getUser();
  }

  public void setUser(String newUser) {
    globalModuleData.setUser(newUser);
  }

  public String getPluginName() {
    return globalModuleData.getPluginName();
  }

  public void setPluginName(String newPluginName) {
    globalModuleData.setPluginName(newPluginName);
  }

  public boolean isProtected() {
    return globalModuleData.isProtected();
  }

  public void setProtected(boolean isProtected) {
    globalModuleData.setProtected(isProtected);
  }

  public String getWorkflowName() {
    return globalModuleData.getWorkflowName();
  }

  public void setWorkflowName(String newWorkflowName) {
    globalModuleData.setWorkflowName(newWorkflowName);
  }

  public String getInput() {
    return globalModuleData.getInput();
  }

  public void setInput(String input) {
    globalModuleData.setInput(input);
  }

  public String getOutput() {
    return globalModuleData.getOutput();
  }

  public void setOutput(String output) {
    globalModuleData.setOutput(output);
  }

  public String getComment() {
    return globalModuleData.getComment();
  }

  public void setComment(String comment) {
    globalModuleData.setComment(comment);
  }

  public String getCheckinComment() {
    return globalModuleData.getCheckinComment();
  }

  public void setCheckinComment(String newCheckinComment) {
    globalModuleData.setCheckinComment(newCheckinComment);
  }

  public String getUserComment() {
    return globalModuleData.getUserComment();
  }

  public void setUserComment(String userComment) {
    globalModuleData.setUserComment(userComment);
  }

  public String getCheckoutUser() {
    // A null or unset value is returned unchanged; a value containing the separator comes back as
    // only the text before its first occurrence, dropping what follows.
    String checkoutUser = globalModuleData.getCheckoutUser();
    // the checkout user may carry extra data after the "@@@" separator
    if (StringUtil.isSet(checkoutUser) && checkoutUser.contains(ATATAT)) {
      checkoutUser = StringUtil.substringBeforeFirst(checkoutUser, ATATAT);
    }
    return checkoutUser;
  }

  public void setCheckoutUser(String newCheckoutUser) {
    globalModuleData.setCheckoutUser(newCheckoutUser);
  }

  public boolean getIsActive() {
    return globalModuleData.getIsActive();
  }

  public void setIsActive(boolean newIsActive) {
    globalModuleData.setIsActive(newIsActive);
  }

  public String getModuleUId() {
    return globalModuleData.getModuleUId();
  }

  public void setModuleUId(String moduleUId) {
    globalModuleData.setModuleUId(moduleUId);
  }

  public boolean getIsInputConnector() {
    return globalModuleData.getIsInputConnector();
  }

  public void setIsInputConnector(boolean newIsInputConnector) {
    globalModuleData.setIsInputConnector(newIsInputConnector);
  }

  public boolean getIsOutputConnector() {
    return globalModuleData.getIsOutputConnector();
  }

  public void setIsOutputConnector(boolean newIsOutputConnector) {
    globalModuleData.setIsOutputConnector(newIsOutputConnector);
  }

  public boolean getIsFavourite() {
    return globalModuleData.isFavourite();
  }

  public void setIsFavourite(boolean isFavourite) {
    globalModuleData.setFavourite(isFavourite);
  }

  public boolean getIsScheduled() {
    return globalModuleData.getIsScheduled();
  }

  public void setIsScheduled(boolean newIsScheduled) {
    globalModuleData.setIsScheduled(newIsScheduled);
  }

  public boolean getIsListenerConnector() {
    return globalModuleData.getIsListenerConnector();
  }

  public void setIsListenerConnector(boolean newIsListenerConnector) {
    globalModuleData.setIsListenerConnector(newIsListenerConnector);
  }

  public int getRetryNumber() {
    return globalModuleData.getRetryNumber();
  }

  public void setRetryNumber(int newRetryNumber) {
    globalModuleData.setRetryNumber(newRetryNumber);
  }

  public int getRetryInterval() {
    return globalModuleData.getRetryInterval();
  }

  public void setRetryInterval(int newRetryInterval) {
    globalModuleData.setRetryInterval(newRetryInterval);
  }

  /**
   * Produces the "name(id)" form that WorkflowModuleNameAndId parses back; name "Mail" with id
   * "12" gives "Mail(12)", and with no id set it gives "Mail()" because getModuleId returns "".
   */
  public String getModuleNameAndId() {
    return getModuleName() + "(" + getModuleId() + ")";
  }

  /**
   * Returns "" rather than null when no id was set, so concatenation and comparisons need no null
   * check.
   */
  public String getModuleId() {
    if (myModuleId == null) {
      return "";
    }
    return myModuleId;
  }

  public void setModuleId(String moduleId) {
    this.myModuleId = moduleId;
  }

  public String getWorkflowModuleType() {
    if (myModuleType == null) {
      return "";
    }
    return myModuleType;
  }

  public void setWorkflowModuleType(String newModuleType) {
    this.myModuleType = newModuleType;
  }

  /**
   * True for "technical" in any letter case and also for an unset type, because
   * getWorkflowModuleType maps null to "".
   */
  public boolean isModuleTypeTechnical() {
    return getWorkflowModuleType().equalsIgnoreCase("technical") || getWorkflowModuleType().equals("");
  }

  /**
   * Creates and keeps an empty table on the first call, so the returned table is the stored one
   * and entries put into it are kept.
   */
  public Hashtable<String, I_WorkflowTransition> getModuleOutIds() {
    if (myModuleOutIds == null) {
      myModuleOutIds = new Hashtable<String, I_WorkflowTransition>();
    }
    return myModuleOutIds;
  }

  /**
   * Accepts null; the next getModuleOutIds or addModuleOutId call then starts a fresh empty table.
   */
  public void setModuleOutIds(Hashtable<String, I_WorkflowTransition> moduleOutIds) {
    myModuleOutIds = moduleOutIds;
  }

  public Hashtable<String, I_WorkflowTransition> getModuleOtherOutIds() {
    if (myModuleOtherOutIds == null) {
      myModuleOtherOutIds = new Hashtable<String, I_WorkflowTransition>();
    }
    return myModuleOtherOutIds;
  }

  public void setModuleOtherOutIds(Hashtable<String, I_WorkflowTransition> moduleOtherOutIds) {
    myModuleOtherOutIds = moduleOtherOutIds;
  }

  /**
   * Hashtable rejects null keys and values, so a null id or transition throws NullPointerException
   * here; an existing id is overwritten.
   */
  public void addModuleOutId(String moduleOutId, DefaultWorkflowTransition connectionObject) {
    if (myModuleOutIds == null) {
      myModuleOutIds = new Hashtable<String, I_WorkflowTransition>();
    }
    myModuleOutIds.put(moduleOutId, connectionObject);
  }

  public String getStandbyObjectOutKey() {
    return myStandbyObjectOutKey;
  }

  public void setStandbyObjectOutKey(String standbyObjectOutKey) {
    this.myStandbyObjectOutKey = standbyObjectOutKey;
  }

  public String getErrorObjectOutKey() {
    return myErrorObjectOutKey;
  }

  public void setErrorObjectOutKey(String errorObjectOutKey) {
    this.myErrorObjectOutKey = errorObjectOutKey;
  }

  public String getScopeOutKey() {
    return myScopeOutKey;
  }

  public void setScopeOutKey(String scopeOutKey) {
    this.myScopeOutKey = scopeOutKey;
  }

  public String getEndLoopId() {
    return this.myEndLoopId;
  }

  public void setEndLoopId(String endLoopId) {
    this.myEndLoopId = endLoopId;
  }

  public Vector<DefaultWorkflowLink> getWorkflowLinkList() {
    return myWorkflowLinkList;
  }

  public boolean hasWorkflowLinkList() {
    return !this.myWorkflowLinkList.isEmpty();
  }

  /**
   * Stores the given vector itself, so later changes made by the caller show up here.
   */
  public void setWorkflowLinkList(Vector<DefaultWorkflowLink> newWorkflowLinkList) {
    myWorkflowLinkList = newWorkflowLinkList;
  }

  public boolean hasSystemPropertiesMapping() {
    return !this.myWorkflowSystemProperties.isEmpty();
  }

  public Map<String, I_WorkflowSystemPropertyMapping> getSystemPropertiesMapping() {
    return this.myWorkflowSystemProperties;
  }

  /**
   * Pairs with a null name or a null mapping are dropped without notice; a name already present is
   * overwritten.
   */
  public void putSystemPropertyMapping(String modulePropertyName,
      I_WorkflowSystemPropertyMapping property) {
    if (modulePropertyName != null && property != null) {
      this.myWorkflowSystemProperties.put(modulePropertyName, property);
    }
  }

  /**
   * Replaces all current mappings with the given ones; clearing first removes names that are
   * absent from propMapping.
   */
  public void putAllSystemPropertyMapping(Map<String, I_WorkflowSystemPropertyMapping> propMapping) {
    this.myWorkflowSystemProperties.clear();
    this.myWorkflowSystemProperties.putAll(propMapping);
  }

  /**
   * Checks without creating, unlike getDataAssignments; a null or empty assignments object both
   * count as none.
   */
  public boolean hasDataAssignments() {
    return (assignments != null && !assignments.isEmpty());
  }

  /**
   * Creates an empty instance from AssignmentsFactory on first use and keeps it, so it never
   * returns null; after setDataAssignments(null) the next call creates a new one.
   */
  public I_Assignments getDataAssignments() {
    if (assignments == null) {
      assignments = AssignmentsFactory.newInstance();
    }
    return assignments;
  }

  public void setDataAssignments(I_Assignments assignments) {
    this.assignments = assignments;
  }

  public boolean hasWFModuleProperty() {
    return myWFModulePropertyHandler != null && !myWFModulePropertyHandler.isEmpty();
  }

  /**
   * Non-null input is stored as a new IBISPropertyHandler built from it, not as the given object;
   * null clears the handler. The debug branches only log the size or the null case.
   */
  public void setWFModulePropertyHandler(IBISPropertyHandler wfModulePH) {
    if (wfModulePH != null) {
      myWFModulePropertyHandler = new IBISPropertyHandler(wfModulePH);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setWFModulePropertyHandler: properties.size()="
            + wfModulePH.size());
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setWFModulePropertyHandler: wfModulePH == null");
      }
      myWFModulePropertyHandler = null;
    }
  }

  /**
   * May return null; hasWFModuleProperty tests for a non-empty handler.
   */
  public IBISPropertyHandler getWFModulePropertyHandler() {
    return myWFModulePropertyHandler;
  }

  public void setMetadata(IBISPropertyHandler metadata) {
    myMetadata = metadata;
  }

  public IBISPropertyHandler getMetadata() {
    return myMetadata;
  }

  public String getTagName() {
    return myTagName;
  }

  public void setTagName(String tagName) {
    myTagName = tagName;
  }

  public String getMetaInfo() {
    return myMetaInfo;
  }

  public void setMetaInfo(String metaInfo) {
    myMetaInfo = metaInfo;
  }

  /**
   * Rebuilds a StyleSheet from the stored W3C node on each call by converting the node to dom4j
   * and deserializing it; changes to the returned object reach this instance only through
   * setStyleSheet.
   */
  public StyleSheet getStyleSheet() {
    return WorkflowUtils.deserializeStyleSheet(XmlW3CUtil
        .convertToDOM4j(myStyleSheet, true));
  }

  /**
   * Returns the stored node without conversion; copy uses this getter and its setter to pass the
   * node on as it is.
   */
  public Node getOrginalStyleSheet() {
    return this.myStyleSheet;
  }

  public void setOrginalStyleSheet(final Node styleSheet) {
    this.myStyleSheet = styleSheet;
  }

  /**
   * Serializes the style sheet and converts the result to a W3C node, which is the only form kept.
   */
  public void setStyleSheet(StyleSheet styleSheet) {

    myStyleSheet = XmlW3CUtil.convertFrom(WorkflowUtils.serializeStyleSheet(styleSheet), true);
  }

  /**
   * Null or empty input is ignored and the current table kept, so this setter cannot clear the
   * comments; a non-empty table is stored by reference.
   */
  public void setLanguageComments(Hashtable<String, String> languageComments) {
    if (languageComments != null && !languageComments.isEmpty()) {
      this.myLanguageComments = languageComments;
    }
  }

  public Hashtable<String, String> getLanguageComments() {
    return myLanguageComments;
  }

  /**
   * Same rule as setLanguageComments: null or empty input leaves the current names in place.
   */
  public void setLanguageNames(Hashtable<String, String> languageNames) {
    if (languageNames != null && !languageNames.isEmpty()) {
      this.myLanguageNames = languageNames;
    }
  }

  public Hashtable<String, String> getLanguageNames() {
    return myLanguageNames;
  }

  /**
   * Copies values from the other object into the held GlobalModuleData through adoptValues; the
   * held reference stays the same, so every holder sharing it sees the new values.
   */
  public void applyGlobalModuleData(GlobalModuleData otherGlobalModuleData) {
    globalModuleData.adoptValues(otherGlobalModuleData);
  }

  public String getWorkflowModuleOriginalName() {
    return workflowModuleOriginalName;
  }

  public void setWorkflowModuleOriginalName(String aWorkflowModuleOriginalName) {
    workflowModuleOriginalName = aWorkflowModuleOriginalName;
  }

  public boolean isOriginalNameSet() {
    return originalNameSet;
  }

  public void setOriginalNameSet(boolean originalNameSet) {
    this.originalNameSet = originalNameSet;
  }

  /**
   * Wraps a GlobalModuleData obtained from copy(), and rebuilds the property handler through its
   * setter; the out-id tables, link list, assignments, language tables, metadata and style-sheet
   * node are passed by reference, so changes to them through either instance show in both. The
   * system property map stays separate but holds the same mapping objects. Tag name,
   * workflowModuleOriginalName and originalNameSet are not transferred.
   */
  public WorkflowModuleData copy() {
    
    WorkflowModuleData copyData = new WorkflowModuleData(getGlobalModuleData().copy());

    copyData.setModuleId(this.getModuleId());
    // Calling these getters creates empty tables on the source if it had none, and both instances
    // then share those tables.
    copyData.setModuleOutIds(this.getModuleOutIds());
    copyData.setModuleOtherOutIds(this.getModuleOtherOutIds());

    // setting workflow module type
    copyData.setWorkflowModuleType(this.getWorkflowModuleType());

    copyData.setOrginalStyleSheet(this.getOrginalStyleSheet());
    if (!this.getWorkflowLinkList().isEmpty()) {
      copyData.setWorkflowLinkList(this.getWorkflowLinkList());
    }
    copyData.setStandbyObjectOutKey(this.getStandbyObjectOutKey());
    copyData.setErrorObjectOutKey(this.getErrorObjectOutKey());
    copyData.setScopeOutKey(this.getScopeOutKey());
    copyData.setEndLoopId(this.getEndLoopId());
    if (!this.getSystemPropertiesMapping().isEmpty()) {
      copyData.putAllSystemPropertyMapping(this.getSystemPropertiesMapping());
    }

    // Uses hasDataAssignments so that an unused source does not get an assignments object created;
    // the copy then creates its own on demand.
    if (this.hasDataAssignments()) {
      copyData.setDataAssignments(this.getDataAssignments());
    }

    // Goes through setWFModulePropertyHandler, so the copy holds a new handler built from the
    // source's handler.
    if (this.getWFModulePropertyHandler() != null) {
      copyData.setWFModulePropertyHandler(this.getWFModulePropertyHandler());
    }

    // The language tables are never null, so these checks always pass; empty tables are ignored by
    // the setters and the copy keeps its own empty ones.
    if (this.getLanguageComments() != null) {
      copyData.setLanguageComments(this.getLanguageComments());
    }

    if (this.getLanguageNames() != null) {
      copyData.setLanguageNames(this.getLanguageNames());
    }

    copyData.setMetadata(this.getMetadata());
    copyData.setMetaInfo(this.getMetaInfo());

    return copyData;
  }

  @Override
  public String toString() {
    // Same "name(id)" string as getModuleNameAndId.
    return getModuleNameAndId();
  }

}
