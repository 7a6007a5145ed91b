/*
 * Holds one mapping from a source module to a target module, read from and written back as a dom4j
 * "mapping" element. The element constructor fills the IDs, the hidden flag, the assignments and
 * the variable definitions from the XML. The ID constructor starts from the two IDs alone. Module
 * names never come from or go to the XML and must be set separately. asXML writes only the
 * variable definitions that the assignments reference, so unused definitions are dropped on a read
 * and write round trip.
 */
package com.velnonex.ibis.configuration.repository.content.views.generationpattern.model;

import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BPDPatternMapping {
   
   private static final String ATTRIBUTE_NAME_FROMID = "from";
   private static final String ATTRIBUTE_NAME_TOID = "to";
   private static final String ATTRIBUTE_NAME_HIDDEN = "hidden";

   private static final String ELEMENT_NAME_ASSIGNMENTS = "Assignments";
   private static final String ELEMENT_NAME_VARIABLES = "Variables";
   private static final String ELEMENT_NAME_MAPPING = "mapping";
   
   private String fFromModuleId;

   private String fFromModuleName;
   
   private String fToModuleId;
   
   private String fToModuleName;
   
   /**
    * Default empty assignments, kept when the parsed element has no Assignments child.
    */
   private I_Assignments fAssignments = AssignmentsFactory.newInstance();
   
   /**
    * Default empty definitions, likewise kept when no Variables child is present.
    */
   private VariableDefinitions fVariableDefinitions = new WorkflowVariableDefinitions();
   
   // True if this mapping is marked as hidden.
   private boolean fIsHidden;
   
   public BPDPatternMapping(Element mappingElement) {
      super();
      
      // Every field starts at an empty value, so a null element leaves empty IDs and names rather
      // than null.
      fFromModuleId = "";
      fToModuleId = "";
      fFromModuleName = "";
      fToModuleName = "";
      fIsHidden = false;
      parseMappingElement(mappingElement);
   }

   public BPDPatternMapping(String fromModuleID, String toModuleID) {
      super();
      
      fFromModuleId = "";
      fToModuleId = "";
      fFromModuleName = "";
      fToModuleName = "";
      fIsHidden = false;
      setFromModuleID(fromModuleID);
      setToModuleID(toModuleID);
   }
   
   public Element asXML(){
      final Element mappingElement = DocumentHelper.createElement(ELEMENT_NAME_MAPPING);
      mappingElement.addAttribute(ATTRIBUTE_NAME_FROMID, getFromModuleId());
      mappingElement.addAttribute(ATTRIBUTE_NAME_TOID, getToModuleID());
      // The hidden attribute is written only when true, and an absent attribute parses back as
      // false, so the round trip keeps the flag.
      if (isHidden()) {
         mappingElement.addAttribute(ATTRIBUTE_NAME_HIDDEN, String.valueOf(isHidden()));
      }
      final VariableDefinitions usedVariableDefinitions = getUsedVariableDefinitions();
      // An empty Variables element is left out, whereas the Assignments element is always written,
      // even when it holds no assignments.
      if (!usedVariableDefinitions.isEmpty()) {
         mappingElement.add(usedVariableDefinitions.asDom4JElement());
      }
      mappingElement.add(getAssignments().asDom4JElement());
      return mappingElement;
   }
   
   public I_Assignments getAssignments(){
      return fAssignments;
   }
   
   public VariableDefinitions getVariableDefinitions(){
      return fVariableDefinitions;
   }
   
   public VariableDefinitions getUsedVariableDefinitions(){
      // Filters the stored definitions by name against the names the assignments use. With
      // definitions a, b and c and assignments using a and c, the result holds a and c. A new
      // collection is returned, so adding or removing entries in it does not change the stored
      // collection.
      Set<String> usedVariableNames = fAssignments.getUsedVariableNames();
      VariableDefinitions usedVarDefs = new WorkflowVariableDefinitions();
      for (VariableDefinition varDef : fVariableDefinitions.getVariableDefinitionsList()) {
         if (usedVariableNames.contains(varDef.getName())) {
            usedVarDefs.put(varDef);
         }
      }
      return usedVarDefs;
   }

   public String getFromModuleId() {
      return fFromModuleId;
   }

   public String getFromModuleName() {
      return fFromModuleName;
   }

   public String getToModuleID() {
      return fToModuleId;
   }

   public String getToModuleName() {
      return fToModuleName;
   }
   
   public boolean isHidden() {
      return fIsHidden;
   }

   private void parseMappingElement(Element mappingElement){
      if(mappingElement == null){
         return;
      }
      
      // Missing from or to attributes become empty strings rather than null.
      setFromModuleID(mappingElement.attributeValue(ATTRIBUTE_NAME_FROMID, ""));
      setToModuleID(mappingElement.attributeValue(ATTRIBUTE_NAME_TOID, ""));
      setAssignments(mappingElement.element(ELEMENT_NAME_ASSIGNMENTS));
      setVariableDefinitions(mappingElement.element(ELEMENT_NAME_VARIABLES));
      // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
      // misspelled value means not hidden.
      setHidden(Boolean.parseBoolean(mappingElement.attributeValue(ATTRIBUTE_NAME_HIDDEN, "false")));
   }


    private void setAssignments(Element assignmentsElement){
       // A missing child element leaves the current assignments unchanged, which after
       // construction are the default empty instance.
       if(assignmentsElement == null){
          return;
       }
       setAssignments(AssignmentsFactory.newInstance(assignmentsElement));
    }
    
    public void setAssignments(I_Assignments assignments){
       fAssignments = assignments;
    }
    
   private void setVariableDefinitions(Element variableDefinitionsElement) {
      if (variableDefinitionsElement == null) {
         return;
      }
      setVariableDefinitions(WorkflowVariableDefinitionsFactory.newInstance(
               variableDefinitionsElement, false));
   }
   
   public void setVariableDefinitions(VariableDefinitions fVariableDefinitions) {
      this.fVariableDefinitions = fVariableDefinitions;
   }

   
   public void setFromModuleID(String id) {
      fFromModuleId = id;
   }

   public void setFromModuleName(String moduleName) {
      fFromModuleName = moduleName;
   }

   public void setHidden(boolean isHidden) {
      fIsHidden = isHidden;
   }

   public void setToModuleID(String id) {
      fToModuleId = id;
   }

   public void setToModuleName(String moduleName) {
      fToModuleName = moduleName;
   }
}
