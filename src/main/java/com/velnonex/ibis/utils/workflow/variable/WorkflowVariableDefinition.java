/*
 * Describes a workflow variable with input and output flags, a default value, a workflow-group
 * restriction and module-usage bookkeeping, and writes it out as a Variable XML element in either
 * dom4j or W3C DOM form. Both writers use the same layout: name, direction flags with an optional
 * DefaultValue child, type attributes chosen by the variable type's kind, comment, and, for global
 * variables, further flags and comma-joined module lists. Both writers get the default value from
 * getDefaultValueDom4JElement, and the W3C writer converts that dom4j result into its own
 * document. The nested marker classes are attached through the inherited attribute map and change
 * display and serialization; a TransientAttribute, for example, suppresses output entirely.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class WorkflowVariableDefinition extends BaseVariableDefinition {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowVariableDefinition.class);

	/**
	 * Direction flags; for an input variable the default value is also written as a DefaultValue
	 * child.
	 */
	private boolean inputVariable;
	private boolean outputVariable;
	private IBISProperty defaultValue;
	/**
	 * Written out only for global variables, together with workFlowGroupName.
	 */
	private boolean isRestrictedByWFG;
	private String workFlowGroupName;
	/**
	 * Both module sets are created lazily by their getters, so readers never see null; names are
	 * stored trimmed.
	 */
	private HashSet<String> usedInModulesNames;
	private HashSet<String> usedWithInModules;
	/**
	 * Null is replaced by the empty string on the first read through getisUsedInLocalWorkflow.
	 */
	private String isUsedInLocalWorkflow;

	public WorkflowVariableDefinition(){
	}

	public WorkflowVariableDefinition(String name, VariableType variableType, String comment) {
		super(name, variableType, comment);
	}

	/**
	 * Appends the scope name when a ScopeAttribute is attached, so name "total" in scope "Loop"
	 * gives "total (Scope: Loop)"; otherwise returns the bare name.
	 */
	public String getDisplayName() {
		if (hasAttribute(ScopeAttribute.class)) {
			ScopeAttribute scopeAttribute = getAttribute(ScopeAttribute.class);
			return getName() + " (Scope: " + scopeAttribute.getScopeName() + ")";
		}
		return getName();
	}

	public boolean isInputVariable() {
		return inputVariable;
	}
	
	public void setInputVariable(boolean inputVariable) {
		this.inputVariable = inputVariable;
	}

	public boolean isOutputVariable() {
		return outputVariable;
	}
	
	/**
	 * sets the default value for the given variable.
	 * @param defaultValue
	 */
	public void setDefaultValue(IBISProperty defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * 
	 * @return the defaultValue
	 */
	public IBISProperty getDefaultValue() {
		return this.defaultValue;
	}
	
	public void setOutputVariable(boolean outputVariable) {
		this.outputVariable = outputVariable;
	}

	public boolean isRestrictedByWFG(){
		return this.isRestrictedByWFG;
	}

	public void setRestrictedByWFG(boolean val){
		this.isRestrictedByWFG = val;
	}

	public String getWorkFlowGroupName(){
		return this.workFlowGroupName;
	}

	public void setWorkFlowGroupName(String val){
		this.workFlowGroupName = val;
	}

	/**
	 * Stores the empty string in place of null, so the returned value is never null and the W3C
	 * writer can always set it.
	 */
	public String getisUsedInLocalWorkflow() {
		if(this.isUsedInLocalWorkflow == null) {
			this.isUsedInLocalWorkflow = "";
		}
		return this.isUsedInLocalWorkflow;

	}

	public void setUsedInLocalWorkflow(String val) {
		this.isUsedInLocalWorkflow = val;

	}

	/**
	 * Returns the live set, so a caller that adds to it changes this definition directly.
	 */
	public HashSet<String> getUsedInModulesNames(){
		if(this.usedInModulesNames == null){
			this.usedInModulesNames = new HashSet<String>();
		}
		return this.usedInModulesNames;
	}

	/**
	 * Setting the set to null here and replacing it with a fresh set in the ForUser variants both
	 * make the next getter call return an empty set; sets handed out earlier keep their contents
	 * and are no longer tied to this definition.
	 */
	public void setUsedInModuleEmpty(){
		this.usedInModulesNames = null;
	}
	
	public void setUsedWithInModulesEmptyForUser(){
		this.usedWithInModules = new HashSet<String>();
	}
	public void setUsedInModuleEmptyForUser(){
		this.usedInModulesNames = new HashSet<String>();
	}

	/**
	 * Adds one trimmed name instead of replacing the set, so " a " and "a" become a single entry;
	 * a null argument throws.
	 */
	public void setUsedInModulesNames(String modulesNames){
		if(this.usedInModulesNames == null){
			this.usedInModulesNames = new HashSet<String>();
		}
		this.usedInModulesNames.add(modulesNames.trim());
	}

	public HashSet<String> getUsedWithInModules(){
		if(this.usedWithInModules == null){
			this.usedWithInModules = new HashSet<String>();
		}
		return this.usedWithInModules;
	}

	public void setUsedWithInModuleEmpty(){
		this.usedWithInModules = null;
	}

	public void setUsedWithInModules(String modulesNames){
		if(this.usedWithInModules == null){
			this.usedWithInModules = new HashSet<String>();
		}
		this.usedWithInModules.add(modulesNames.trim());
	}

	/**
	 * Builds the dom4j form, or returns null for a transient variable so that callers can skip it.
	 */
	public Element asDom4JElement() {
		if (this.hasAttribute(TransientAttribute.class)) {
			return null;
		}
		Element variableElement =  DocumentHelper.createElement("Variable");
		String sName = getName();
		// A global variable without its own name falls back to the global variable name; the cast
		// holds only when this instance is a GlobalVariableDefinition.
		if(isGlobalVariable && null == sName){
			sName = ((GlobalVariableDefinition) this).getGlobalVariableName().toString();
		}
		variableElement.addAttribute("name", sName);
		
		if (isInputVariable()) {
			variableElement.addAttribute("isInputVariable", "true");
			Element defaultValueElement = this.getDefaultValueDom4JElement();
			if (defaultValueElement != null) {
				variableElement.add(defaultValueElement);
			}
		}
		if (isOutputVariable()) {
			variableElement.addAttribute("isOutputVariable", "true");
		}
		// The written type attributes depend on the kind: a schema type writes type and possibly
		// simpleTypeBaseType, a schema element writes element, and a message writes messageType
		// plus one Part child per part.
		switch (getVariableType().getKind()) {
		
		case SchemaType:
			variableElement.addAttribute("type", XmlUtil.getQNameString(getVariableType().getTypeName()));
			if (getVariableType() instanceof SchemaType && ((SchemaType) getVariableType()).getSimpleTypeBaseType() != null) {
				variableElement.addAttribute("simpleTypeBaseType", XmlUtil.getQNameString(((SchemaType) getVariableType()).getSimpleTypeBaseType()));
			}
			break;
		case SchemaElement:
			variableElement.addAttribute("element", XmlUtil.getQNameString(getVariableType().getTypeName()));
			break;
		case Message:
			variableElement.addAttribute("messageType", XmlUtil.getQNameString(getVariableType().getTypeName()));
			if (getVariableType().getMessageParts() != null) {

				// The message-part map links each Part to the simple base type of its type; that
				// base type is written only for parts declared by type, not for parts declared by
				// element.
				for (Iterator<Part> i = getVariableType().getMessageParts().keySet().iterator(); i.hasNext();) {
					Part part = i.next();
					String partName = part.getName();
					Element partElement =  DocumentHelper.createElement("Part");
					partElement.addAttribute("name", partName);
					if (part.getTypeName() != null) {
						partElement.addAttribute("type", XmlUtil.getQNameString(part.getTypeName()));

						QName msgPartSimpleTypeBaseType = getVariableType().getMessageParts().get(part);
						if (msgPartSimpleTypeBaseType != null) {
							partElement.addAttribute("simpleTypeBaseType", XmlUtil.getQNameString(msgPartSimpleTypeBaseType));
						}
					}
					if (part.getElementName() != null) {
						partElement.addAttribute("element", XmlUtil.getQNameString(part.getElementName()));
					}
					variableElement.add(partElement);
				}
			}


		default:
			break;
		}
		// In dom4j a null comment removes the attribute instead of writing it.
		variableElement.addAttribute("comment", getComment());
		if(isGlobalVariable()){
			variableElement.addAttribute("isGlobalVariable", "true");
			if(isFixedValue()){
				variableElement.addAttribute("isFixedValue", "true");
				// A fixed global value is written through the same DefaultValue child builder that
				// an input default uses.
				Element constantValueElement = this.getDefaultValueDom4JElement();
				if (constantValueElement != null) {
					constantValueElement.setName("DefaultValue");
					variableElement.add(constantValueElement);
				}
			}
			if(isRestrictedByWFG()){
				variableElement.addAttribute("isRestrictedByWFG", "true");
				variableElement.addAttribute("workFlowGroupName", getWorkFlowGroupName());
			}

			// Joins names by putting a comma before each one and then cutting the first character,
			// so {"a","b"} gives ",a,b" and then "a,b"; the order follows HashSet iteration and is
			// not fixed.
			String moduleNames = "";
			for (String workflowName : getUsedInModulesNames()) {
				moduleNames = moduleNames.concat("," + workflowName);
			}
			if (StringUtil.isSet(moduleNames)) {
				moduleNames = moduleNames.substring(1);
				variableElement.addAttribute("usedInModuleNames", moduleNames);
			}

			String usedWithInModuleNames = "";
			if(getUsedWithInModules() != null) {
				for (String moduleWithNames : getUsedWithInModules()) {
					usedWithInModuleNames = usedWithInModuleNames.concat("," + moduleWithNames);
				}
			}

			if (StringUtil.isSet(usedWithInModuleNames)) {
				usedWithInModuleNames = usedWithInModuleNames.substring(1);
				variableElement.addAttribute("usedWithInModule", usedWithInModuleNames);
			}

			String isUsedInLocalWorkflow = String.valueOf(this.getisUsedInLocalWorkflow());
			if (StringUtil.isSet(isUsedInLocalWorkflow)) {
				variableElement.addAttribute("isUsedInLocalWorkflow", isUsedInLocalWorkflow);

			}
		}

		return variableElement;
	}

	/**
	 * Mirrors asDom4JElement for a W3C Document and creates every node in the given document so it
	 * can be appended; unlike the dom4j writer, it takes the name from getName alone.
	 */
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		if (this.hasAttribute(TransientAttribute.class)) {
			return null;
		}
		org.w3c.dom.Element variableElement =  document.createElement("Variable");
		variableElement.setAttribute("name", getName());
		if (isInputVariable()) {
			variableElement.setAttribute("isInputVariable", "true");
			Element defaultValueDom4JElement= this.getDefaultValueDom4JElement();
			if (defaultValueDom4JElement != null) {
				// The dom4j default value is converted into a node owned by document, because W3C
				// DOM accepts only children created by the same document.
				variableElement.appendChild(XmlW3CUtil.toW3CNode(defaultValueDom4JElement, true, document));
			}
		}
		if (isOutputVariable()) {
			variableElement.setAttribute("isOutputVariable", "true");
		}
		switch (getVariableType().getKind()) {
		case SchemaType:
			variableElement.setAttribute("type", XmlUtil.getQNameString(getVariableType().getTypeName()));
			if (getVariableType() instanceof SchemaType && ((SchemaType) getVariableType()).getSimpleTypeBaseType() != null) {
			    variableElement.setAttribute("simpleTypeBaseType", XmlUtil.getQNameString(((SchemaType) getVariableType()).getSimpleTypeBaseType()));
			}
			break;
		case SchemaElement:
			variableElement.setAttribute("element", XmlUtil.getQNameString(getVariableType().getTypeName()));
			break;
		case Message:
			variableElement.setAttribute("messageType", XmlUtil.getQNameString(getVariableType().getTypeName()));
			if (getVariableType().getMessageParts() != null) {

				for (Iterator<Part> i = getVariableType().getMessageParts().keySet().iterator(); i.hasNext();) {
				    Part part = i.next();
				    String partName = part.getName();
				    org.w3c.dom.Element partElement = document.createElement("Part");
				    partElement.setAttribute("name", partName);
				    if (part.getTypeName() != null) {
				    	partElement.setAttribute("type", XmlUtil.getQNameString(part.getTypeName()));

				    	QName msgPartSimpleTypeBaseType = getVariableType().getMessageParts().get(part);
				    	if (msgPartSimpleTypeBaseType != null) {
						    partElement.setAttribute("simpleTypeBaseType", XmlUtil.getQNameString(msgPartSimpleTypeBaseType));
				    	}
				    }
				    if (part.getElementName() != null) {
				    	partElement.setAttribute("element", XmlUtil.getQNameString(part.getElementName()));
				    }
				    variableElement.appendChild(partElement);
				}
			}
			break;
		default:
			break;
		}
		variableElement.setAttribute("comment", getComment());
		if(isGlobalVariable()){
			variableElement.setAttribute("isGlobalVariable", "true");
			if(isFixedValue()){
				variableElement.setAttribute("isFixedValue", "true");
				Element defaultValueDom4JElement= this.getDefaultValueDom4JElement();
				if (defaultValueDom4JElement != null) {
					variableElement.appendChild(XmlW3CUtil.toW3CNode(defaultValueDom4JElement, true, document));
				}
			}
			if(isRestrictedByWFG()){
				variableElement.setAttribute("isRestrictedByWFG", "true");
				variableElement.setAttribute("workFlowGroupName", getWorkFlowGroupName());
			}

			String moduleNames = "";
			for (String moduleName : getUsedInModulesNames()) {
				moduleNames = moduleNames.concat("," + moduleName);
			}
			if (StringUtil.isSet(moduleNames)) {
				moduleNames = moduleNames.substring(1);
				variableElement.setAttribute("usedInModuleNames", moduleNames);
			}

			String usedWithInModules = "";
			for (String moduleName : getUsedWithInModules()) {
				usedWithInModules = usedWithInModules.concat("," + moduleName);
			}
			if (StringUtil.isSet(usedWithInModules)) {
				usedWithInModules = usedWithInModules.substring(1);
				variableElement.setAttribute("usedWithInModule", usedWithInModules);
			}

			// Always set, and set to the empty string when never assigned.
			String isUsedInLocalWorkflow =this.getisUsedInLocalWorkflow();
			variableElement.setAttribute("isUsedInLocalWorkflow", isUsedInLocalWorkflow);

		}

		return variableElement;
	}

	
	/**
	 * Returns null when there is no default value or when PropertyHelper cannot convert it, and
	 * the latter case is only traced at debug level. The converted element is renamed
	 * DefaultValue, and passing null to addAttribute removes the name, type and comment
	 * attributes, leaving just the value content.
	 */
	private Element getDefaultValueDom4JElement(){
		if (this.getDefaultValue() == null) {
			return null;
		}
		Element valueElement = PropertyHelper.toElement(getDefaultValue());
		if (valueElement != null) {
			valueElement.setName("DefaultValue");
			valueElement.addAttribute("name", null);
			valueElement.addAttribute("type", null);
			valueElement.addAttribute("comment", null);
		} else {
			Tracer.debug("Could not serialize valueProperty " + this.getDefaultValue());
		}
		return valueElement;
	}

	
	/**
	 * creates a copy of the variable definition
	 */
	public WorkflowVariableDefinition copy () {
		// The type and the default value are copied through their own copy methods.
		WorkflowVariableDefinition copy = new WorkflowVariableDefinition(getName(), getVariableType().copy(), getComment());
		copy.setInputVariable(isInputVariable());
		copy.setOutputVariable(isOutputVariable());
		if (getDefaultValue() != null) {
			copy.setDefaultValue(getDefaultValue().copy());
		}

		copy.setGlobalVariable(isGlobalVariable());
		copy.setFixedValue(isFixedValue());
		copy.setRestrictedByWFG(isRestrictedByWFG());
		copy.setWorkFlowGroupName(getWorkFlowGroupName());
		// Each name is handed to setUsedInModulesNames as its own entry. An empty set leaves the
		// copy's set empty.
		for ( String variable : getUsedInModulesNames()) {
			copy.setUsedInModulesNames(variable);
		}

		// putAll shares the attribute objects between both definitions, so a usage mode changed on
		// a ModuleVariableAttribute shows on the original and on the copy alike.
		copy.attributes.putAll(this.attributes);

		return copy;

	}
	
	/**
	 * Stateless marker with one shared instance; readResolve returns that instance after
	 * deserialization, so only a single object exists per marker class.
	 */
	public static class SystemVariableAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		private static final SystemVariableAttribute INSTANCE = new SystemVariableAttribute();

		public static SystemVariableAttribute getInstance() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "SystemVariable";
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	/**
	 * Same single-instance scheme as SystemVariableAttribute, including readResolve.
	 */
	public static class GlobalVariableAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		private static final GlobalVariableAttribute INSTANCE = new GlobalVariableAttribute();

		public static GlobalVariableAttribute getInstance() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "GlobalVariable";
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	/**
	 * Same single-instance scheme as SystemVariableAttribute, including readResolve.
	 */
	public static class WorkflowVariableAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		private static final WorkflowVariableAttribute INSTANCE = new WorkflowVariableAttribute();

		public static WorkflowVariableAttribute getInstance() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "WorkflowVariable";
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	
	/**
	 * Carries the scope a variable belongs to; getDisplayName shows scopeName, and scopeId is kept
	 * alongside it.
	 */
	public static class ScopeAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;
		
		private final String scopeName;
		private final String scopeId;

		public ScopeAttribute(String scopeName, String scopeId) {
			this.scopeName = scopeName;
			this.scopeId = scopeId;
		}

		public String getScopeName() {
			return scopeName;
		}
		
		public String getScopeId() {
			return scopeId;
		}
		
		@Override
		public String toString() {
			return "Scope '" + scopeName + "'";
		}
	}

	/**
	 * Records either one plugin name or a set of candidate plugin names, each constructor setting
	 * only one of them, plus a changeable usage mode.
	 */
	public static class ModuleVariableAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		public enum UsageMode {
			READ,
			WRITE,
			READ_WRITE,
			UNDEFINED
		}

		private String pluginName;

		private Set<String> possiblePluginNames;

		/**
		 * UNDEFINED by default, and left out of toString while it stays so.
		 */
		private UsageMode usageMode = UsageMode.UNDEFINED;

		public ModuleVariableAttribute(String pluginName) {
			this.pluginName = pluginName;
		}

		public ModuleVariableAttribute(Set<String> possiblePluginNames) {
			this.possiblePluginNames = possiblePluginNames;
		}

		/**
		 * With only a plugin name, builds and keeps a one-element set on the first call; with
		 * neither value, returns an immutable empty set each time. Otherwise the stored set itself
		 * is returned.
		 */
		public Set<String> getPossiblePluginNames() {
			if (possiblePluginNames == null) {
				if (pluginName == null) {
					return Collections.emptySet();
				}
				else {
					possiblePluginNames = new HashSet<String>(1);
					possiblePluginNames.add(pluginName);
				}
			}
			return possiblePluginNames;
		}

		public void setUsageMode(UsageMode usageMode) {
			this.usageMode = usageMode;
		}

		public UsageMode getUsageMode() {
			return usageMode;
		}

		@Override
		public String toString() {
			// Produces text such as "ModuleVariable (plugin 'x', usageMode READ)", or lists the
			// candidate names when no single plugin name is set.
			StringBuilder builder = new StringBuilder("ModuleVariable (");
			if (pluginName != null) {
				builder.append("plugin '")
						.append(pluginName)
						.append("'");
			}
			else {
				builder.append("possible plugins ")
						.append(Arrays.toString(possiblePluginNames.toArray()));
			}
			if (usageMode != UsageMode.UNDEFINED) {
				builder.append(", usageMode ")
						.append(usageMode);
			}
			return builder.toString();
		}
	}

	/**
	 * Marks a variable for which both XML writers return null; single-instance like
	 * SystemVariableAttribute.
	 */
	public static class TransientAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		private static final TransientAttribute INSTANCE = new TransientAttribute();

		public static TransientAttribute getInstance() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "transient";
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	/**
	 * Same single-instance scheme as SystemVariableAttribute, including readResolve.
	 */
	public static class UndefinedAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		private static final UndefinedAttribute INSTANCE = new UndefinedAttribute();

		public static UndefinedAttribute getInstance() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "undefined";
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	/**
	 * Same single-instance scheme as SystemVariableAttribute, including readResolve.
	 */
	public static class NewAttribute implements VariableDefinitionAttribute {

		private static final long serialVersionUID = 1L;

		private static final NewAttribute INSTANCE = new NewAttribute();

		public static NewAttribute getInstance() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "new";
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
}
