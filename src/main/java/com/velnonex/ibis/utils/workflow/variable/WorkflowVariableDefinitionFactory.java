/*
 * Builds WorkflowVariableDefinition objects from several sources: a dom4j or W3C DOM variable
 * element, an IBISProperty, one part of a message variable, or just a name for module, system,
 * global and workflow variables. The two element readers choose the variable kind from whichever
 * of type, messageType or element is set first. They resolve the prefixed names against a
 * namespace map, rename XSD-namespace prefixes to "xs" through changeDefaultXSDPrefix, build a
 * VariableType, and then copy the flag and module-list attributes onto the new definition. Default
 * values pass through readDefaultValue, which turns a copy of the DefaultValue element into a
 * Property element that the property factory can read. The name-only factories type the variable
 * as xsd string, or as xsd long for ISCurrentTime, and tag it with marker attributes.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.schema.SystemSchemas;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.GlobalVariableAttribute;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.ModuleVariableAttribute;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.ModuleVariableAttribute.UsageMode;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.SystemVariableAttribute;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.TransientAttribute;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition.WorkflowVariableAttribute;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType.Kind;
import com.velnonex.ibis.utils.workflow.variable.type.VariableTypeBaseImpl;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Part;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.dom4j.Element;
import org.w3c.dom.NodeList;

/**
 * factory class for constructing WorkflowVariableDefinition instances
 * from a variety of sources
 *
 */
public class WorkflowVariableDefinitionFactory {

	/**
	 * Shared logger for errors that are reported without throwing, such as a variable element with
	 * no type information or a default value that cannot be parsed.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(WorkflowVariableDefinitionFactory.class);
	/**
	 * Only variable name that the three name-only factories type as xsd long instead of xsd
	 * string.
	 */
	private static String ISCurrentTime = "ISCurrentTime";

	public static WorkflowVariableDefinition newInstance(Element varElement, Map<String,String> variableNamespaces){
		QName typeName = null;
		Kind kind = null;
		QName simpleTypeBaseType = null;
		LinkedHashMap<Part,QName> messageParts = null;

		Map<String,String> namespacesMap = variableNamespaces;
		// An empty caller map is treated like null, so the namespaces declared on the variable
		// element itself are used instead.
		if (namespacesMap == null || namespacesMap.isEmpty()){
			namespacesMap = XmlUtil.getNamespaces(varElement);
		}

		// The order of precedence is type, then messageType, then element; when several are set,
		// only the first one found decides the kind.
		if (StringUtil.isSet(varElement.attributeValue("type"))){
			//SchemaType
		    if ("true".equalsIgnoreCase(varElement.attributeValue("isGlobalVariable"))){
                // Global variables resolve their type through getQNameGlobalVariable, which does
                // not receive namespacesMap; the W3C variant below has no such branch.
                typeName = XmlUtil.getQNameGlobalVariable(varElement.attributeValue("type"));
            }else{
                typeName = XmlUtil.getQName(varElement.attributeValue("type"), namespacesMap);
            }
			kind = Kind.SchemaType;
			// A simple-type base type is read only for the SchemaType kind and stays null for the
			// other kinds.
			if (StringUtil.isSet(varElement.attributeValue("simpleTypeBaseType"))){
				simpleTypeBaseType = XmlUtil.getQName(varElement.attributeValue("simpleTypeBaseType"), namespacesMap);
			}
		}
		else if (StringUtil.isSet(varElement.attributeValue("messageType"))){
			//Message
			typeName = XmlUtil.getQName(varElement.attributeValue("messageType"), namespacesMap);
			kind = Kind.Message;
			// The LinkedHashMap keeps the parts in document order; each value is that part's
			// simple-type base type, or null.
			messageParts = new LinkedHashMap<Part,QName>();
			// dom4j elements(name) returns only direct children named Part, not deeper
			// descendants.
			List<Element> parts = varElement.elements("Part");
			for (Element partElement : parts){
				QName partTypeName = null;
				QName partSimpleTypeBaseType = null;
				if (partElement.attributeValue("type") != null){
					partTypeName = XmlUtil.getQName(partElement.attributeValue("type"), namespacesMap);
					if (partElement.attributeValue("simpleTypeBaseType")!= null){
						partSimpleTypeBaseType = XmlUtil.getQName(partElement.attributeValue("simpleTypeBaseType"), namespacesMap);
					}
				}
				QName partElementTypeName = null;
				if (partElement.attributeValue("element") != null){
					partElementTypeName = XmlUtil.getQName(partElement.attributeValue("element"),namespacesMap);
				}
				// Either QName may be null; a part normally carries a type or an element
				// reference.
				Part part = new PartImpl(partElement.attributeValue("name"), partTypeName, partElementTypeName);
				messageParts.put(part, partSimpleTypeBaseType);
			}
		}
		else if (StringUtil.isSet(varElement.attributeValue("element"))){
			//Element
			typeName = XmlUtil.getQName(varElement.attributeValue("element"), namespacesMap);
			kind = Kind.SchemaElement;
		}

		// Callers must handle a null return here, which is logged rather than thrown.
		if (typeName == null || kind == null){
			Tracer.error("Variable '" + varElement.attributeValue("name") + "' has neither type, messageType or element attributes set");
			return null;
		}

		// Only the prefix can change here, and QName equality ignores prefixes, so lookups by this
		// name are unaffected; see changeDefaultXSDPrefix for an example.
		typeName = changeDefaultXSDPrefix(typeName, namespacesMap);

		// The last argument is null because this variable is not itself a message part.
		VariableType varType = VariableTypeBaseImpl.newInstance(
				typeName,
				kind,
				simpleTypeBaseType,
				messageParts,
                null);

		WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(varElement.attributeValue("name"), varType, varElement.attributeValue("comment"));

		// Flag attributes are compared case-insensitively, so "TRUE" counts; isRestrictedByWFG
		// below uses exact equals and accepts only lowercase "true".
		if ("true".equalsIgnoreCase(varElement.attributeValue("isGlobalVariable"))){
		    varDef.setGlobalVariable(true);
		}

		if ("true".equalsIgnoreCase(varElement.attributeValue("isFixedValue"))){
			varDef.setFixedValue(true);
			// element() gives the first DefaultValue child or null, and readDefaultValue returns
			// null in that case, which clears any default value.
			Element constantValueElement = varElement.element("DefaultValue");
			varDef.setDefaultValue(readDefaultValue(constantValueElement, varDef.getName(), varType));
		}

		// If both isFixedValue and isInputVariable are set, the same DefaultValue is read twice
		// and this second result replaces the first.
		if ("true".equalsIgnoreCase(varElement.attributeValue("isInputVariable"))){
			varDef.setInputVariable(true);
			Element defaultValueElement = varElement.element("DefaultValue");
			varDef.setDefaultValue(readDefaultValue(defaultValueElement, varDef.getName(), varType));
		}

		if ("true".equalsIgnoreCase(varElement.attributeValue("isOutputVariable"))){
			varDef.setOutputVariable(true);
		}
		if ("true".equals(varElement.attributeValue("isRestrictedByWFG"))){
		    varDef.setRestrictedByWFG(true);
		    // An existing workflow group name on the definition is kept; the attribute is used
		    // only when none is set.
		    if(StringUtil.isNotSet(varDef.getWorkFlowGroupName())){
		        varDef.setWorkFlowGroupName(varElement.attributeValue("workFlowGroupName"));
		    }
		}
		String moduleNames = varElement.attributeValue("usedInModuleNames");
		if(StringUtil.isSet(moduleNames)){
		    // The list is split on commas without trimming, so "a, b" passes "a" and " b" to the
		    // setter, one call per piece in order.
		    String[] splitNames = moduleNames.split(",");
            for (String moduleName : splitNames) {
                varDef.setUsedInModulesNames(moduleName);
            }
		}

		String usedWithInmodule = varElement.attributeValue("usedWithInModule");
        if(StringUtil.isSet(usedWithInmodule)){
            String[] splitNames = usedWithInmodule.split(",");
            for (String moduleName : splitNames) {
                varDef.setUsedWithInModules(moduleName);
            }
        }

        String isUsedInLocalWorkflow = varElement.attributeValue("isUsedInLocalWorkflow");
        // The literal string "null" counts as absent, and both branches assign a value, so this
        // field is always set on return.
        if(StringUtil.isSet(isUsedInLocalWorkflow) && !"null".equals(isUsedInLocalWorkflow)){
            varDef.setUsedInLocalWorkflow(isUsedInLocalWorkflow);
        }
        else{
            varDef.setUsedInLocalWorkflow("");
        }

		return varDef;
	}

	/**
	 * Returns null without a DefaultValue element; otherwise returns a property named after the
	 * variable, typed from the variable's base schema type, whose value is read from the element.
	 */
	private static IBISProperty readDefaultValue(Element defaultValueElement, String variableName, VariableType varType) {
		if (defaultValueElement == null){
			return null;
		}
		// The element is copied so that the renaming and added attributes below do not change the
		// caller's document.
		defaultValueElement = defaultValueElement.createCopy();
		String valuePropertyType = PropertyFactory.getInstance().getTypeForSchemaType(varType.getBaseType());

		IBISProperty defaultValueProperty = PropertyFactory.createProperty(valuePropertyType);
		defaultValueProperty.setName(variableName);

		try {
			// The copy is reshaped into the Property form, with type and name attributes, that
			// setValueFromElement expects.
			defaultValueElement.setName("Property");
			defaultValueElement.addAttribute("type", valuePropertyType);
			defaultValueElement.addAttribute("name", variableName);
			defaultValueProperty.setValueFromElement(defaultValueElement);
		} catch (Exception ex) {
			// The failure is logged and swallowed, and the property is still returned with its
			// name but possibly without a value.
			Tracer.error("Could not set the property value.", ex);
		}
		return defaultValueProperty;
	}

	/**
	 * creates a new WorkflowVariableDefinition instance by reading the variable specification in the given varElement.
	 *
	 * @param varElement a DOM element structurally defining a WorkflowVariable instance
	 * @param variableNamespaces may be <code>null</code>
	 *
	 * @return the constructed WorkflowVariable instance or null, if constructing was not possible
	 */
	public static WorkflowVariableDefinition newInstance(org.w3c.dom.Element varElement, Map<String,String> variableNamespaces){
		// getAttribute returns an empty string for a missing attribute, which is why isSet checks
		// are used throughout instead of null checks.
		QName typeName = null;
		Kind kind = null;
		QName simpleTypeBaseType = null;
		LinkedHashMap<Part,QName> messageParts = null;

		//handle namespaces properly
		Map<String,String> namespacesMap = variableNamespaces;
		if (namespacesMap == null || namespacesMap.isEmpty()){
			namespacesMap = XmlW3CUtil.getNamespaces(varElement);
		}

		if (StringUtil.isSet(varElement.getAttribute("type"))){
			//SchemaType
			typeName = XmlUtil.getQName(varElement.getAttribute("type"), namespacesMap);
			kind = Kind.SchemaType;
			if (StringUtil.isSet(varElement.getAttribute("simpleTypeBaseType"))){
				simpleTypeBaseType = XmlUtil.getQName(varElement.getAttribute("simpleTypeBaseType"), namespacesMap);
			}
		}
		else if (StringUtil.isSet(varElement.getAttribute("messageType"))){
			//Message
			typeName = XmlUtil.getQName(varElement.getAttribute("messageType"), namespacesMap);
			kind = Kind.Message;
			messageParts = new LinkedHashMap<Part,QName>();
			// getElementsByTagName searches all descendants in document order, not only direct
			// children as the dom4j variant does.
			NodeList partsNodeList = varElement.getElementsByTagName("Part");
			for (int j=0; j < partsNodeList.getLength(); j++){
				// The cast holds because getElementsByTagName returns only Element nodes.
				org.w3c.dom.Element partElement = (org.w3c.dom.Element) partsNodeList.item(j);
				QName partTypeName = null;
				QName partSimpleTypeBaseType = null;
				if (StringUtil.isSet(partElement.getAttribute("type"))){
					partTypeName = XmlUtil.getQName(partElement.getAttribute("type"), namespacesMap);
					if (StringUtil.isSet(partElement.getAttribute("simpleTypeBaseType"))){
						partSimpleTypeBaseType = XmlUtil.getQName(partElement.getAttribute("simpleTypeBaseType"), namespacesMap);
					}
				}
				QName partElementTypeName = null;
				if (StringUtil.isSet(partElement.getAttribute("element"))){
					partElementTypeName = XmlUtil.getQName(partElement.getAttribute("element"), namespacesMap);
				}
				// getAttribute("name") yields an empty string, not null, when the part has no
				// name.
				Part part = new PartImpl(partElement.getAttribute("name"), partTypeName, partElementTypeName);
				messageParts.put(part, partSimpleTypeBaseType);
			}
		}
		else if (StringUtil.isSet(varElement.getAttribute("element"))){
			//Element
			typeName = XmlUtil.getQName(varElement.getAttribute("element"), namespacesMap);
			kind = Kind.SchemaElement;
		}

		// The variable is rejected with a logged error when none of type, messageType or element
		// is set.
		if (typeName == null || kind == null){
			Tracer.error("Variable '" + varElement.getAttribute("name") + "' has neither type, messageType or element attributes set");
			return null;
		}

		typeName = changeDefaultXSDPrefix(typeName, namespacesMap);

		VariableType varType = VariableTypeBaseImpl.newInstance(
				typeName,
				kind,
				simpleTypeBaseType,
				messageParts,
				null);

		WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(varElement.getAttribute("name"), varType, varElement.getAttribute("comment"));

		if ("true".equalsIgnoreCase(varElement.getAttribute("isInputVariable"))){
			varDef.setInputVariable(true);
			// Only the first DefaultValue found among the descendants is used, after conversion to
			// dom4j so that readDefaultValue can handle it.
			NodeList defaultValueNodeList = varElement.getElementsByTagName("DefaultValue");
			if (defaultValueNodeList.getLength() > 0){
				Element defaultValueElement = XmlW3CUtil.convertToDOM4j(defaultValueNodeList.item(0), true);
				varDef.setDefaultValue(readDefaultValue(defaultValueElement, varDef.getName(), varType));
			}
		}

		if ("true".equalsIgnoreCase(varElement.getAttribute("isOutputVariable"))){
			varDef.setOutputVariable(true);
		}

		if ("true".equalsIgnoreCase(varElement.getAttribute("isGlobalVariable"))){
			varDef.setGlobalVariable(true);
		}
		// This block runs after the input-variable block, so when both flags are set the default
		// value read here is the one kept.
		if ("true".equalsIgnoreCase(varElement.getAttribute("isFixedValue"))){
		    varDef.setFixedValue(true);
            NodeList constantValueNodeList = varElement.getElementsByTagName("DefaultValue");
            if (constantValueNodeList != null && constantValueNodeList.getLength() > 0){
                Element defaultValueElement = XmlW3CUtil.convertToDOM4j(constantValueNodeList.item(0), true);
                varDef.setDefaultValue(readDefaultValue(defaultValueElement, varDef.getName(), varType));
            }
        }

		// Exact, case-sensitive match, unlike the other flags in this method.
		if ("true".equals(varElement.getAttribute("isRestrictedByWFG"))){
            varDef.setRestrictedByWFG(true);
            if(StringUtil.isNotSet(varDef.getWorkFlowGroupName())){
                varDef.setWorkFlowGroupName(varElement.getAttribute("workFlowGroupName"));
            }
        }
        String moduleNames = varElement.getAttribute("usedInModuleNames");
        if(StringUtil.isSet(moduleNames)){
            String[] splitNames = moduleNames.split(",");
            for (String moduleName : splitNames) {
                varDef.setUsedInModulesNames(moduleName);
            }
        }
        // The variable is reused for the usedWithInModule list, which is split and passed on piece
        // by piece in the same way.
        moduleNames = varElement.getAttribute("usedWithInModule");
        if(StringUtil.isSet(moduleNames)){
            String[] splitNames = moduleNames.split(",");
            for (String moduleName : splitNames) {
                varDef.setUsedWithInModules(moduleName);
            }
        }

        // A missing attribute comes back as an empty string and falls through to the else branch.
        String isUsedInLocalWorkflow = varElement.getAttribute("isUsedInLocalWorkflow");
        if(StringUtil.isSet(isUsedInLocalWorkflow) && !"null".equals(isUsedInLocalWorkflow)){
            varDef.setUsedInLocalWorkflow(isUsedInLocalWorkflow);
        }
        else{
            varDef.setUsedInLocalWorkflow("");
        }
		return varDef;
	}

	/*
	 * the XSD namespace may be bound to a prefix other than the usual "xs" (e.g. "xsd").
	 * such type names get the prefix "xs" - only, if "xs" is not bound or bound to the XSD namespace
	 */
	private static QName changeDefaultXSDPrefix(QName qName, Map<String,String> namespacesMap){
		// Example: "xsd:string", with xsd bound to the XSD namespace and xs unbound, becomes
		// QName(XSD namespace, "string", "xs"); if xs is bound to some other namespace, the name
		// keeps "xsd" so that "xs" is not given two meanings.
		if (! "xs".equals(qName.getPrefix())
				&& qName.getNamespaceURI().equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				&& (namespacesMap.get("xs") == null || namespacesMap.get("xs").equals(XMLConstants.W3C_XML_SCHEMA_NS_URI))){
			return new QName(qName.getNamespaceURI(), qName.getLocalPart(), "xs");
		}
		return qName;
	}

    /**
     * converts a IBIS Property into a corresponding WorkflowVariableDefinition.
     * the returned WorkflowVariableDefinition's VariableType is of Kind SchemaType.
     */
	public static WorkflowVariableDefinition newInstance(IBISProperty property) {
		// The resulting type is resolved against the system schemas, not against any namespaces of
		// the property itself.
		QName schemaType = property.getSchemaType();
		VariableType varType = new SchemaType(schemaType, SystemSchemas.getInstance().getSchemas());
		return new WorkflowVariableDefinition(property.getName(), varType, property.getComment());
	}

	/**
	 * creates a workflow variable definition which represents a variable
	 * holding the value of a messagePart of a message variable definition.
	 *
	 * @param messageVariable WorkflowVariableDefinition of Kind message
	 * @param messagePart the message part for which a variable definition should be created
	 */
    public static WorkflowVariableDefinition newMessagePartVariableDefinition(VariableDefinition messageVariable, Part messagePart, QName simpleTypeBaseType){
        // The variable name joins the message variable and the part, for example "order" and
        // "header" give "order.header".
        String name = messageVariable.getName() + "." + messagePart.getName();
        Kind kind;
        QName type;
        // An element reference wins over a type name when a part has both.
        if (messagePart.getElementName() != null){
            kind = Kind.SchemaElement;
            type = messagePart.getElementName();
        }
        else if (messagePart.getTypeName() != null){
            kind = Kind.SchemaType;
            type = messagePart.getTypeName();
        }
        else{
            // Parts with neither a type nor an element cannot be typed, so they are rejected with
            // an exception instead of a null return.
            throw new IllegalArgumentException("messagePart has no defined typeName or elementName");
        }
        // The part itself is passed as the last argument, while the message-part map stays null
        // because this variable holds a single part.
        VariableType variableType = VariableTypeBaseImpl.newInstance(
                type,
                kind,
                simpleTypeBaseType,
                null,
                messagePart);
        WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(name, variableType, messageVariable.getComment());
        // Marked transient like the system variables below.
        varDef.setAttribute(TransientAttribute.getInstance());

        return varDef;
    }

    /**
     * creates a workflow variable definition for a module 'global' variable
     * with the specified name.
     *
     * @param name the name of the global variable
     * @param pluginName the name of the plugin to which the variable is related
     * @return  a newly create WorkflowVariable with the given name
     */
    public static WorkflowVariableDefinition newModuleVariableDefinition(String name, String pluginName){
        // Defaults to the WRITE usage mode.
        return newModuleVariableDefinition(name, pluginName, UsageMode.WRITE);
    }

    /**
     * creates a workflow variable definition for a module 'global' variable
     * with the specified name.
     *
     * @param name the name of the global variable
     * @param pluginName the name of the plugin to which the variable is related
     * @return  a newly create WorkflowVariable with the given name
     */
    public static WorkflowVariableDefinition newModuleVariableDefinition(String name, String pluginName, UsageMode usageMode){
        // Defaults the type to xsd string.
        return newModuleVariableDefinition(name, pluginName, XsdConstants.QNAME_XSD_STRING, usageMode);
    }

    /**
     * creates a workflow variable definition for a module 'global' variable
     * with the specified name.
     */
    public static WorkflowVariableDefinition newModuleVariableDefinition(String name, String pluginName, QName builtInTypeName){
        return newModuleVariableDefinition(name, pluginName, builtInTypeName, UsageMode.WRITE);
    }

    /**
     * creates a workflow variable definition for a module 'global' variable
     * with the specified name.
     */
    public static WorkflowVariableDefinition newModuleVariableDefinition(String name, String pluginName, QName builtInTypeName, UsageMode usageMode){
        // The given built-in XSD type name is wrapped as a schema base type before it is handed to
        // the overload that attaches the module attribute.
        SchemaType variableType = SchemaType.newSchemaBaseType(builtInTypeName);

        return newModuleVariableDefinition(name, pluginName, variableType, usageMode);
    }

    /**
     * creates a workflow variable definition for a module 'global' variable
     * with the specified name.
     *
     * @param variableType the VariableType for this module variable definition
     */
    public static WorkflowVariableDefinition newModuleVariableDefinition(String name, String pluginName, SchemaType variableType, UsageMode usageMode){
        // Module variables have no comment; the plugin name and usage mode are kept on the
        // attached ModuleVariableAttribute.
        WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(name, variableType, null);

        ModuleVariableAttribute moduleVariableAttribute = new ModuleVariableAttribute(pluginName);
        moduleVariableAttribute.setUsageMode(usageMode);

        varDef.setAttribute(moduleVariableAttribute);
        return varDef;
    }


    /**
     * creates a variable definition for the system variable with the given name.
     * The system variables are of Kind SchemaType with the XSD type "string",
     * except ISCurrentTime, which is of XSD type "long".
     *
     * @param name the name of the variable
     *
     * @return the initialized variable definition
     *
     */
    public static WorkflowVariableDefinition newSystemVariableDefinition(String name) {
        SchemaType variableType;
        // ISCurrentTime is typed as xsd long; every other name is typed as xsd string.
        if(ISCurrentTime.equals(name)){
            variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_LONG);
        }else{
            variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_STRING);
        }

        WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(name, variableType, null);
        // Each system variable carries both the system marker and the transient marker.
        varDef.setAttribute(SystemVariableAttribute.getInstance());
        varDef.setAttribute(TransientAttribute.getInstance());
        return varDef;
    }

	/**
	 * Same typing rule as newSystemVariableDefinition, but the result is marked with the
	 * global-variable attribute instead of the system one.
	 */
	public static WorkflowVariableDefinition newGlobalVariableDefinitions(String name){
		SchemaType variableType;
        if(ISCurrentTime.equals(name)){
            variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_LONG);
        }else{
            variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_STRING);
        }

        WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(name, variableType, null);
        varDef.setAttribute(GlobalVariableAttribute.getInstance());
        varDef.setAttribute(TransientAttribute.getInstance());
        return varDef;
	}

	/**
	 * Same typing rule again, with the workflow-variable attribute and the transient marker.
	 */
	public static WorkflowVariableDefinition newWorkflowVariableDefinitions(String name){
		SchemaType variableType;
        if(ISCurrentTime.equals(name)){
            variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_LONG);
        }else{
            variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_STRING);
        }

        WorkflowVariableDefinition varDef = new WorkflowVariableDefinition(name, variableType, null);
        varDef.setAttribute(WorkflowVariableAttribute.getInstance());
        varDef.setAttribute(TransientAttribute.getInstance());
        return varDef;
	}
}
