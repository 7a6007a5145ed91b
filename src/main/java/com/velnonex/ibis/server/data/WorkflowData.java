package com.velnonex.ibis.server.data;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.MainRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideWorkflowDataFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.utils.SchemaPool;
import com.velnonex.ibis.server.utils.WorkflowDataWriter;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemasImpl;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLsImpl;
import com.velnonex.ibis.utils.xml.CompiledSchemaHolder;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.validation.Schema;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * The WorkflowData-class contains data about the workflow.
 * (e.g. user, comment, email etc.)
 *
 */
public class WorkflowData implements Serializable
{

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowData.class);

  /**
   * Separator between the parts of the checkout user and of the group identifier.
   */
  private static final String ATATAT = "@@@";

  public static final Comparator<WorkflowData> WORKFLOWDATA_COMPARATOR = new Comparator<WorkflowData>() {
    public int compare(WorkflowData o1, WorkflowData o2) {
      // Orders by the name string with String.compareTo, which is case-sensitive. The name is
      // never null, since the constructor and setWorkflowName reject null.
      return o1.getWorkflowName().compareTo(o2.getWorkflowName());
    }
  };

  private WorkflowName myWorkflowName;

  private String myWorkflowUId;

  private String myComment;

  private String myEmail;

  private String myCheckinComment;

  private String userComment;

  private String myCheckoutUser;

  /**
   * Type, priority and the logging and transient-mode flags are final, so after construction only
   * copy() can give them new values, through the builder.
   */
  private final String myWorkflowType;

  private final String myPriority;

  private String configuredPriority;

  private final String myInputOutputNumberMessages;

  private boolean myIsActive, myRunsParallel;

  private final boolean myIsTransientMode, myIsInputOutputLogging, myIsInputOutputLoggingSynchronized;

  private boolean myIsEmailDisabled;

  private final boolean myIsTransientModeDataStorageFileSystem, myIsTransientModeDataStorageTransactionMode,
  myIsTransientModeMonitoringSystemLog;

  private boolean myMemoryUsageRestricted;

  private int myThreadLimit;

  private boolean isPrivileged;

  private int myMemoryUsage;

  private int myMemoryUsageTimeout;

  private final boolean myHasSpecialSystemLogging;

  private boolean mySchemaCheckOfModuleMessagesActive;

  private String xPathVersion = "1.0";

  private final long myMinCountInSystemLog, myMinTimeInSystemLog;

  private boolean isProtected;

  private boolean myProtectedAreaActive;

  private String processPackageName;

  private final String myResponsible;

  private final Vector<WorkflowModuleData> myModuleList = new Vector<>();

  private Hashtable<Integer, String> myStartPoints = new Hashtable<>();

  private Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> myBreakPoints = new Hashtable<>();

  private Hashtable<Integer, Hashtable<Integer, String>> myWatchPoints = new Hashtable<>();

  private final Vector<org.dom4j.Element> myFrames = new Vector<>();

  private Vector<String> myProcessRoles = new Vector<>();

  private final LinkedListSet<String> myTestCases;

  /**
   * The empty string denotes the head version, as setVersionToHead shows.
   */
  private String myVersion = "";

  private IBISPropertyHandler myWFPropertyHandler, myWFMetadata;

  private Hashtable<String, String> myLanguageComments = new Hashtable<>();

  private Hashtable<String, String> myLanguageWorkflowNames = new Hashtable<>();

  /**
   * The workflow schemas.
   */
  private WorkflowSchemas mySchemas;

  /**
   * The workflow wsdls.
   */
  private WorkflowWSDLs myWorkflowWSDLs;

  /**
   * The partner links of this workflow.
   */
  private WorkflowPartnerLinks myPartnerLinks;

  /**
   * The correlation sets of this workflow.
   */
  private CorrelationSets myCorrelationSets;

  /**
   * The variable definitions of this workflow.
   */
  private WorkflowVariableDefinitions myVariables;

  private String myWorkflowGroupName;

  private String myUser;

  private String myUserDirectory;

  private final List<String> myStoppedProcesses = new ArrayList<>();

  private final Set<String> myListOfProcessesToBeSuspended = new HashSet<>();

  private boolean isPostProcessingDone = false;


  /**
   *
   * Constructor for package private usage only.
   *
   * @param workflowName
   *          the name of the workflow
   * @param workflowUId
   *          the UId of the workflow
   * @param workflowGroupName
   *          The workflow group name of the workflow
   * @param comment
   * @param email
   * @param isEmailDisabled
   * @param moduleList
   * @param user
   * @param userDirectory
   * @param checkoutUser
   * @param isActive
   * @param runsParallel
   * @param workflowType
   * @param checkinComment
   * @param priority
   * @param isTransientMode
   * @param isInputOutputLogging
   * @param inputOutputNumberMessages
   * @param isInputOutputLoggingSynchronized
   * @param hasSpecialSystemLogging
   * @param minCountInSystemLog
   * @param minTimeInSystemLog
   * @param wfPropertyHandler
   * @param wfMetadata
   * @param threadLimit
   * @param languageComments
   * @param processRoles
   * @param variables
   * @param schemas
   * @param workflowWSDLs
   * @param partnerLinks
   * @param correlationSets
   * @param testCases
   * @param responsible
   * @param isTransientModeDataStorageFileSystem
   * @param isTransientModeDataStorageTransactionMode
   * @param isTransientModeMonitoringSystemLog
   * @param userComments
   *          the comments which can be written by the developer for his own
   *          information.
   */
  WorkflowData(WorkflowName workflowName, String workflowUId, String workflowGroupName, String comment, String email,
      boolean isEmailDisabled, List<WorkflowModuleData> moduleList, String user, String userDirectory,
      String checkoutUser, boolean isActive, boolean runsParallel, String workflowType, String checkinComment,
      String priority, boolean isTransientMode, boolean isInputOutputLogging, String inputOutputNumberMessages,
      boolean isInputOutputLoggingSynchronized, boolean hasSpecialSystemLogging, long minCountInSystemLog,
      long minTimeInSystemLog, IBISPropertyHandler wfPropertyHandler, IBISPropertyHandler wfMetadata, int threadLimit,
      Hashtable<String, String> languageComments, Vector<String> processRoles, WorkflowVariableDefinitions variables,
      WorkflowSchemas schemas, WorkflowWSDLs workflowWSDLs, WorkflowPartnerLinks partnerLinks,
      CorrelationSets correlationSets, LinkedListSet<String> testCases, String responsible,
      boolean isTransientModeDataStorageFileSystem, boolean isTransientModeDataStorageTransactionMode,
      boolean isTransientModeMonitoringSystemLog, String userComments)
  {
    // Checked first because the debug output below dereferences workflowName. That output also
    // reads moduleList.size(), and setModuleList iterates the list, so moduleList must not be null
    // either.
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("WorkflowData(workflowName=" + workflowName.getName() + ", workflowUId=" + workflowUId
          + ", workflowGroupName = " + workflowGroupName + ", comment=" + comment + ", email=" + email
          + ", isEmailDisabled=" + isEmailDisabled + ", moduleList.size=" + moduleList.size() + ", user=" + user
          + " --- userDirectory = " + userDirectory + ", checkoutUser=" + checkoutUser + ", isActive=" + isActive
          + ", runsParallel=" + runsParallel + ", workflowType=" + workflowType + ", checkinComment=" + checkinComment
          + ", userComment=" + userComments + ", priority=" + priority + ", isTransientMode=" + isTransientMode
          + ", isInputOutputLogging=" + isInputOutputLogging + ", inputOutputNumberMessages="
          + inputOutputNumberMessages + ", hasSpecialSystemLogging=" + hasSpecialSystemLogging + ", minCountInSystemLog="
          + minCountInSystemLog + ", minTimeInSystemLog=" + minTimeInSystemLog + ", threadLimit=" + threadLimit
          + ", responsible=" + responsible + ")");
    }

    this.myWorkflowName = workflowName;
    this.myWorkflowUId = workflowUId;
    this.myWorkflowGroupName = workflowGroupName;
    this.myComment = comment;
    this.myWorkflowType = workflowType;

    this.myEmail = email;
    this.myIsEmailDisabled = isEmailDisabled;
    this.myCheckinComment = checkinComment;
    this.userComment = userComments;

    // Elements are copied into this object's own vector, so later changes to the caller's list do
    // not reach it.
    this.setModuleList(moduleList);

    // The user must be non-null and set, otherwise IllegalArgumentException is thrown. setUser
    // keeps the same rule.
    this.myUser = throwIfNotSet(user, "user");
    this.myUserDirectory = userDirectory;
    this.myCheckoutUser = checkoutUser;

    this.myIsActive = isActive;
    this.myRunsParallel = runsParallel;
    this.myPriority = priority;

    this.myIsTransientMode = isTransientMode;
    this.myIsTransientModeDataStorageFileSystem = isTransientModeDataStorageFileSystem;
    this.myIsTransientModeDataStorageTransactionMode = isTransientModeDataStorageTransactionMode;
    this.myIsTransientModeMonitoringSystemLog = isTransientModeMonitoringSystemLog;
    this.myIsInputOutputLogging = isInputOutputLogging;
    this.myInputOutputNumberMessages = inputOutputNumberMessages;
    this.myIsInputOutputLoggingSynchronized = isInputOutputLoggingSynchronized;
    this.myThreadLimit = threadLimit;

    // Process roles, variables, schemas, WSDLs, partner links, correlation sets and test cases are
    // kept as the same objects the caller passed.
    this.myProcessRoles = processRoles;

    this.myVariables = variables;

    this.mySchemas = schemas;
    this.myWorkflowWSDLs = workflowWSDLs;
    this.myPartnerLinks = partnerLinks;
    this.myCorrelationSets = correlationSets;

    this.myHasSpecialSystemLogging = hasSpecialSystemLogging;
    this.myMinCountInSystemLog = minCountInSystemLog;
    this.myMinTimeInSystemLog = minTimeInSystemLog;

    this.myTestCases = testCases;

    this.myResponsible = responsible;

    // Both handlers go through the setters, which build new handler instances instead of keeping
    // the caller's objects.
    setWFPropertyHandler(wfPropertyHandler);
    setWFMetadata(wfMetadata);
    // A null table keeps the empty default, so getLanguageComments never returns null.
    if (languageComments != null)
    {
      this.myLanguageComments = languageComments;
    }
  }


  /**
   * Getter for process roles
   * @return the myProcessRoles
   */
  public Vector<String> getProcessRoles()
  {
    return this.myProcessRoles;
  }


  public LinkedListSet<String> getTestCases()
  {
    return myTestCases;
  }


  public Vector<WorkflowModuleData> getModuleList()
  {
    return this.myModuleList;
  }


  public void setModuleList(List<WorkflowModuleData> moduleList)
  {
    // The vector is cleared before iterating, so passing this object's own module list leaves it
    // empty. moduleList must not be null.
    myModuleList.clear();
    for(WorkflowModuleData tmpModuleData: moduleList)
    {
      myModuleList.addElement(tmpModuleData);
    }
  }


  public void setFrames(Vector<org.w3c.dom.Element> newFrames)
  {
    myFrames.clear();
    for (org.w3c.dom.Element frameElement : newFrames)
    {
      Element tmpData = XmlW3CUtil.convertToDOM4j(frameElement, true);
      myFrames.addElement(tmpData);
    }
  }


  /**
   * @param newFrames
   *          the new frame elements; they are stored without being copied.
   *
   */
  public void setFramesAsDom4JElements(Collection<Element> newFrames)
  {
    // Cleared first as well, so passing this object's own frame vector leaves it empty.
    myFrames.clear();
    myFrames.addAll(newFrames);
  }


  public int getFramesSize()
  {
    return myFrames.size();
  }


  public Vector<org.w3c.dom.Element> getFrames()
  {
    Vector<org.w3c.dom.Element> frames = new Vector<>();
    for (Element dom4jFrameElement : myFrames)
    {
      try
      {
        frames.addElement(XmlW3CUtil.convertFrom(dom4jFrameElement, true));
      }
      catch (Exception ex)
      {
        // A frame that fails to convert is logged and left out, so the result can hold fewer
        // elements than getFramesSize() reports.
        Tracer.error("getFrames", ex);
      }
    }
    return frames;
  }


  /**
   * Get the already existing Frame Elements (org.dom4j.Element)
   * @return A new List containing all the frames.
   */
  public List<Element> getFramesAsDom4JElements()
  {
    // The list is new but holds the same dom4j elements, so changes to an element show here.
    // getFramesCopyAsDom4JElements returns independent copies.
    return new ArrayList<>(myFrames);
  }


  public List<Element> getFramesCopyAsDom4JElements()
  {
    ArrayList<Element> framesCopy = new ArrayList<>(myFrames.size());
    for (Element dom4jFrameElement : myFrames)
    {
      framesCopy.add(dom4jFrameElement.createCopy());
    }
    return framesCopy;
  }


  /**
   * Getter for workflow name.
   * For readability reasons use the new method {@link WorkflowData#getWorkflowNameObject()}.
   *
   * @return the name of the workflow.
   * @deprecated use {@link WorkflowData#getWorkflowNameObject()} instead
   */
  @Deprecated
  public String getWorkflowName()
  {
    return this.myWorkflowName.getName();
  }


  /**
   * @return the name of the workflow
   */
  public WorkflowName getWorkflowNameObject()
  {
    return myWorkflowName;
  }


  /**
   * @param newWorkflowName
   *          a new value
   */
  public void setWorkflowName(WorkflowName newWorkflowName)
  {
    throwIfNull(newWorkflowName, "workflowName");
    this.myWorkflowName = newWorkflowName;
  }


  /**
   * @return the myWorkflowUId
   */
  public String getWorkflowUId()
  {
    return this.myWorkflowUId;
  }


  /**
   * @param newWorkflowUId
   *          a new value
   */
  public void setWorkflowUId(String newWorkflowUId)
  {
    this.myWorkflowUId = newWorkflowUId;
  }


  public String getWorkflowType()
  {
    return this.myWorkflowType;
  }


  /**
   * Getter for workflow group name.
   *
   * @return the workflow group name.
   */
  public String getWorkflowGroupName()
  {
    return this.myWorkflowGroupName;
  }


  /**
   * Sets the workflow group name.
   *
   * @param newWorkflowGroupName
   *          the new workflow group name.
   */
  public void setWorkflowGroupName(String newWorkflowGroupName)
  {
    this.myWorkflowGroupName = newWorkflowGroupName;
  }


  public String getComment()
  {
    return this.myComment;
  }


  public void setComment(String newComment)
  {
    this.myComment = newComment;
  }


  public String getEmail()
  {
    return this.myEmail;
  }


  public void setEmail(String newEmail)
  {
    this.myEmail = newEmail;
  }


  public boolean getIsEmailDisabled()
  {
    return this.myIsEmailDisabled;
  }


  public void setIsEmailDisabled(boolean isEmailDisabled)
  {
    this.myIsEmailDisabled = isEmailDisabled;
  }


  public String getCheckinComment()
  {
    return this.myCheckinComment;
  }


  public void setCheckinComment(String newCheckinComment)
  {
    this.myCheckinComment = newCheckinComment;
  }


  public String getUserComment()
  {
    return this.userComment;
  }


  public void setUserComment(String userComment)
  {
    this.userComment = userComment;
  }


  public String getUser()
  {
    return this.myUser;
  }


  public void setUser(String newUser)
  {
    this.myUser = throwIfNotSet(newUser, "user");
  }


  public String getUserDirectory()
  {
    return this.myUserDirectory;
  }


  public void setUserDirectory(String newUserDir)
  {
    this.myUserDirectory = newUserDir;
  }


  public String getCheckoutUser()
  {
    String checkoutUser = myCheckoutUser;
    // E.g. a stored "user@@@suffix" is returned as "user". The stored value keeps its suffix. A
    // value without "@@@", or one that is unset, is returned as it is.
    if (StringUtil.isSet(checkoutUser) && checkoutUser.contains(ATATAT))
    {
      // remove everything behind @@@
      checkoutUser = StringUtil.substringBeforeFirst(checkoutUser, ATATAT);
    }
    return checkoutUser;
  }


  public void setCheckoutUser(String checkoutUser)
  {
    this.myCheckoutUser = checkoutUser;
  }


  public boolean getIsActive()
  {
    // workflows of a known type other than technical are always active
    if (this.myWorkflowType != null && !this.myWorkflowType.equals("technical"))
    {
      return true;
    }
    else
    {
      return this.myIsActive;
    }
  }


  public void setIsActive(boolean isActive)
  {
    this.myIsActive = isActive;
  }


  public boolean getRunsParallel()
  {
    return this.myRunsParallel;
  }


  public int getThreadLimit()
  {
    return this.myThreadLimit;
  }


  public boolean isPrivileged()
  {
    return this.isPrivileged;
  }


  public boolean isThreadLimitActive()
  {
    // Zero or a negative limit means no thread limit.
    return (this.myThreadLimit > 0);
  }


  public Hashtable<String, String> getLanguageComments()
  {
    return this.myLanguageComments;
  }


  public Hashtable<String, String> getLanguageWorkflowNames()
  {
    return this.myLanguageWorkflowNames;
  }


  public void setLanguageWorkflowNames(Hashtable<String, String> languageWorkflowNames)
  {
    this.myLanguageWorkflowNames = languageWorkflowNames;
  }


  public boolean getHasSpecialSystemLogging()
  {
    return this.myHasSpecialSystemLogging;
  }


  public long getMinCountInSystemLog()
  {
    return this.myMinCountInSystemLog;
  }


  public long getMinTimeInSystemLog()
  {
    return this.myMinTimeInSystemLog;
  }


  public void setRunsParallel(boolean runsParallel)
  {
    this.myRunsParallel = runsParallel;
  }


  public void setThreadLimit(int threadLimit)
  {
    this.myThreadLimit = threadLimit;
  }


  public void setPrivileged(boolean isPrivileged)
  {
    this.isPrivileged = isPrivileged;
  }


  public void setProcessPackageName(String name)
  {
    this.processPackageName = name;
  }


  public String getProcessPackageName()
  {
    return this.processPackageName;
  }


  /**
   * @return the myResponsible
   */
  public String getResponsible()
  {
    return this.myResponsible;
  }


  public void setProtected(boolean isProtected)
  {
    this.isProtected = isProtected;
  }


  public boolean isProtected()
  {
    return this.isProtected;
  }


  public Hashtable<Integer, String> getStartPoints()
  {
    return this.myStartPoints;
  }


  public void setStartPoints(Hashtable<Integer, String> newStartPoints)
  {
    this.myStartPoints = newStartPoints;
  }


  public Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> getBreakPoints()
  {
    return this.myBreakPoints;
  }


  public void setBreakPoints(Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> newBreakPoints)
  {
    this.myBreakPoints = newBreakPoints;
  }


  public Hashtable<Integer, Hashtable<Integer, String>> getWatchPoints()
  {
    return this.myWatchPoints;
  }


  public void setWatchPoints(Hashtable<Integer, Hashtable<Integer, String>> newWatchPoints)
  {
    this.myWatchPoints = newWatchPoints;
  }


  /**
   * Get the workflow wsdls of this workflow.
   *
   * @return the workflow wsdls
   */
  public WorkflowWSDLs getWsdls()
  {
    if (myWorkflowWSDLs == null)
    {
      // Created on first use and bound to the XSD locator of the current schemas, which are
      // created as well if unset. A later setSchemas does not rebind WSDLs created here.
      myWorkflowWSDLs = new WorkflowWSDLsImpl(this.getSchemas().getXsdLocator());
    }
    return myWorkflowWSDLs;
  }


  /**
   * Set the workflow wsdls of this workflow.
   *
   * @param workflowWSDLs
   *          the workflow wsdls to set
   */
  public void setWsdls(WorkflowWSDLs workflowWSDLs)
  {
    myWorkflowWSDLs = workflowWSDLs;
  }


  /**
   * Get the partner links of this workflow.
   *
   * @return the partner links of this workflow
   */
  public WorkflowPartnerLinks getPartnerLinks()
  {
    return myPartnerLinks;
  }


  /**
   * Set the partner links of this workflow.
   *
   * @param partnerLinks
   *          the partnerLinks to set
   */
  public void setPartnerLinks(WorkflowPartnerLinks partnerLinks)
  {
    myPartnerLinks = partnerLinks;
  }


  /**
   * Get the correlation sets of this workflow.
   *
   * @return the correlation sets of this workflow
   */
  public CorrelationSets getCorrelationSets()
  {
    return myCorrelationSets;
  }


  /**
   * Set the correlation sets of this workflow.
   *
   * @param correlationSets
   *          the correlationSets to set
   */
  public void setCorrelationSets(CorrelationSets correlationSets)
  {
    myCorrelationSets = correlationSets;
  }


  public WorkflowSchemas getSchemas()
  {
    if (mySchemas == null)
    {
      // Created on first access, so this getter never returns null. After setSchemas(null), the
      // next call creates a new instance.
      mySchemas = new WorkflowSchemasImpl();
    }
    return mySchemas;
  }


  public void setSchemas(WorkflowSchemas schemas)
  {
    mySchemas = schemas;
  }


  public WorkflowVariableDefinitions getVariableDefinitions()
  {
    if (myVariables == null)
    {
      // Created on first access, so the put methods below always have a target.
      myVariables = new WorkflowVariableDefinitions();
    }
    return myVariables;
  }


  public void putAllVariableDefinitions(WorkflowVariableDefinitions variables)
  {
    this.getVariableDefinitions().putAll(variables);
  }


  public void putVariableDefinition(VariableDefinition variableDefinition)
  {
    this.getVariableDefinitions().put(variableDefinition);
  }


  public String getVersion()
  {
    return this.myVersion;
  }


  public void setVersion(String version)
  {
    this.myVersion = version;
  }


  /**
   * Resets the version to the head version (empty string).
   */
  public void setVersionToHead()
  {
    this.myVersion = "";
  }


  public String getPriority()
  {
    return this.myPriority;
  }


  public String getConfiguredPriority()
  {
    return this.configuredPriority;
  }


  public void setConfiguredPriority(String priority)
  {
    this.configuredPriority = priority;
  }


  public boolean getIsTransientMode()
  {
    return this.myIsTransientMode;
  }


  public boolean getIsTransientModeDataStorageFileSystem()
  {
    return this.myIsTransientModeDataStorageFileSystem;
  }


  public boolean getIsTransientModeDataStorageTransactionMode()
  {
    return this.myIsTransientModeDataStorageTransactionMode;
  }


  public boolean getIsTransientModeMonitoringSystemLog()
  {
    return this.myIsTransientModeMonitoringSystemLog;
  }


  public boolean getIsInputOutputLogging()
  {
    return this.myIsInputOutputLogging;
  }


  public String getInputOutputNumberMessages()
  {
    if (this.myInputOutputNumberMessages == null)
    {
      // An unset count is reported as "0", never as null.
      return "0";
    }
    return this.myInputOutputNumberMessages;
  }


  public boolean getIsInputOutputLoggingSynchronized()
  {
    return this.myIsInputOutputLoggingSynchronized;
  }


  /**
   * This method stores a copy of the given property handler.
   *
   * @param wfPH
   *          the property handler for this workflow with all attributes set.
   */
  public void setWFPropertyHandler(IBISPropertyHandler wfPH)
  {
    if (wfPH != null)
    {
      // Each call replaces the handler with a new instance filled from wfPH. Passing null clears
      // it.
      this.myWFPropertyHandler = new IBISPropertyHandler();
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("setWFPropertyHandler: properties.size()=" + wfPH.size());
      }
      this.myWFPropertyHandler.setProperties(wfPH);
    }
    else
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("setWFPropertyHandler: wfPH == null");
      }
      this.myWFPropertyHandler = null;
    }
  }


  public IBISPropertyHandler getWFPropertyHandler()
  {
    return this.myWFPropertyHandler;
  }


  public void setWFMetadata(IBISPropertyHandler wfMetadata)
  {
    if (wfMetadata != null)
    {
      this.myWFMetadata = new IBISPropertyHandler();
      // Only the metadata handler gets the root tag "Metadata"; the workflow property handler
      // keeps its default tag.
      this.myWFMetadata.setRootTagName("Metadata");
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("setWFPropertyHandler: properties.size()=" + wfMetadata.size());
      }
      this.myWFMetadata.setProperties(wfMetadata);
    }
    else
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("setWFPropertyHandler: wfMetadata == null");
      }
      this.myWFMetadata = null;
    }
  }


  public IBISPropertyHandler getWFMetadata()
  {
    return this.myWFMetadata;
  }


  public boolean getIsMemoryUsageRestricted()
  {
    return this.myMemoryUsageRestricted;
  }


  public void setIsMemoryUsageRestricted(boolean isMemoryUsageRestricted)
  {
    this.myMemoryUsageRestricted = isMemoryUsageRestricted;
  }


  public int getMemoryUsage()
  {
    return this.myMemoryUsage;
  }


  public void setMemoryUsage(int memoryUsage)
  {
    this.myMemoryUsage = memoryUsage;
  }


  public int getMemoryUsageTimeout()
  {
    return this.myMemoryUsageTimeout;
  }


  /**
   * Get the memory usage timeout value in miliseconds.
   *
   * @return the memory usage timeout in miliseconds.
   */
  public int getMemoryUsageTimeoutMiliseconds()
  {
    // E.g. 30 seconds give 30000. Values above 2147483 seconds overflow int.
    return this.myMemoryUsageTimeout * 1000;
  }


  public void setMemoryUsageTimeout(int memoryUsageTimeout)
  {
    this.myMemoryUsageTimeout = memoryUsageTimeout;
  }


  public boolean getIsSchemaCheckOfModuleMessagesActive()
  {
    return this.mySchemaCheckOfModuleMessagesActive;
  }


  public void setIsSchemaCheckOfModuleMessagesActive(boolean schemaCheckOfModuleMessagesActive)
  {
    this.mySchemaCheckOfModuleMessagesActive = schemaCheckOfModuleMessagesActive;
  }


  public String getXPathVersion()
  {
    return this.xPathVersion;
  }


  public void setXPathVersion(String xPathVersion)
  {
    this.xPathVersion = xPathVersion;
  }


  public boolean getProtectedAreaActive()
  {
    return this.myProtectedAreaActive;
  }


  public void setProtectedAreaActive(boolean protectedAreaActive)
  {
    this.myProtectedAreaActive = protectedAreaActive;
  }


  public boolean isPostProcessingDone()
  {
    return this.isPostProcessingDone;
  }


  public void setPostProcessingDone(boolean isPostProcessingDone)
  {
    this.isPostProcessingDone = isPostProcessingDone;
  }


  public String getWorkflowGroupIdentifier()
  {
    // E.g. group "Sales", user "Admin" and type "technical" give "sales@@@admin@@@technical". A
    // null group or type appears as "null".
    return (this.getWorkflowGroupName() + ATATAT + this.getUser() + ATATAT + this.getWorkflowType())
        .toLowerCase();
  }


  /**
   * Returns all input connector modules
   *
   * @return a list with all modules which are input connector modules
   */
  public List<WorkflowModuleData> getInputModules()
  {
    List<WorkflowModuleData> inputModules = new ArrayList<WorkflowModuleData>();

    // Results keep the order of the module list; the same holds for the output and scheduled lists
    // below.
    for (WorkflowModuleData moduleData : myModuleList)
    {
      if (moduleData.getIsInputConnector())
      {
        inputModules.add(moduleData);
      }
    }

    return inputModules;
  }


  /**
   * Returns all output connector modules
   *
   * @return a list with all modules which are output connector modules
   */
  public List<WorkflowModuleData> getOutputModules()
  {
    List<WorkflowModuleData> outputModules = new ArrayList<WorkflowModuleData>();

    for (WorkflowModuleData moduleData : myModuleList)
    {
      if (moduleData.getIsOutputConnector())
      {
        outputModules.add(moduleData);
      }
    }

    return outputModules;
  }


  /**
   * Returns all scheduled modules
   *
   * @return a list of all scheduled modules
   */
  public List<WorkflowModuleData> getScheduledModules()
  {
    List<WorkflowModuleData> scheduledAndActiveModules = new ArrayList<WorkflowModuleData>();

    for (WorkflowModuleData moduleData : myModuleList)
    {
      // The filter checks only getIsScheduled.
      if (moduleData.getIsScheduled())
      {
        scheduledAndActiveModules.add(moduleData);
      }
    }
    return scheduledAndActiveModules;
  }


  /**
   * returns the XML-Schema for this workflow.
   *
   * @return a validation schema for this workflow data
   */
  public Schema getValidationSchema() throws VelnonexException
  {
    // WorkflowData does not override hashCode, so the key is per instance, e.g. "WFData#12345". A
    // copy compiles and pools its own schema on its first call.
    String schemaPoolKey = "WFData#" + this.hashCode();
    Schema schema = SchemaPool.getInstance().getSchema(schemaPoolKey);
    if (schema == null)
    {
      CompiledSchemaHolder schemaHolder = SchemaHelper.getCompiledSchema(this);
      schema = schemaHolder.getSchema();
      SchemaPool.getInstance().addSchema(schemaPoolKey, schema, schemaHolder.getReferencedSchemaURIs());
    }
    return schema;
  }


  /**
   * Get the directory of the workflow.
   *
   * @return the directory of the workflow.
   */
  public String getWorkflowDirectory()
  {
    return this.getWFDirectory(this.myUserDirectory);
  }


  private String getWFDirectory(String userDir)
  {
    // E.g. user directory "/opt/u" and workflow name "Order" give "/opt/u/workflow/order" where
    // the separator is '/'. A null user directory gives "null/workflow/order". The directory
    // getters below append one more level to this path, e.g. ".../order/work".
    return userDir + File.separator + "workflow" + File.separator + this.myWorkflowName.getNameLowerCase();
  }


  public String getWorkDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "work";
  }


  public String getErrorDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "error";
  }


  public String getRetryDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "retry";
  }


  public String getTimeoutDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "timeout";
  }


  public String getPoolDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "pool";
  }


  public String getLogDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "log";
  }


  public String getTmpDirectory()
  {
    return this.getWorkflowDirectory() + File.separator + "tmp";
  }


  /**
   * Returns the module id for a module name. The modulename MUST be unique in this workflow
   *
   * @param moduleName
   *          the modulename to look for
   * @return the uniqie module id, null if the module name was not found
   */
  public String getModuleIdForModuleName(String moduleName)
  {
    for (int cnt = 0; cnt < myModuleList.size(); cnt++)
    {
      WorkflowModuleData tmpModuleData = myModuleList.elementAt(cnt);
      // The match ignores case, and the first module in list order wins. Every module must have a
      // non-null name. A null moduleName matches nothing and yields null.
      if (tmpModuleData.getModuleName().equalsIgnoreCase(moduleName))
      {
        return tmpModuleData.getModuleId();
      }
    }
    return null;
  }


  /**
   * Returns a WorkflowModuleData object for the given moduleId
   *
   * @param moduleId
   *          the id to look for
   * @return null if the id was not found
   */
  public WorkflowModuleData getModuleById(String moduleId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getModuleById: moduleId = " + moduleId);
    }
    if (moduleId == null)
    {
      return null;
    }
    WorkflowModuleData tmpModuleData;
    int size = this.myModuleList.size();
    for (int cnt = 0; cnt < size; cnt++)
    {
      tmpModuleData = this.myModuleList.elementAt(cnt);
      // Unlike the lookup by name, the id must match exactly, including case.
      if (moduleId.equals(tmpModuleData.getModuleId()))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("getModuleById: return moduleData = " + tmpModuleData);
        }
        return tmpModuleData;
      }
    }
    return null;
  }


  public void addStoppedProcess(String processId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("addStoppedProcess: processId=" + processId);
    }
    // This is a list, so the same id can be added more than once, and each remove takes out only
    // one occurrence. isProcessStopped stays true until all of them are removed.
    this.myStoppedProcesses.add(processId);
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("addStoppedProcess: myWorkflowName=" + this.myWorkflowName.getName() + ", myStoppedProcesses="
          + this.myStoppedProcesses);
    }
  }


  public boolean removeStoppedProcess(String processId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("removeStoppedProcess: processId=" + processId);
    }
    return this.myStoppedProcesses.remove(processId);
  }


  public boolean isProcessStopped(String processId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("isProcessStopped: processId = " + processId);
    }
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("isProcessStopped: myWorkflowName=" + this.myWorkflowName.getName() + ", myStoppedProcesses="
          + this.myStoppedProcesses);
    }
    return this.myStoppedProcesses.contains(processId);
  }


  public void addToListOfProcessesToBeSuspended(String processId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("addToListOfProcessesToBeSuspended: processId=" + processId + ", myWorkflowName="
          + this.myWorkflowName.getName() + ", myListOfProcessesToBeSuspended=" + this.myListOfProcessesToBeSuspended);
    }
    // This is a set, so repeated adds keep one entry and a single remove clears it.
    this.myListOfProcessesToBeSuspended.add(processId);
  }


  public boolean removeFromListOfProcessesToBeSuspended(String processId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("removeFromListOfProcessesToBeSuspended: processId=" + processId + ", myWorkflowName="
          + this.myWorkflowName.getName() + ", myListOfProcessesToBeSuspended=" + this.myListOfProcessesToBeSuspended);

    }
    return this.myListOfProcessesToBeSuspended.remove(processId);
  }


  public boolean isInListOfProcessesToBeSuspended(String processId)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("isInListOfProcessesToBeSuspended: processId = " + processId + ", myWorkflowName="
          + this.myWorkflowName.getName() + ", myListOfProcessesToBeSuspended=" + this.myListOfProcessesToBeSuspended);
    }
    return this.myListOfProcessesToBeSuspended.contains(processId);
  }


  /**
   * Change the name from a SystemConnector in the ResourcesLinked property
   * from a module.
   *
   * @param oldModuleName
   *          the old module name.
   * @param newModuleName
   *          the new module name.
   * @return true if something in the module name from system resource link has changed, otherwise false.
   */
  private boolean replaceModuleNameInSystemResourceLink(String oldModuleName, String newModuleName)
  {
    boolean changedSomething = false;

    // for all modules
    for (int cnt = 0; cnt < this.myModuleList.size(); cnt++)
    {
      WorkflowModuleData mData = this.myModuleList.elementAt(cnt);

      // is there any ProperyHandler for module saved ?
      IBISPropertyHandler wfModulePH = mData.getWFModulePropertyHandler();
      // Modules without a property handler or without a ResourcesLinked property are skipped.
      // Entries with a null value are ignored, and matching ignores case.
      if (wfModulePH != null)
      {
        // get the ResourcesLinked Property
        ListProperty resourcesLinkedProperty = (ListProperty)wfModulePH.get("ResourcesLinked");
        if (resourcesLinkedProperty != null)
        {
          // for all items in the ResourcesLinked Property
          for (int cnt2 = 0; cnt2 < resourcesLinkedProperty.size(); cnt2++)
          {
            // check if the SystemConnector matches the old modulename
            IBISProperty property = resourcesLinkedProperty.get(cnt2);
            String linkedSCName = property.getStringValue();
            if (linkedSCName != null)
            {
              if (linkedSCName.equalsIgnoreCase(oldModuleName))
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Change linkedSCName old=" + oldModuleName + ", new=" + newModuleName);
                }
                changedSomething = true;
                property.setValue(newModuleName);
                // The renamed entry is removed and appended again, so it moves to the end of the
                // ResourcesLinked list. The size does not change, so the loop bound stays valid.
                resourcesLinkedProperty.removeProperty(cnt2);
                resourcesLinkedProperty.addProperty(property);
              }
            }
          }
          // changedSomething is never reset per module. Once any module has changed, this
          // write-back and the one below also run for every later module that has a property
          // handler.
          if (changedSomething)
          {
            wfModulePH.setProperty(resourcesLinkedProperty);
          }
        }
        if (changedSomething)
        {
          mData.setWFModulePropertyHandler(wfModulePH);
        }
      }
    }
    return changedSomething;
  }


  /**
   * Changes the name of every module in the given vector whose name matches
   * oldModuleName (ignoring case).
   *
   * @param vector
   *          the vector in which to change the names.
   * @param oldModuleName
   *          the old module name.
   * @param newModuleName
   *          the new module name.
   * @return true if something has changed, that is if the replacing of module name in the module list succeeded.
   */
  private static boolean replaceModuleNameInVector(Vector<WorkflowModuleData> vector, String oldModuleName,
      String newModuleName)
  {
    boolean changedSomething = false;

    // for all modules
    for (WorkflowModuleData mData : vector)
    {
      // check if the old modulename matches
      if (mData.getModuleName().equalsIgnoreCase(oldModuleName))
      {
        // set new modulename
        mData.setModuleName(newModuleName);

        if (!changedSomething)
        {
          changedSomething = true;
        }
      }
    }
    return changedSomething;
  }


  /**
   * Changes a module name.
   *
   * @param oldModuleName
   *          the old module name.
   * @param newModuleName
   *          the new module name.
   * @return true if the module name has changed; false otherwise.
   */
  public boolean setNewModuleName(String oldModuleName, String newModuleName)
  {
    // Both renames are stored in separate variables before they are combined, so the resource-link
    // pass always runs. Folding both calls into one || expression would skip it whenever a module
    // itself was renamed.
    boolean replacedModuleNameInVector = replaceModuleNameInVector(this.myModuleList, oldModuleName, newModuleName);

    // special handling for the moduleName reference in ResourcesLinked
    boolean replacedModuleNameInSysResLink = replaceModuleNameInSystemResourceLink(oldModuleName, newModuleName);

    boolean changedSomething = replacedModuleNameInVector || replacedModuleNameInSysResLink;

    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("setNewModuleName -> changedSomething=" + changedSomething);
    }

    return changedSomething;
  }


  /**
   * This method copies the whole WorkflowData object to a new one with a new
   * name
   *
   * @param newWorkflowNameString
   *          the name of the new workflow
   * @return the copied wfData object.
   * @deprecated use {@link WorkflowData#copy(WorkflowName)} instead
   */
  @Deprecated
  public WorkflowData copy(String newWorkflowNameString)
  {
    WorkflowName newWorkflowName = new WorkflowName(newWorkflowNameString);
    return copy(newWorkflowName);
  }


  /**
   * This method copies the whole WorkflowData object keeping the workflow name,
   * so the returned one has the same content as the original one.
   *
   * @return the copied wfData object.
   */
  public WorkflowData copy()
  {
    return copy(getWorkflowNameObject());
  }


  /**
   * This method copies the whole WorkflowData object to a new one with a new
   * name
   *
   * @param newWorkflowName
   *          the name of the new workflow
   * @return the copied wfData object.
   */
  public WorkflowData copy(WorkflowName newWorkflowName)
  {
    // Schemas are copied first because the WSDL copy takes the new schemas' XSD locator. The
    // partner-link copy below in turn takes the new WSDLs, so the copied parts refer to each other
    // rather than to the original's.
    WorkflowSchemas workflowSchemasCopy = getSchemas().copy();
    WorkflowWSDLs workflowWSDLsCopy = getWsdls().copy(workflowSchemasCopy.getXsdLocator());

    // Values are read through the getters, so the copy gets derived values. The checkout user is
    // cut at "@@@", the active flag is the effective one (true for non-technical types), and a
    // null message count becomes "0". Calling copy also fills this object's unset schemas, WSDLs
    // and variables with new instances. Partner links and correlation sets must be set, since copy
    // is called on them. UId, group and user are carried over unchanged.
    WorkflowData copyData = new WorkflowDataBuilder(newWorkflowName, getWorkflowUId(), getWorkflowGroupName(), getUser())
        .setComment(getComment())
        .setEmail(getEmail())
        .setIsEmailDisabled(getIsEmailDisabled())
        .setModuleList(copyModules(getModuleList()))
        .setUserDirectory(getUserDirectory())
        .setCheckoutUser(getCheckoutUser())
        .setIsActive(getIsActive())
        .setRunsParallel(getRunsParallel())
        .setWorkflowType(getWorkflowType())
        .setCheckinComment(getCheckinComment())
        .setPriority(getPriority())
        .setWorkflowType(getWorkflowType())
        .setUserComment(getUserComment())
        .setPriority(getPriority())
        .setIsTransientMode(getIsTransientMode())
        .setIsInputOutputLogging(getIsInputOutputLogging())
        .setInputOutputNumberMessages(getInputOutputNumberMessages())
        .setIsInputOutputLoggingSynchronized(getIsInputOutputLoggingSynchronized())
        .setHasSpecialSystemLogging(getHasSpecialSystemLogging())
        .setMinCountInSystemLog(getMinCountInSystemLog())
        .setMinTimeInSystemLog(getMinTimeInSystemLog())
        .setWfPropertyHandler(getWFPropertyHandler())
        .setWfMetadata(getWFMetadata())
        .setThreadLimit(getThreadLimit())
        .setPrivileged(isPrivileged())
        .setLanguageComments(getLanguageComments())
        .setProcessRoles(getProcessRoles())
        .setVariables(getVariableDefinitions().copy())
        .setSchemas(workflowSchemasCopy)
        .setWorkflowWSDLs(workflowWSDLsCopy)
        .setPartnerLinks(getPartnerLinks().copy(workflowWSDLsCopy))
        .setCorrelationSets(getCorrelationSets().copy())
        .setTestCases(getTestCases())
        .setResponsible(getResponsible())
        .setIsTransientModeDataStorageFileSystem(getIsTransientModeDataStorageFileSystem())
        .setIsTransientModeDataStorageTransactionMode(getIsTransientModeDataStorageTransactionMode())
        .setIsTransientModeMonitoringSystemLog(getIsTransientModeMonitoringSystemLog())
        .createWorkflowData();

    // copy some WorkflowData attributes not to be set by the builder
    copyData.setProcessPackageName(getProcessPackageName());
    copyData.setProtected(isProtected());
    // Frames are set outside the builder and deep-copied with createCopy, so editing a frame of
    // the copy does not change this object's frames.
    copyData.myFrames.clear();
    copyData.myFrames.addAll(getFramesCopyAsDom4JElements());

    // special handling for some variables
    // only set this variable when active
    if (getIsMemoryUsageRestricted())
    {
      // Memory settings are copied only when the restriction is on. Otherwise the copy keeps the
      // defaults false, 0 and 0, even if this object holds a memory value.
      copyData.setIsMemoryUsageRestricted(getIsMemoryUsageRestricted());
      copyData.setMemoryUsage(getMemoryUsage());
      copyData.setMemoryUsageTimeout(getMemoryUsageTimeout());
    }

    // only set this variable when active
    if (getIsSchemaCheckOfModuleMessagesActive())
    {
      // Only a true flag is copied; false is already the default of a new instance.
      copyData.setIsSchemaCheckOfModuleMessagesActive(getIsSchemaCheckOfModuleMessagesActive());
    }

    copyData.setXPathVersion(getXPathVersion());
    copyData.setProtectedAreaActive(getProtectedAreaActive());
    // The table itself is handed over, so the original and the copy share one Hashtable of
    // language names, and later edits show in both.
    copyData.setLanguageWorkflowNames(getLanguageWorkflowNames());
    copyData.setVersion(getVersion());

    copyData.setPostProcessingDone(isPostProcessingDone());

    // Not carried over are the configured priority, the start, break and watch points, and the
    // stopped and to-be-suspended process lists. The copy starts with empty tables and no
    // configured priority.
    return copyData;
  }


  private List<WorkflowModuleData> copyModules(Vector<WorkflowModuleData> moduleList)
  {
    List<WorkflowModuleData> result = new ArrayList<WorkflowModuleData>();
    for (WorkflowModuleData module : moduleList)
    {
      result.add(module.copy());
    }
    return result;
  }


  /**
   * This method returns a collection of all resources this workflow depends on.
   * For each found reference the repository path is used, or the UUID if no
   * path is known. The <code>globalModuleDataMap</code> is only used for
   * technical workflows.
   *
   * Note, that the values returned by this method are not the object references but
   * the strings describing the object.
   *
   * @param includeUnitTests in order to also analyze the unit test resources
   * @param globalModuleDataMap
   * @param tagName the tag name passed to the finder context.
   * @return the collection of all resources, this workflow depends on
   */
  public Collection<String> getRepositoryReferences(boolean includeUnitTests,
                                                    Map<ModuleName, GlobalModuleData> globalModuleDataMap, String tagName)
  {
    Map<ModuleName, GlobalModuleData> globalModuleDataMapToUse;

    // The workflow type must not be null here, and this comparison ignores case, unlike the one in
    // getIsActive. Only technical workflows pass the global module map to the finder. For all
    // others the finder gets null.
    if (getWorkflowType().equalsIgnoreCase("technical"))
    {
      globalModuleDataMapToUse = globalModuleDataMap;
    }
    else
    {
      globalModuleDataMapToUse = null;
    }

    Set<String> set = new HashSet<String>();

    FinderContext finderContext = new FinderContext(tagName);
    MainRepositoryReferenceFinder finder = new MainRepositoryReferenceFinder(new ServerSideInsideWorkflowDataFinder(
        finderContext, this, globalModuleDataMapToUse, includeUnitTests));

    List<RepositoryReferenceInfo> references = finder.findReferences(RepositoryReferenceFinder.Filter.ALL);
    for (RepositoryReferenceInfo repositoryReferenceInfo : references)
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("getRepositoryReferences() found reference: " + repositoryReferenceInfo);
      }
      // The path is preferred over the UUID, and references with neither are dropped. The set
      // removes duplicates, so the result has no defined order.
      if (repositoryReferenceInfo.getRepositoryObjectPath() != null)
      {
        set.add(repositoryReferenceInfo.getRepositoryObjectPath());
      }
      else if (repositoryReferenceInfo.getRepositoryObjectUUID() != null)
      {
        set.add(repositoryReferenceInfo.getRepositoryObjectUUID());
      }
    }
    return set;
  }


  public org.w3c.dom.Element asElement(Document document)
  {
    WorkflowDataWriter workflowDataWriter = new WorkflowDataWriter();
    return workflowDataWriter.writeToElement(document, this);
  }


  @Override
  public String toString()
  {
    return myWorkflowName.getName();
  }


  /**
   * Checks if the given parameter is null.
   *
   * @param objectToCheck
   *          the object to be checked for null
   * @param objectNameForLog
   *          the name of the given object to be used when logging.
   */
  private static void throwIfNull(Object objectToCheck, String objectNameForLog)
  {
    if (objectToCheck == null)
    {
      String error = "Parameter is null: " + objectNameForLog;
      // The stack trace is logged before throwing so the calling site is visible in the log.
      Tracer.error(error + "\n" + IBISTracer.getStackTrace());
      throw new IllegalArgumentException(error);
    }
  }


  /**
   * Checks whether a string is null or "".
   *
   * @param value
   *          the value to be checked.
   * @param objectNameForLog
   *          the name of the object to be used when logging.
   * @return the string if set.
   */
  private static String throwIfNotSet(String value, String objectNameForLog)
  {
    // Null is checked first so the message tells a null value apart from an empty one.
    throwIfNull(value, objectNameForLog);
    if (StringUtil.isNotSet(value))
    {
      String error = "String is empty: " + objectNameForLog;
      Tracer.error(error + "\n" + IBISTracer.getStackTrace());
      throw new IllegalArgumentException(error);
    }
    return value;
  }

}
