package com.velnonex.ibis.server.data;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.MainRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.Serializable;
import java.rmi.server.UID;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Stores all configuration data of one module.
 * The name of the module is not enough to define a module
 * uniquely, there can be more than one module with the same name
 * (different plugins, entries in different lanes in the workflow
 * etc. )
 * 
 * So we have introduced the moduleUId within one workflow.
 * 
 */
public class GlobalModuleData
implements Serializable {

	/**
	 * Changing the fields without changing this value can break the reading of instances that were
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer( GlobalModuleData.class );

	// see ModuleData for the allowed module types and modifications!
	public static final String TYPE2_TECHNICAL = "technical";
	/**
	 * Value for the module's "type" attribute, which fromElement stores as type2.
	 */
	public static final String TYPE2_REPORT = "report";
	
	/**
	 * The name of this module
	 */
	private ModuleName myModuleName;
	
	/**
     * Originally, this module was called this.
     * 
     * This is null, if this module was never renamed.
     */
    private String originalModuleName;
	
	/**
	 * The version of this module
	 */
	private String myVersion="head";
	
	/**
	 * The type2 of this module
	 */
	private String myModuleType2 = null;
	
	/**
	 * The guaranteed unique UId of this module
	 * within one workflow. To create the initial
	 * UId an UID is used because the workflowname
	 * is sometimes not set in this class. 
	 * In case of changing the module name of an
	 * existing module this UId should always be
	 * preserved!
	 */
	private String myModuleUId;
	
	/**
	 * If a module is finished, all output files will
	 * be checked out by one user.
	 */
	private String myCheckoutUser;

	/**
	 * Input of this {@link IBISModule}
	 */
	private String myInput;
	
	/**
	 * Output of this {@link IBISModule}
	 */
	private String myOutput;
	
	/**
	 * The name of the plugin which contains
	 * the corresponding handler for the current
	 * module.
	 */
	private String myPlugin;
	
	/**
	 * If a module is unfinished a user 
	 * is able to write a comment.
	 */
	private String myComment;
	
	/**
	 * This String should contain a comment
	 * which is set when a WF is checked in.
	 */
	private String myCheckinComment;

	/**
	 * This String should contain a comment
	 * that can be changed by a user at any point in time.
	 */
	private String userComment;
	
	/**
	 * If this module is finished, a flag is
	 * set and it is possible to create some
	 * output files.
	 */
	private String mySourceFile, myTargetFile;
	
	/**
	 * Time stamp of the creation of this module.
	 */
	private String myLastUpdate;
	
	/**
	 * Name of the workflow which contains this module.
	 */
	private String myWorkflowName = "";
	
	/**
	 * User who triggers the export of the output files.
	 */
	private String myExportUser;
	
	/**
	 * Is this module active in this workflow?
	 */
	private boolean myIsActive;
	
	/**
	 * Is this module an input connector in this workflow?
	 */
	private boolean myIsInputConnector = false;
	
	/**
	 * Is this module an output connector in this workflow?
	 */
	private boolean myIsOutputConnector = false;
	
	/**
	 * Is this module an with error suppression in this workflow?
	 */
	private boolean myErrorSuppression = false; // types: false, true
	
	/**
	 * Is this module an with execute in cluster mode in this workflow?
	 */
	private boolean myIsExecuteInCluster = false; // types: false, true
	
	/**
	 * Records whether an ExecuteInCluster element had text in the XML, so that asElement writes it
	 * back only in that case.
	 */
	private boolean hasInCluster = false;
	
	/**
	 * With this flag the input/output messages of this module should be
	 * logged in a database and can be displayed in a monitoring tool after 
	 * finishing the case. 
	 */
	private boolean myIsInputOutputLogging = false; // true, false
	
	/**
	 * With this flag the input/output messages of this module should be
	 * logged in a database synchronously i.e. before passing the messages to the next modules.
	 */
	private boolean myIsInputOutputLoggingSynchronized = false; // true, false
	
	/**
	 * Only the latest "InputOutputNumberMessages" messages are stored per module.
	 */
	private int myInputOutputNumberMessages = 0; // all messages are stored, normal case
	
	/**
	 * Check the input message against the given schema or DTD.
	 */
	private boolean myIsSchemaCheckOfInputMessage = false; // true, false
	
	/**
	 * Check the output message against the given schema or DTD.
	 */
	private boolean myIsSchemaCheckOfOutputMessage = false; // true, false
	
	/**
	 * Which schema or DTD should be used for the check of the input message?
	 */
	private String mySchemaForInputMessageCheck = null;
	
	/**
	 * Which schema or DTD should be used for the check of the output message?
	 */
	private String mySchemaForOutputMessageCheck = null;
	
	/**
	 * Are the stored data in this module encrypted? Used by database handling.
	 */
	private boolean isProtected;

	/**
	 * Indicates whether the module is marked as favourite or not.
	 */
	private boolean isFavourite = false;
	
	/**
	 * The user who has changed the module the last time.
	 */
	private String myUser;
	
	/**
	 * Is this module scheduled in this workflow?
	 */
	private boolean myIsScheduled = false;
	
	/**
	 * Is this module an listener connector in this workflow?
	 */
	private boolean myIsListenerConnector = false;
	
	/**
	 * Definition how much more times the module should be 
	 * executed after an error. 
	 */
	private int myRetryNumber = 0;
	
	/**
	 * Definition how much time should be between two retries.
	 */
	private int myRetryInterval = 0;
	
	/**
	 * Denotes a time interval. See TimerPlugIn.
	 */
	private String myTimeout;
	
	/**
	 * Is the preview of this module licensed?
	 */
	private boolean myLicenseIsOK = true;
	
	/**
	 * @see {@link GlobalModuleDataPostProcessor}
	 */
	private boolean postProcessingDone = false;

	/**
	 * Deprecated: Use ModuleName instead
	 * @param moduleNameAsString
	 * @param pluginName
	 */
	@Deprecated
	public GlobalModuleData(String moduleNameAsString, String pluginName)
	{
		// Wraps the string in a ModuleName. The name checks of the main constructor then apply.
		this(new ModuleName(moduleNameAsString), pluginName);
	}

	/**
	 * Instantiation
	 * 
	 * @param moduleName the name of this module
	 * @param pluginName the name of the responsible plugin
	 */
	public GlobalModuleData(ModuleName moduleName, String pluginName)
	{
		if(moduleName == null) throw new IllegalArgumentException("Module name is null");
		this.myModuleName = moduleName;
		this.myPlugin = pluginName;
		// pluginName must not be null, since equals is called on it. Only a "Workflow Starter"
		// module starts active; every other module starts inactive (false by default).
		if ( pluginName.equals( "Workflow Starter" ) )
		{
			this.myIsActive = true;
		} 
	}
	
	public GlobalModuleData(ModuleName moduleName, String pluginName, String moduleUId)
	{
		this(moduleName, pluginName);
		// The UId is taken as given and may be null; only fromElement generates one.
		this.myModuleUId = moduleUId;
	}
	
	/**
	 * @return the name
	 */
	@Deprecated
	public String getModuleName()
	{
		return myModuleName.getName();
	}

	public ModuleName getModuleNameObject()
	{
		return myModuleName;
	}

	/**
	 * Sets a new name for this {@link IBISModule}
	 * @param newName the new name
	 */
	public void setModuleName(String newName)
	{
		// Names that StringUtil reports as not set are rejected before a ModuleName is built.
		if(StringUtil.isNotSet(newName)) throw new IllegalArgumentException("module name is empty");
		myModuleName = new ModuleName(newName);
	}

	/**
	 * Sets a new name for this {@link IBISModule}
	 * @param newName the new name
	 */
	public void setModuleName(ModuleName newName)
	{
		// A null name is rejected so that getModuleName and toString can always dereference the
		// name.
		if(newName == null) throw new IllegalArgumentException("Module name is null");
		myModuleName = newName;
	}

	/**
     * @return the originalModuleName
     */
    public String getOriginalModuleName() {
        return originalModuleName;
    }

    /**
     * @param aOriginalModuleName the originalModuleName to set
     */
    public void setOriginalModuleName(String aOriginalModuleName) {
        this.originalModuleName = aOriginalModuleName;
    }

    /**
	 * @return the version
	 */
	public String getVersion()
	{
		return this.myVersion;
	}
	
	/**
	 * @param newVersion the new version
	 */
	public void setVersion(String newVersion)
	{
		this.myVersion=newVersion;
	}
	
	public boolean isHeadVersion()
	{
		// A null or empty version, or "head" in any case, counts as the head version.
		return (getVersion()==null || getVersion().equals("") || getVersion().equalsIgnoreCase("head"));
	}

	/**
	 * 
	 * @return whether the data of this module are encrypted in the database
	 * or not. This flag is a hint for the database handling, but does not
	 * indicate a secret module here.
	 * Use {@link WorkflowSecurityUtil} methods {@link WorkflowSecurityUtil#encryptModuleData(org.w3c.dom.Element)}
	 * and {@link WorkflowSecurityUtil#decryptModuleData(org.w3c.dom.Element)}
	 * for a real encryption and decryption.
	 */
	public boolean isProtected()
	{
		return isProtected;
	}
	
	/**
	 * Sets whether the data of this module must be encrypted
	 * by the {@link IWorkflowStorage} implementation when stored.
	 * 
	 * @param isProtected
	 */
	public void setProtected(boolean isProtected)
	{
		this.isProtected = isProtected;
	}
	
	/**
	 * @return the moduleType2
	 */
	public String getModuleType2()
	{
		return myModuleType2;
	}

	/**
	 * @param newModuleType2 the new moduleType2
	 */
	public void setModuleType2(String newModuleType2)
	{
		myModuleType2 = newModuleType2;
	}

	/**
	 * @return the user
	 */
	public String getUser()
	{
		return myUser;
	}
	
	/**
	 * @param newUser the new user
	 */
	public void setUser(String newUser)
	{
		myUser = newUser;
	}

	/**
	 * @return the workflow name
	 */
	public String getWorkflowName()
	{
		return myWorkflowName;
	}
	
	/** 
	 * @param newWorkflowName
	 */
	public void setWorkflowName(String newWorkflowName)
	{
		myWorkflowName = newWorkflowName;
	}

	/**
	 * @return the input message type
	 */
	public String getInput()
	{
		return myInput;
	}

	/**
	 * @param input the input message type
	 */
	public void setInput(String input)
	{
		myInput = input;
	}
	
	/**
	 * 
	 * @return is the schema or DTD check of the input message necessary?
	 */
	public boolean isSchemaCheckOfInputMessage() {
		return myIsSchemaCheckOfInputMessage;
	}

	/**
	 * 
	 * @param schemaCheckOfInputMessage true or false
	 */
	public void setSchemaCheckOfInputMessage(boolean schemaCheckOfInputMessage) {
		this.myIsSchemaCheckOfInputMessage = schemaCheckOfInputMessage;
	}

	/**
	 * 
	 * @return is the schema or DTD check of the output message necessary?
	 */
	public boolean isSchemaCheckOfOutputMessage() {
		return myIsSchemaCheckOfOutputMessage;
	}

	/**
	 * 
	 * @param schemaCheckOfOutputMessage true or false
	 */
	public void setSchemaCheckOfOutputMessage(boolean schemaCheckOfOutputMessage) {
		this.myIsSchemaCheckOfOutputMessage = schemaCheckOfOutputMessage;
	}

	/**
	 * 
	 * @return which schema or DTD should be used for the check of the input message?
	 */
	public String getSchemaForInputMessageCheck() {
		return mySchemaForInputMessageCheck;
	}

	/**
	 * 
	 * @param schemaForInputMessageCheck a guarantied stable link is stored in the complete 
	 * workflow-ibis file.
	 */
	public void setSchemaForInputMessageCheck(String schemaForInputMessageCheck) {
		this.mySchemaForInputMessageCheck = schemaForInputMessageCheck;
	}

	/**
	 * 
	 * @return which schema or DTD should be used for the check of the output message?
	 */
	public String getSchemaForOutputMessageCheck() {
		return mySchemaForOutputMessageCheck;
	}

	/**
	 * 
	 * @param schemaForOutputMessageCheck a guarantied stable link is stored in the complete 
	 * workflow-ibis file.
	 */
	public void setSchemaForOutputMessageCheck(String schemaForOutputMessageCheck) {
		this.mySchemaForOutputMessageCheck = schemaForOutputMessageCheck;
	}

	/**
	 * @return the output message type
	 */
	public String getOutput()
	{
		return this.myOutput;
	}
	
	/**
	 * 
	 * @param output the output message type
	 */
	public void setOutput(String output)
	{
		this.myOutput=output;
	}
	
	/**
	 * @return the plugin name
	 */
	public String getPluginName()
	{
		return myPlugin;
	}
	
	/**
	 * @param newPluginName
	 */
	public void setPluginName(String newPluginName)
	{
		this.myPlugin=newPluginName;
	}
	
	/**
	 * @return the comment
	 */
	public String getComment()
	{
		return myComment;
	}
	
	/**
	 * @return the checkin comment
	 */
	public String getCheckinComment()
	{
		return myCheckinComment;
	}
	
	/**
	 * @param newCheckinComment the new checkin comment
	 */
	public void setCheckinComment(String newCheckinComment)
	{
		myCheckinComment = newCheckinComment;
	}
	
	/**
	 * @return the user comment
	 */
	public String getUserComment()
	{
		return userComment;
	}

	/**
	 * @param userComment the user comment
	 */
	public void setUserComment(String userComment)
	{
		this.userComment = userComment;
	}

	/**
	 * @return the checkout user
	 */
	public String getCheckoutUser()
	{
		return myCheckoutUser;
	}

	/**
	 * @param newCheckoutUser the new checkout user
	 */
	public void setCheckoutUser(String newCheckoutUser)
	{
		this.myCheckoutUser = newCheckoutUser;
	}
	
	/**
	 * @return the export user
	 */
	public String getExportUser()
	{
		return myExportUser;
	}

	/**
	 * @param newExportUser the new export user
	 */
	public void setExportUser(String newExportUser)
	{
		this.myExportUser = newExportUser;
	}

	/**
	 * @return the active state
	 */
	public boolean getIsActive()
	{
		return myIsActive;
	}

	/**
	 * @param newIsActive the new active state
	 */
	public void setIsActive(boolean newIsActive)
	{
		myIsActive = newIsActive;
	}

	/**
	 * @return the source file path
	 */
	public String getSourceFile()
	{
		return mySourceFile;
	}
	
	/**
	 * @return the target file path
	 */
	public String getTargetFile()
	{
		return myTargetFile;
	}
	
	/**
	 * @return the last update timestamp
	 */
	public String getLastUpdate()
	{
		return myLastUpdate;
	}

	/**
	 * @param lastUpdate the last update timestamp
	 */
	public void setLastUpdate(String lastUpdate)
	{
		myLastUpdate = lastUpdate;
	}
	
	public void setHasInCluster(boolean hasInCluster) {
		this.hasInCluster = hasInCluster;
	}
	
	public boolean hasInCluster() {
		return hasInCluster;
	}
	
	public void setIsInputOutputLogging(boolean isInputOutputLogging) {
		this.myIsInputOutputLogging = isInputOutputLogging;
	}
	
	public boolean getIsInputOutputLogging() {
		return myIsInputOutputLogging;
	}

	public int getInputOutputNumberMessages() {
		return myInputOutputNumberMessages;
	}

	public void setInputOutputNumberMessages(int inputOutputNumberMessages) {
		this.myInputOutputNumberMessages = inputOutputNumberMessages;
	}

	public void setIsInputOutputLoggingSynchronized(boolean isInputOutputLoggingSynchronized) {
		this.myIsInputOutputLoggingSynchronized = isInputOutputLoggingSynchronized;
	}
	
	public boolean getIsInputOutputLoggingSynchronized() {
		return myIsInputOutputLoggingSynchronized;
	}

	/**
	 * @param comment the new comment
	 */
	public void setComment(String comment)
	{
		this.myComment = comment;
	}
	
	/**
	 * @return the module UId
	 */
	public String getModuleUId()
	{
		return myModuleUId;
	}

	/**
	 * @param moduleUId the module UId
	 */
	public void setModuleUId(String moduleUId)
	{
		myModuleUId = moduleUId;
	}

	/**
	 * @return the error suppression state
	 */
	public boolean getErrorSuppression()
	{
		return myErrorSuppression;
	}

	/**
	 * @param newErrorSuppression the new error suppression state
	 */
	public void setErrorSuppression(boolean newErrorSuppression)
	{
		myErrorSuppression = newErrorSuppression;
	}
	
	/**
	 * @return the input connector state
	 */
	public boolean getIsInputConnector()
	{
		return myIsInputConnector;
	}

	/**
	 * @param newIsInputConnector the new input connector state
	 */
	public void setIsInputConnector(boolean newIsInputConnector)
	{
		myIsInputConnector = newIsInputConnector;
	}

	/**
	 * @return the output connector state
	 */
	public boolean getIsOutputConnector()
	{
		return myIsOutputConnector;
	}

	/**
	 * @param newIsOutputConnector the new output connector state
	 */
	public void setIsOutputConnector(boolean newIsOutputConnector)
	{
		myIsOutputConnector = newIsOutputConnector;
	}

	/**
	 * @return The myIsExecuteInCLuster.
	 */
	public boolean getIsExecuteInCluster()
	{
		return myIsExecuteInCluster;
	}

	/**
	 * @param newIsExecuteInCLuster The myIsExecuteInCLuster to set.
	 */
	public void setIsExecuteInCluster(boolean newIsExecuteInCLuster)
	{
		myIsExecuteInCluster = newIsExecuteInCLuster;
	}

	/**
	 * @return the scheduler state
	 */
	public boolean getIsScheduled()
	{
		return myIsScheduled;
	}

	/**
	 * @param newIsScheduled the new scheduler state
	 */
	public void setIsScheduled(boolean newIsScheduled)
	{
		myIsScheduled = newIsScheduled;
	}
	
	/**
	 * @return the listener connector state
	 */
	public boolean getIsListenerConnector()
	{
		return myIsListenerConnector;
	}
	
	/**
	 * @param newIsListenerConnector
	 */
	public void setIsListenerConnector(boolean newIsListenerConnector)
	{
		myIsListenerConnector = newIsListenerConnector;
	}
	
	/**
	 * @return the retry number
	 */
	public int getRetryNumber()
	{
		return myRetryNumber;
	}
	
	/**
	 * @param newRetryNumber
	 */
	public void setRetryNumber(int newRetryNumber)
	{
		myRetryNumber = newRetryNumber;
	}
	
	/**
	 * @return the retry interval
	 */
	public int getRetryInterval()
	{
		return myRetryInterval;
	}
	
	/**
	 * @param newRetryInterval
	 */
	public void setRetryInterval(int newRetryInterval)
	{
		myRetryInterval = newRetryInterval;
	}

	/**
	 * @param timeout the timeout interval
	 */
	public void setTimeout(String timeout)
	{
		myTimeout = timeout;
	}
	
	
	public long getTimeout() {
		// This throws NumberFormatException when no timeout is set (null) or the text is not a
		// number. Check isTimeout first.
		return Long.parseLong(myTimeout);
	}
	
	
	/**
	 * @return whether a timeout is set
	 */
	public boolean isTimeout()
	{
		return (myTimeout != null);
	}

	/**
	 * @return the license state
	 */
	public boolean getLicenseIsOK()
	{
		return myLicenseIsOK;
	}

	/**
	 * @param newLicenseIsOK the new license state
	 */
	public void setLicenseIsOK(boolean newLicenseIsOK)
	{
		myLicenseIsOK = newLicenseIsOK;
	}
	
	public boolean isPostProcessingDone() {
		return postProcessingDone;
	}

	public void setPostProcessingDone(boolean postProcessingDone) {
		this.postProcessingDone = postProcessingDone;
	}

	/**
	 * Instantiate a new {@link GlobalModuleData} object from it's XML representation
	 * using a null or empty string will reset any variables like (checkout user etc.)
	 * @param moduleElement the {@link Element} containing the XML representation
	 * @param userNameParam the user name the user who is executing this action
	 * 
	 * @return the new {@link GlobalModuleData} object
	 * @throws VelnonexException 
	 */
	public static GlobalModuleData fromElement(Element moduleElement, String userNameParam) throws VelnonexException
	{
		boolean isProtected = false;

		// Decryption has to run before the child loop below, which reads the children of
		// moduleElement after this call. The protected flag is kept so that asElement encrypts the
		// module again when it is written out.
		if(XmlW3CUtil.getElementByName(moduleElement, "EncryptedData") != null) {
			Tracer.debug("module is protected");
			isProtected = true;
			WorkflowSecurityUtil.decryptModuleData(moduleElement);
		}
		
		// Missing string elements default to "", not null, except for the schemas and the user
		// group name. The constructor therefore always gets a non-null plugin name, and the
		// toLowerCase calls in the trace below get non-null values.
		String moduleNameAsString = "";
		String originalModuleNameAsString = "";
		String input = "";
		String output = "";
		String pluginName = "";
		String comment = "";
		String checkinComment = "";
		String workflowName = "";
		String sourceFile = "";
		String targetFile = "";
		String lastUpdate = "";
		String checkoutUser = "";
		String moduleUId = "";
		String exportUser = "";
		String schemaOfInputMessage = null;
		String schemaOfOutputMessage = null;
		String userFromUserOrUserGroupNameElement = null;
		
		int inputOutputNumberMessages = 0;
		
		boolean isActive = true;
		boolean isInputConnector = false;
		boolean isOutputConnector = false;
		boolean isFavourite = false;
		boolean errorSuppression = false;
		boolean executeInCluster = false;
		boolean hasInCluster = false;
		boolean isInputOutputLogging = false;
		boolean isInputOutputLoggingSynchronized = false;
		
		boolean isSchemaCheckOfInputMessage = false;
		boolean isSchemaCheckOfOutputMessage = false;
		
		String userName = userNameParam;
		String userComment = "";
		// types: workflow, one of the specific external saved configuration types like "R-Project" etc.
		String moduleVersion = StringUtil.isSet(moduleElement.getAttribute( "version" )) ? moduleElement.getAttribute( "version" ) : "head" ;
		String moduleType2 = StringUtil.isSet(moduleElement.getAttribute( "type" )) ? moduleElement.getAttribute( "type" ) : null;
		
		final NodeList mList = moduleElement.getChildNodes();
		// Only direct child elements are examined; text and comment nodes are skipped. Names are
		// matched case-insensitively. If an element occurs twice, the last one wins.
		for (int mCnt = 0; mCnt < mList.getLength(); mCnt++)
		{
			Node mNode = mList.item(mCnt);
			if (mNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element moduleSubElement = (Element) mNode;
				if (moduleSubElement.getNodeName().equalsIgnoreCase("ModuleName"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						// Only the value of the first child node is read. An element with no
						// children leaves the default in place.
						moduleNameAsString = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("OriginalModuleName")) {
				    if (null != moduleSubElement.getFirstChild()) {
				        originalModuleNameAsString = moduleSubElement.getFirstChild().getNodeValue();
				    }
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("ModuleUId"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						moduleUId = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("UserOrUserGroupName"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						userFromUserOrUserGroupNameElement = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("InputMessageType"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						input = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("OutputMessageType"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						output = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("InputMessageTypeSchemaCheck"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					// The schema check is switched on only by the text "true" in any case. Any
					// other text or an empty element leaves it off.
					if (tmpString.equalsIgnoreCase("true"))
					{
						isSchemaCheckOfInputMessage = true;
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("OutputMessageTypeSchemaCheck"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					if (tmpString.equalsIgnoreCase("true"))
					{
						isSchemaCheckOfOutputMessage = true;
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("InputMessageTypeSchema"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						schemaOfInputMessage = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("OutputMessageTypeSchema"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						schemaOfOutputMessage = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("PluginName"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						pluginName = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("Comment"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						comment = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("CheckinComment"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						checkinComment = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("UserComment"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						userComment = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("SourceFile"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						sourceFile = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("TargetFile"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						targetFile = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("LastUpdate"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						lastUpdate = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("WorkflowName"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						workflowName = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("CheckoutUser"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						checkoutUser = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("ExportUser"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						exportUser = moduleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("IsActive"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					// IsActive defaults to true when the element is missing. An element that is
					// present but empty reads as false.
					isActive = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("IsInputConnector"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					isInputConnector = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("IsOutputConnector"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					isOutputConnector = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("IsFavourite"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					isFavourite = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("ErrorSuppression"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					errorSuppression = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("ExecuteInCluster"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
						// hasInCluster is set only when ExecuteInCluster has text. asElement
						// writes ExecuteInCluster only when hasInCluster is set. So an absent
						// element stays absent on a round trip, and an explicit "false" is kept.
						hasInCluster = true;
					}
					executeInCluster = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("InputOutputLogging"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					isInputOutputLogging = tmpString.equalsIgnoreCase("true");
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("InputOutputNumberMessages"))
				{
					if (moduleSubElement.getFirstChild() != null)
					{
						try {
							// A value that does not parse is only logged, and the count keeps its
							// earlier value: 0 unless an earlier element set it. A value of 0
							// means that all messages are stored.
							inputOutputNumberMessages = Integer.parseInt(moduleSubElement.getFirstChild().getNodeValue());
						}
						catch(Exception ex) {
							Tracer.error("Wrong InputOutputNumberMessages format ...", ex);
						}
					}
				}
				else if (moduleSubElement.getNodeName().equalsIgnoreCase("InputOutputLoggingSynchronized"))
				{
					String tmpString = "";
					if (moduleSubElement.getFirstChild() != null)
					{
						tmpString = moduleSubElement.getFirstChild().getNodeValue();
					}
					isInputOutputLoggingSynchronized = tmpString.equalsIgnoreCase("true");
							
				}
			}
		}
		
		// The rename happens before the constructor and the listener check below, so both see
		// "Exit".
		if ( "Terminate".equalsIgnoreCase( pluginName ) )
		{
			pluginName = "Exit";
		}
		
		if(Tracer.isDebugEnabled()) {
            Tracer.debug("fromElement: moduleName=" + moduleNameAsString.toLowerCase() + ", originalModuleName="
                    + originalModuleNameAsString.toLowerCase() + ", moduleUId=" + moduleUId + ", moduleUId=" + moduleUId + ", moduleVersion="
                    + moduleVersion + ", moduleType2=" + moduleType2 + ", userName= " + userName
                    + ", workflowName=" + workflowName + ", pluginName=" + pluginName + ", input="
                    + input + ", output=" + output + ", checkoutUser=" + checkoutUser + ", isActive="
                    + isActive + ", exportUser=" + exportUser + ", errorSuppression=" + errorSuppression
                    + ", executeInCluster=" + executeInCluster + ", isInputConnector=" + isInputConnector
                    + ", isOutputConnector=" + isOutputConnector 
                    + ", isFavourite=" + isFavourite
                    + ", hasInCluster=" + hasInCluster
                    + ", isInputOutputLogging=" + isInputOutputLogging
                    + ", inputOutputNumberMessages=" + inputOutputNumberMessages);
        }
		// An element without ModuleUId gets a fresh UID on every parse. Parsing the same XML twice
		// therefore gives two different UIds. The UId only becomes stable once asElement has
		// written it back.
		if (moduleUId.equals(""))
		{
			// e.g. old module in another database, user is aware of checking the modul name
			UID uid = new UID();
			moduleUId = uid.toString();
			if(Tracer.isDebugEnabled()) Tracer.debug("fromElement: New generated moduleUId=" + moduleUId);
		}
		
		// A UserOrUserGroupName element in the XML takes precedence over the user name passed in
		// by the caller.
		if (userFromUserOrUserGroupNameElement != null)
		{
			userName = userFromUserOrUserGroupNameElement;
			if(Tracer.isDebugEnabled()) Tracer.debug("fromElement: userFromUserOrUserGroupNameElement=" + userFromUserOrUserGroupNameElement);
		}
		
		ModuleName moduleName = new ModuleName(moduleNameAsString);
		GlobalModuleData moduleData = new GlobalModuleData(moduleName, pluginName, moduleUId);
		// An empty or missing OriginalModuleName leaves the field null, which marks a module that
		// was never renamed.
		if(null != originalModuleNameAsString && !originalModuleNameAsString.isEmpty()) {
	        moduleData.setOriginalModuleName(originalModuleNameAsString);
	    }
		moduleData.setInput(input);
		moduleData.setOutput(output);
		moduleData.setPluginName(pluginName);
		moduleData.setComment(comment);
		// Source and target file have no setters, so the fields are assigned directly.
		moduleData.mySourceFile = sourceFile;
		moduleData.myTargetFile = targetFile;
		moduleData.setLastUpdate(lastUpdate);
		moduleData.setUser(userName);
		moduleData.setCheckoutUser(checkoutUser);
		moduleData.setIsActive(isActive);
		moduleData.setCheckinComment(checkinComment);
		moduleData.setUserComment(userComment);
		moduleData.setExportUser(exportUser);
		// Tells asElement to encrypt again when this data is written back.
		moduleData.setProtected(isProtected);
		moduleData.setModuleType2(moduleType2);
		moduleData.setWorkflowName(workflowName);
		moduleData.setIsInputConnector(isInputConnector);
		moduleData.setIsOutputConnector(isOutputConnector);
		// Favourite is always written by asElement, so it survives a round trip as either value.
		moduleData.setFavourite(isFavourite);
		// Applied from the attribute read before the loop, not from a child element.
		moduleData.setVersion(moduleVersion);
		moduleData.setErrorSuppression(errorSuppression);
		moduleData.setIsExecuteInCluster(executeInCluster);
		moduleData.setHasInCluster(hasInCluster);
		moduleData.setIsInputOutputLogging(isInputOutputLogging);
		moduleData.setInputOutputNumberMessages(inputOutputNumberMessages);
		moduleData.setIsInputOutputLoggingSynchronized(isInputOutputLoggingSynchronized);
		moduleData.setSchemaCheckOfInputMessage(isSchemaCheckOfInputMessage);
		moduleData.setSchemaCheckOfOutputMessage(isSchemaCheckOfOutputMessage);
		moduleData.setSchemaForInputMessageCheck(schemaOfInputMessage);
		moduleData.setSchemaForOutputMessageCheck(schemaOfOutputMessage);
		
		// Receive and OnMessage modules are always listener connectors, input connectors and
		// active. This runs after the setters above, so it overrides whatever the XML said for
		// these flags.
		if (moduleData.getPluginName().equalsIgnoreCase("Receive") || moduleData.getPluginName().equalsIgnoreCase("OnMessage") ) {
			moduleData.setIsListenerConnector(true);
			moduleData.setIsInputConnector(true);
			moduleData.setIsActive(true);
		}
	
		return moduleData;
	}
	
	/**
	 * 
	 * @param document the {@link Document} object to append the new node to
	 * @return the new {@link Element} object
	 */
	public Element asElement(Document document)
	{
		// The alias keeps the accessor calls below in the same form as the reading code in
		// fromElement.
		GlobalModuleData moduleData = this;
		
		// Every child element and attribute below is added to this one Module element, which is
		// returned unattached to the document.
		Element moduleNode = document.createElement("Module");

		// The version attribute is left out when it is not set. fromElement reads a missing
		// version as "head".
		if (StringUtil.isSet(moduleData.getVersion())) {
			moduleNode.setAttribute("version", moduleData.getVersion());
		}

		if (StringUtil.isSet(moduleData.getModuleType2())) {
			moduleNode.setAttribute("type",  moduleData.getModuleType2());
		}

		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "ModuleName", moduleData.getModuleName());
		// OriginalModuleName is written only for renamed modules, matching the null rule on the
		// field.
		if(null != moduleData.getOriginalModuleName()) {
		    XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "OriginalModuleName", moduleData.getOriginalModuleName());
		}
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "ModuleUId", moduleData.getModuleUId());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputMessageType", moduleData.getInput());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "OutputMessageType", moduleData.getOutput());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "PluginName", moduleData.getPluginName());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "Comment", moduleData.getComment());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "CheckinComment", moduleData.getCheckinComment());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "UserComment", moduleData.getUserComment());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "SourceFile", moduleData.getSourceFile());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "TargetFile", moduleData.getTargetFile());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "LastUpdate", moduleData.getLastUpdate());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "WorkflowName", moduleData.getWorkflowName());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "CheckoutUser", moduleData.getCheckoutUser());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "ExportUser", moduleData.getExportUser());
		// IsActive is always written, as "true" or "false". fromElement treats a missing IsActive
		// as true, so leaving out a false value would turn the module active on the next read. The
		// later flags are written only when true because a missing element reads as false for
		// them.
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "IsActive", String.valueOf(moduleData.getIsActive()));
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "IsInputConnector", String.valueOf(moduleData.getIsInputConnector()));
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "IsOutputConnector", String.valueOf(moduleData.getIsOutputConnector()));
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "IsFavourite", String.valueOf(moduleData.isFavourite()));
		// Written only when true; fromElement reads a missing ErrorSuppression as false.
		if(moduleData.getErrorSuppression()) {
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "ErrorSuppression", "true");
		}
		if (moduleData.hasInCluster()) {
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "ExecuteInCluster", String.valueOf(moduleData.getIsExecuteInCluster()));
		}
		// With logging on, the count is always written. With logging off, it is written only when
		// it is not 0. The default of 0 (store all messages) is left out, and a non-zero count set
		// while logging is off is still kept.
		if(moduleData.getIsInputOutputLogging()) {
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputOutputLogging", "true");
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputOutputNumberMessages", String.valueOf(moduleData.getInputOutputNumberMessages()));
		}
		else if(moduleData.getInputOutputNumberMessages() != 0) {
			// not logging active, but a number is set for e.g. a module previous receive
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputOutputNumberMessages", String.valueOf(moduleData.getInputOutputNumberMessages()));
		}
		// Written only when true, which matches the false default on reading.
		if(moduleData.getIsInputOutputLoggingSynchronized()) {
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputOutputLoggingSynchronized", "true");
		}
		if(moduleData.isSchemaCheckOfInputMessage()) {
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputMessageTypeSchemaCheck", "true");
		}
		if(moduleData.isSchemaCheckOfOutputMessage()) {
			XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "OutputMessageTypeSchemaCheck", "true");
		}
		// The schemas are passed even when they are null. fromElement leaves a missing schema at
		// null.
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "InputMessageTypeSchema", moduleData.getSchemaForInputMessageCheck());
		XmlW3CUtil.addNewElementIfTextIsSet(moduleNode, "OutputMessageTypeSchema", moduleData.getSchemaForOutputMessageCheck());
		
		// Encryption runs last so that it sees every child element added above. If it fails, the
		// error is logged and an unchecked exception is thrown, so no unencrypted element is returned.
		if(moduleData.isProtected()) {
			Tracer.debug("Module is protected");
			try {
				WorkflowSecurityUtil.encryptModuleData(moduleNode);
			} catch(Throwable t) {
				Tracer.error("Unable to store module " + moduleData.getModuleName(), t);
				throw new IllegalStateException("Unable to store module " + moduleData.getModuleName(), t);
			}
		}
		
		return moduleNode;
	}
	
	
	/**
	 * Adopt the given values to this {@link GlobalModuleData}
	 * 
	 * @param otherGlobalModuleData the global module data
	 */
	public void adoptValues(GlobalModuleData otherGlobalModuleData)
	{
		// The module name is not adopted; only the values below are. copy() passes the name
		// through the constructor instead.
		this.setPluginName(otherGlobalModuleData.getPluginName());
		this.setModuleUId(otherGlobalModuleData.getModuleUId());
		this.setModuleType2(otherGlobalModuleData.getModuleType2());
		this.setVersion(otherGlobalModuleData.getVersion());
		
		this.setInput(otherGlobalModuleData.getInput());
		this.setOutput(otherGlobalModuleData.getOutput());
		this.setComment(otherGlobalModuleData.getComment());
		this.mySourceFile = otherGlobalModuleData.getSourceFile();
		this.myTargetFile = otherGlobalModuleData.getTargetFile();
		this.setLastUpdate(otherGlobalModuleData.getLastUpdate());
		this.setUser(otherGlobalModuleData.getUser());
		this.setCheckoutUser(otherGlobalModuleData.getCheckoutUser());
		this.setIsActive(otherGlobalModuleData.getIsActive());
		this.setCheckinComment(otherGlobalModuleData.getCheckinComment());
		this.setUserComment(otherGlobalModuleData.getUserComment());
		this.setExportUser(otherGlobalModuleData.getExportUser());
		this.setWorkflowName(otherGlobalModuleData.getWorkflowName());
		this.setErrorSuppression(otherGlobalModuleData.getErrorSuppression());
		// The protected flag is copied as well, so a copy is encrypted again when it is written
		// with asElement.
		this.setProtected(otherGlobalModuleData.isProtected());
		this.setHasInCluster(otherGlobalModuleData.hasInCluster());
		this.setIsExecuteInCluster(otherGlobalModuleData.getIsExecuteInCluster());
		this.setIsInputOutputLogging(otherGlobalModuleData.getIsInputOutputLogging());
		this.setInputOutputNumberMessages(otherGlobalModuleData.getInputOutputNumberMessages());
		this.setIsInputOutputLoggingSynchronized(otherGlobalModuleData.getIsInputOutputLoggingSynchronized());
		this.setSchemaCheckOfInputMessage(otherGlobalModuleData.isSchemaCheckOfInputMessage());
		this.setSchemaForInputMessageCheck(otherGlobalModuleData.getSchemaForInputMessageCheck());
		this.setSchemaCheckOfOutputMessage(otherGlobalModuleData.isSchemaCheckOfOutputMessage());
		this.setSchemaForOutputMessageCheck(otherGlobalModuleData.getSchemaForOutputMessageCheck());
		this.setFavourite(otherGlobalModuleData.isFavourite());

		
		// Connector, scheduling, listener, retry and timeout settings are copied here, after the
		// plain values above.
		this.adoptSystemConnectorProperties(otherGlobalModuleData);
		
		// The license state and the post-processing flag are copied last; fromElement never sets
		// them, so they keep their defaults there.
		this.setLicenseIsOK(otherGlobalModuleData.getLicenseIsOK());
		this.setPostProcessingDone(otherGlobalModuleData.isPostProcessingDone());
        // The original name is adopted only when the other object has one, so this object's own
        // original name is not cleared by null.
        if(null != otherGlobalModuleData.getOriginalModuleName()) {
            this.setOriginalModuleName( otherGlobalModuleData.getOriginalModuleName());
        }
	}
	
    /**
	 * Adopt settings for system connectors
	 * 
	 * @param modulePH
	 */
	public void adoptSystemConnectorProperties(IBISPropertyHandler modulePH)
	{
        // Both connector flags are always overwritten and default to false when the property is
        // missing.
        this.setIsInputConnector(modulePH.getBoolProperty("InputConnector", false));
        this.setIsOutputConnector(modulePH.getBoolProperty("OutputConnector", false));
        
        // SCHEDULER and ListenerConnector can only switch their flags on, never off; a value set
        // earlier survives a false property. InputConnector and OutputConnector above are always
        // overwritten.
        if ( modulePH.getBoolProperty("SCHEDULER", false) )
		{
			this.setIsScheduled(true);
		}
		
		if ( modulePH.getBoolProperty("ListenerConnector", false) )
		{
			this.setIsListenerConnector(true);
		}
		
		// A missing retry property resets the value to 0.
		this.setRetryNumber( modulePH.getIntProperty("RetryNumber", 0) );
		this.setRetryInterval( modulePH.getIntProperty("RetryInterval", 0) );
        // The timeout is replaced only when the Timeout property is true. Otherwise the previous
        // value stays.
        if ( modulePH.getBoolProperty("Timeout", false) )
        {
            this.setTimeout( modulePH.getProperty("TimeoutInterval") );
        }
		
	}
	
	/**
	 * Adopt settings for system connectors
	 * 
	 * @param scModuleData
	 */
	public void adoptSystemConnectorProperties(GlobalModuleData scModuleData)
	{
		this.setIsInputConnector(scModuleData.getIsInputConnector());
		this.setIsOutputConnector(scModuleData.getIsOutputConnector());
		this.setIsScheduled(scModuleData.getIsScheduled());
		this.setIsListenerConnector(scModuleData.getIsListenerConnector());
		this.setRetryNumber(scModuleData.getRetryNumber());
		this.setRetryInterval(scModuleData.getRetryInterval());
		// The field is copied directly because getTimeout parses the value and would throw when no
		// timeout is set.
		this.myTimeout = scModuleData.myTimeout;
	}
	
	public GlobalModuleData copy()
	{
		// The copy refers to the same ModuleName object as this one, not a new one. The
		// constructor's Workflow Starter default for the active flag is overwritten by
		// adoptValues.
		GlobalModuleData copy =  new GlobalModuleData(this.getModuleNameObject(), this.getPluginName() );
		copy.adoptValues(this);
		return copy;
	}

	/**
	 * Find and return all references to other objects.
	 * @return the paths or UUIDs of the referenced repository objects
	 */
	public Collection<String> getRepositoryReferences(String tagName) {
		// A set, so a reference found more than once is returned only once.
		Set<String> set = new HashSet<String>();

		//find all references
		FinderContext finderContext = new FinderContext(tagName);
		MainRepositoryReferenceFinder finder = new MainRepositoryReferenceFinder(new ServerSideInsideModuleDataFinder(finderContext, this));
		// The filter ALL asks the finder for every kind of reference found in this module's data.
		List<RepositoryReferenceInfo> references = finder.findReferences(RepositoryReferenceFinder.Filter.ALL);

		//add all found references to the collection
		for(RepositoryReferenceInfo repositoryReferenceInfo : references) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getRepositoryReferences() found reference: " + repositoryReferenceInfo);
			}
			// The repository path is preferred over the UUID. A reference that has neither is
			// skipped.
			if(repositoryReferenceInfo.getRepositoryObjectPath() != null) {
				set.add(repositoryReferenceInfo.getRepositoryObjectPath());
			}
			else if (repositoryReferenceInfo.getRepositoryObjectUUID() != null) {
				set.add(repositoryReferenceInfo.getRepositoryObjectUUID());
			}
		}
		return set;
	}

	@Override
	public String toString()
	{
		// Returns only the plain module name and dereferences it, which the non-null rule on the
		// name allows.
		return this.myModuleName.getName();
	}

	/**
	 * Returns whether this module is marked as favourite or not.
	 *
	 * @return {@code true} if the module is marked as favourite, {@code false} otherwise.
	 */
	public boolean isFavourite() {
		return isFavourite;
	}

	/**
	 * Sets whether the module is marked as favourite or not.
	 *
	 * @param isFavourite {@code true} if the module should be marked as favourite, {@code false} otherwise.
	 */
	public void setFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}
}
