package com.velnonex.ibis.plugins.edi.model;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Represents an additional field that could be added to each
 * rule and that determines whether to apply this rule on the current EDI file.
 * Here, we store the parsed path and value of this field.
 * 
 */
public class Field implements Serializable {
    
    
    /**
     * Returns null when the element is null, not named "Field", lacks a Path or Value child, or
     * has an empty Path. An empty Value is accepted.
     */
    public static Field buildFromElement(Element element) {
        Field field = null;
     
        if(element != null && element.getName().equals("Field")) {
            Element pathElm = element.element("Path");
            Element valueElm = element.element("Value");
            
            if(pathElm != null && valueElm != null) {
                String path = pathElm.getTextTrim();
                String value = valueElm.getTextTrim();
                
                if(StringUtil.isSet(path) && value != null) {
                    // The path goes through setPath, so a leading slash is stripped: "/A/B" is
                    // stored as "A/B".
                    field = new Field(path, value);
                }
            }
        }
        
        return field;
    }
    
    /** The path of the field. */
    private String path = "";
    
    /** The value of the field. */
    private String value = "";
    
    public Field(String path, String value) {
        setPath(path);
        setValue(value);
    }
    
    /**
     * Returns the path of this field. The field is located in the doc node of the rule.
     * 
     * @return
     *      The path of the field.
     */
    public String getPath() {
        return path;
    }
    
    /**
     * Returns the value of this field as it is specified in the rule.
     * 
     * @return
     *      The value of the field.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * The setter of the path. A leading slash is removed.
     * 
     * @param path
     *      The path.
     */
    public void setPath(String path) {
        // Only one slash is removed, so "//A" becomes "/A"; null and empty paths are stored
        // unchanged.
        if(StringUtils.isNotEmpty(path) && path.startsWith("/")) {
            this.path = path.substring(1);
        } else {
            this.path = path;
        }
    }
    
    /**
     * The setter of the value of the field.
     * 
     * @param value
     *      The value of the field.
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Takes the path of this field and returns a relative element name (corresponding 
     * to a built rule's doc node) to this name. This is the last element 
     * of the path. To find the value of the field within 
     * the doc node we have to access the value node of this element. 
     * Example:<br>
     * <Field><br>
     *      <Path>BkToCstmrStmt/Stmt/Bal[1]/Tp/CdOrPrtry/Cd</Path><br>
     *      <Value>CLBD</Value><br>
     * </Field><br><br>
     * The above field will result in a rule element name of Cd<br>
     * 
     * Why is the element name of such an importance? Because this name represents the 
     * {@link String} value of the rule element in which 
     * the value of this field is stored. Hence, with the help of the rule element name 
     * we can find the rule element of this field and hence find and resolve the value 
     * inside the value node of this rule element.
     * 
     * @return
     *      The relative element name.
     */
    public String getRuleElementName() {
        String path = getPath();
        // Example: "A/B[1]/Cd" yields "Cd". A trailing slash, as in "A/B/", yields an empty name,
        // and so does a blank path.
        if(StringUtils.isNotBlank(path)) {
            if(path.contains("/")) {
                int idx = path.lastIndexOf("/");
                return path.substring(idx + 1);
            } else {
                // Field not nested.
                return path;
            }
        } else {
            return "";
        }
    }
    
    /**
     * Returns this field as an {@link Element}.
     * 
     * @return
     *      The {@link Element} of this field.
     */
    public Element toElement() {
        Element fieldElm =  DocumentHelper.createElement("Field");
        // The path is written without its leading slash; reading it back gives the same path.
        fieldElm.addElement("Path").addText(getPath());
        // The value is written as is, but buildFromElement trims it, so surrounding whitespace is
        // lost on a round trip.
        fieldElm.addElement("Value").addText(getValue());
        return fieldElm;
    }
}
