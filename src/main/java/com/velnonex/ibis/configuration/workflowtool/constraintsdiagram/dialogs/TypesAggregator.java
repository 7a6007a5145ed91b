package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Singleton;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the types that are available in the current ClassDiagram
 */
public class TypesAggregator implements Singleton{

	/**
	 * Eager singleton. Every diagram shares this one map, and each update replaces its contents.
	 */
	private static TypesAggregator INSTANCE = new TypesAggregator();

	/**
	 * All known basic XSD data types (date, double, int, string, boolean, float, long, dateTime)
	 */
	public static final List<String> BASIC_TYPES = Collections.unmodifiableList(
			Arrays.asList("boolean", "date", "dateTime", "double", "float", "int", "long", "string")
	);

	/**
	 * QName of the BPM Runtime MultiLang String type.
	 */
	public static final String TYPE_QNAME_MULTILANGSTRING = "br:MultiLangString";

	/**
	 * A TypeRefInfo that indicates that the workflow name and the module id of the type are not set
	 */
	private final TypeRefInfo EMPTY_TYPE_REF_INFO = new TypeRefInfo(null, null);

	/**
	 * Maps each type name to where its class is defined. The first entry put for a name wins:
	 * basic types, then "_Base" classes, then AVAILABLE_TYPES.
	 */
	private Map<String, TypeRefInfo> availableTypes;

	/**
	 * Encapsulates the workflow name and the module id of the uml class of a type.
	 */
	public static class TypeRefInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String workflowName;
		private final String moduleId;

		/**
		 * @param workflowName workflow name (may be null)
		 * @param moduleId module id (may be null)
		 */
		public TypeRefInfo(String workflowName, String moduleId){
			this.workflowName = workflowName;
			this.moduleId = moduleId;
		}

		/**
		 * @return True if both {@link TypeRefInfo#getWorkflowName() workflow name} and {@link TypeRefInfo#getModuleId() module id} are not null
		 */
		public boolean isWorkflowAndModuleSet(){
			return workflowName != null && moduleId != null;
		}

		/**
		 * @return name of the workflow where the class is defined (may be null)
		 */
		public String getWorkflowName() {
			return workflowName;
		}

		/**
		 * @return module id of the uml class (may be null)
		 */
		public String getModuleId() {
			return moduleId;
		}
	}

	private TypesAggregator(){
		this.availableTypes = new HashMap<String, TypesAggregator.TypeRefInfo>();
	}

	/**
	 * @return the instance of this class
	 */
	public static TypesAggregator getInstance(){
		return INSTANCE;
	}

	/**
	 * Collects all types available for the given diagram (the basic types, the classes of all
	 * "_Base" diagrams on the server and the types of its 'AVAILABLE_TYPES' property)
	 *
	 * @param currentWorkflow - the current active workflow of the ConstraintsDiagramEditor
	 */
	public void update(I_Workflow currentWorkflow){
		Collection<I_Workflow> serverDiagrams = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[]{"constraintsdiagram"});
		collectAvailableTypes(serverDiagrams, currentWorkflow);
	}

	/**
	 * Collects all types from the given diagrams.
	 *
	 * @param serverDiagrams all diagrams that are stored on the server (may contain the currentDiagram)
	 * @param currentDiagram the currently open diagram in the tree
	 */
	private void collectAvailableTypes(Collection<I_Workflow> serverDiagrams, I_Workflow currentDiagram){
		// The map is cleared before the early return. A diagram with an XSD mapping therefore
		// leaves no types at all, and getAllTypes returns an empty list.
		availableTypes.clear();

		//if a currentDiagram contains a reference to an XSD Diagram, no other types can be used
		if(ConstraintsDiagramDrawSurface.workflowHasXsdMapping(currentDiagram)){
			return;
		}

		//add known basic types
		for(String basicType : BASIC_TYPES){
			// Basic types go in first, so a "_Base" class or listed type with the same name cannot
			// replace their empty ref info.
			availableTypes.put(basicType, EMPTY_TYPE_REF_INFO);
		}

		//add all types of all "_Base" diagrams
		List<I_Workflow> baseWorkflows = new ArrayList<I_Workflow>();
		for(I_Workflow workflow : serverDiagrams){
			// Case-sensitive prefix match. Any server diagram whose name begins with "_Base"
			// counts.
			if(workflow.getName().startsWith("_Base")){
				baseWorkflows.add(workflow);
			}
		}
		for(I_Workflow workflow : baseWorkflows){
			Collection<I_WorkflowModule> classModules = workflow.getModules(ModuleSelectorFactory.onlyOfType("cdClass"));
			for(I_WorkflowModule classModule : classModules){
				String workflowModuleName = classModule.getName();
				// If several "_Base" diagrams define a class with the same name, the first in
				// server collection order wins.
				if(!availableTypes.containsKey(workflowModuleName)){
					availableTypes.put(workflowModuleName, new TypeRefInfo(workflow.getName(), classModule.getId()));
				}
			}
		}

		//add all types defined in the 'AVAILABLE_TYPES' property
		IBISPropertyHandler propertyHandler = currentDiagram.getProperties();
		if(propertyHandler.containsProperty("AVAILABLE_TYPES")){
			// Only the names of the listed properties are used; they never carry a workflow or
			// module reference.
			ListProperty availableTypesListProperty = (ListProperty)propertyHandler.get("AVAILABLE_TYPES");
			IBISProperty[] availableProperties = availableTypesListProperty.getPropertyArray();
			for(IBISProperty availableProperty : availableProperties){
				String availablePropertyName = availableProperty.getName();
				if(!availableTypes.containsKey(availablePropertyName)){
					availableTypes.put(availablePropertyName, EMPTY_TYPE_REF_INFO);
				}
			}
		}
	}

	/**
	 * @return a list of all types, prefixed types first
	 */
	public List<String> getAllTypes() {
		List<String> availableTypesList = new ArrayList<String>(availableTypes.keySet());
		// Prefixed names sort before unprefixed ones, then case-insensitively. For example,
		// "string", "br:MultiLangString", "Address" and "int" become "br:MultiLangString",
		// "Address", "int", "string".
		Collections.sort(availableTypesList, new Comparator<String>() {
			@Override
			public int compare(String type1, String type2) {
				String prefix1 = XsdHelper.getPrefix(type1);
				String prefix2 = XsdHelper.getPrefix(type2);
				if(StringUtil.isSet(prefix1) != StringUtil.isSet(prefix2)){
					return StringUtil.isSet(prefix1) ? -1 : 1;
				}
				return String.CASE_INSENSITIVE_ORDER.compare(type1, type2);
			}
		});
		return availableTypesList;
	}

	/**
	 * Never returns null. An unknown name yields the empty ref info, whose
	 * isWorkflowAndModuleSet() is false.
	 */
	public TypeRefInfo getTypeRefInfo(String typeName){
		TypeRefInfo typeRefInfo = availableTypes.get(typeName);
		if(typeRefInfo == null){
			return EMPTY_TYPE_REF_INFO;
		}
		return typeRefInfo;
	}

	/**
	 * Gets all available stereotypes in the workflow tree and in the current class diagram.
	 *
	 * @param drawModel - DrawModel of the current class diagram
	 */
	public Vector<String> getAllStereotypes(DrawModel drawModel){
		// Server diagrams, local diagrams and the given model are merged into this list.
		// Duplicates are dropped by exact, case-sensitive name, so "Entity" and "entity" are both
		// kept.
		Vector<String> availableStereotypes = new Vector<String>();

		Collection<I_Workflow> serverDiagrams = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[]{"constraintsdiagram"});
		for(I_Workflow serverDiagram : serverDiagrams){
			collectAvailableStereotypes(serverDiagram, availableStereotypes);
		}

		Collection<I_Workflow> localDiagrams = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(new String[]{"constraintsdiagram"});
		for(I_Workflow localDiagram : localDiagrams){
			collectAvailableStereotypes(localDiagram, availableStereotypes);
		}

		// With a null model, only the stereotypes from the workflow trees are returned.
		if(drawModel != null){
			for(DrawElement drawElement : drawModel.getDrawElements()){
				if(drawElement instanceof ClassDrawElement){
					// Assumes every ClassDrawElement carries a ConstraintsDiagramDrawElementValue
					// holding a UMLClass.
					ConstraintsDiagramDrawElementValue constraintsDrawElementValue = (ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue();
					UMLClass umlClass = (UMLClass) constraintsDrawElementValue.getUMLElement();
					addStereotypes(umlClass, availableStereotypes);
				}
			}
		}

		Collections.sort(availableStereotypes, String.CASE_INSENSITIVE_ORDER);

		return availableStereotypes;
	}

	/**
	 * Collects the Stereotypes from a given Workflow
	 *
	 * @param diagram - a workflow
	 * @param availableStereotypes - Vector of available Stereotypes
	 */
	private static void collectAvailableStereotypes(I_Workflow diagram, Vector<String> availableStereotypes){
		if(diagram != null){
			Collection<I_WorkflowModule> classModules = diagram.getModules(ModuleSelectorFactory.onlyOfType("cdClass"));
			for(I_WorkflowModule classModule : classModules){
				UMLClass umlClass = new UMLClass(classModule);
				addStereotypes(umlClass, availableStereotypes);
			}
		}
	}

	/**
	 * Add all available Stereotypes of a given UMLClass to a given Vector of Stereotypes
	 *
	 * @param umlClass - the UMLClass
	 * @param availableStereotypes - Vector of available Stereotypes
	 */
	private static void addStereotypes(UMLClass umlClass, Vector<String> availableStereotypes){
		if(umlClass != null && umlClass.containsStereotypes()){
			for(UMLStereotype stereotype : umlClass.getStereotypes()){
				String stereotypeName = stereotype.getName();
				if(!availableStereotypes.contains(stereotypeName)){
					availableStereotypes.add(stereotypeName);
				}
			}
		}
	}

	/**
	 * Updates the list of available types with a type that used to have the name oldTypeLocalName
	 * and now has the name newTypeLocalName.
	 *
	 * @param oldTypeLocalName old name of the type
	 * @param newTypeLocalName new name of the type
	 * @param workflow the workflow in which the type is defined
	 * @param moduleId the uniqueId of the class-module that represents the type-definition
	 */
	public void updateTypeName(String oldTypeLocalName, String newTypeLocalName, I_Workflow workflow, String moduleId){
		// Both names are turned into NCName form before being used as map keys.
		String typeToAdd = newTypeLocalName != null ? XmlUtil.convertToNCName(newTypeLocalName) : null;
		String typeToRemove = oldTypeLocalName != null ? XmlUtil.convertToNCName(oldTypeLocalName) : null;

		// The old name is removed before the new one is put. Renaming to the same name therefore
		// keeps the entry, with the new ref info. A null new name only removes; a null old name
		// only adds.
		if(typeToRemove != null){
			availableTypes.remove(typeToRemove);
		}
		if(typeToAdd != null){
			TypeRefInfo typeRefInfo = EMPTY_TYPE_REF_INFO;
			// Without a workflow and a non-empty module id, the type is stored with empty ref
			// info.
			if(workflow != null && StringUtil.isSet(moduleId)){
				typeRefInfo = new TypeRefInfo(workflow.getName(), moduleId);
			}
			availableTypes.put(typeToAdd, typeRefInfo);
		}
	}
}
