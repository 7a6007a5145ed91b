/*
 * Holds one global workflow variable: its name, type, comment, fixed-value flag, default value and
 * input/output flags, on top of the module-usage and workflow-group data kept by the parent
 * definition. fromXMLStream parses an XML document and fills these fields from the root's element
 * children, building a VariableType from whichever of the type, messageType or element attributes
 * is set. writeToElement goes the other way and emits a GlobalVariables element that wraps one
 * Variable element, using the same attribute names the reader expects. The default value travels
 * as a DefaultValue element, renamed to Property for the property parser when read and renamed
 * back when written. populateGlobalVariableData fills this object from any other
 * WorkflowVariableDefinition.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.server.workflow.GlobalVariableName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableTypeBaseImpl;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GlobalVariableDefinition extends WorkflowVariableDefinition
	implements Serializable {

    private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer
	.getTracer(GlobalVariableDefinition.class);
    private GlobalVariableName globalVariableName;
    private VariableType globalVariableType;
    private String globalVariableComment;
    /**
     * When true, writeToElement emits isFixedValue and the default value, so a default on a
     * non-fixed variable is not written out.
     */
    private boolean hasFixedValue;
    /**
     * Backing field for the default value; both getDefaultValue and getConstantValueDom4JElement
     * read it.
     */
    private IBISProperty value;
    /**
     * Both flags are written as attributes only when true, and parsed with Boolean.parseBoolean,
     * so a missing attribute reads back as false.
     */
    private boolean inputVariable;
    private boolean outputVariable;
    
    /**
     * Leaves name and type null; writeToElement and toString dereference them, so fromXMLStream or
     * the setters must run first.
     */
    public GlobalVariableDefinition()
    {
    }

    public GlobalVariableDefinition(GlobalVariableName globalVariableName, VariableType globalVariableType, String globalVariableComment) {
	this.globalVariableName = globalVariableName;
	this.globalVariableType = globalVariableType;
	this.globalVariableComment = globalVariableComment;
    }

    public GlobalVariableName getGlobalVariableName() {
	return globalVariableName;
    }

    public void setGlobalVariableName(GlobalVariableName globalVariableName) {
	this.globalVariableName = globalVariableName;
    }

    /**
     * Returns the same field as getGlobalVariableType, so both accessors always agree.
     */
    @Override
	public VariableType getVariableType() {
		return this.globalVariableType;
	}

    public VariableType getGlobalVariableType() {
	return globalVariableType;
    }

    public void setGlobalVariableType(VariableType globalVariableType) {
	this.globalVariableType = globalVariableType;
    }

    @Override
    public boolean isInputVariable() {
        return this.inputVariable;
    }

    @Override
    public void setInputVariable(final boolean inputVariable) {
        this.inputVariable = inputVariable;
    }

    @Override
    public boolean isOutputVariable() {
        return this.outputVariable;
    }

    @Override
    public void setOutputVariable(final boolean outputVariable) {
        this.outputVariable = outputVariable;
    }
    
    public String getGlobalVariableComment() {
	return globalVariableComment;
    }

    public void setGlobalVariableComment(String globalVariableComment) {
	this.globalVariableComment = globalVariableComment;
    }

    public boolean getHasFixedValue() {
	return hasFixedValue;
    }

    public void setHasFixedValue(boolean hasFixedValue) {
	this.hasFixedValue = hasFixedValue;
    }

    @Override
	public void setDefaultValue(IBISProperty defaultValue) {
		this.value = defaultValue;
	}

    @Override
	public IBISProperty getDefaultValue() {
		return this.value;
	}

	/**
	 * Fields that are set unconditionally take the values of the last element child of the root.
	 * Module names are handed to the parent setters once per child. A SAXException while parsing
	 * becomes an IOException with the parser error as cause, and any other exception while reading
	 * fields is wrapped in the second IOException.
	 */
	public void fromXMLStream(DataInputStream inputStream) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Deserializing GlobalVariableDefinition object...");
		}
		Document gvXMLDocument = null;
		try {
			gvXMLDocument = XmlW3CUtil.getDocument(inputStream);
		} catch (SAXException e) {
			throw new IOException("Error parsing InputStream", e);
		}
		try {
	    	Element globalVariableElement = gvXMLDocument.getDocumentElement();

		    if (globalVariableElement != null) {
				NodeList gvList = globalVariableElement.getChildNodes();
				for (int i = 0; i < gvList.getLength(); i++) {
				    Node vNode = gvList.item(i);
				    if (vNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
				    }
				    Element varElement = (Element) vNode;
				    // Prefix-to-namespace bindings visible on this element, used to turn attribute
				    // values such as xs:string into QNames.
				    Map<String, String> namespacesMap = XmlW3CUtil.getNamespaces(varElement);
				    // The name is replaced only when the attribute is non-empty; otherwise any
				    // earlier name stays.
				    if (StringUtil.isSet(varElement.getAttribute("name"))) {
						setGlobalVariableName(new GlobalVariableName(varElement.getAttribute("name")));
				    }
				    QName typeName = null;
				    VariableType.Kind kind = null;
				    QName simpleTypeBaseType = null;
				    LinkedHashMap<Part, QName> messageParts = null;
				    // Only the first non-empty attribute in the order type, messageType, element
				    // is used, so an element carrying both type and element becomes a SchemaType.
				    if (StringUtil.isSet(varElement.getAttribute("type"))) {
						typeName = XmlUtil.getQName(varElement.getAttribute("type"), namespacesMap);
						kind = VariableType.Kind.SchemaType;
						if (StringUtil.isSet(varElement.getAttribute("simpleTypeBaseType"))) {
						    simpleTypeBaseType = XmlUtil.getQName(varElement.getAttribute("simpleTypeBaseType"), namespacesMap);
						}					
				    } else if (StringUtil.isSet(varElement.getAttribute("messageType"))) {
						typeName = XmlUtil.getQName(varElement.getAttribute("messageType"), namespacesMap);
						kind = VariableType.Kind.Message;
							// Insertion order is kept, so writeToElement re-emits the parts in
							// document order; each part maps to its simple-type base QName or
							// null.
							messageParts = new LinkedHashMap<Part, QName>();
						// getElementsByTagName matches Part elements at any depth below the
						// variable element, not only its direct children.
						NodeList partsNode = varElement.getElementsByTagName("Part");
						for (int j = 0; j < partsNode.getLength(); j++) {
						    Node partNode = partsNode.item(j);
						    QName partTypeName = null;
						    QName partSimpleTypeBaseType = null;						 
						    NamedNodeMap attrMap = partNode.getAttributes();
						    // optional attributes may be missing on a part
						    if (attrMap.getNamedItem("type") != null && attrMap.getNamedItem("type").getNodeValue() != null) {
						    	// The base type is read only when type is present; element is read
						    	// separately, so a part may carry either or both.
						    	partTypeName = XmlUtil.getQName(attrMap.getNamedItem("type").getNodeValue(), namespacesMap);						    
						    	if (attrMap.getNamedItem("simpleTypeBaseType") != null && attrMap.getNamedItem("simpleTypeBaseType").getNodeValue() != null) {
						    		partSimpleTypeBaseType = XmlUtil.getQName(attrMap.getNamedItem("simpleTypeBaseType").getNodeValue(), namespacesMap);						    		
						    	}
						    }						   
							QName partElementTypeName = null;
						    if (attrMap.getNamedItem("element") != null && attrMap.getNamedItem("element").getNodeValue() != null) {
								partElementTypeName = XmlUtil.getQName(attrMap.getNamedItem("element").getNodeValue(), namespacesMap);
						    }
						    // A Part without a name attribute makes getNamedItem return null here,
						    // which ends the parse with the wrapping IOException.
						    Part part = new PartImpl(attrMap.getNamedItem("name").getNodeValue(), partTypeName, partElementTypeName);
						    // PartImpl defines no equals or hashCode, so every part is its own
						    // key, even if two parts share a name.
						    messageParts.put(part, partSimpleTypeBaseType);
						}
				    } else if (StringUtil.isSet(varElement.getAttribute("element"))) {
						typeName = XmlUtil.getQName(varElement.getAttribute("element"), namespacesMap);
						kind = VariableType.Kind.SchemaElement;
				    }
				    if (typeName == null || kind == null) {
						Tracer.error("Variable '" + varElement.getAttribute("name") + "' has neither type, messageType or element attributes set");
				    }
				    // Normalises a schema-namespace type name to the xs prefix before the type is
				    // built.
				    typeName = changeDefaultXSDPrefix(typeName, namespacesMap);
				    // simpleTypeBaseType and messageParts stay null for kinds that never set them.
				    VariableType varType = VariableTypeBaseImpl.newInstance(typeName, kind, simpleTypeBaseType,  messageParts, null);
				    setGlobalVariableType(varType);
				    setGlobalVariableComment(varElement.getAttribute("comment"));
				    // parseBoolean is true only for "true" in any case; an absent attribute yields
				    // an empty string and so false.
				    setHasFixedValue(Boolean.parseBoolean(varElement.getAttribute("isFixedValue")));
				    // Only the first DefaultValue element found below the variable is used.
				    NodeList ConstantValueNodeList = varElement.getElementsByTagName("DefaultValue");
				    if (ConstantValueNodeList != null && ConstantValueNodeList.getLength() > 0) {
						org.dom4j.Element defaultValueElement = XmlW3CUtil.convertToDOM4j(ConstantValueNodeList.item(0), true);
						// createCopy gives a detached copy, so the renaming and attributes added
						// below leave the converted element unchanged.
						org.dom4j.Element defaultValueElementToUse = defaultValueElement.createCopy();
						// The property implementation is chosen from the variable type's base
						// schema type.
						String valuePropertyType = PropertyFactory.getInstance().getTypeForSchemaType(varType.getBaseType());
						IBISProperty defaultValueProperty = PropertyFactory.createProperty(valuePropertyType);
						defaultValueProperty.setName(getGlobalVariableName().toString());
						try {
						    // Reshapes the copy into a Property element with type and name, the
						    // form setValueFromElement reads. A failure is only logged, and the
						    // named property is still stored as the default value.
						    defaultValueElementToUse.setName("Property");
						    defaultValueElementToUse.addAttribute("type", valuePropertyType);
						    defaultValueElementToUse.addAttribute("name", getGlobalVariableName().toString());
						    defaultValueProperty.setValueFromElement(defaultValueElementToUse);
						} catch (Exception ex) {
						    Tracer.error("Could not set the property value.", ex);
						}
						setDefaultValue(defaultValueProperty);
				    }
				    // Either attribute spelling sets the restriction, while writeToElement writes
				    // only isRestrictedByWFG. An already set group name is kept.
				    if ("true".equalsIgnoreCase(varElement.getAttribute("isRestrictedByWFG")) || "true".equalsIgnoreCase(varElement.getAttribute("restrictedByWFG"))) {
						setRestrictedByWFG(true);
						if (StringUtil.isNotSet(getWorkFlowGroupName())) {
						    setWorkFlowGroupName(varElement.getAttribute("workFlowGroupName"));
						}
				    }
				    String moduleNames = varElement.getAttribute("usedInModuleNames");
				    if (StringUtil.isSet(moduleNames)) {
						// Splits on commas without trimming, so "a, b" passes "a" and " b" to the
						// parent setter.
						for (String module : moduleNames.split(","))
						    setUsedInModulesNames(module);
				    }
				    // The attribute name is singular, matching what writeToElement writes.
				    String usedWithInModules = varElement.getAttribute("usedWithInModule");
				    if (StringUtil.isSet(usedWithInModules))  {
						for (String module : usedWithInModules.split(",")) {
						    setUsedWithInModules(module);
						}
				    }
				    String isUsedInLocalWorkflow = varElement.getAttribute("isUsedInLocalWorkflow");
				    if (StringUtil.isSet(isUsedInLocalWorkflow)) {
						setUsedInLocalWorkflow(isUsedInLocalWorkflow);
				    }	
				    setInputVariable(Boolean.parseBoolean(varElement.getAttribute("isInputVariable")));
                    setOutputVariable(Boolean.parseBoolean(varElement.getAttribute("isOutputVariable")));
				}
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("-----CACHE----- read: GlobalVariableName=" + getGlobalVariableName());
			}
		} catch (Exception e) {
			throw new IOException("Error parsing global variable element", e);
		}
	}

    /**
     * Rewrites a QName in the XML Schema namespace to use the xs prefix, unless namespacesMap
     * binds xs to some other namespace. For example, xsd:string in that namespace with no xs
     * binding becomes xs:string; if xs is bound to urn:other, the name is returned unchanged.
     * Names in other namespaces, or already prefixed xs, come back as given. A null qName throws.
     */
    public static QName changeDefaultXSDPrefix(QName qName, Map<String, String> namespacesMap) {
    	if (!"xs".equals(qName.getPrefix()) && qName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && 
    			(namespacesMap.get("xs") == null || namespacesMap.get("xs").equals("http://www.w3.org/2001/XMLSchema"))) {
    		return new QName(qName.getNamespaceURI(), qName.getLocalPart(), "xs");
    	} 
    	return qName;	  
      
    }
    
    /**
     * Returns a new GlobalVariables element created with document but not appended to it here; it
     * holds one Variable child. The type's prefix and namespace are declared on both elements so
     * the prefixed QName strings written below resolve when read back.
     */
    public Element writeToElement(Document document) {
	Element globalVarElement = document.createElement("GlobalVariables");
	XmlW3CUtil.addNamespace(globalVarElement, getGlobalVariableType().getTypeName().getPrefix(), getGlobalVariableType().getTypeName().getNamespaceURI());

	Element varElement = XmlW3CUtil.addNewElement(globalVarElement, "Variable");

	XmlW3CUtil.addNamespace(varElement, getGlobalVariableType().getTypeName().getPrefix(), getGlobalVariableType().getTypeName().getNamespaceURI());

	varElement.setAttribute("name", getGlobalVariableName().toString());
	// Each kind writes the attribute fromXMLStream checks for it, so a round trip gives back the
	// same kind.
	switch (getGlobalVariableType().getKind()) {
	case SchemaType:
		varElement.setAttribute("type", XmlUtil.getQNameString(getGlobalVariableType().getTypeName()));
		// The base type is written only when the type object is a SchemaType that has one.
		if (getGlobalVariableType() instanceof SchemaType && ((SchemaType)getGlobalVariableType()).getSimpleTypeBaseType() != null) {
			varElement.setAttribute("simpleTypeBaseType", XmlUtil.getQNameString(((SchemaType)getGlobalVariableType()).getSimpleTypeBaseType()));
		}
		break;
	case SchemaElement:
	    varElement.setAttribute("element", XmlUtil.getQNameString(getGlobalVariableType().getTypeName()));
	    break;
	case Message:
	    varElement.setAttribute("messageType", XmlUtil.getQNameString(getGlobalVariableType().getTypeName()));

	    // Handle the message parts!
	    if (getGlobalVariableType().getMessageParts() != null) {
		// Parts appear in the map's order, each as a Part child carrying name and, when present,
		// type, base type and element.
		for (Part part : getGlobalVariableType().getMessageParts().keySet()) {
		    String partName = part.getName();
		    Element partElement = document.createElement("Part");
		    partElement.setAttribute("name", partName);
		    if (part.getTypeName() != null) {		    	
		    	partElement.setAttribute("type", XmlUtil.getQNameString(part.getTypeName()));
		    	QName msgPartSimpleTypeBaseType = getGlobalVariableType().getMessageParts().get(part);
		    	if (msgPartSimpleTypeBaseType != null) {
		    		partElement.setAttribute("simpleTypeBaseType", XmlUtil.getQNameString(msgPartSimpleTypeBaseType));
		    	}
		    }
		    if (part.getElementName() != null) {
			partElement.setAttribute("element", XmlUtil.getQNameString(part.getElementName()));
		    }
		    varElement.appendChild(partElement);
		}
	    }
	    break;
	default:
		break;
	}

	varElement.setAttribute("comment", getGlobalVariableComment());
	// Always written, although fromXMLStream does not read this attribute.
	varElement.setAttribute("isGlobalVariable", "true");
	if (getHasFixedValue()) {
	    varElement.setAttribute("isFixedValue", "true");
	    // Null when there is no default value or it could not be converted; the element is then
	    // left out.
	    org.dom4j.Element defaultValueDom4JElement = getConstantValueDom4JElement();
	    if (defaultValueDom4JElement != null) {
		varElement.appendChild(XmlW3CUtil.toW3CNode(defaultValueDom4JElement, true, document));
	    }
	}
	if (isRestrictedByWFG()) {
	    varElement.setAttribute("isRestrictedByWFG", "true");
	    varElement.setAttribute("workFlowGroupName", getWorkFlowGroupName());
	}
	// Builds ",a,b" for modules a and b, then drops the leading comma to write "a,b"; an empty
	// list writes no attribute.
	String moduleNames = "";
	for (String moduleName : getUsedInModulesNames()) {
	    moduleNames = moduleNames.concat("," + moduleName);
	}
	if (StringUtil.isSet(moduleNames)) {
	    moduleNames = moduleNames.substring(1);
	    varElement.setAttribute("usedInModuleNames", moduleNames);
	}
	String usedWithInModuleNames = "";
	// usedWithInModules is null-checked, while getUsedInModulesNames above is iterated without a
	// check.
	if (getUsedWithInModules() != null) {
	    for (String moduleWithNames : getUsedWithInModules()) {
		usedWithInModuleNames = usedWithInModuleNames.concat("," + moduleWithNames);
	    }
	}
	if (StringUtil.isSet(usedWithInModuleNames)) {
	    usedWithInModuleNames = usedWithInModuleNames.substring(1);
	    varElement.setAttribute("usedWithInModule", usedWithInModuleNames);
	}

	String isUsedInLocalWorkflow = getisUsedInLocalWorkflow();
	if (StringUtil.isSet(isUsedInLocalWorkflow)) {
	    varElement.setAttribute("isUsedInLocalWorkflow", isUsedInLocalWorkflow);
	}
	if(isInputVariable()) {
	    varElement.setAttribute("isInputVariable", "true");
	} 
	if(isOutputVariable()) {
	    varElement.setAttribute("isOutputVariable", "true");
	}
	return globalVarElement;
    }

    /**
     * Converts the default value through PropertyHelper and renames the result DefaultValue. In
     * dom4j a null attribute value removes that attribute, so name, type and comment are dropped
     * and only the value content remains. Returns null when there is no default or the conversion
     * yields nothing.
     */
    public org.dom4j.Element getConstantValueDom4JElement() {
	if (getDefaultValue() == null)
	    return null;

	org.dom4j.Element valueElement = PropertyHelper.toElement(getDefaultValue());
	if (valueElement != null) {
	    valueElement.setName("DefaultValue");
	    valueElement.addAttribute("name", null);
	    valueElement.addAttribute("type", null);
	    valueElement.addAttribute("comment", null);
	} else {
	    Tracer.debug("Could not serialize valueProperty " + getDefaultValue());
	}
	return valueElement;
    }

    /**
     * Copies from a generic definition and marks this one as global. Each module name is added as
     * its own entry, and an empty collection adds none.
     */
    public void populateGlobalVariableData(WorkflowVariableDefinition variableDefinition) {
	setGlobalVariableName(new GlobalVariableName(variableDefinition.getName()));
	setGlobalVariableType(variableDefinition.getVariableType());
	setGlobalVariableComment(variableDefinition.getComment());
	setDefaultValue(variableDefinition.getDefaultValue());
	// Carrying the fixed flag over decides whether writeToElement will later emit the copied
	// default value.
	setHasFixedValue(variableDefinition.isFixedValue());
	for (String usedInModule : variableDefinition.getUsedInModulesNames()) {
	    setUsedInModulesNames(usedInModule);
	}
	for (String usedWithInModule : variableDefinition.getUsedWithInModules()) {
	    setUsedWithInModules(usedWithInModule);
	}
	// A null or empty source value becomes an empty string.
	String isUsedInLocalWorkflow = StringUtil.isSet(variableDefinition.getisUsedInLocalWorkflow()) ? variableDefinition.getisUsedInLocalWorkflow() : "";
	setUsedInLocalWorkflow(isUsedInLocalWorkflow);
	// Adds the global-variable attribute instance to this definition's attribute set.
	setAttribute(GlobalVariableAttribute.getInstance());
	setInputVariable(variableDefinition.isInputVariable());
	setOutputVariable(variableDefinition.isOutputVariable());

    }

    /**
     * Needs the name to be set; a null name throws here.
     */
    @Override
	public String toString() {
		return this.globalVariableName.toString();
	}

}
