package com.velnonex.ibis.plugins.edi.model;

import com.velnonex.ibis.plugins.edi.ui.wizards.module.tables.MappingsSetsRow;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Represents the data stored in an auto detection mapping in the database.
 * To store the mapping in the database use the {@link AutoDetectionMappings} class.
 * 
 */
public class AutoDetectionMapping implements Serializable {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(AutoDetectionMapping.class);
    
    /**
     * Creates an instance of this class out of the specified parameters.
     * 
     * @param row
     *      The mapping row.
     * @param type
     *      The EDI mapping type.
     * @return
     *      The {@link AutoDetectionMapping} instance.
     */
    public static AutoDetectionMapping build(MappingsSetsRow row, EDIFormat type) {
        // The row's fields are added one by one into this mapping's own list, so later changes to
        // the row's list do not reach the mapping.
        AutoDetectionMapping mapping = new AutoDetectionMapping(type);
        mapping.setMappingName(row.getMappingName());
        mapping.setRuleFileName(row.getRuleName());
        
        List<Field> fields = row.getFields();
        for(Field field : fields) {
            mapping.addField(field);
        }
        
        return mapping;
    }
    
    /**
     * Creates a new {@link AutoDetectionMapping} instance out of the {@link Element}.
     * 
     * @param element
     *      The element.
     * @return
     *      The {@link AutoDetectionMapping} instance.
     */
    public static AutoDetectionMapping build(Element element) {
        // Returns null for a null element or one not named exactly "Mapping"; the name check is
        // case-sensitive.
        if(element != null && element.getName().equals("Mapping")) {
            // A missing type attribute yields an empty string, which EDIFormat stores as UNKNOWN.
            EDIFormat ediFormat = new EDIFormat(element.attributeValue("type", ""));
            if(EDIModel.isAutoDetectionType(ediFormat)) {
                AutoDetectionMapping mapping = new AutoDetectionMapping(ediFormat);
                Element ruleElement = element.element("Rule");
                mapping.setMappingName(element.attributeValue("name", ""));
                // A mapping without a Rule child is dropped entirely, even though its name was
                // already set. An empty Rule element is accepted and gives an empty rule file
                // name.
                if(ruleElement != null) {
                    mapping.setRuleFileName(ruleElement.getTextTrim());
                } else {
                    return null;
                }
                
                List<Element> fieldNodes = element.elements("Field");
                // Fields that Field.buildFromElement rejects are skipped; they do not invalidate
                // the mapping.
                for(Element fieldNode : fieldNodes) {
                    Field field = Field.buildFromElement(fieldNode);
                    if(field != null) {
                        mapping.addField(field);
                    }
                }
                return mapping;
            } else if(Tracer.isDebugEnabled()) { 
                // EDI Type not of auto detection type.
                Tracer.debug("build(): mapping ["+ediFormat+"] is not of auto detection type.");
            }
        }
        return null;
    }
    
    /** The fields. */
    private final List<Field> fields = new ArrayList<Field>();
    /** The name of the mapping. */
    private String mappingName = "";
    /** The mapping type. */
    private EDIFormat mappingType;
    /** The name of the rule. */
    private String ruleFileName = "";
    
    /**
     * The mandatory constructor.
     * 
     * @param type
     *      The mapping types.
     */
    public AutoDetectionMapping(EDIFormat type) {
        setMappingType(type);
    }
    
    /**
     * The getter of the name of the mapping.
     * 
     * @return
     *      The mapping name.
     */
    public String getMappingName() {
        return mappingName;
    }
    
    /**
     * The setter of the name of the mapping.
     * 
     * @param mappingName
     *      The mapping name.
     */
    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }
    
    /**
     * The getter of the mapping type.
     * 
     * @return
     *      The mapping type.
     */
    public EDIFormat getMappingType() {
        return mappingType;
    }
    
    /**
     * The setter of the mapping type.
     * 
     * @param mappingType
     *      The mapping type.
     */
    public void setMappingType(EDIFormat mappingType) {
        this.mappingType = mappingType;
    }
    
    /**
     * The getter of the rule file name of the mapping.
     * 
     * @return
     *      The rule file name.
     */
    public String getRuleFileName() {
        return ruleFileName;
    }
    
    /**
     * The setter of the rule file name of the mapping.
     * 
     * @param ruleFileName
     *      The rule file name.
     */
    public void setRuleFileName(String ruleFileName) {
        this.ruleFileName = ruleFileName;
    }
    
    /**
     * The getter of the fields.
     * 
     * @return
     *      The fields.
     */
    public List<Field> getFields() {
        // Returns the live list; changes made through it change this mapping.
        return fields;
    }
    
    /**
     * Adds a field to this mapping.
     * 
     * @param field
     *      The field.
     */
    public void addField(Field field) {
        fields.add(field);
    }
 
    /**
     * Transforms this {@link AutoDetectionMapping} to an {@link Element}.
     * 
     * @return
     *      The {@link Element}.
     */
    public Element toDOMElement() {
        // Produces the layout build(Element) reads back: type and name attributes, one Rule child,
        // then the Field children.
        Element mappingElm = DocumentHelper.createElement("Mapping");
        mappingElm.addAttribute("type", getMappingType().getFormat());
        mappingElm.addAttribute("name", getMappingName());
        mappingElm.addElement("Rule").addText(getRuleFileName());
        for(Field field : getFields()) {
            mappingElm.add(field.toElement());
        }
        
        return mappingElm;
    }
}
