/*
 * Builds WorkflowVariableDefinitions collections, either empty or parsed from a dom4j or W3C DOM
 * variables element, and optionally appends a fixed set of system variable definitions. Both
 * parsing overloads collect the namespace prefixes declared on the variables element and hand each
 * variable element, with that prefix-to-URI map, to WorkflowVariableDefinitionFactory. They then
 * tag global variables with a GlobalVariableAttribute and read the requireVariableFiltering flag.
 * System definitions are put after the parsed ones and come from one lazily built list that every
 * call reuses. isSystemVariable checks a name against the same name set.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.google.common.collect.ImmutableSet;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkflowVariableDefinitionsFactory {

  /**
   * Guava's ImmutableSet keeps insertion order, so system definitions are created and put in the
   * order listed here; contains in isSystemVariable is an exact, case-sensitive match.
   */
  public static final Set<String> SYSTEM_VARIABLE_NAMES = ImmutableSet.<String>builder()
      .add("ISProcessId")
      .add("ISGlobalProcessId")
      .add("ISWorkflowName")
      .add("ISModuleName")
      .add("ISModuleId")
      .add("ISCurrentTime")
      .add("ISUserName")
      .add("ISServerName")
      .add("ISErrorString")
      .add("ISErrorKey")
      .add("ISErrorModuleName")
      .add("ISErrorModuleId")
      .add("ISTagName")
      .add("ISInvokingWorkflow")
      .add("ISInvokingModule")
      .add("ISPortalUser")
      .add("ISPortalTenant")
      .add("ISTaskListUser")
      .add("ISWebAppTimeout")
      .add("ISWebAppName")
      .add("ISNodeName")
      .add("ISOverwriteSubWorkflowPriority")
      .add("ISInvokingWorkflowPriority")
      .add("ISFileSize")
      .build();

  /**
   * Filled once by getSystemVariableDefinitions and reused afterwards, so every collection built
   * with system variables holds the same definition objects.
   */
  private static List<WorkflowVariableDefinition> systemVariableDefinitions;

  /**
   * Returns an empty collection when addSystemVariables is false.
   */
  public static WorkflowVariableDefinitions newInstance(boolean addSystemVariables) {
    WorkflowVariableDefinitions variables = new WorkflowVariableDefinitions();

    if (addSystemVariables) {
      for (WorkflowVariableDefinition sysVarDef : getSystemVariableDefinitions()) {
        variables.put(sysVarDef);
      }
    }

    return variables;
  }

  public static WorkflowVariableDefinitions newInstance(Element variablesElement, boolean addSystemVariables) {
    WorkflowVariableDefinitions variables = new WorkflowVariableDefinitions();

    if (variablesElement != null) {
      // ##################################################### //
      // ### Read Namespace information
      // ##################################################### //
      Map<String, String> variableNamespaces = new HashMap<String, String>();
      // Only namespaces declared on the variables element itself are collected, keyed by prefix,
      // and the same map is passed to every variable parse.
      for (Object object : variablesElement.declaredNamespaces()) {
        Namespace declaredNamespace = (Namespace) object;
        variableNamespaces.put(declaredNamespace.getPrefix(), declaredNamespace.getURI());
      }

      // ##################################################### //
      // ### Read Variable information
      // ##################################################### //
      @SuppressWarnings("unchecked")
      List<Element> vars = variablesElement.elements();
      // Every child element is parsed, whatever its name; a child for which the factory returns
      // null is skipped without notice.
      for (Element varElement : vars) {
        VariableDefinition variableDefinition = WorkflowVariableDefinitionFactory.newInstance(varElement, variableNamespaces);
        if (variableDefinition != null) {
          if (variableDefinition.isGlobalVariable()) {
            variableDefinition.setAttribute(new WorkflowVariableDefinition.GlobalVariableAttribute());
          }
          variables.put(variableDefinition);
        }
      }
      
      // The flag is only ever switched on: a missing attribute (null here) or any value other than
      // a case-insensitive "true" leaves the collection untouched.
      if("true".equalsIgnoreCase(variablesElement.attributeValue("requireVariableFiltering"))){
    	  variables.setRequireVariableFiltering(true);
      }
    }

    // System variables are put after the parsed ones, so how a name clash is handled is decided by
    // WorkflowVariableDefinitions.put.
    if (addSystemVariables) {
      for (WorkflowVariableDefinition sysVarDef : getSystemVariableDefinitions()) {
        variables.put(sysVarDef);
      }
    }

    return variables;
  }

  public static WorkflowVariableDefinitions newInstance(org.w3c.dom.Element variablesElement, boolean addSystemVariables) {
    WorkflowVariableDefinitions variables = new WorkflowVariableDefinitions();

    if (variablesElement != null) {
      // ##################################################### //
      // ### Read Namespace information
      // ##################################################### //
      Map<String, String> variableNamespaces = XmlW3CUtil.getDeclaredNamespaces(variablesElement);

      // ##################################################### //
      // ### Read Variable information
      // ##################################################### //
      NodeList nodeList = variablesElement.getChildNodes();
      for (int cnt = 0; cnt < nodeList.getLength(); cnt++) {
        Node childNode = nodeList.item(cnt);
        // Unlike the dom4j overload, only children named Variable (case-insensitive) are parsed;
        // text and comment nodes carry names such as #text and so never reach the cast below.
        if (childNode.getNodeName().equalsIgnoreCase("Variable")) {
          org.w3c.dom.Element varElement = (org.w3c.dom.Element) childNode;
          VariableDefinition variableDefinition = WorkflowVariableDefinitionFactory.newInstance(varElement, variableNamespaces);
          if (variableDefinition != null) {
            if (variableDefinition.isGlobalVariable()) {
              variableDefinition.setAttribute(new WorkflowVariableDefinition.GlobalVariableAttribute());
            }
            variables.put(variableDefinition);
          }
        }
      }
      
      // getAttribute returns an empty string for a missing attribute, which, like any value other
      // than "true", leaves the flag untouched.
      if("true".equalsIgnoreCase(variablesElement.getAttribute("requireVariableFiltering"))){
    	  variables.setRequireVariableFiltering(true);
      }
    }

    if (addSystemVariables) {
      for (WorkflowVariableDefinition sysVarDef : getSystemVariableDefinitions()) {
        variables.put(sysVarDef);
      }
    }

    return variables;
  }

  /**
   * On the first call, builds one system definition per name in SYSTEM_VARIABLE_NAMES; later calls
   * return the cached list, which callers only iterate.
   */
  private static List<WorkflowVariableDefinition> getSystemVariableDefinitions() {
    if (systemVariableDefinitions == null) {
      List<WorkflowVariableDefinition> list = new ArrayList<WorkflowVariableDefinition>();
      for (String varName : SYSTEM_VARIABLE_NAMES) {
        list.add(WorkflowVariableDefinitionFactory.newSystemVariableDefinition(varName));
      }
      systemVariableDefinitions = list;
    }
    return systemVariableDefinitions;
  }

  public static boolean isSystemVariable(String variableName) {
    return SYSTEM_VARIABLE_NAMES.contains(variableName);
  }

}
