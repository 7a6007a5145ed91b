/*
 * Holds the client-side description of one workflow module: its plugin, its input and output
 * message types with optional schema checks, its connector role, logging settings, checkout and
 * comment texts, and a version, tag and edit status. An instance is built from wizard properties,
 * from a module XML element (decrypted first when it carries EncryptedData), from server-side
 * GlobalModuleData, or empty, and it can be copied with setFromOther or clone. Equality and
 * hashing use only the module name and version, through ModuleKey. The plugin group and
 * transaction checks ask the PluginManager singleton on each call rather than storing a result.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.transaction.I_IBIS_TransactionPlugin;
import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.Serializable;
import java.util.Date;

import org.dom4j.Element;

/**
 * class for handling module data
 * 
 */
public class ModuleData implements Cloneable, Serializable {
    /**
     * Shared logger, used for the debug trace in setFromOther and for the error trace when an
     * encrypted module cannot be decrypted.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleData.class);

    /**
     * setVersion stores this value whenever it is given a null or empty version, so only the empty
     * constructor leaves the version field null.
     */
    public static final String HEAD = "head"; // version "head"

    /**
     * A null status means the module is neither new nor modified, which is what isNewOrModified
     * tests; setStatus refuses to switch directly between these two values.
     */
    public static final String STATUS_NEW = "new";
    public static final String STATUS_MODIFIED = "modified";

    /**
     * TYPE_TECHNICAL is the default used by the field initializer and by each constructor that is
     * given no type.
     */
    public static final String TYPE_TECHNICAL = "technical";
    public static final String TYPE_REPORT = "report";

    private String status;
    private String version;
    private String tag;

    private String type = TYPE_TECHNICAL;
    /**
     * setModuleErrors and setFromOther store null in place of an object that reports noErrors. The
     * XML constructor assigns the unserialized value directly, so an empty object can still be
     * held here; existModuleErrors handles both cases.
     */
    private ModuleErrors moduleErrors = null;

    private String moduleName;
    private String moduleUId;
    private String pluginName;
    private String inputMessageType;
    private boolean schemaCheckOfInputMessage;
    private String schemaForInputMessageCheck;
    private String outputMessageType;
    private boolean schemaCheckOfOutputMessage;
    private String schemaForOutputMessageCheck;
    private String comment;
    private String lastUpdate;
    private String checkoutUser;
    private String checkinComment;
    private String userComment;
    /**
     * These defaults matter only for the empty constructor, because the three source constructors
     * overwrite active. For example, a module XML without an IsActive element ends up inactive.
     */
    private boolean active = true;
    private boolean errorSuppression = false;
    /**
     * The two connector flags together encode the role: input only is (true,false), output only is
     * (false,true), and a medium connector is (true,true). With both flags false, none of
     * isInputConnector, isOutputConnector or isMediumConnector returns true.
     */
    private boolean inputConnector = false;
    private boolean outputConnector = false;
    private boolean inputOutputLogging = false;
    private int inputOutputLoggingNumberOfMessages = 0;
    private boolean inputOutputMessageLoggingSynchronized = false;
    private boolean accessibleByUser = true;
    /**
     * Set to true by the XML constructor when the module element was encrypted and copied from
     * GlobalModuleData; the property constructor leaves it false.
     */
    private boolean isProtected = false;
    private boolean isFavourite = false;
    private boolean moduleTemplate = false;


    /**
     * transient information: not persisted, tells whether the module was deleted
     * on server.
     */
    private transient boolean deletedOnServer = false;

    /**
     * constructor
     * 
     * @param moduleProperties
     *            the moduleProperties
     */
    public ModuleData(ModulePropertyHandler moduleProperties) {
        // The status is still null at this point, so setStatus cannot refuse, and the new module
        // starts as the head version with no tag.
        setStatus(null);
        setVersion(HEAD);
        setTag(null);
        this.type = TYPE_TECHNICAL;
        this.moduleErrors = null;
        // The property keys differ from the XML element names read by the other constructor, for
        // example InputConnector here against IsInputConnector there.
        this.moduleName = moduleProperties.getProperty("module_name");
        // The unique id starts as an empty string rather than null, as do the checkout user and
        // both comment texts below.
        this.moduleUId = "";
        this.pluginName = moduleProperties.getProperty("module_plugin_name");
        this.inputMessageType = moduleProperties.getProperty("module_input_message_type");
        this.schemaCheckOfInputMessage = moduleProperties.getBoolProperty("module_input_message_schema_check");
        this.schemaForInputMessageCheck = moduleProperties.getProperty("module_input_message_schema");

        this.outputMessageType = moduleProperties.getProperty("module_output_message_type");
        this.schemaCheckOfOutputMessage = moduleProperties.getBoolProperty("module_output_message_schema_check");
        this.schemaForOutputMessageCheck = moduleProperties.getProperty("module_output_message_schema");

        this.comment = moduleProperties.getProperty("module_comment");
        // Stamps the creation time with the same formatter that actualizeLastUpdate uses.
        this.lastUpdate = TimestampValidatorUtil.getDateFormatted(new Date());
        this.checkoutUser = "";
        this.checkinComment = "";
        this.userComment = "";
        this.active = moduleProperties.getBoolProperty("IsActive");
        this.errorSuppression = moduleProperties.getBoolProperty("ErrorSuppression");
        this.inputConnector = moduleProperties.getBoolProperty("InputConnector");
        this.outputConnector = moduleProperties.getBoolProperty("OutputConnector");
        // These three reads pass explicit defaults, so a missing property yields false or 0; the
        // other boolean reads rely on the handler's own default.
        this.inputOutputLogging =
                moduleProperties.getBoolProperty("InputOutputLogging", false);
        this.inputOutputLoggingNumberOfMessages =
                moduleProperties.getIntProperty("InputOutputNumberMessages", 0);
        this.inputOutputMessageLoggingSynchronized =
                moduleProperties.getBoolProperty("InputOutputLoggingSynchronized", false);
        // accessibleByUser starts true in each source constructor, and no property read here can
        // change it.
        this.accessibleByUser = true;
        this.isFavourite = moduleProperties.getBoolProperty("IsFavourite");
        this.moduleTemplate = moduleProperties.getBoolProperty("IsModuleTemplate");
    }

    /**
     * constructor
     * @param xmlModuleNode
     *          the xml module definition node
     */
    public ModuleData(Element xmlModuleNode) {
        // A child named EncryptedData marks an encrypted module. The dom4j element is converted to
        // W3C DOM and handed to decryptModuleData, and that same element is then converted back,
        // so every read below works on the decrypted content.
        if (xmlModuleNode.element("EncryptedData") != null) {
            // Workflow module is encrypted!
            isProtected = true;

            // Decrypt it!
            try {
                org.w3c.dom.Element eNode = XmlW3CUtil.convertFrom(xmlModuleNode, true);
                WorkflowSecurityUtil.decryptModuleData(eNode);
                xmlModuleNode = XmlW3CUtil.convertToDOM4j(eNode, true);
            } catch (Throwable t) {
                Tracer.error("Failed to extract module " + xmlModuleNode.elementText("ModuleName"));
                throw new RuntimeException("Failed to extract module " + xmlModuleNode.elementText("ModuleName"));
            }
        }

        // Attributes are read only when the element has any, and a single missing attribute yields
        // null, which setVersion turns into head. For example, an element with only status="new"
        // gets status new, version head and tag null.
        if (xmlModuleNode.attributeCount() > 0) {
            setStatus(xmlModuleNode.attributeValue("status"));
            setVersion(xmlModuleNode.attributeValue("version"));
            setTag(xmlModuleNode.attributeValue("tag"));
        }
        else {
            setStatus(null);
            setVersion(null);
            setTag(null);
        }
        // The type is read whether or not other attributes exist; an absent or empty type
        // attribute falls back to technical.
        this.type = xmlModuleNode.attributeValue("type");

        if (StringUtil.isNotSet(this.type)) {
            this.type = TYPE_TECHNICAL;
        }
        // Assigned directly, bypassing setModuleErrors, so whatever unserialize returns is kept as
        // is.
        this.moduleErrors = ModuleErrors.unserialize(xmlModuleNode.elementText("Errors"));
        this.moduleName = xmlModuleNode.elementText("ModuleName");
        this.moduleUId = xmlModuleNode.elementText("ModuleUId");
        this.pluginName = xmlModuleNode.elementText("PluginName");
        this.inputMessageType = xmlModuleNode.elementText("InputMessageType");
        // A boolean element counts as true only for the text true, in any letter case. A missing
        // element gives null text, which equalsIgnoreCase treats as false.
        this.schemaCheckOfInputMessage = "true".equalsIgnoreCase(xmlModuleNode.elementText("InputMessageTypeSchemaCheck"));
        this.schemaForInputMessageCheck = xmlModuleNode.elementText("InputMessageTypeSchema");

        this.outputMessageType = xmlModuleNode.elementText("OutputMessageType");
        this.schemaCheckOfOutputMessage = "true".equalsIgnoreCase(xmlModuleNode.elementText("OutputMessageTypeSchemaCheck"));
        this.schemaForOutputMessageCheck = xmlModuleNode.elementText("OutputMessageTypeSchema");

        this.comment = xmlModuleNode.elementText("Comment");
        this.lastUpdate = xmlModuleNode.elementText("LastUpdate");
        this.checkoutUser = xmlModuleNode.elementText("CheckoutUser");
        this.checkinComment = xmlModuleNode.elementText("CheckinComment");
        this.userComment = xmlModuleNode.elementText("UserComment");
        this.active = "true".equalsIgnoreCase(xmlModuleNode.elementText("IsActive"));
        this.errorSuppression = "true".equalsIgnoreCase(xmlModuleNode.elementText("ErrorSuppression"));
        this.inputConnector = "true".equalsIgnoreCase(xmlModuleNode.elementText("IsInputConnector"));
        this.outputConnector = "true".equalsIgnoreCase(xmlModuleNode.elementText("IsOutputConnector"));
        this.inputOutputLogging = "true".equalsIgnoreCase(xmlModuleNode.elementText("InputOutputLogging"));
        String inputOutputLoggingNumberOfMessagesString = xmlModuleNode.elementText("InputOutputNumberMessages");
        // A missing or empty count gives 0. Any other text must be a decimal integer, because
        // Integer.parseInt otherwise throws NumberFormatException and the constructor fails; for
        // example "25" gives 25.
        this.inputOutputLoggingNumberOfMessages = StringUtil.isSet(inputOutputLoggingNumberOfMessagesString) ? Integer
                .parseInt(inputOutputLoggingNumberOfMessagesString) : 0;
        this.inputOutputMessageLoggingSynchronized =
                "true".equalsIgnoreCase(xmlModuleNode.elementText("InputOutputLoggingSynchronized"));
        this.accessibleByUser = true;
        this.isFavourite = "true".equalsIgnoreCase(xmlModuleNode.elementText("IsFavourite"));
        this.moduleTemplate = "true".equalsIgnoreCase(xmlModuleNode.elementText("IsModuleTemplate"));
    }


    /**
     * constructor
     */
    public ModuleData(GlobalModuleData serverModuleData) {
        // As in the property constructor, the status is still null, so each initial setStatus call
        // succeeds, and the module starts at head with no tag and no errors.
        setStatus(null);
        setVersion(HEAD);
        setTag(null);
        this.type = TYPE_TECHNICAL;
        this.moduleErrors = null;

        // The fields are copied one to one from the server data. moduleTemplate is not among them
        // and keeps its default of false.
        this.moduleName = serverModuleData.getModuleName();
        this.moduleUId = serverModuleData.getModuleUId();
        this.pluginName = serverModuleData.getPluginName();
        this.inputMessageType = serverModuleData.getInput();
        this.schemaCheckOfInputMessage = serverModuleData.isSchemaCheckOfInputMessage();
        this.schemaForInputMessageCheck = serverModuleData.getSchemaForInputMessageCheck();

        this.outputMessageType = serverModuleData.getOutput();
        this.schemaCheckOfOutputMessage = serverModuleData.isSchemaCheckOfOutputMessage();
        this.schemaForOutputMessageCheck = serverModuleData.getSchemaForOutputMessageCheck();

        this.comment = serverModuleData.getComment();
        this.lastUpdate = serverModuleData.getLastUpdate();
        this.checkoutUser = serverModuleData.getCheckoutUser();
        this.checkinComment = serverModuleData.getCheckinComment();
        this.userComment = serverModuleData.getUserComment();
        this.active = serverModuleData.getIsActive();
        this.errorSuppression = serverModuleData.getErrorSuppression();
        this.inputConnector = serverModuleData.getIsInputConnector();
        this.outputConnector = serverModuleData.getIsOutputConnector();
        this.inputOutputLogging = serverModuleData.getIsInputOutputLogging();

        this.inputOutputLoggingNumberOfMessages = serverModuleData.getInputOutputNumberMessages();
        this.inputOutputMessageLoggingSynchronized = serverModuleData.getIsInputOutputLoggingSynchronized();
        this.accessibleByUser = true;
        this.isProtected = serverModuleData.isProtected();
        this.isFavourite = serverModuleData.isFavourite();
    }

    /**
     * empty constructor
     */
    public ModuleData() {
    }

    public void setFromOther(ModuleData otherModuleData) {
        // Copies every persisted field from the other instance but not deletedOnServer; a null
        // argument changes nothing.
        Tracer.debug("setFromOther(otherModuleData=" + otherModuleData + ")");
        if (otherModuleData != null) {
            // This goes through setStatus, so the copy can be refused. If this instance is new and
            // the other is modified, or the reverse, this status stays unchanged while every other
            // field is still copied.
            setStatus(otherModuleData.getStatus());
            setVersion(otherModuleData.getVersion());
            setTag(otherModuleData.getTag());
            // Unlike the XML constructor, no fallback applies here, so a null type on the other
            // instance is copied as null.
            this.type = otherModuleData.getType();
            // Errors are taken only when the other instance has actual errors, using its copy()
            // result rather than the same reference; an empty error object becomes null here.
            this.moduleErrors = otherModuleData.existModuleErrors() ? otherModuleData.getModuleErrors().copy() : null;
            this.moduleName = otherModuleData.getModuleName();
            this.moduleUId = otherModuleData.getModuleUId();
            this.pluginName = otherModuleData.getPluginName();
            this.inputMessageType = otherModuleData.getInputMessageType();
            this.schemaCheckOfInputMessage = otherModuleData.isSchemaCheckOfInputMessage();
            this.schemaForInputMessageCheck = otherModuleData.getSchemaForInputMessageCheck();
            this.outputMessageType = otherModuleData.getOutputMessageType();
            this.schemaCheckOfOutputMessage = otherModuleData.isSchemaCheckOfOutputMessage();
            this.schemaForOutputMessageCheck = otherModuleData.getSchemaForOutputMessageCheck();
            this.comment = otherModuleData.getComment();
            this.lastUpdate = otherModuleData.getLastUpdate();
            this.checkoutUser = otherModuleData.getCheckoutUser();
            this.checkinComment = otherModuleData.getCheckinComment();
            this.userComment = otherModuleData.getUserComment();
            this.active = otherModuleData.isActive();
            this.errorSuppression = otherModuleData.isErrorSuppression();
            // The raw fields are read directly because the public isInputConnector and
            // isOutputConnector report the combined role, not the single flags.
            this.inputConnector = otherModuleData.inputConnector;
            this.outputConnector = otherModuleData.outputConnector;
            this.inputOutputLogging = otherModuleData.isInputOutputLogging();
            this.inputOutputLoggingNumberOfMessages = otherModuleData.getInputOutputLoggingNumberOfMessages();
            this.inputOutputMessageLoggingSynchronized = otherModuleData.isInputOutputMessageLoggingSynchronized();
            this.accessibleByUser = otherModuleData.isAccessibleByUser();
            this.isProtected = otherModuleData.isProtected();
            this.isFavourite = otherModuleData.isFavourite();
            this.moduleTemplate = otherModuleData.isModuleTemplate();
        }
    }

    /**
     * True for any non-null status, including values other than new or modified, since
     * setStatusForce stores whatever string it receives.
     */
    public boolean isNewOrModified() {
        return (status != null);
    }

    public boolean isNew() {
        return (STATUS_NEW.equals(status));
    }

    public boolean isModified() {
        return (STATUS_MODIFIED.equals(status));
    }

    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     * @return false if status cannot be changed, e.g. workflow cannot be set to
     *         modified if it is new.
     */
    public boolean setStatus(String status) {
        // Only direct switches between new and modified are refused; null or any other value is
        // always accepted, which is how a status is cleared. For example, with status new,
        // setStatus("modified") returns false and the status stays new, and a later
        // setStatus(null) returns true.
        if (isNew() && STATUS_MODIFIED.equals(status)) {
            return false;
        }
        if (isModified() && STATUS_NEW.equals(status)) {
            return false;
        }
        setStatusForce(status);
        return true;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatusForce(String status) {
        // Bypasses the new/modified rule, so it can change new to modified or the reverse.
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the moduleErrors
     */
    public ModuleErrors getModuleErrors() {
        return moduleErrors;
    }

    public void setModuleErrors(ModuleErrors moduleErrors) {
        // Turns an empty error set into null, so after this call getModuleErrors returns null
        // whenever there are no errors.
        this.moduleErrors = ((moduleErrors != null) && !moduleErrors.noErrors()) ? moduleErrors : null;
    }

    /**
     * Check if a {@link ModuleErrors} object exists and there are errors.
     * 
     * @return false if {@link ModuleErrors} object is null or empty
     */
    public boolean existModuleErrors() {
        return (moduleErrors != null) && !moduleErrors.noErrors();
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleUId() {
        return moduleUId;
    }

    public void setModuleUId(String moduleUId) {
        this.moduleUId = moduleUId;
    }

    public String getInputMessageType() {
        return inputMessageType;
    }

    public void setInputMessageType(String inputMessageType) {
        this.inputMessageType = inputMessageType;
    }

    /**
     * @return the schemaCheckOfMessage
     */
    public boolean isSchemaCheckOfInputMessage() {
        return schemaCheckOfInputMessage;
    }

    /**
     * @param schemaCheckOfInputMessage
     *            the flag for schemaCheckOfMessage to set
     */
    public void setSchemaCheckOfInputMessage(boolean schemaCheckOfInputMessage) {
        this.schemaCheckOfInputMessage = schemaCheckOfInputMessage;
    }

    /**
     * @return the schemaForMessageCheck
     */
    public String getSchemaForInputMessageCheck() {
        return schemaForInputMessageCheck;
    }

    /**
     * @param schemaForMessageCheck
     *            the schema for message check to set
     */
    public void setSchemaForInputMessageCheck(String schemaForMessageCheck) {
        this.schemaForInputMessageCheck = schemaForMessageCheck;
    }

    public String getOutputMessageType() {
        return outputMessageType;
    }

    public void setOutputMessageType(String outputMessageType) {
        this.outputMessageType = outputMessageType;
    }

    /**
     * @return the schemaCheckOfMessage
     */
    public boolean isSchemaCheckOfOutputMessage() {
        return schemaCheckOfOutputMessage;
    }

    /**
     * @param schemaCheckOfMessage
     *            the flag for schemaCheckOfMessage to set
     */
    public void setSchemaCheckOfOutputMessage(boolean schemaCheckOfMessage) {
        this.schemaCheckOfOutputMessage = schemaCheckOfMessage;
    }

    /**
     * @return the schemaForMessageCheck
     */
    public String getSchemaForOutputMessageCheck() {
        return schemaForOutputMessageCheck;
    }

    /**
     * @param schemaForMessageCheck
     *            the schema for message check to set
     */
    public void setSchemaForOutputMessageCheck(String schemaForMessageCheck) {
        this.schemaForOutputMessageCheck = schemaForMessageCheck;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCheckoutUser() {
        return checkoutUser;
    }

    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * @param pluginName
     *            plugin name to check
     * @return true if plugin of module equals pluginName
     */
    public boolean isPlugin(String pluginName) {
        // An unset argument never matches, and the comparison is case sensitive. When exactly one
        // String is passed, Java picks this overload over the varargs one.
        return (StringUtil.isSet(pluginName) && pluginName.equals(this.pluginName));
    }

    /**
     * @param pluginNames
     *            plugin names to check
     * @return true if plugin of module is one of the pluginNames
     */
    public boolean isPlugin(String... pluginNames) {
        // A null array gives false; otherwise the module's own plugin name is looked up among the
        // given names through StringUtil.isOneOf.
        return ((pluginNames != null) && StringUtil.isOneOf(pluginName, pluginNames));
    }

    /**
     * Get the plugin group.
     * 
     * @return the plugin group
     */
    public String getPluginGroup() {
        // Resolved through the PluginManager singleton on every call; an unknown plugin name gives
        // null.
        PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
        return (pluginData == null) ? null : pluginData.getPluginGroup();
    }

    /**
     * @param pluginGroup
     *            plugin group to compare
     * @return true if plugin group of module is equal to given pluginGroup
     */
    public boolean isPluginGroup(String pluginGroup) {
        // A module whose plugin is unknown has a null group and never matches, and an unset
        // argument also gives false.
        return (StringUtil.isSet(pluginGroup) && pluginGroup.equals(this.getPluginGroup()));
    }

    /**
     * @return true if module is a systemConnector and implements
     *         transactionInterface
     */
    public boolean isTransactionPlugin() {
        Object serverPluginObject = null;
        boolean result = false;
        // Only modules in the System Connector plugin group are checked. On every call the server
        // class named in the plugin data is instantiated by reflection through its no-argument
        // constructor, and the result is whether that instance implements
        // I_IBIS_TransactionPlugin.
        if (isPluginGroup("System Connector")) {
            PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
            if (pluginData != null) {
                try {
                    serverPluginObject = Class.forName(pluginData.getServerJavaClass()).newInstance();
                    result = (serverPluginObject instanceof I_IBIS_TransactionPlugin);
                } catch (Throwable t) {
                    result = false;
                }
            }
        }
        return result;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * set last update to current date
     */
    public void actualizeLastUpdate() {
        // Uses the same formatting as the timestamp set by the property constructor.
        this.lastUpdate = TimestampValidatorUtil.getDateFormatted(new Date());
    }

    public boolean isErrorSuppression() {
        return errorSuppression;
    }

    public void setErrorSuppression(boolean errorSuppression) {
        this.errorSuppression = errorSuppression;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return value of inputConnector flag
     */
    public boolean geInputConnectorValue() {
        return this.inputConnector;
    }

    /**
     * @param value
     *            the new inputConnector value to set
     */
    public void setInputConnectorValue(boolean value) {
        this.inputConnector = value;
    }

    /**
     * @return value of outputConnector flag
     */
    public boolean getOutputConnectorValue() {
        return this.outputConnector;
    }

    /**
     * @param value
     *            the new outputConnector value to set
     */
    public void setOutputConnectorValue(boolean value) {
        this.outputConnector = value;
    }

    /**
     * @return true if connector is input connector
     */
    public boolean isInputConnector() {
        // This input-only role is true only for the flag pair (true,false); a medium connector is
        // not counted as input.
        return this.inputConnector && !this.outputConnector;
    }

    /**
     * Set module data to input connector
     */
    public void setInputConnector() {
        // Both flags are written so that the module ends up in exactly one role.
        this.inputConnector = true;
        this.outputConnector = false;
    }

    /**
     * @return true if connector is input and output connector
     */
    public boolean isMediumConnector() {
        return this.inputConnector && this.outputConnector;
    }

    /**
     * Set module data to input and output connector
     */
    public void setMediumConnector() {
        this.inputConnector = true;
        this.outputConnector = true;
    }

    /**
     * @return true if connector is output connector
     */
    public boolean isOutputConnector() {
        // This output-only role is true only for the flag pair (false,true).
        return this.outputConnector && !this.inputConnector;
    }

    /**
     * Set module data to output connector
     */
    public void setOutputConnector() {
        this.inputConnector = false;
        this.outputConnector = true;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Set the version.
     * 
     * @param version
     *            the version to set; null or empty is interpreted as "head"
     */
    public void setVersion(String version) {
        // For example, null or "" becomes head, while "3" is kept as is, so the stored version is
        // never null once this setter has run.
        this.version = (StringUtil.isNotSet(version)) ? HEAD : version;
    }

    public boolean isHeadVersion() {
        // A null version also counts as head, which covers the empty constructor where setVersion
        // never ran; the comparison ignores case, so HEAD counts as well.
        return (HEAD.equalsIgnoreCase(version) || StringUtil.isNotSet(version));
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isTagged() {
        // A null or empty tag counts as untagged.
        return StringUtil.isSet(tag);
    }

    public String getCheckinComment() {
        return checkinComment;
    }

    public void setCheckinComment(String checkinComment) {
        this.checkinComment = checkinComment;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    /**
     * @return is input/output logging activated
     */
    public boolean isInputOutputLogging() {
        return inputOutputLogging;
    }

    /**
     * @param inputOutputLogging
     *            activate input/output logging
     */
    public void setInputOutputLogging(boolean inputOutputLogging) {
        this.inputOutputLogging = inputOutputLogging;
    }

    /**
     * @return number of logged input/output messages
     */
    public int getInputOutputLoggingNumberOfMessages() {
        return inputOutputLoggingNumberOfMessages;
    }

    /**
     * @param inputOutputLoggingNumberOfMessages
     *            number of logged input/output messages
     */
    public void setInputOutputLoggingNumberOfMessages(int inputOutputLoggingNumberOfMessages) {
        this.inputOutputLoggingNumberOfMessages = inputOutputLoggingNumberOfMessages;
    }

    /**
     * @return is input/output message logging synchronized or asynchronized
     */
    public boolean isInputOutputMessageLoggingSynchronized() {
        return inputOutputMessageLoggingSynchronized;
    }

    /**
     * @param inputOutputMessageLoggingSynchronized
     *            synchronize or asynchronize input/output message logging
     */
    public void setInputOutputMessageLoggingSynchronized(boolean inputOutputMessageLoggingSynchronized) {
        this.inputOutputMessageLoggingSynchronized = inputOutputMessageLoggingSynchronized;
    }

    /**
     * @return true if module can be accessed by user
     */
    public boolean isAccessibleByUser() {
        return this.accessibleByUser;
    }

    /**
     * @param accessibleByUser
     *            true if module can be accessed by user
     */
    public void setAccessibleByUser(boolean accessibleByUser) {
        this.accessibleByUser = accessibleByUser;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    /**
     * @return true if module was deleted on server (not on client!)
     */
    public boolean isDeletedOnServer() {
        // The field is transient, so it is lost on serialization, and clone and setFromOther do
        // not copy it.
        return deletedOnServer;
    }

    public void setDeletedOnServer(boolean deletedOnServer) {
        this.deletedOnServer = deletedOnServer;
    }

    public boolean isFavourite() {
        return this.isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public ModuleKey getModuleKey() {
        // A new key is built on each call from the module name and the version, and it is the only
        // basis of equals and hashCode.
        return new ModuleKey(this.moduleName, this.version);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equal objects share a module key and therefore a hash. For example, two instances with
        // name A and version head hash alike even if their plugins differ.
        final int prime = 31;
        int result = 1;
        result = prime * result + getModuleKey().hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes are compared exactly, so a subclass instance never equals a ModuleData even
        // when the keys match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ModuleData other = (ModuleData) obj;
        // Only the name and version are compared; the status, plugin, comments and all flags are
        // ignored.
        if (!this.getModuleKey().equals(other.getModuleKey())) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // Built on a fresh empty instance whose status is null, so setStatus always accepts the
        // copied status. setVersion turns a null version into head, so cloning an instance whose
        // version was never set gives a clone that carries head.
        ModuleData result = new ModuleData();
        result.setStatus(this.status);
        result.setVersion(this.version);
        result.setTag(this.tag);
        result.setType(this.type);
        // As in setFromOther, an error object without errors becomes null, here through
        // setModuleErrors.
        result.setModuleErrors((this.moduleErrors == null) ? null : this.moduleErrors.copy());

        result.setModuleName(this.moduleName);
        result.setModuleUId(this.moduleUId);
        result.setPluginName(this.pluginName);
        result.setComment(this.comment);
        result.setCheckoutUser(this.checkoutUser);
        result.setInputMessageType(this.inputMessageType);
        result.setSchemaCheckOfInputMessage(this.schemaCheckOfInputMessage);
        result.setSchemaForInputMessageCheck(this.schemaForInputMessageCheck);
        result.setOutputMessageType(this.outputMessageType);
        result.setSchemaCheckOfOutputMessage(this.schemaCheckOfOutputMessage);
        result.setSchemaForOutputMessageCheck(this.schemaForOutputMessageCheck);
        result.setLastUpdate(this.lastUpdate);
        result.setCheckinComment(this.checkinComment);
        result.setUserComment(this.userComment);
        result.setActive(this.active);
        result.setErrorSuppression(this.errorSuppression);
        // The raw flags are copied directly for the same reason as in setFromOther;
        // deletedOnServer is not copied.
        result.inputConnector = this.inputConnector;
        result.outputConnector = this.outputConnector;
        result.setInputOutputLogging(this.inputOutputLogging);
        result.setInputOutputLoggingNumberOfMessages(this.inputOutputLoggingNumberOfMessages);
        result.setInputOutputMessageLoggingSynchronized(this.inputOutputMessageLoggingSynchronized);
        result.setAccessibleByUser(this.accessibleByUser);
        result.setProtected(this.isProtected);
        result.setFavourite(this.isFavourite);
        result.setModuleTemplate(this.moduleTemplate);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the name and plugin, which is what the debug trace in setFromOther prints for
        // its argument.
        return "ModuleData{" +
                "moduleName='" + moduleName + '\'' +
                ", pluginName='" + pluginName + '\'' +
                '}';
    }

    public boolean isModuleTemplate() {
        return moduleTemplate;
    }

    public void setModuleTemplate(boolean moduleTemplate) {
        this.moduleTemplate = moduleTemplate;
    }
}
