/*
 * Keeps the settings of a CSV adapter (root element and segment names, delimiters, encoding, text
 * qualifier and several boolean switches) as entries of one owned IBISPropertyHandler, and keeps
 * the ordered column names apart as Field or EscapedField objects. Construction copies a given
 * handler and rebuilds the column list from its field.N.name and field.N.escape keys. The File and
 * Document constructors fall back to a nested XML layout, rooted at IBISCsvXmlAdapter, when the
 * handler built from their input is empty. Getters return a default whenever a key is absent.
 * toPropertyHandler flattens settings and columns back into one handler.
 */
package com.velnonex.ibis.plugins.csv.core;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class CSVAdapterModel {

    private final static IBISTracer Tracer = IBISTracer.getTracer(CSVAdapterModel.class);

    public static final String DEFAULT_ROOT_ELEMENT_NAME = "CsvRootTag";
    public static final String DEFAULT_SEGMENT_NAME = "Csv";
    private static final String DEFAULT_FIELD_DELIMITER = ";";
    private static final String DEFAULT_ENCODING = "ISO-8859-1";
    private static final String DEFAULT_TEXT_QUALIFIER = "\"";
    /**
     * The Java literal holds two characters, a backslash and an n, not a line break.
     */
    private static final String DEFAULT_RECORD_DELIMITER = "\\n";

    /**
     * These keys name handler entries and also the child elements read from the nested XML layout,
     * so changing one affects both input forms.
     */
    private static final String PROPERTY_KEY_ROOT_ELEMENT_NAME = "AdapterName";
    private static final String PROPERTY_KEY_SEGMENT_NAME = "SegmentName";
    private static final String PROPERTY_KEY_FIELD_DELIMITER = "FieldDelimiter";
    private static final String PROPERTY_KEY_ENCODING = "CharacterEncoding";
    private static final String PROPERTY_KEY_TEXT_QUALIFIER = "TextQualifier";
    private static final String PROPERTY_KEY_RECORD_DELIMITER = "RecordDelimiter";
    private static final String PROPERTY_KEY_USE_LEADING_FIELDS = "FieldNamesExist";
    private static final String PROPERTY_KEY_TOO_MANY_FIELDS = "IgnoreTooManyFields";
    private static final String PROPERTY_KEY_TOO_LESS_FIELDS = "IgnoreMissingFields";
    private static final String PROPERTY_KEY_RECORD_DELIMITER_END = "RecordDelimiterEnd";
    private static final String PROPERTY_KEY_FIXED_COLUMNS = "FixedLengthColumns";
    public static final String ESCAPE = "ESCAPE";

    private static final String OLD_IBIS_CSV_XML_ADAPTER = "IBISCsvXmlAdapter";

    /**
     * The list position of an entry is its column index, which is also the N in its field.N keys.
     */
    private final List<Field> fieldList = new ArrayList<Field>();
    /**
     * The handler is never reassigned: init clears it and copies entries into it, so the caller's
     * handler is not kept.
     */
    private final IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

    /**
     * Nothing is stored here, so every getter returns its default and the column list is empty.
     */
    public CSVAdapterModel() {
    }

    public CSVAdapterModel(IBISPropertyHandler propertyHandler) {
        init(propertyHandler);
    }

    /**
     * The same file is read twice when needed: first as a property source, and only if that yields
     * no entries, as the nested XML layout.
     */
    public CSVAdapterModel(File propertyFile) {
        init(new IBISPropertyHandler(propertyFile));
        if (this.propertyHandler.isEmpty()) {
            readOLDXMLAdapterStructure(propertyFile);
        }
    }

    public CSVAdapterModel(Document propertyDocument) {
        init(new IBISPropertyHandler(propertyDocument));
        if (this.propertyHandler.isEmpty()) {
            readOLDXMLAdapterStructure(propertyDocument);
        }
    }

    /**
     * Parse failures are logged, not thrown, so the model keeps whatever init loaded (nothing,
     * here) and reports defaults.
     */
    private void readOLDXMLAdapterStructure(File propertyFile) {
        try {
            readOLDXMLAdapterStructure(XmlUtil.getDocumentThrowing(propertyFile));
        } catch (VelnonexException ex) {
            Tracer.error("readOLDXMLAdapterStructure()", ex);
        }
    }

    /**
     * A null document, or a root with any other name, leaves the model unchanged.
     */
    private void readOLDXMLAdapterStructure(Document doc) {
        if (doc != null) {
            Element rootElement = doc.getRootElement();
            if (isCorrectRootElement(rootElement)) {
                readOLDXMLAdapterStructure(rootElement.elements());
            }
        }
    }

    private boolean isCorrectRootElement(Element element) {
        if (element != null) {
            return element.getName().equals(OLD_IBIS_CSV_XML_ADAPTER);
        }
        return false;
    }

    /**
     * Each child element is matched by name, and unknown names are skipped. A boolean is true only
     * for the text "true" in any case, so "yes" or "1" store false.
     */
    private void readOLDXMLAdapterStructure(List<Element> propertyList) {
        for (Element propertyElement : propertyList) {
            String value = propertyElement.getText();
            String propertyName = propertyElement.getName();

            switch (propertyName) {
                case PROPERTY_KEY_ROOT_ELEMENT_NAME:
                    setXmlRootElementName(value);
                    break;
                case PROPERTY_KEY_SEGMENT_NAME:
                    setSegmentName(value);
                    break;
                case PROPERTY_KEY_FIELD_DELIMITER:
                    setFieldDelimiter(value);
                    break;
                case PROPERTY_KEY_ENCODING:
                    setEncoding(value);
                    break;
                case PROPERTY_KEY_TEXT_QUALIFIER:
                    setTextQualifier(value);
                    break;
                case PROPERTY_KEY_RECORD_DELIMITER:
                    setRecordDelimiter(value);
                    break;
                case PROPERTY_KEY_USE_LEADING_FIELDS:
                    setUseLeadingFieldNames(value.equalsIgnoreCase("true"));
                    break;
                case PROPERTY_KEY_TOO_MANY_FIELDS:
                    setIgnoreTooManyFields(value.equalsIgnoreCase("true"));
                    break;
                case PROPERTY_KEY_TOO_LESS_FIELDS:
                    setIgnoreTooLessFields(value.equalsIgnoreCase("true"));
                    break;
                case PROPERTY_KEY_RECORD_DELIMITER_END:
                    setUseSegmentDelimiterAtTheEnd(value.equalsIgnoreCase("true"));
                    break;
                case PROPERTY_KEY_FIXED_COLUMNS:
                    setUseFixedColumnLength(value.equalsIgnoreCase("true"));
                    break;
                // Column indexes restart at 0 here, so a second FieldList element would insert its
                // columns ahead of those of the first.
                case "FieldList":
                    setFields(propertyElement.elements("Field"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A Field child becomes plain or escaped depending on its escape attribute, which counts as
     * "false" when absent. Its position among the Field children is its column index.
     */
    private void setFields(List<Element> fields) {
        for (int cnt = 0; cnt < fields.size(); cnt++) {

            Element e = fields.get(cnt);
            String value = e.getText();
            boolean isEscaped = e.attributeValue("escape", "false").equalsIgnoreCase("true");

            if (isEscaped) {
                setEscapedFieldValue(cnt, value);
            } else {
                setFieldValue(cnt, value);
            }

        }
    }

    /**
     * This is called only from constructors, while the column list is still empty, so each field.N
     * entry lands at index N.
     */
    private void init(IBISPropertyHandler propertyHandler) {
        this.propertyHandler.clear();
        this.propertyHandler.setProperties(propertyHandler);
        readFieldList(this.propertyHandler);
    }

    /**
     * The getters read the stored entry and fall back to the DEFAULT_ constant, so defaults are
     * never written into the handler.
     */
    public String getXmlRootElementName() {
        return this.propertyHandler.getProperty(PROPERTY_KEY_ROOT_ELEMENT_NAME, DEFAULT_ROOT_ELEMENT_NAME);
    }

    public void setXmlRootElementName(String name) {
        this.propertyHandler.setProperty(PROPERTY_KEY_ROOT_ELEMENT_NAME, name);
    }

    public String getSegmentName() {
        return this.propertyHandler.getProperty(PROPERTY_KEY_SEGMENT_NAME, DEFAULT_SEGMENT_NAME);
    }

    public void setSegmentName(String segmentName) {
        this.propertyHandler.setProperty(PROPERTY_KEY_SEGMENT_NAME, segmentName);
    }

    public String getFieldDelimiter() {
        return this.propertyHandler.getProperty(PROPERTY_KEY_FIELD_DELIMITER, DEFAULT_FIELD_DELIMITER);
    }

    public void setFieldDelimiter(String fieldDelimiter) {
        this.propertyHandler.setProperty(PROPERTY_KEY_FIELD_DELIMITER, fieldDelimiter);
    }

    public String getEncoding() {
        return this.propertyHandler.getProperty(PROPERTY_KEY_ENCODING, DEFAULT_ENCODING);
    }

    public void setEncoding(String encoding) {
        this.propertyHandler.setProperty(PROPERTY_KEY_ENCODING, encoding);
    }

    public String getTextQualifier() {
        return this.propertyHandler.getProperty(PROPERTY_KEY_TEXT_QUALIFIER, DEFAULT_TEXT_QUALIFIER);
    }

    public void setTextQualifier(String textQualifier) {
        this.propertyHandler.setProperty(PROPERTY_KEY_TEXT_QUALIFIER, textQualifier);
    }

    public String getRecordDelimiter() {
        return this.propertyHandler.getProperty(PROPERTY_KEY_RECORD_DELIMITER, DEFAULT_RECORD_DELIMITER);
    }

    public void setRecordDelimiter(String recordDelimiter) {
        this.propertyHandler.setProperty(PROPERTY_KEY_RECORD_DELIMITER, recordDelimiter);
    }

    /**
     * A missing key reads as false, as with the other boolean switches below.
     */
    public boolean isUseLeadingFieldNames() {
        return this.propertyHandler.getBoolProperty(PROPERTY_KEY_USE_LEADING_FIELDS, false);
    }

    public void setUseLeadingFieldNames(boolean useLeadingFieldNames) {
        this.propertyHandler.setProperty(PROPERTY_KEY_USE_LEADING_FIELDS, useLeadingFieldNames);
    }

    public boolean isIgnoreTooManyFields() {
        return this.propertyHandler.getBoolProperty(PROPERTY_KEY_TOO_MANY_FIELDS, false);
    }

    public void setIgnoreTooManyFields(boolean ignoreTooManyFields) {
        this.propertyHandler.setProperty(PROPERTY_KEY_TOO_MANY_FIELDS, ignoreTooManyFields);
    }

    public boolean isIgnoreTooLessFields() {
        return this.propertyHandler.getBoolProperty(PROPERTY_KEY_TOO_LESS_FIELDS, false);
    }

    public void setIgnoreTooLessFields(boolean ignoreTooLessFields) {
        this.propertyHandler.setProperty(PROPERTY_KEY_TOO_LESS_FIELDS, ignoreTooLessFields);
    }

    public boolean isUseSegmentDelimiterAtTheEnd() {
        return this.propertyHandler.getBoolProperty(PROPERTY_KEY_RECORD_DELIMITER_END, false);
    }

    public void setUseSegmentDelimiterAtTheEnd(boolean useSegmentDelimiterAtTheEnd) {
        this.propertyHandler.setProperty(PROPERTY_KEY_RECORD_DELIMITER_END, useSegmentDelimiterAtTheEnd);
    }
    
    public boolean isUseFixedColumnLength() {
        return this.propertyHandler.getBoolProperty(PROPERTY_KEY_FIXED_COLUMNS, false);
    }
    
    public void setUseFixedColumnLength(boolean useFixedColumnLength) {
        this.propertyHandler.setProperty(PROPERTY_KEY_FIXED_COLUMNS, useFixedColumnLength);
    }
    
    
    public IBISPropertyHandler toPropertyHandler() {
        // The field.N.* keys loaded at construction are dropped from the copy, so only the current
        // field list is written; setFieldValues adds none for unnamed fields.
        IBISPropertyHandler handler = this.propertyHandler.copy();
        for (String name : handler.getPropertyNames()) {
            if (name.matches("field\\.\\d+\\.(name|escape)")) {
                handler.removeProperty(name);
            }
        }
        // Columns are written after the removal, numbered by their current list position. For
        // example, a model loaded with field.0 to field.2, then cleared and given one column,
        // yields only field.0.name.
        setFieldValues(handler);
        return handler;
    }

    /**
     * A column whose name fails StringUtil.isSet writes no keys, but cnt still advances. A list of
     * a, "" and c therefore writes field.0.name and field.2.name, and readFieldList later stops at
     * the gap at 1 and restores only a.
     */
    private void setFieldValues(IBISPropertyHandler handler) {
        for (int cnt = 0; cnt < fieldList.size(); cnt++) {
            Field field = fieldList.get(cnt);
            String fieldName = field.getValue();
            if (StringUtil.isSet(fieldName)) {
                handler.setProperty("field." + cnt + ".name", fieldName);
                if (field instanceof EscapedField) {
                    // The escape key is written only for escaped columns; when it is absent,
                    // readFieldList treats the column as plain.
                    handler.setProperty("field." + cnt + ".escape", "true");
                }
            }
        }
    }

    /**
     * Reading stops at the first index with no name key, so numbering must run from 0 without
     * gaps. An escape key whose value does not read as true gives a plain column.
     */
    private void readFieldList(IBISPropertyHandler propertyHandler) {
        int cnt = 0;
        while (propertyHandler.containsProperty("field." + cnt + ".name")) {
            String fieldName = propertyHandler.getProperty("field." + cnt + ".name", "");

            if (propertyHandler.containsProperty("field." + cnt + ".escape")) {

                if (propertyHandler.getBoolProperty("field." + cnt + ".escape", false)) {
                    setEscapedFieldValue(cnt, fieldName);
                } else {
                    setFieldValue(cnt, fieldName);
                }

            } else {
                setFieldValue(cnt, fieldName);
            }

            cnt++;
        }
    }

    /**
     * List.add inserts at the index and shifts later entries up: with a and b stored,
     * setFieldValue(0, "x") gives x, a, b. An index below 0 or above the current count throws
     * IndexOutOfBoundsException.
     */
    public void setFieldValue(int rowNumber, String fieldName) {
        fieldList.add(rowNumber, new Field(fieldName));
    }

    public void setEscapedFieldValue(int rowNumber, String fieldName) {
        fieldList.add(rowNumber, new EscapedField(fieldName));
    }

    /**
     * An index outside 0 to count minus 1 throws IndexOutOfBoundsException.
     */
    public String getFieldValue(int rowNumber) {
        Field field = this.fieldList.get(rowNumber);
        return field.getValue();
    }

    public int getFieldCount() {
        return this.fieldList.size();
    }

    /**
     * Using the current count as the index appends the column as plain, never escaped.
     */
    public void addFieldValue(String fieldName) {
        this.setFieldValue(getFieldCount(), fieldName);
    }

    public void clearFieldValues() {
        this.fieldList.clear();
    }

    public boolean isEscaped(int rowIndex) {
        return fieldList.get(rowIndex) instanceof EscapedField;
    }
}
