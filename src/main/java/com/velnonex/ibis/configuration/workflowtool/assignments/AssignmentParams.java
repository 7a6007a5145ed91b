/*
 * Holds the state an assignment editor works with: the assignments, module properties, variable
 * definitions, plugin/module names and ID, plus transient links to the workflow, its schemas, the
 * draw surface and test results. Most getters replace a null field with a default on first read,
 * either a new instance, an empty string or the shared empty variable definitions. The validation
 * schema is compiled on first request from getAllSchemas, which is itself cached from the workflow
 * and local mode. copy duplicates the serializable state and then hands the transient references
 * to the copy.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemasImpl;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Schema;

public class AssignmentParams implements Serializable {
   private static final long serialVersionUID = 1L;

   protected I_Assignments assignments;
   protected IBISPropertyHandler moduleProperties;
   protected VariableDefinitions variables;
   protected String pluginName;
   protected String moduleName;
   private String moduleID;
   /**
    * Passed to SchemaHelper when the schema list is first built, so changing it after
    * getAllSchemas has cached a list has no effect on that list.
    */
   private boolean localMode = false;

   private WFCMappingParams wfcMappingParams;

   /**
    * Transient fields are left out of serialization; copy sets them on the new object explicitly
    * instead.
    */
   protected transient Schema validationSchema;
   protected transient List<SchemaWrapper> allSchemas;
   protected transient I_Workflow workflow;
   protected transient DrawPanelTechnicalWorkflowBase drawSurface;
   private transient TestResultEntries testResultEntries;

   public I_Assignments getAssignments() {
      if (assignments == null) {
         assignments = AssignmentsFactory.newInstance();
      }
      return assignments;
   }

   public void setAssignments(I_Assignments assignments) {
      this.assignments = assignments;
   }

   public Map<String, String> getNamespaces() {
      return getAssignments().getNamespaces();
   }

   public IBISPropertyHandler getModuleProperties() {
      if (moduleProperties == null) {
         moduleProperties = new IBISPropertyHandler();
      }
      return moduleProperties;
   }

   public void setModuleProperties(IBISPropertyHandler moduleProperties) {
      this.moduleProperties = moduleProperties;
   }

   public VariableDefinitions getVariables() {
      if (variables == null) {
         // Falls back to the shared EMPTY_INSTANCE rather than a fresh object, so every params
         // object without variables returns the same instance.
         variables = VariableDefinitions.EMPTY_INSTANCE;
      }
      return variables;
   }

   public void setVariables(VariableDefinitions variables) {
      this.variables = variables;
   }

   public void setModuleName(String moduleName) {
      this.moduleName = moduleName;
   }

   public String getModuleName() {
      if (moduleName == null) {
         moduleName = "";
      }
      return moduleName;
   }

   public void setModuleID(String moduleID) {
      this.moduleID = moduleID;
   }

   public String getModuleID() {
      if (moduleID == null) {
         moduleID = "";
      }
      return moduleID;
   }

   public String getPluginName() {
      if (pluginName == null) {
         pluginName = "";
      }
      return pluginName;
   }

   public void setPluginName(String pluginName) {
      this.pluginName = pluginName;
   }

   public I_Workflow getWorkflow() {
      return workflow;
   }

   public void setWorkflow(I_Workflow workflow) {
      this.workflow = workflow;
   }

   /**
    * returns the workflow schemas (null safe)
    * @return the workflow schemas, never null
    */
   public WorkflowSchemas getWorkflowSchemas() {
      // Without a workflow a new empty schemas object is returned on every call; nothing is cached
      // here.
      if (workflow == null) {
         return new WorkflowSchemasImpl();
      }
      return workflow.getSchemas();
   }

   public List<SchemaWrapper> getAllSchemas() {
      // Built once and kept; a later setWorkflow or setLocalMode does not rebuild it.
      if (allSchemas == null) {
         allSchemas = SchemaHelper.getAllSchemas(getWorkflow(), isLocalMode());
      }
      return allSchemas;
   }

   /**
    * Private, and used only by copy to share the cached list with the new object.
    */
   private void setAllSchemas(List<SchemaWrapper> allSchemas) {
      this.allSchemas = allSchemas;
   }

   public Schema getValidationSchema() throws VelnonexException {
      if (validationSchema == null) {
         // If compilation throws, the exception propagates and the field stays null, so the next
         // call tries again.
         validationSchema = SchemaHelper.getCompiledSchema(workflow, getAllSchemas()).getSchema();
      }
      return validationSchema;
   }

   private void setValidationSchema(Schema validationSchema) {
      this.validationSchema = validationSchema;
   }

   public void setLocalMode(boolean localMode) {
      this.localMode = localMode;
   }

   public boolean isLocalMode() {
      return localMode;
   }

   public DrawPanelTechnicalWorkflowBase getDrawSurface() {
      return drawSurface;
   }

   public void setDrawSurface(DrawPanelTechnicalWorkflowBase drawSurface) {
      this.drawSurface = drawSurface;
   }

   public void setTestResultEntries(TestResultEntries testResultEntries) {
      this.testResultEntries = testResultEntries;
   }

   public TestResultEntries getTestResultEntries() {
      return testResultEntries;
   }

   public WFCMappingParams getWfcMappingParams() {
      return wfcMappingParams;
   }

   public void setWfcMappingParams(WFCMappingParams wfcMappingParams) {
      this.wfcMappingParams = wfcMappingParams;
   }

   //=== CLONE
   public AssignmentParams copy() {
      // DeepCopy.copy duplicates the object; the following setters then give the copy the same
      // workflow, schemas, draw surface and test results instances as this object.
      AssignmentParams newObject = DeepCopy.copy(this);

      newObject.setValidationSchema(validationSchema);
      newObject.setAllSchemas(allSchemas);
      newObject.setWorkflow(workflow);
      newObject.setDrawSurface(drawSurface);
      newObject.setTestResultEntries(testResultEntries);

      return newObject;
   }

   /**
    * Callbacks for edits to the variables, the namespaces or a single assignment identified by its
    * index.
    */
   public interface AssignmentParamsChangedListener {
      public void variablesChanged();

      public void namespacesChanged();

      public void assignmentChanged(int assignmentIndex);
   }

   /**
    * Implements every callback as a no-op, so a subclass overrides only the events it needs.
    */
   public static class AssignmentParamsChangedAdapter implements AssignmentParamsChangedListener {

      @Override
      public void assignmentChanged(int assignmentIndex) {
      }

      @Override
      public void namespacesChanged() {
      }

      @Override
      public void variablesChanged() {
      }
   }
}
