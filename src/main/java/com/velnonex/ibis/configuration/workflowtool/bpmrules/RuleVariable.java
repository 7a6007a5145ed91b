/*
 * Holds one rule variable: a named value stored as an IBISProperty whose class is picked from the
 * variable's schema type, plus an optional restriction on allowed values (a fixed list, an XPath,
 * a regular expression, or a marker that the variable wraps a workflow variable). Instances are
 * built from a name, or from a dom4j "variable" element by parse. They are written back by
 * asDom4JElement in the same element layout, so the two methods must change together.
 * getValueForReplacementInXPathString renders the value as an XPath fragment, and getValueChoices
 * lists allowed values from the list or by evaluating the restriction XPath against a given node.
 * After setVariableType, callers call updateValuePropertyAccordingToType so the property class
 * follows the new type.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BigIntegerProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IllegalValueException;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitionAttribute;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.w3c.dom.Document;

public class RuleVariable implements Serializable, VariableDefinition {
    
    private static final long serialVersionUID = 1L;
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(RuleVariable.class);
    
    /**
     * Keyed by the attribute's runtime class in setAttribute, so at most one attribute per class
     * is held and setting another instance of the same class replaces the earlier one.
     */
    protected final Map<Class<? extends VariableDefinitionAttribute>, VariableDefinitionAttribute> attributes = 
        new HashMap<Class<? extends VariableDefinitionAttribute>, VariableDefinitionAttribute>();

    /**
     * Element and attribute names shared by parse and asDom4JElement; renaming any of them changes
     * both the format read and the format written.
     */
    public static final String ELEMENT_NAME_VARIABLE = "variable";
    
    public static final String ELEMENT_NAME_VALUE = "value";
    public static final String ELEMENT_NAME_TYPE = "type";
        
    private static final String ELEMENT_NAME_VALUE_RESTRICTION = "valueRestriction";
    private static final String ATTRIBUTE_NAME_VALUE_RESTRICTION_OPTION = "option";
    
    private static final String ELEMENT_NAME_VALUE_RESTRICTION_ITEM = "item";
    private static final String ELEMENT_NAME_VALUE_RESTRICTION_XPATH = "xPath";
    private static final String ELEMENT_NAME_VALUE_RESTRICTION_NAME = "name";
    private static final String ELEMENT_NAME_VALUE_RESTRICTION_REGEXP = "regExp";
    
    /**
     * WORKFLOW_VAR marks a wrapper. RuleVariables leaves such variables out of XPath replacement
     * and out of its own value entries. Its toString switch falls into the default case and
     * appends nothing after the type.
     */
    public static enum ValueRestrictionOption {
        NONE,
        LIST,
        XPATH,
        REGEXP,
        WORKFLOW_VAR
    }
    
    /**
     * Returned as is by getAvailableTypeNames, so it is one shared static list for all callers.
     */
    private static final List<QName> AVAILABLE_TYPES = new ArrayList<QName>();
    static {
        AVAILABLE_TYPES.add(XsdConstants.QNAME_XSD_STRING);
        AVAILABLE_TYPES.add(XsdConstants.QNAME_XSD_BOOLEAN);
        AVAILABLE_TYPES.add(XsdConstants.QNAME_XSD_INT);
        AVAILABLE_TYPES.add(XsdConstants.QNAME_XSD_LONG);
    }
    
    private String name;
    private String comment;
    private VariableType variableType;
    /**
     * Its class is chosen from variableType's base type by parse and
     * updateValuePropertyAccordingToType. setVariableType alone leaves it unchanged.
     */
    private IBISProperty valueProperty;
    private ValueRestrictionOption valueRestrictionOption;
    /**
     * Only the restriction fields that belong to the current option are written by asDom4JElement.
     * The others stay in memory but are dropped when serialized.
     */
    private String valueRestrictionName;
    private String valueRestrictionXPath;
    /**
     * Non-null after construction: both constructors create it, and setValueRestrictionList clears
     * it instead of storing null.
     */
    private List<String> valueRestrictionList;
    private String valueRestrictionRegExp;
    
    /**
     * Constructor.
     * @param name
     */
    public RuleVariable(String name) {
        // Defaults are an xsd:string type, no restriction and an empty list. The StringProperty
        // below matches that default string type.
        this.variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_STRING);
        this.valueRestrictionOption = ValueRestrictionOption.NONE;
        this.valueRestrictionList = new ArrayList<String>();
        
        this.name = name;
        this.valueProperty = new StringProperty(name);
    }
    
    /**
     * Constructor that reads the RuleVariable from a dom4j Element.
     * @param ruleVariableElement
     */
    public RuleVariable(Element ruleVariableElement) {
        // Same defaults as the name constructor. parse then relies on this SchemaType instance
        // when it sets the type name read from the element.
        this.variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_STRING);
        this.valueRestrictionOption = ValueRestrictionOption.NONE;
        this.valueRestrictionList = new ArrayList<String>();
        
        // Replaces name and valueProperty and may change the type name. It throws
        // IllegalArgumentException when the element has no name attribute.
        parse(ruleVariableElement);
    }
    
    /**
     * Creates a new RuleVariable
     * @return
     */
    public static RuleVariable createNewInstance() {
        // The name is empty, and RuleVariables.asDom4JElement skips variables whose name is not
        // set, so this instance is not written until it is named.
        return new RuleVariable("");
    }
    
    /**
     * Creates a new RuleVariable.
     * A RuleVariable with wrapped workflow variable will only store the value restriction 
     * option and the name of the wrapped workflow variable
     * @param name
     * @return
     */
    public static RuleVariable createNewWorkflowVariableWrapper(String name) {
        // The wrapper still gets a string type and a StringProperty. RuleVariables ignores that
        // property for wrappers and uses an example value from VariableUtil in
        // getValuesAsPropertyHandler instead.
        RuleVariable ruleVariable = new RuleVariable(name);
        ruleVariable.setValueRestrictionOption(ValueRestrictionOption.WORKFLOW_VAR);
        return ruleVariable;
    }
    
    public static List<QName> getAvailableTypeNames() {
        return AVAILABLE_TYPES;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        // When the variable sits in a RuleVariables map, rename there re-keys the entry. Calling
        // this directly leaves the map under the old name.
        this.name = name;
        
        // keep valueProperty's name in sync!
        valueProperty.setRawName(name);
    }
    
    @Override
    public String getComment() {
        return comment;
    }
    
    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    @Override
    public boolean isGlobalVariable() {
        return false; // Rule variable can not be global vars
    }

    /**
     * Ignored; isGlobalVariable keeps returning false whatever is passed.
     */
    @Override
    public void setGlobalVariable(boolean globalVariable) {
        // can not switch to global vars here
    }
    
    @Override
    public boolean isFixedValue() {
        return false; // Rule var is always dynamic
    }

    /**
     * Ignored; isFixedValue keeps returning false.
     */
    @Override
    public void setFixedValue(boolean isFixedValue) {
        // can not switch to static value here
    }
    
    @Override
    public String getDisplayName() {
        return getName();
    }
    
    
    @Override
    public VariableType getVariableType() {
        return variableType;
    }
    
    @Override
    public void setVariableType(VariableType variableType) {
        this.variableType = variableType;
    }
    
    public boolean isWorkflowVariableWrapper() {
        return getValueRestrictionOption() == ValueRestrictionOption.WORKFLOW_VAR;
    }
    
    /**
     * RuleVariable does not override hashCode, so this is Object's identity hash. For a variable
     * named "dept" the result is "ruleParam_dept_" followed by that number, which lets two
     * instances sharing a name get different XPath variable names.
     */
    public String getUniqueNameForXPathString() {
        return "ruleParam_" + getName() + "_" + hashCode();
    }
    
    public String getValueForReplacementInXPathString() {
        // Values of the anyElement base type are not inlined as text. They become a reference to
        // an XPath variable, and RuleVariables.getUnreplacedVariableValues binds it by the same
        // unique name.
        if (getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ANYELEMENT)) {
            return "$" + getUniqueNameForXPathString();
        } else {
            // Numbers are inserted bare and booleans as true() or false() so that XPath compares
            // them as such; 5 stays 5. Any other value becomes a quoted XPath string literal, so
            // quotes inside a value cannot break the expression.
            if ((valueProperty instanceof BooleanProperty) && StringUtil.isSet(getStringValue())) {
                return Boolean.parseBoolean(getStringValue()) ? "true()" : "false()";
            }
            // A BooleanProperty reaches here only when its value is not set, so that unset text is
            // returned bare instead of as true() or false().
            if ((valueProperty instanceof BooleanProperty) || (valueProperty instanceof IntegerProperty) || 
                    (valueProperty instanceof BigIntegerProperty) || 
                    (valueProperty instanceof LongProperty) || (valueProperty instanceof DoubleProperty)) {
                return getStringValue();
            } else {
                return XPathUtil.getXPathStringLiteral(getStringValue());
            }
        }
    }
    
    public IBISProperty getPropertyValue() {
        return valueProperty;
    }
    
    public String getStringValue() {
        // Gives "" instead of null when there is no property or its value is null.
        // updateValuePropertyAccordingToType and toString test or concatenate the result without
        // null checks.
        if (valueProperty != null && !valueProperty.valueIsNull()) {
            return valueProperty.getStringValue();
        }
        else {
            return "";
        }
    }
    
    /**
     * Does nothing when valueProperty is null. Any other exception from the property is wrapped,
     * so callers handle only IllegalValueException.
     */
    public void setValue(String stringValue) throws IllegalValueException {
        if (valueProperty != null) {
            try {
                valueProperty.setValue(stringValue);
            }
            catch(Exception e) {
                if (e instanceof IllegalValueException)
                    throw (IllegalValueException)e;
                else
                    throw new IllegalValueException(stringValue, valueProperty);
            }
        }
    }
    
    /**
     * Builds a new list on each call. It stays empty for NONE, REGEXP and WORKFLOW_VAR, and for
     * XPATH when the XPath is unset, the node is null or the XPath is reported invalid. The XPath
     * is evaluated with an empty namespace map and null variable values.
     */
    public List<String> getValueChoices(Node organigramDocument, String xPathVersion) {
        List<String> valueChoices = new ArrayList<String>();

        if (getValueRestrictionOption() == ValueRestrictionOption.XPATH) {
            
            String xPath = getValueRestrictionXPath();
            Map<String, String> xPathNamespaces = Collections.emptyMap();
            
            if (StringUtil.isSet(xPath) && organigramDocument != null) {             
                
                IBISPropertyHandler variableValues = null;
                TaskRuleXPathResult xPathResult = new TaskRuleXPathResult(
                        organigramDocument, xPathNamespaces, xPath, variableValues, xPathVersion);
                
                if (!xPathResult.isXPathInvalid()) {
                    
                    // Adds the names from getAllOrgElementNames in the order they are returned.
                    for (String result : xPathResult.getAllOrgElementNames()) {
                        valueChoices.add(result);
                    }
                }
            }
        } else if (getValueRestrictionOption() == ValueRestrictionOption.LIST) {
            
            // Copies the items so a caller editing the result leaves valueRestrictionList
            // unchanged.
            for (String possibleValue : getValueRestrictionList()) {
                valueChoices.add(possibleValue);
            }
        }
        
        return valueChoices;
    }
    
    public ValueRestrictionOption getValueRestrictionOption() {
        return valueRestrictionOption;
    }
    
    public void setValueRestrictionOption(ValueRestrictionOption valueRestrictionOption) {
        this.valueRestrictionOption = valueRestrictionOption;
    }
    
    public void setValueRestrictionName(String valueRestrictionName) {
        this.valueRestrictionName = valueRestrictionName;
    }
    
    public String getValueRestrictionName() {
        return valueRestrictionName;
    }
    
    public String getValueRestrictionXPath() {
        return valueRestrictionXPath;
    }
    
    public void setValueRestrictionXPath(String xPath) {
        // Null is stored as "", so asDom4JElement still writes an empty xPath element for an XPATH
        // variable set with null.
        valueRestrictionXPath = ((xPath != null) ? xPath : "");
    }
    
    public List<String> getValueRestrictionList() {
        // Returns the live list, so edits by the caller change this variable's restriction.
        return valueRestrictionList;
    }
    
    public void setValueRestrictionList(List<String> valueRestrictionList) {
        if (valueRestrictionList != null) {
            // A non-null list is stored itself, so later edits to the caller's list show up here.
            // Null empties the current list instead.
            this.valueRestrictionList = valueRestrictionList;
        } else {
            this.valueRestrictionList.clear();
        }
    }
        
    public void setValueRestrictionRegExp(String valueRestrictionRegExp) {
        this.valueRestrictionRegExp = valueRestrictionRegExp;
    }
    
    public String getValueRestrictionRegExp() {
        return valueRestrictionRegExp;
    }
    
    /**
     * Changes the value property according to the variable type.
     * Call when the variable type was changed!
     */
    public void updateValuePropertyAccordingToType() {
        
        // Saved before valueProperty is replaced so it can be applied to the new property. For
        // example, value "42" survives a change from xsd:string to xsd:int. Value "abc" makes
        // setValue fail, the exception is ignored, and the new property does not get the old
        // value.
        String stringValueBak = getStringValue();

        String valuePropertyType = PropertyFactory.getInstance().getTypeForSchemaType(getVariableType().getBaseType());
        this.valueProperty = PropertyFactory.createProperty(valuePropertyType);
        this.valueProperty.setName(name);
        
        if( StringUtil.isSet(stringValueBak) ) {
            // try to keep the value as stringValue
            try {
                valueProperty.setValue(stringValueBak);
            }
            catch(Exception ignore) {
                // the stringValue can not be used as value for this type. Ok, lets leave it empty.
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void parse(Element ruleVariableElement) {
        
        // Read first because the same name is given to the property and written into the copied
        // value element.
        name = ruleVariableElement.attributeValue("name");
        if( name==null ) {
            throw new IllegalArgumentException("missing name attribute");
        }
        
        String typeString = ruleVariableElement.elementText(ELEMENT_NAME_TYPE);
        if( StringUtil.isSet(typeString) ) {
            // Changes the type name on the SchemaType the constructor created. Its base type then
            // decides the property class just below.
            getVariableType().setTypeName(QName.valueOf(typeString));
        }
        
        // Works on a copy, so renaming it to "Property" and adding attributes leaves the source
        // document unchanged.
        Element valueElement = ruleVariableElement.element(ELEMENT_NAME_VALUE).createCopy();
        String valuePropertyType = PropertyFactory.getInstance().getTypeForSchemaType(getVariableType().getBaseType());
        this.valueProperty = PropertyFactory.createProperty(valuePropertyType);
        this.valueProperty.setName(name);
        
        try {
          // Shapes the copy like a serialized property so setValueFromElement can read it.
          // asDom4JElement undoes this by renaming to "value" and removing name, type and comment.
          // A failure is only logged, leaving the property without the parsed value.
          valueElement.setName("Property");
          valueElement.addAttribute("type", valuePropertyType);
          valueElement.addAttribute("name", name);

          this.valueProperty.setValueFromElement(valueElement);
        }
        catch (Exception ex) {
          Tracer.error("Could not set the property value.", ex);
        }
        
        // Starts from no restriction, so an element without valueRestriction gives NONE and an
        // empty list.
        valueRestrictionList.clear();
        valueRestrictionOption = ValueRestrictionOption.NONE;
        
        Element valueRestrictionElement = ruleVariableElement.element(RuleVariable.ELEMENT_NAME_VALUE_RESTRICTION);
        if( valueRestrictionElement!=null ) {
            
            String optionValue = valueRestrictionElement.attributeValue(ATTRIBUTE_NAME_VALUE_RESTRICTION_OPTION);
            // Read for every option, matching asDom4JElement, which writes the name for every
            // option except NONE.
            valueRestrictionName = valueRestrictionElement.elementText(ELEMENT_NAME_VALUE_RESTRICTION_NAME);
            // Option text is compared with the enum names, for example option="LIST". The text
            // "NONE", or any text that matches none of these names, leaves the option at NONE.
            if( optionValue.equals(ValueRestrictionOption.LIST.toString()) ) {
                
                valueRestrictionOption = ValueRestrictionOption.LIST;
                
                List<Element> items = valueRestrictionElement.elements(ELEMENT_NAME_VALUE_RESTRICTION_ITEM);
                for (Element itemElement : items) {
                    // Each item element adds one entry in document order, and duplicates are kept.
                    valueRestrictionList.add(itemElement.getText());
                }
            } else if( optionValue.equals(ValueRestrictionOption.XPATH.toString()) ) {
                
                valueRestrictionOption = ValueRestrictionOption.XPATH;
                valueRestrictionXPath = valueRestrictionElement.elementText(ELEMENT_NAME_VALUE_RESTRICTION_XPATH);
            } else if( optionValue.equals(ValueRestrictionOption.REGEXP.toString()) ) {
                
                valueRestrictionOption = ValueRestrictionOption.REGEXP;
                valueRestrictionRegExp = valueRestrictionElement.elementText(ELEMENT_NAME_VALUE_RESTRICTION_REGEXP);
            } else if ( optionValue.equals(ValueRestrictionOption.WORKFLOW_VAR.toString()) ) {
                
                valueRestrictionOption = ValueRestrictionOption.WORKFLOW_VAR;
            }
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Element asDom4JElement() {
        
        // Writes the layout parse reads: a name attribute, then type text, the value element and
        // valueRestriction.
        Element variableElement = DocumentHelper.createElement(ELEMENT_NAME_VARIABLE);
        variableElement.addAttribute("name", name);
        // QName.toString gives the "{namespace}local" form, which parse turns back into a QName
        // with QName.valueOf.
        variableElement.addElement(ELEMENT_NAME_TYPE).setText(getVariableType().getTypeName().toString());
        
        Element valueElement = PropertyHelper.toElement(valueProperty);
        // If PropertyHelper returns null, an empty value element is used, so the output still has
        // a value child for parse to read.
        if( valueElement==null ) {
            Tracer.debug("Could not serialize valueProperty " + valueProperty);
            valueElement = DocumentHelper.createElement(ELEMENT_NAME_VALUE);
        }
        valueElement.setName(ELEMENT_NAME_VALUE);
        // In dom4j, addAttribute with a null value removes that attribute. This strips name, type
        // and comment, which parse adds again when reading.
        valueElement.addAttribute("name", null);
        valueElement.addAttribute("type", null);
        valueElement.addAttribute("comment", null);
        variableElement.add(valueElement);
        
        Element valueRestrictionElement = variableElement.addElement(ELEMENT_NAME_VALUE_RESTRICTION);
        
        // The option attribute is written even for NONE, so parse reads it back. For NONE no child
        // elements follow.
        valueRestrictionElement.addAttribute(ATTRIBUTE_NAME_VALUE_RESTRICTION_OPTION, 
                valueRestrictionOption.toString());
        if (valueRestrictionOption != ValueRestrictionOption.NONE) {
            if (StringUtil.isSet(valueRestrictionName)) {
                Element valueRestrictionNameElement = 
                    valueRestrictionElement.addElement(ELEMENT_NAME_VALUE_RESTRICTION_NAME);
                valueRestrictionNameElement.setText(valueRestrictionName);
            }
            if (valueRestrictionOption == ValueRestrictionOption.XPATH) {
                if (valueRestrictionXPath != null) {
                    Element valueRestrictionXPathElement = 
                        valueRestrictionElement.addElement(ELEMENT_NAME_VALUE_RESTRICTION_XPATH);
                    valueRestrictionXPathElement.setText(valueRestrictionXPath);
                }
            } else if (valueRestrictionOption == ValueRestrictionOption.LIST) {
                
                // One item element per list entry, in list order, read back by parse in the same
                // order.
                for (String item : valueRestrictionList) {
                    Element valueRestrictionItemElement = 
                        valueRestrictionElement.addElement(ELEMENT_NAME_VALUE_RESTRICTION_ITEM);
                    valueRestrictionItemElement.setText(item);
                }
            } else if (valueRestrictionOption == ValueRestrictionOption.REGEXP) {
                if (valueRestrictionRegExp != null) {
                    Element valueRestrictionRegExpElement = 
                        valueRestrictionElement.addElement(ELEMENT_NAME_VALUE_RESTRICTION_REGEXP);
                    valueRestrictionRegExpElement.setText(valueRestrictionRegExp);
                }
            }
        }
        return variableElement;
    }
    
    @Override
    public String toString() {
        // Debug text such as "[Name: x; Value: 5; Type: ...]" followed by the restriction detail
        // for LIST, XPATH and REGEXP.
        String asString = "[Name: " + getName() + "; Value: " + getStringValue() + 
            "; Type: " + XmlUtil.getQNameString(getVariableType().getTypeName());
        switch(getValueRestrictionOption()) {
        case LIST:
            asString += "; SelectionList: " + 
                StringUtil.serializeList(getValueRestrictionList(), ',') + "]"; 
            break;
        case XPATH:
            asString += "; XPath: " + getValueRestrictionXPath() + "]";
            break;
        case REGEXP:
            asString += "; RegExp: " + getValueRestrictionRegExp() + "]";
            break;
        case NONE:
            asString += "]";
            break;
        default:
            break;
        }
        return asString;
    }
    
    @Override
    public boolean hasAttribute(Class<? extends VariableDefinitionAttribute> clazz) {
        return attributes.containsKey(clazz);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <T extends VariableDefinitionAttribute> T getAttribute(Class<T> clazz) {
        return (T)attributes.get(clazz);
    }
    
    @Override
    public void setAttribute(VariableDefinitionAttribute attribute) {
        attributes.put(attribute.getClass(), attribute);
    }
    
    @Override
    public void removeAttribute(Class<? extends VariableDefinitionAttribute> clazz) {
        attributes.remove(clazz);
    }
    
    @Override
    public org.w3c.dom.Element asW3cDomElement(Document document) {
        return null;
    }
        
    @Override
    public RuleVariable copy() {
        return DeepCopy.copy(this);
    }
    
}
