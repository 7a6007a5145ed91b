package com.velnonex.ibis.plugins.edi.model;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stores a list of EDI mappings in the database (compressed).
 * 
 */
public class AutoDetectionMappings {
    
    /**
     * Creates a new {@link AutoDetectionMappings} instance out of the specified compressed xml.
     * 
     * @param compressedXML
     *      The compressed xml document.
     * @return
     *      The new {@link AutoDetectionMappings} instance, empty if the xml is not set or not in a valid format.
     */
    public static AutoDetectionMappings build(String compressedXML) {
        
        // An unset string gives an empty instance without attempting decompression.
        if(StringUtil.isSet(compressedXML)) {
            Document mappingsDoc = XmlUtil.decompressXML(compressedXML);
            // A null document from decompression also ends as an empty instance in
            // build(Document).
            return build(mappingsDoc);
        } else {
            // No mappings available
            return new AutoDetectionMappings();
        }
    }
    
    /**
     * Returns a new {@link AutoDetectionMappings} instance out of the specified document.
     * 
     * @param mappingsDoc
     *      The document.
     * @return
     *      The new {@link AutoDetectionMappings} instance, empty if the document is not in a valid format.
     */
    public static AutoDetectionMappings build(Document mappingsDoc) {
        // Only a root named "Mappings" is read; anything else yields an empty instance rather than
        // null.
        if(mappingsDoc != null && "Mappings".equals(mappingsDoc.getRootElement().getName())) {
            AutoDetectionMappings mappings = new AutoDetectionMappings();
            List<Element> mappingNodes = mappingsDoc.getRootElement().elements("Mapping");
            for(Element mappingNode : mappingNodes) {
                // Invalid or non-auto-detection entries come back null and are skipped silently.
                AutoDetectionMapping mapping = AutoDetectionMapping.build(mappingNode);
                if(mapping != null) {
                    mappings.addMapping(mapping);
                }
            }
            return mappings;
        } else {
            return new AutoDetectionMappings();
        }
    }
    
    /** The mappings. */
    private final List<AutoDetectionMapping> mappings = new ArrayList<AutoDetectionMapping>();

    /**
     * Adds an {@link AutoDetectionMapping} to the list of the other mappings.
     * 
     * @param mapping
     *      The mapping.
     */
    public void addMapping(AutoDetectionMapping mapping) {
        mappings.add(mapping);
        
    }
    
    /**
     * Retrieves all mappings of the specified type.
     * 
     * @param type
     *      The type.
     * @return
     *      All mappings of the specified type.
     */
    public List<AutoDetectionMapping> getMappings(EDIFormat type) {
        List<AutoDetectionMapping> typedMappings = new ArrayList<AutoDetectionMapping>();
        if(type != null) {
            for(AutoDetectionMapping mapping : mappings) {
                // Matching uses EDIFormat.equals, so the stored format strings must match exactly.
                if(mapping.getMappingType().equals(type)) {
                    typedMappings.add(mapping);
                }
            }
        }   
        return typedMappings;
    }
    
    /**
     * Sets the mappings of the specified type. This will remove other mappings of the same type.
     * 
     * @param mappingList
     *      The mapping list.
     * @param type
     *      The type the specified mappings are of.
     */
    public void setMappings(List<AutoDetectionMapping> mappingList, EDIFormat type) {
        // Removal happens only for auto-detection types, but the list is always appended; the new
        // mappings go to the end and are not checked against the type.
        removeMappings(type);
        mappings.addAll(mappingList);
    }
    
    /**
     * Removes all mappings of the specified type.
     * 
     * @param type
     *      The mappings type.
     */
    public void removeMappings(EDIFormat type) {
        if(type != null && EDIModel.isAutoDetectionType(type)) {
            // The matches are collected into a separate list first, so removing them does not
            // modify the list being iterated. remove works by identity, as this class does not
            // override equals.
            List<AutoDetectionMapping> mappingsToRemove = getMappings(type);
            for(AutoDetectionMapping mapping : mappingsToRemove) {
                mappings.remove(mapping);
            }
        }
    }
    
    /**
     * Transforms this mapping instance to a compressed xml that can be stored in the database.
     * 
     * @return
     *      The compressed xml.
     */
    public String toCompressedXML() {
        Document mappingsDoc = DocumentHelper.createDocument(DocumentHelper.createElement("Mappings"));
        for(AutoDetectionMapping mapping : mappings) {
            mappingsDoc.getRootElement().add(mapping.toDOMElement());
        }
        // The root is named "Mappings" to match the check in build(Document).
        return XmlUtil.compressDocument(mappingsDoc, "autoDetectionMapping");
    }
}
