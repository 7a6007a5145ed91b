/*
 * Models a BPMN task and moves its settings into and out of a MapProperty. The task type chooses
 * which groups of keys apply: user-task keys for User, script keys for Script, WSDL/REST keys for
 * Send, Receive and Service, the instantiate flag for Receive, and rule-connector keys for
 * BpmRule. Reading sets the task type first, and every later helper checks it. Writing calls one
 * store helper per group. Most of these helpers first remove their group's keys, so keys left from
 * an earlier type do not survive in a reused map.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNTask extends BPMNActivity
{
  /**
   * Default script language, used when a Script task's map has no ScriptLanguage key.
   */
  public static final String SCRIPT_LANGUAGE_TWF = "velnonex:TechnicalWorkflow";

  /**
   * This key and the next one are only removed when user-task properties are stored. This class
   * never writes them.
   */
  private static final String PROPERTY_KEY_INTERNAL_NAME = "OriginalKey";
  private static final String PROPERTY_KEY_INTERNAL_VALUE = "OriginalValue";
  private static final String PROPERTY_KEY_RENDERING = "Rendering";

  public enum UserTaskImplementation
  {
    HumanTaskWebService,
    WebService,
    Other,
    Unspecified,
  }

  /**
   * Compared by identity in isTaskType, and it gates every type-specific read and write.
   */
  private BPMNTaskType taskType = BPMNTaskType.None;
  private boolean globalTask = false;
  private String stereotype = null;

  //---------//
  // Sub-tag //
  //---------//

  //for user task
  private UserTaskImplementation userTaskImplementation = UserTaskImplementation.Unspecified;
  private String rendering = null;
  private TranslatableText userTaskDescription = null;
  private String userTaskDescriptionXPath = null;
  private String dynamicTaskUsersXPath = null;
  private String dynamicTaskRolesXPath = null;

  //for script task
  private String scriptLanguage = null;
  private String script = null;

  //for service task
  private String wsdl = null;
  private String operation = null;
  private String restRequestURI = null;
  private String restRequestMethod = null;

  //for receive task
  private boolean instantiate = false;

  // for bpm rule task 
  private String vrConnectorName =""; 					
  private String vrRuleName = "";
  private String vrRuleService = "";
  private String vrRuleVersion = "";

  /**
   * Sets the task type to None again, even though the field initializer already does so.
   */
  public BPMNTask()
  {
    super();
    setTaskType(BPMNTaskType.None);
  }

  public BPMNTask(final I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNTask(final DrawElement drawElement)
  {
    setValuesFromMapProperty(getMapProperty(drawElement));
  }

  @Override
  public void setValuesFromMapProperty(final MapProperty properties)
  {
    super.setValuesFromMapProperty(properties);
    // Order matters: getCommonTaskProperties sets the task type, and each later helper reads it to
    // decide whether its keys apply.
    getCommonTaskProperties(properties);
    getUserTaskProperties(properties);
    getScriptTaskProperties(properties);
    getServiceTaskProperties(properties);
    getBpmRuleProperties(properties);
  }

  private void getCommonTaskProperties(final MapProperty properties)
  {
    // The default is None's model value, the same form that storeCommonTaskProperties writes under
    // TaskType.
    setTaskType(BPMNTaskType.valueOf(getStringPropertyValue("TaskType", properties, BPMNTaskType.None.getModelValue())));
    setGlobalTask(getBooleanPropertyValue("GlobalTask", properties, false));
    setStereotype(getStringPropertyValue("Stereotype", properties, null));
  }

  private void getUserTaskProperties(final MapProperty properties)
  {
    if (isTaskType(BPMNTaskType.User))
    {
      // A missing key gives Unspecified. Nothing here catches a name the enum does not know.
      setUserTaskImplementation(Enum.valueOf(UserTaskImplementation.class, getStringPropertyValue("UserTaskImplementation", properties, UserTaskImplementation.Unspecified.name())));

      setRendering(getStringPropertyValue(PROPERTY_KEY_RENDERING, properties, null));

      String userTaskDescrXPath = getStringPropertyValue("UserTaskDescriptionXPath", properties, null);
      // A set description XPath takes precedence. The translatable description is read only when
      // the XPath is not set, and storeUserTaskProperties follows the same rule.
      if (StringUtil.isSet(userTaskDescrXPath))
      {
        setUserTaskDescriptionXPath(userTaskDescrXPath);
      }
      else
      {
        MapProperty userTaskDescriptionProperty = (MapProperty) properties.get("TranslatableUserTaskDescription");
        if (userTaskDescriptionProperty != null)
        {
          setUserTaskDescription(new TranslatableText(userTaskDescriptionProperty));
        }
      }

      setDynamicTaskUsersXPath(getStringPropertyValue("DynamicTaskUsersXPath", properties, null));
      setDynamicTaskRolesXPath(getStringPropertyValue("DynamicTaskRolesXPath", properties, null));
    }
  }

  private void getScriptTaskProperties(final MapProperty properties)
  {
    if (isTaskType(BPMNTaskType.Script))
    {
      // A missing key falls back to SCRIPT_LANGUAGE_TWF, while a missing script stays null.
      setScriptLanguage(getStringPropertyValue("ScriptLanguage", properties, SCRIPT_LANGUAGE_TWF));
      setScript(getStringPropertyValue("Script", properties, null));
    }
  }

  private void getServiceTaskProperties(final MapProperty properties)
  {
    // Send, Receive and Service share the WSDL and REST keys. Only Receive also reads the
    // Instantiate flag below.
    if (isOfTaskType(BPMNTaskType.Send, BPMNTaskType.Receive, BPMNTaskType.Service))
    {
      setWsdl(getStringPropertyValue("WSDL", properties, null));
      setOperation(getStringPropertyValue("Operation", properties, null));
      setRestRequestURI(getStringPropertyValue("RESTRequestURI", properties, null));
      setRestRequestMethod(getStringPropertyValue("RESTRequestMethod", properties, null));
    }
    if (isTaskType(BPMNTaskType.Receive))
    {
      setInstantiate(getBooleanPropertyValue("Instantiate", properties, false));
    }
  }

  private void getBpmRuleProperties(final MapProperty properties)
  {
    if (isTaskType(BPMNTaskType.BpmRule))
    {
      // Reads straight from the map with "" as the default, so a missing key leaves an empty
      // string rather than null.
      setVisualRuleConnector(properties.getStringPropertyValue("VRConnector", ""));
      setVisualRuleName(properties.getStringPropertyValue("VRConnectorRuleName", ""));
      setVisualRuleService(properties.getStringPropertyValue("VRConnectorServiceName", ""));
      setVisualRuleVersion(properties.getStringPropertyValue("VRConnectorRuleVersion", ""));
    }
  }

  @Override
  public void setValuesToMapProperty(final MapProperty result)
  {
    // Inherited properties are stored first, then each task group in turn.
    super.setValuesToMapProperty(result);
    storeCommonTaskProperties(result);
    storeUserTaskProperties(result);
    storeScriptTaskProperties(result);
    storeServiceTaskProperties(result);
    setBpmRulesTaskProperties(result);
  }

  private void storeCommonTaskProperties(final MapProperty result)
  {
    result.setProperty(new StringProperty("TaskType", getTaskType().getModelValue()));
    result.setProperty(new BooleanProperty("GlobalTask", isGlobalTask()));
    // When isStereotype is false, the key is removed, so a cleared stereotype does not linger in a
    // reused map.
    if (isStereotype())
    {
      result.setProperty(new StringProperty("Stereotype", getStereotype()));
    }
    else
    {
      result.removeProperty("Stereotype");
    }
  }

  private void storeUserTaskProperties(final MapProperty result)
  {
    //part one -> "UserTaskImplementation" and "Rendering"
    result.removeProperty("UserTaskImplementation");
    // The implementation, rendering and internal keys are cleared before anything is written back.
    result.removeProperty(PROPERTY_KEY_RENDERING);
    result.removeProperty(PROPERTY_KEY_INTERNAL_NAME); //only used internal
    result.removeProperty(PROPERTY_KEY_INTERNAL_VALUE); //only used internal
    // Unspecified is never exported. Reading a map with no key gives Unspecified again, so the
    // round trip matches. Rendering is written only together with a non-Unspecified
    // implementation.
    if (isTaskType(BPMNTaskType.User) && getUserTaskImplementation() != UserTaskImplementation.Unspecified)
    {
      //do not export for Unspecified
      result.setProperty(new StringProperty("UserTaskImplementation", getUserTaskImplementation().name()));
      // isSetRendering checks only for null, so an empty rendering left by removeRendering is
      // still written as an empty value.
      if (this.isSetRendering())
      {
        result.setProperty(new StringProperty(PROPERTY_KEY_RENDERING, getRendering()));
      }
    }

    //part two -> user-task-tag
    result.removeProperty("TranslatableUserTaskDescription");
    // The description and dynamic-assignment keys are cleared first, so they remain only for User
    // tasks that have values.
    result.removeProperty("UserTaskDescriptionXPath");
    result.removeProperty("DynamicTaskUsersXPath");
    result.removeProperty("DynamicTaskRolesXPath");
    if (isTaskType(BPMNTaskType.User))
    {
      // As in reading, the XPath wins. When both are set, only UserTaskDescriptionXPath is written
      // and the translatable text is dropped from the map.
      if (StringUtil.isSet(getUserTaskDescriptionXPath()))
      {
        result.setProperty(new StringProperty("UserTaskDescriptionXPath", getUserTaskDescriptionXPath()));
      }
      else if (getUserTaskDescription() != null)
      {
        result.setProperty(getUserTaskDescription().asMapProperty("TranslatableUserTaskDescription"));
      }

      if (StringUtil.isSet(getDynamicTaskUsersXPath()))
      {
        result.setProperty(new StringProperty("DynamicTaskUsersXPath", getDynamicTaskUsersXPath()));
      }
      if (StringUtil.isSet(getDynamicTaskRolesXPath()))
      {
        result.setProperty(new StringProperty("DynamicTaskRolesXPath", getDynamicTaskRolesXPath()));
      }
    }
  }

  private void storeScriptTaskProperties(final MapProperty result)
  {
    // For Script tasks both keys are always written, even when the script is still null.
    if (isTaskType(BPMNTaskType.Script))
    {
      result.setProperty(new StringProperty("ScriptLanguage", getScriptLanguage()));
      result.setProperty(new StringProperty("Script", getScript()));
    }
    else
    {
      result.removeProperty("ScriptLanguage");
      result.removeProperty("Script");
    }
  }

  private void storeServiceTaskProperties(final MapProperty result)
  {
    // All four endpoint keys are cleared first, so at most one of the WSDL pair and the REST pair
    // is written back.
    result.removeProperty("WSDL");
    result.removeProperty("Operation");
    result.removeProperty("RESTRequestURI");
    result.removeProperty("RESTRequestMethod");
    if (isOfTaskType(BPMNTaskType.Send, BPMNTaskType.Receive, BPMNTaskType.Service))
    {
      // WSDL takes precedence over REST. With a WSDL of "a.wsdl" and a REST URI of "/orders", only
      // WSDL and Operation are written, and reading the map back leaves the REST URI null.
      if (StringUtil.isSet(getWsdl()))
      {
        result.setProperty(new StringProperty("WSDL", getWsdl()));
        result.setProperty(new StringProperty("Operation", getOperation()));
      }
      else if (StringUtil.isSet(getRestRequestURI()))
      {
        result.setProperty(new StringProperty("RESTRequestURI", getRestRequestURI()));
        result.setProperty(new StringProperty("RESTRequestMethod", getRestRequestMethod()));
      }
    }
    // With a single argument this is the same as isTaskType(Receive).
    if (isOfTaskType(BPMNTaskType.Receive))
    {
      result.setProperty(new BooleanProperty("Instantiate", isInstantiate()));
    }
    else
    {
      result.removeProperty("Instantiate");
    }
  }

  private void setBpmRulesTaskProperties(final MapProperty result)
  {
    result.removeProperty("VRConnector");
    result.removeProperty("VRConnectorRuleName");
    result.removeProperty("VRConnectorServiceName");
    result.removeProperty("VRConnectorRuleVersion");
    // All four rule keys are written only when a connector name is set. An empty connector drops
    // the rule, service and version from the map as well.
    if (isTaskType(BPMNTaskType.BpmRule) && StringUtil.isSet(getVisualRuleConnector()))
    {
      result.setProperty(new StringProperty("VRConnector", getVisualRuleConnector()));
      result.setProperty(new StringProperty("VRConnectorRuleName", getVisualRuleName()));
      result.setProperty(new StringProperty("VRConnectorServiceName", getVisualRuleService()));
      result.setProperty(new StringProperty("VRConnectorRuleVersion", getVisualRuleVersion()));
    }
  }

  //------------------------//
  // getter and setter only //
  //------------------------//

  public boolean isTaskType(final BPMNTaskType bpmnTaskType)
  {
    // An identity comparison is enough because task types are the shared constants of
    // BPMNTaskType, and readResolve maps deserialized copies back to them.
    return taskType == bpmnTaskType;
  }

  public boolean isOfTaskType(final BPMNTaskType... bpmnTaskTypes)
  {
    // Returns true on the first match. An empty argument list returns false.
    for (BPMNTaskType bpmnTaskType : bpmnTaskTypes)
    {
      if (isTaskType(bpmnTaskType))
      {
        return true;
      }
    }
    return false;
  }

  public BPMNTaskType getTaskType()
  {
    return taskType;
  }

  public void setTaskType(final BPMNTaskType taskType)
  {
    this.taskType = taskType;
  }

  public boolean canBeUsedAsGlobalTask()
  {
    // Always true for this class, whatever the task type.
    return true;
  }

  public boolean isGlobalTask()
  {
    return globalTask;
  }

  public void setGlobalTask(final boolean globalTask)
  {
    this.globalTask = globalTask;
  }

  public boolean isStereotype()
  {
    // True only when StringUtil.isSet accepts the stereotype. storeCommonTaskProperties uses this
    // to choose between writing and removing the key.
    return StringUtil.isSet(stereotype);
  }

  public String getStereotype()
  {
    return stereotype;
  }

  public void setStereotype(final String stereotype)
  {
    this.stereotype = stereotype;
  }

  public UserTaskImplementation getUserTaskImplementation()
  {
    return userTaskImplementation;
  }

  public void setUserTaskImplementation(final UserTaskImplementation userTaskImplementation)
  {
    this.userTaskImplementation = userTaskImplementation;
  }

  public String getRendering()
  {
    return rendering;
  }

  public void setRendering(final String rendering)
  {
    this.rendering = rendering;
  }

  public void removeRendering()
  {
    // Sets an empty string instead of null, and isSetRendering still counts an empty string as
    // set.
    setRendering("");
  }

  public boolean isSetRendering()
  {
    return getRendering() != null;
  }

  public TranslatableText getUserTaskDescription()
  {
    return userTaskDescription;
  }

  public void setUserTaskDescription(final TranslatableText userTaskDescription)
  {
    this.userTaskDescription = userTaskDescription;
  }

  public String getUserTaskDescriptionXPath()
  {
    return userTaskDescriptionXPath;
  }

  public void setUserTaskDescriptionXPath(final String userTaskDescriptionXPath)
  {
    this.userTaskDescriptionXPath = userTaskDescriptionXPath;
  }

  public String getDynamicTaskUsersXPath()
  {
    return dynamicTaskUsersXPath;
  }

  public void setDynamicTaskUsersXPath(final String dynamicTaskUsersXPath)
  {
    this.dynamicTaskUsersXPath = dynamicTaskUsersXPath;
  }

  public String getDynamicTaskRolesXPath()
  {
    return dynamicTaskRolesXPath;
  }

  public void setDynamicTaskRolesXPath(final String dynamicTaskRolesXPath)
  {
    this.dynamicTaskRolesXPath = dynamicTaskRolesXPath;
  }

  public String getScriptLanguage()
  {
    return scriptLanguage;
  }

  public void setScriptLanguage(final String scriptLanguage)
  {
    this.scriptLanguage = scriptLanguage;
  }

  public String getScript()
  {
    return script;
  }

  public void setScript(final String script)
  {
    this.script = script;
  }

  public String getWsdl()
  {
    return wsdl;
  }

  public void setWsdl(final String wsdl)
  {
    this.wsdl = wsdl;
  }

  public String getOperation()
  {
    return operation;
  }

  public void setOperation(final String operation)
  {
    this.operation = operation;
  }

  public String getRestRequestURI()
  {
    return restRequestURI;
  }

  public void setRestRequestURI(final String restRequestURI)
  {
    this.restRequestURI = restRequestURI;
  }

  public String getRestRequestMethod()
  {
    return restRequestMethod;
  }

  public void setRestRequestMethod(final String restRequestMethod)
  {
    this.restRequestMethod = restRequestMethod;
  }

  public boolean isInstantiate()
  {
    return instantiate;
  }

  public void setInstantiate(final boolean instantiate)
  {
    this.instantiate = instantiate;
  }

  /**
   * sets the name of the connector used for BPM rule routing tasks
   */
  public void setVisualRuleConnector(final String vrConnectorName)
  {
    this.vrConnectorName = vrConnectorName;
  }

  /**
   * Returns the connector name used for BPM rule routing task
   */
  public String getVisualRuleConnector()
  {
    return vrConnectorName;
  }

  /**
   * Sets the rule name used for BPM rule routing tasks
   */
  public void setVisualRuleName(final String vrRuleName)
  {
    this.vrRuleName = vrRuleName;
  }

  /**
   * Returns the rule name used for BPM rule routing tasks
   */
  public String getVisualRuleName()
  {
    return vrRuleName;
  }

  /**
   * Sets the name of the service used for BPM rule routing tasks
   */
  public void setVisualRuleService(final String vrRuleService)
  {
    this.vrRuleService = vrRuleService;
  }

  /**
   * Returns the name of the service used for BPM rule routing tasks
   */
  public String getVisualRuleService()
  {
    return vrRuleService;
  }

  /**
   * Sets the version of the rule used in BPM rule routing tasks
   */
  public void setVisualRuleVersion(final String vrRuleVersion)
  {
    this.vrRuleVersion = vrRuleVersion;
  }

  /**
   * Returns the version of the rule used in BPM rule routing tasks
   */
  public String getVisualRuleVersion()
  {
    return vrRuleVersion;
  }

}
