/*
 * Converts each module's legacy system-property mappings into data assignments, then derives
 * workflow variable definitions from those assignments. Mappings are keyed by module property name
 * and typed by a one-letter code. The public entry points take a draw model, a whole workflow, or
 * a single module or draw element. Each collects variable definitions, puts them into the workflow
 * and marks it as using the new data assignments. Per module, getAssignments builds the list, the
 * legacy mapping is cleared, and extractVariablesFromAssignments infers each variable's XSD type
 * from the opposite end of its assignment. Assignments to the module's input data stream are held
 * back so that at most one is kept, and it is appended last.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.From;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.To;
import com.velnonex.ibis.utils.workflow.assignments.SingleAssignmentFactory;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class AssignmentsMigrator {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(AssignmentsMigrator.class);
  
  /**
   * Only elements whose value is a TechnicalWorkflowDrawElementValue are migrated; other draw
   * elements pass through untouched. Definitions start from an empty set, so types already in the
   * workflow take no part in inference here.
   */
  public void migrateWorkflow(DrawModel drawModel, I_Workflow workflow) {
    // variable definitions are collected for all modules first and added to
    // the workflow afterwards
    WorkflowVariableDefinitions workflowModuleVariables = new WorkflowVariableDefinitions();
    for (DrawElement drawElement : drawModel.getDrawElements()) {
      DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      if (drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
        migrateWorkflowModuleNoWfUpdate((TechnicalWorkflowDrawElementValue) drawElementValue, workflowModuleVariables,
            workflow);
      }
    }
    // add extracted variables of module assignments to workflow definition's
    // variables
    workflow.putAllVariableDefinitions(workflowModuleVariables);
    // Set once, after every element has been processed and the definitions have been stored.
    workflow.setNewDataAssignmentsInUse(true);
  }
  
  public void migrateWorkflow(I_Workflow workflow) {
    // variable definitions are collected for all modules first and added to
    // the workflow afterwards
    WorkflowVariableDefinitions workflowModuleVariables = new WorkflowVariableDefinitions();
    
    // get all modules
    for (I_WorkflowModule workflowModule : workflow.getModules()) {
      // Comment, label and text modules carry no data, so they are skipped.
      if (!workflowModule.isOfType("Comment", "Label", "Text")) {
        migrateWorkflowModuleNoWfUpdate(workflowModule, workflowModuleVariables, workflow);
      }
    }
    // add extracted variables of module assignments to workflow definition's
    // variables
    workflow.putAllVariableDefinitions(workflowModuleVariables);
    workflow.setNewDataAssignmentsInUse(true);
  }
  
  public void migrateWorkflowModule(TechnicalWorkflowDrawElementValue drawElementValue, I_Workflow workflow) {
    // Starts from the workflow's current definitions, so types already defined there decide
    // inference and mismatch warnings for this module.
    WorkflowVariableDefinitions workflowModuleVariables = workflow.getVariableDefinitions();
    migrateWorkflowModuleNoWfUpdate(drawElementValue, workflowModuleVariables, workflow);
    
    // add extracted variables of module assignments to workflow definition's
    // variables
    workflow.putAllVariableDefinitions(workflowModuleVariables);
    workflow.setNewDataAssignmentsInUse(true);
  }
  
  /**
   * Does nothing unless the element still has a legacy mapping. The order matters: module
   * properties are loaded first because getAssignments and the type inference both need them, and
   * variables are extracted from the freshly set assignments.
   */
  private void migrateWorkflowModuleNoWfUpdate(TechnicalWorkflowDrawElementValue drawElementValue,
      WorkflowVariableDefinitions workflowModuleVariables, I_Workflow workflow) {
    if (drawElementValue.hasSystemPropertiesMapping()) {
      // get mappings of module (maps module property names to wsp names)
      Map<String, I_WorkflowSystemPropertyMapping> workflowSystemPropertyMappings = drawElementValue
          .getSystemPropertiesMapping();
      Tracer.info("#### Migrating mappings from module '" + drawElementValue.getName().getDefaultLanguageText() + "'");
      
      IBISPropertyHandler workflowModuleProperties = getModuleProperties(drawElementValue);
      
      // A null id only produces a warning; it is still passed on to the lookup of available
      // workflow system properties.
      if (drawElementValue.getId() == null) {
        Tracer.warn("drawElementValue.getId() == null in migrateWorkflowModule");
      }
      drawElementValue.setDataAssignments(getAssignments(workflowSystemPropertyMappings, workflow, drawElementValue
          .getId(), workflowModuleProperties));
      // The legacy mapping is dropped once its replacement assignments are in place.
      drawElementValue.clearSystemPropertiesMapping();
      
      extractVariablesFromAssignments(drawElementValue.getDataAssignments(), workflowModuleVariables,
          workflowModuleProperties, drawElementValue.getName().getDefaultLanguageText());
    }
  }
  
  public void migrateWorkflowModule(I_WorkflowModule workflowModule, I_Workflow workflow) {
    WorkflowVariableDefinitions workflowModuleVariables = workflow.getVariableDefinitions();
    migrateWorkflowModuleNoWfUpdate(workflowModule, workflowModuleVariables, workflow);
    
    // add extracted variables of module assignments to workflow definition's
    // variables
    workflow.putAllVariableDefinitions(workflowModuleVariables);
    workflow.setNewDataAssignmentsInUse(true);
  }
  
  /**
   * Same steps as the draw-element variant, using the module's name and id directly.
   */
  private void migrateWorkflowModuleNoWfUpdate(I_WorkflowModule workflowModule,
      WorkflowVariableDefinitions workflowModuleVariables, I_Workflow workflow) {
    if (workflowModule.hasSystemPropertiesMapping()) {
      // get mappings of module (maps module property names to wsp names)
      Map<String, I_WorkflowSystemPropertyMapping> workflowSystemPropertyMappings = workflowModule
          .getSystemPropertiesMapping();
      Tracer.info("#### Migrating mappings from module '" + workflowModule.getName() + "' (type: "
          + workflowModule.getType() + ")");
      
      IBISPropertyHandler workflowModuleProperties = getModuleProperties(workflowModule);
      
      workflowModule.setDataAssignments(getAssignments(workflowSystemPropertyMappings, workflow, workflowModule.getId(),
          workflowModuleProperties));
      workflowModule.clearSystemPropertiesMapping();
      
      extractVariablesFromAssignments(workflowModule.getDataAssignments(), workflowModuleVariables,
          workflowModuleProperties, workflowModule.getName());
    }
  }
  
  /**
   * Each assignment that reads or writes a variable gets a definition. An existing definition
   * keeps its type and only logs a warning on a mismatch. A new one takes its type from the other
   * end of the assignment. For example, FromVariable "x" to a module property whose schema type is
   * xsd:int creates x as xsd:int. A variable read before any typed target gives xsd:string.
   */
  private void extractVariablesFromAssignments(I_Assignments assignments,
      WorkflowVariableDefinitions workflowModuleVariables, IBISPropertyHandler workflowModuleProperties,
      String moduleName) {
    for (I_SingleAssignment assign : assignments.getAssignmentList()) {
      if (assign.getFromType() == From.Type.VARIABLE) {
        // The target type is computed before the lookup so it can be compared with an existing
        // definition.
        QName targetQName = getQNameFromTarget(assign, workflowModuleProperties, workflowModuleVariables, moduleName);
        FromVariable fromVar = (FromVariable) assign.getFrom();
        final VariableDefinition var;
        if (workflowModuleVariables.containsVariableDefinition(fromVar.getName())) {
          var = workflowModuleVariables.getVariableDefinition(fromVar.getName());
          if (!var.getVariableType().getTypeName().equals(targetQName)) {
            Tracer.warn("Type of src variable '" + var + "' doesn't match type of assignment target ('" + targetQName
                + "')");
          }
        } else {
          VariableType varType = SchemaType.newSchemaBaseType(targetQName);
          var = new WorkflowVariableDefinition(fromVar.getName(), varType, fromVar.getComment());
        }
        // Put runs even for an existing definition, re-storing the same object.
        workflowModuleVariables.put(var);
        Tracer.debug("- adding Variable '" + var + "'...");
      }
      // Not an else: a variable-to-variable assignment passes both branches, and the second sees
      // the definition added by the first.
      if (assign.getToType() == To.Type.VARIABLE) {
        QName sourceQName = getQNameFromSource(assign, workflowModuleProperties, workflowModuleVariables, moduleName);
        ToVariable toVar = (ToVariable) assign.getTo();
        final VariableDefinition var;
        if (workflowModuleVariables.containsVariableDefinition(toVar.getName())) {
          var = workflowModuleVariables.getVariableDefinition(toVar.getName());
          if (!var.getVariableType().getTypeName().equals(sourceQName)) {
            Tracer.warn("Type of target variable '" + var + "' doesn't match type of assignment source ('" + sourceQName
                + "')");
          }
        } else {
          VariableType varType = SchemaType.newSchemaBaseType(sourceQName);
          var = new WorkflowVariableDefinition(toVar.getName(), varType, toVar.getComment());
        }
        workflowModuleVariables.put(var);
        Tracer.debug("- adding Variable '" + var + "'...");
      }
    }
  }
  
  /**
   * Defaults to xsd:string, which is also the result for static values, input streams, undefined
   * or untyped module properties, and unknown variables. Output data streams map to
   * xsd:base64Binary.
   */
  private QName getQNameFromSource(I_SingleAssignment assign, IBISPropertyHandler workflowModuleProperties,
      WorkflowVariableDefinitions workflowModuleVariables, String moduleName) {
    QName sourceQName = XsdConstants.QNAME_XSD_STRING;
    if (assign.getFromType() == From.Type.OUTPUT_DATASTREAM) {
      sourceQName = XsdConstants.QNAME_XSD_BASE64BINARY;
    } else if (assign.getFromType() == From.Type.MODULE_PROPERTY) {
      // check if module property is defined in module and get QName
      FromModuleProperty fromMP = (FromModuleProperty) assign.getFrom();
      if (workflowModuleProperties.containsProperty(fromMP.getName())) {
        IBISProperty moduleProperty = workflowModuleProperties.get(fromMP.getName());
        QName qName = moduleProperty.getSchemaType();
        if (qName != null) {
          sourceQName = qName;
        } else {
          Tracer.warn("!!!Could not get QName for Property class " + moduleProperty.getClass());
        }
      } else {
        // assignment from undefined property
        Tracer.warn("!!!ModuleProperty " + fromMP.getName() + " not found in Module " + moduleName);
      }
    } else if (assign.getFromType() == From.Type.VARIABLE) {
      // use the type of the variable if it is already defined
      FromVariable fromVar = (FromVariable) assign.getFrom();
      // An unknown variable keeps the string default, not a guessed type.
      if (workflowModuleVariables.containsVariableDefinition(fromVar.getName())) {
        VariableDefinition var = workflowModuleVariables.getVariableDefinition(fromVar.getName());
        sourceQName = var.getVariableType().getTypeName();
      }
    }
    return sourceQName;
  }
  
  /**
   * Mirror of getQNameFromSource for the target end: input data streams map to xsd:base64Binary
   * and everything unresolved stays xsd:string.
   */
  private QName getQNameFromTarget(I_SingleAssignment assign, IBISPropertyHandler workflowModuleProperties,
      WorkflowVariableDefinitions workflowModuleVariables, String moduleName) {
    QName targetQName = XsdConstants.QNAME_XSD_STRING;
    if (assign.getToType() == To.Type.INPUT_DATASTREAM) {
      targetQName = XsdConstants.QNAME_XSD_BASE64BINARY;
    } else if (assign.getToType() == To.Type.MODULE_PROPERTY) {
      // check if module property is defined in module and get QName
      ToModuleProperty toMP = (ToModuleProperty) assign.getTo();
      if (workflowModuleProperties.containsProperty(toMP.getName())) {
        IBISProperty moduleProperty = workflowModuleProperties.get(toMP.getName());
        QName qName = moduleProperty.getSchemaType();
        if (qName != null) {
          targetQName = qName;
        } else {
          Tracer.warn("!!!Could not get QName for Property class " + moduleProperty.getClass());
        }
      } else {
        // assignment to undefined property
        Tracer.warn("!!!ModuleProperty " + toMP.getName() + " not found in Module " + moduleName);
      }
    } else if (assign.getToType() == To.Type.VARIABLE) {
      // use the type of the variable if it is already defined
      ToVariable toVar = (ToVariable) assign.getTo();
      if (workflowModuleVariables.containsVariableDefinition(toVar.getName())) {
        VariableDefinition var = workflowModuleVariables.getVariableDefinition(toVar.getName());
        targetQName = var.getVariableType().getTypeName();
      }
    }
    return targetQName;
  }
  
  /**
   * Builds one module's assignment list. The source comes from the mapping type: P reads the
   * variable named by the value, D reads the input data stream with the value as an XPath, and M
   * reads a static value, the output stream or a module property. N and any other code yield no
   * assignment. With a system property name the target is that variable, and P/D mappings also get
   * an extra target. Without one, the target is the module property or input stream.
   */
  private I_Assignments getAssignments(Map<String, I_WorkflowSystemPropertyMapping> systemPropertiesMap,
      I_Workflow workflow, String workflowModuleId, IBISPropertyHandler workflowModuleProperties) {
    I_Assignments assignments = AssignmentsFactory.newInstance();
    List<I_SingleAssignment> assignmentObjects = new ArrayList<I_SingleAssignment>();
    // Names the workflow system properties available to this module; a P source missing here may
    // be uninitialized when the module runs.
    Map<String, String> availableWSP = WorkflowUtils.getAvailableWSP(workflow, workflowModuleId);
    // Holds the single deferred input-stream assignment; a later one replaces it.
    I_SingleAssignment toModuleInputDataStreamAssign = null;
    // Iteration follows the map's key order, which sets the order of the list and which
    // input-stream assignment wins.
    for (String modulePropertyName : systemPropertiesMap.keySet()) {
      I_WorkflowSystemPropertyMapping mapping = systemPropertiesMap.get(modulePropertyName);
      String type = mapping.getType();
      String value = mapping.getValue();
      String comment = mapping.getComment();
      if (type.equals("N")) {
        // ignore mapping
        continue;
      }
      Tracer.debug("mapping with modPropName: " + modulePropertyName + "; type: " + type + "; value: " + value
          + "; variable: " + mapping.getSystemPropertyName() + " ");
      From from = null;
      // Extra assignment placed before the main one so that a variable is given a value before the
      // module reads it.
      I_SingleAssignment addAssign_SrcVarUndefFix = null;
      String srcVarName = null;
      if (type.equals("P")) {
        from = new FromVariable(value, "", mapping.isRemoveVariable(), comment);
        // Recorded only for P mappings; the helper assignments below are built only when it is
        // set.
        srcVarName = value;
      } else if (type.equals("D")) {
        String xPathString = value;
        from = new FromInputDataStream(xPathString, "text/xml");
      } else if (type.equals("M")) {
        // handle some special cases
        if (modulePropertyName.startsWith("DefaultHiddenWSPName")
            || modulePropertyName.equals("ISModuleInput")) {
          // handle mapping from constant, i.e. create the mapping from
          // value to wsp name
          from = new FromStaticValue(value);
        } else if (modulePropertyName.equals("ISModuleOutput")) {
          // An empty path and octet-stream type read the module's whole output.
          from = new FromOutputDataStream("", "application/octet-stream");
        } else if (workflowModuleProperties.containsProperty(modulePropertyName)) {
          // then it's a property to be mapped
          from = new FromModuleProperty(modulePropertyName);
        } else if (value != null && !value.equals("")) {
          // assignment from undefined property with value -> map to static
          // value
          Tracer.debug(" - has undefined modProperty source ('" + modulePropertyName + "') but also value ('" + value
              + "') => use value as static source");
          from = new FromStaticValue(value);
        } else {
          // assignment from undefined property, where neither
          // property nor value in mapping
          Tracer.error(" - has undefined modProperty source ('" + modulePropertyName + "') (and no value set)!!");
        }
      }
      if (from != null) {
        To to = null;
        To addTo = null;
        if (mapping.isSystemPropertySet()) {
          // create assignment to variable
          to = new ToVariable(mapping.getSystemPropertyName(), "", mapping.getComment());
          // Only P and D mappings on non-hidden names also feed the module itself. For example, P
          // with value "v", system property "w" and a defined property "p" gives v→w plus v→p.
          if (!modulePropertyName.startsWith("DefaultHiddenWSPName") && // ignore hidden mappings
              (type.equals("P") || type.equals("D"))) {
            // then add 'additional' assignment to module property...
            if (modulePropertyName.equals("ISModuleInput")) {
              addTo = new ToInputDataStream();
            } else if (workflowModuleProperties.containsProperty(modulePropertyName)) {
              addTo = new ToModuleProperty(modulePropertyName);
              if (srcVarName != null) {
                if (!availableWSP.containsKey(srcVarName)) {
                  // initialize the probably undefined source variable
                  // from the mapped module property
                  Tracer
                      .debug(" - source variable is probably not initialized yet, will be initialized with value from moduleProperty '"
                          + modulePropertyName + "'");
                  From addFromTmp = new FromModuleProperty(modulePropertyName);
                  // Copied so that the helper and the main assignment do not share one To object.
                  // The helper writes the module property into the same variable the main
                  // assignment targets.
                  To addToTmp = DeepCopy.copy(to);
                  addAssign_SrcVarUndefFix = SingleAssignmentFactory.newInstance(addFromTmp, addToTmp);
                  addAssign_SrcVarUndefFix.setIgnoreMissingFromData(true);
                  addAssign_SrcVarUndefFix.setIgnoreUninitializedFromVariable(true);
                }
              }
            } else {
              // assignment to undefined property
              Tracer.debug(" - has undefined modProperty target ('" + modulePropertyName + "')");
              if (srcVarName != null) {
                if (!availableWSP.containsKey(srcVarName)) {
                  // initialize the probably undefined source variable
                  // with an empty string
                  Tracer.debug(" - source variable is probably not initialized yet, will be initialized with empty string");
                  // With no module property to read from, the helper writes an empty string
                  // instead.
                  From addFromTmp = new FromStaticValue("");
                  To addToTmp = DeepCopy.copy(to);
                  addAssign_SrcVarUndefFix = SingleAssignmentFactory.newInstance(addFromTmp, addToTmp);
                  addAssign_SrcVarUndefFix.setIgnoreMissingFromData(true);
                  addAssign_SrcVarUndefFix.setIgnoreUninitializedFromVariable(true);
                }
              }
            }
          }
        } else {
          // Without a system property the mapping feeds the module directly.
          if (modulePropertyName.equals("ISModuleInput")) {
            to = new ToInputDataStream();
          } else if (from.getType() != From.Type.MODULE_PROPERTY) {
            // create assignment to module property and ensure we
            // don't create symmetric 'ModuleProperty2ModuleProperty' assignments
            to = new ToModuleProperty(modulePropertyName);
          } else {
            // have found invalid mapping: ModuleProperty mapped
            // to itself
            Tracer.debug(" - found invalid mapping: ModuleProperty " + modulePropertyName + " mapped to itself");
          }
        }
        // Added before the main assignment, so it runs first in list order.
        if (addAssign_SrcVarUndefFix != null) {
          Tracer.debug(" - adding assignment (fix for undefined src var) (from: " + addAssign_SrcVarUndefFix.getFrom()
              + "; to: " + addAssign_SrcVarUndefFix.getTo() + ")");
          assignmentObjects.add(addAssign_SrcVarUndefFix);
        }
        // create the new assignment; assignments to the input data stream
        // are added last
        if (from != null && to != null) {
          I_SingleAssignment newAssignment = SingleAssignmentFactory.newInstance(from, to);
          // Every generated assignment tolerates missing source data and uninitialized variables,
          // so migrated modules do not fail on absent values.
          newAssignment.setIgnoreMissingFromData(true);
          newAssignment.setIgnoreUninitializedFromVariable(true);
          if (to.getType() != To.Type.INPUT_DATASTREAM) {
            // add now
            Tracer.debug(" - adding assignment (" + newAssignment + ")");
            assignmentObjects.add(newAssignment);
          } else {
            // defer add operation
            Tracer.debug(" - assignment to be added last: " + newAssignment);
            // Only one input-stream assignment survives; an earlier one is discarded with a
            // warning.
            if (toModuleInputDataStreamAssign != null) {
              Tracer.warn(" - assignment " + toModuleInputDataStreamAssign + " won't be evaluated; overwritten by "
                  + newAssignment);
            }
            toModuleInputDataStreamAssign = newAssignment;
          }
        }
        if (from != null && addTo != null) {
          // additional assignment from the same source to the module property
          // or input data stream
          From addFrom = DeepCopy.copy(from);
          I_SingleAssignment newAdditionalAssignment = SingleAssignmentFactory.newInstance(addFrom, addTo);
          newAdditionalAssignment.setIgnoreMissingFromData(true);
          newAdditionalAssignment.setIgnoreUninitializedFromVariable(true);
          if (addTo.getType() != To.Type.INPUT_DATASTREAM) {
            // add now
            Tracer.debug(" - adding assignment (" + newAdditionalAssignment + ")");
            assignmentObjects.add(newAdditionalAssignment);
          } else {
            // defer add operation
            Tracer.debug(" - assignment to be added last: " + newAdditionalAssignment);
            if (toModuleInputDataStreamAssign != null) {
              Tracer.warn(" - assignment " + toModuleInputDataStreamAssign + " won't be evaluated; overwritten by "
                  + newAdditionalAssignment);
            }
            // Competes for the same single deferred slot as the main assignments above.
            toModuleInputDataStreamAssign = newAdditionalAssignment;
          }
        }
      }
    }
    // Replaces the factory's list with the one built here, so the deferred assignment must be
    // added after this call to land last.
    assignments.setAssignmentList(assignmentObjects);
    if (toModuleInputDataStreamAssign != null) {
      assignments.addAssignment(toModuleInputDataStreamAssign);
    }
    // The namespace map, if present, is read from this special key and applied to the whole
    // assignment set.
    I_WorkflowSystemPropertyMapping ns = systemPropertiesMap.get("is_system_namespacesMap");
    if (ns != null) {
      Map<String, String> namespaces = ns.getNamespaces();
      assignments.setNamespaces(namespaces);
    }
    return assignments;
  }
  
  /**
   * Protected, so a subclass can override where module properties come from; by default it
   * delegates to ModuleHelper.
   */
  protected IBISPropertyHandler getModuleProperties(I_WorkflowModule workflowModule) {
    return ModuleHelper.getModuleProperties(workflowModule);
  }
  
  /**
   * Draw-element counterpart of the hook above, likewise delegating to ModuleHelper.
   */
  protected IBISPropertyHandler getModuleProperties(TechnicalWorkflowDrawElementValue drawElementValue) {
    return ModuleHelper.getModuleProperties(drawElementValue);
  }
}
