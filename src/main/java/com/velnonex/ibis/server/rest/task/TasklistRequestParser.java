/*
 * Reads a task-list query from a dom4j XML element: language, paging start and count, a nested
 * filter tree and an ordered sort list. Each read method looks only at the children of the element
 * given to the constructor, so the methods can be called in any order and more than once. Filters
 * become a FilterGroup tree whose leaves are Filter objects; additional-field filters have their
 * values converted to the declared data type while parsing. Sort entries become Sorting or
 * AdditionalFieldSorting objects in document order. Missing optional nodes fall back to defaults,
 * while each field entry must contain its required child elements.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.task.AdditionalFieldSorting;
import com.velnonex.ibis.server.task.Sorting;
import com.velnonex.ibis.server.task.filter.AdditionalFieldVerifier;
import com.velnonex.ibis.server.task.filter.AdditionalFieldVerifier.DataType;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.Filter.Comparison;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.server.task.filter.FilterGroup.Operator;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class TasklistRequestParser {
    /**
     * Child element names that the reader expects in the request XML.
     */
    protected static final String NODE_NAME_LANG = "Lang";
    protected static final String NODE_NAME_START = "Start";
    protected static final String NODE_NAME_COUNT = "Count";
    protected static final String NODE_NAME_FILTERING = "Filtering";
    protected static final String NODE_NAME_FILTER_GROUP = "FilterGroup";
    protected static final String NODE_NAME_FILTER_OPERATION = "FilterOperation";
    protected static final String NODE_NAME_FILTER_FIELD = "FilterField";
    protected static final String NODE_NAME_FILTER_ADD_FIELD = "FilterAdditionalField";
    protected static final String NODE_NAME_SORTING = "Sorting";
    protected static final String NODE_NAME_SORT_FIELD = "SortField";
    protected static final String NODE_NAME_SORT_ADD_FIELD = "SortAdditionalField";
    protected static final String NODE_NAME_FIELD = "Field";
    protected static final String NODE_NAME_VALUE = "Value";
    protected static final String NODE_NAME_COMPARISON = "Comparison";
    protected static final String NODE_NAME_CASE_SENSITIVE = "CaseSensitive";
    protected static final String NODE_NAME_NAME = "Name";
    protected static final String NODE_NAME_TYPE = "Type";
    protected static final String NODE_NAME_ORDER = "Order";
    /**
     * Used with Element.valueOf as XPath expressions, so they select attributes on the current
     * element.
     */
    protected static final String ATTRIBUTE_NAME_FILTER = "@invert";
    protected static final String ATTRIBUTE_NAME_PARSE_AS = "@parseAs";
    /**
     * Compared exactly, so "or" or "Or" falls back to AND, and "ascending" counts as descending.
     */
    protected static final String VALUE_OR = "OR";
    protected static final String VALUE_ASCENDING = "ASCENDING";


    /**
     * The request element; it is read but never modified.
     */
    private Element root;

    public TasklistRequestParser(Element tasklistRequestElement) {

        this.root = tasklistRequestElement;
    }

    /**
     * Returns "de" when Lang is missing or empty. Whitespace-only text is not empty and is
     * returned as it is.
     */
    public String readLang() {
        Node nd = root.element(NODE_NAME_LANG);
        if (nd == null || nd.getText().isEmpty()) {
            return "de";
        } else {
            return nd.getText();
        }
    }

    /**
     * Returns -1 when Start is missing or empty. The text is not trimmed, so " 5" or a non-number
     * throws NumberFormatException.
     */
    public int readStart() {
        Node nd = root.element(NODE_NAME_START);
        if (nd == null || nd.getText().isEmpty()) {
            return -1;
        } else {
            return Integer.parseInt(nd.getText());
        }
    }

    /**
     * Uses the same -1 default and parsing rules as readStart.
     */
    public int readCount() {
        Node nd = root.element(NODE_NAME_COUNT);
        if (nd == null || nd.getText().isEmpty()) {
            return -1;
        }  else {
            return Integer.parseInt(nd.getText());
        }
    }

    /**
     * Returns null when there is no Filtering element. If Filtering is present, it must contain a
     * FilterGroup, which becomes the root of the returned tree.
     */
    public FilterGroup readFilters() throws VelnonexException {

        Element filteringNode = root.element(NODE_NAME_FILTERING);
        if (filteringNode == null) return null;

        Element filterGroupNode = filteringNode.element(NODE_NAME_FILTER_GROUP);

        // read and return the parsed filter group node
        return readFilterGroup(filterGroupNode, null);
    }

    /**
     * Never returns null; a request without Sorting gives an empty list.
     */
    public List<Sorting> readSorting() {

        // read the sorting node
        Element sortingNode = root.element(NODE_NAME_SORTING);
        if (sortingNode == null) return new ArrayList<Sorting>(); // if no sorting, return an empty list

        // read and return the parsed sort group node
        return readSortGroup(sortingNode);
    }

    /**
     * Builds one group and recurses for nested groups. Children are read by kind, not in document
     * order: nested groups first, then FilterField, then FilterAdditionalField.
     */
    private FilterGroup readFilterGroup(Element filterGroupNode, FilterGroup parentGroup) throws VelnonexException {
        // check filter operation
        Element filterOperationNode = filterGroupNode.element(NODE_NAME_FILTER_OPERATION);
        Operator filterOperation;
        // Only the exact text "OR" selects OR; a missing or any other operation means AND.
        if (filterOperationNode != null && filterOperationNode.getText().equals(VALUE_OR)) {
            filterOperation = Operator.OR;
        } else {
            // AND is also default
            filterOperation = Operator.AND;
        }

        // filter should be inverted?
        boolean inverted = readInversion(filterGroupNode);

        FilterGroup filterGroup = new FilterGroup(filterOperation, inverted);


        // read the subgroups (interior FilterGroup nodes)
        for (Iterator<?> i = filterGroupNode.elementIterator(NODE_NAME_FILTER_GROUP); i.hasNext();) {
            Element nextFilterGroup = (Element) i.next();
            // The nested call attaches the subgroup to filterGroup itself, so its return value is
            // not needed here.
            readFilterGroup(nextFilterGroup, filterGroup);
        }

        // read filters for default fields
        for (Iterator<?> i = filterGroupNode.elementIterator(NODE_NAME_FILTER_FIELD); i.hasNext();) {
            Element nextFilterField = (Element) i.next();
            readFilterField(nextFilterField, filterGroup);
        }

        // read filters for additional fields
        for (Iterator<?> i = filterGroupNode.elementIterator(NODE_NAME_FILTER_ADD_FIELD); i.hasNext();) {
            Element nextFilterAddField = (Element) i.next();
            readFilterAddField(nextFilterAddField, filterGroup);
        }

        // save the filter group in its parent
        if (parentGroup != null && !filterGroup.isEmpty()) parentGroup.add(filterGroup);

        return filterGroup;
    }

    private void readFilterField(Element filterField, FilterGroup parentGroup) {

        // filter should be inverted?
        boolean inverted = readInversion(filterField);

        // read the field name and value to be filtered and also the comparison type
        String fieldName = filterField.element(NODE_NAME_FIELD).getText();
        String fieldValue = filterField.element(NODE_NAME_VALUE).getText();
        String fieldComparison = filterField.element(NODE_NAME_COMPARISON).getText();
        String fieldCaseSensitive = filterField.element(NODE_NAME_CASE_SENSITIVE) != null ? filterField.element(NODE_NAME_CASE_SENSITIVE).getText() : null;

        // create the filter and save it in its parent group
        Filter fieldFilter = new Filter(fieldName, fieldValue);
        Comparison comparisonType = parseComparison(fieldComparison);
        fieldFilter.setComparisonType(comparisonType);
        fieldFilter.setInverted(inverted);
        // When CaseSensitive is absent, the Filter keeps its own default. Boolean.parseBoolean
        // gives true only for "true" in any case.
        if (fieldCaseSensitive != null) {
            fieldFilter.setIsCaseSensitive(Boolean.parseBoolean(fieldCaseSensitive));
        }
        parentGroup.add(fieldFilter);
    }

    private void readFilterAddField(Element filterAddField, FilterGroup parentGroup) throws VelnonexException {

        // filter should be inverted?
        boolean inverted = readInversion(filterAddField);

        // read the field name and value to be filtered and also the comparison type
        String fieldName = filterAddField.element(NODE_NAME_NAME).getText();
        String fieldValue = filterAddField.element(NODE_NAME_VALUE).getText();
        String fieldDataType = filterAddField.element(NODE_NAME_TYPE).getText();
        String fieldComparison = filterAddField.element(NODE_NAME_COMPARISON).getText();
        String fieldCaseSensitive = filterAddField.element(NODE_NAME_CASE_SENSITIVE) != null ? filterAddField.element(NODE_NAME_CASE_SENSITIVE).getText() : null;

        // create the filter and save it in its parent group
        Filter addFieldFilter = new Filter(fieldName, fieldValue, true);
        Comparison comparisonType = parseComparison(fieldComparison);
        addFieldFilter.setComparisonType(comparisonType);
        addFieldFilter.setInverted(inverted);
        DataType dataType;
        // For LIKE, IS_EMPTY and IS_NULL the Type text is ignored and STRING is used, so Type may
        // hold any text there.
        if (comparisonType == Comparison.SUBSTRING || comparisonType == Comparison.IS_EMPTY || comparisonType == Comparison.IS_NULL) {
            // data type does not matter
            dataType = DataType.STRING;
        } else {
            dataType = AdditionalFieldVerifier.parseDataType(fieldDataType);
        }
        addFieldFilter.setDataType(dataType);

        // parse the format string for a filter
        parseFormatStringForFilter(filterAddField, dataType, addFieldFilter);

        // convert the value. if it could not be converted to the given type, an exception will be thrown
        Object value = AdditionalFieldVerifier.convertToDataType(fieldValue, dataType, addFieldFilter.getLocale(), addFieldFilter.getDateFormat());
        // save the converted value
        addFieldFilter.setValue((Comparable) value);
        if (fieldCaseSensitive != null) {
            addFieldFilter.setIsCaseSensitive(Boolean.parseBoolean(fieldCaseSensitive));
        }
        parentGroup.add(addFieldFilter);
    }

    /**
     * Walks all children in document order, so the list keeps the request's order. Elements with
     * other names are skipped.
     */
    private List<Sorting> readSortGroup(Element sortingNode) {
        List<Sorting> result = new ArrayList<Sorting>();

        for (Iterator<?> i = sortingNode.elementIterator(); i.hasNext();) {
            Element nextElement = (Element) i.next();

            if (nextElement.getName().equals(NODE_NAME_SORT_FIELD)) {
                // read the sorting field
                readSortField(nextElement, result);
            } else if (nextElement.getName().equals(NODE_NAME_SORT_ADD_FIELD)) {
                // read the additional sorting field
                readSortAddField(nextElement, result);
            }
        }
        return result;
    }

    private void readSortField(Element sortField, List<Sorting> sortings) {
        // read the field name and sort order
        String fieldName = sortField.element(NODE_NAME_FIELD).getText();
        String fieldOrder = sortField.element(NODE_NAME_ORDER).getText();

        // create the sorting and save it
        Sorting fieldSort = new Sorting(fieldName, fieldOrder.equals(VALUE_ASCENDING));
        sortings.add(fieldSort);
    }

    private void readSortAddField(Element sortAddField, List<Sorting> sortings) {
        // read the field name, the sort order and the data type
        String fieldName = sortAddField.element(NODE_NAME_NAME).getText();
        String fieldDataType = sortAddField.element(NODE_NAME_TYPE).getText();
        String fieldOrder = sortAddField.element(NODE_NAME_ORDER).getText();

        // Unlike filters, sort entries always parse Type, whatever the field is.
        DataType dataType = AdditionalFieldVerifier.parseDataType(fieldDataType);

        // create the additional sorting field
        AdditionalFieldSorting addFieldSort = new AdditionalFieldSorting(fieldName, fieldOrder.equals(VALUE_ASCENDING), dataType, "", "");

        // parse the format string for sorting
        parseFormatStringForSort(sortAddField, dataType, addFieldSort);

        sortings.add(addFieldSort);
    }

    /**
     * An absent attribute makes valueOf return an empty string, which means not inverted. "TRUE"
     * inverts, while "yes" or "1" does not.
     */
    private boolean readInversion(Element element) {
        String attribute = element.valueOf(ATTRIBUTE_NAME_FILTER);
        boolean inverted;
        if (attribute == null || attribute.equals("")) {
            // the default is false
            inverted = false;
        } else {
            inverted = Boolean.parseBoolean(attribute);
        }

        return inverted;
    }

    /**
     * The request word "LIKE" maps to SUBSTRING. Unknown words, and known words in another case,
     * fall back to EQUAL.
     */
    private Comparison parseComparison(String comparison) {
        switch (comparison) {
            case "EQUAL":
                return Comparison.EQUAL;
            case "LESSER":
                return Comparison.LESSER;
            case "GREATER":
                return Comparison.GREATER;
            case "LIKE":
                return Comparison.SUBSTRING;
            case "IS_EMPTY":
                return Comparison.IS_EMPTY;
            case "IS_NULL":
                return Comparison.IS_NULL;
            default:
                return Comparison.EQUAL;
        }
    }

    /**
     * For DOUBLE, a parseAs value is used as the locale; for DATE and DATETIME, as the date
     * format. Any other type ignores the attribute, and an empty value keeps the filter's default.
     */
    private void parseFormatStringForFilter(Element element, DataType dataType, Filter filter) {
        if (dataType.equals(DataType.DOUBLE)) {
            // retrieve the parse as attribute for double values (should contain the locale)
            String locale = element.valueOf(ATTRIBUTE_NAME_PARSE_AS);
            if (locale == null || locale.equals("")) {
                // the default of the filter will be used
            } else {
                // otherwise the given value needs to be set
                filter.setLocale(locale);
            }
        } else if (dataType.equals(DataType.DATE) || dataType.equals(DataType.DATETIME)) {
            // retrieve the parse as attribute for date and datetime values (should contain the date format)
            String dateFormat = element.valueOf(ATTRIBUTE_NAME_PARSE_AS);
            if (dateFormat == null || dateFormat.equals("")) {
                // the default of the filter will be used
            } else {
                // otherwise the given value needs to be set
                filter.setDateFormat(dateFormat);
            }
        }
    }

    /**
     * Applies the same parseAs rules to sort entries, returning early when the attribute is empty.
     */
    private void parseFormatStringForSort(Element element, DataType dataType, AdditionalFieldSorting sort) {
        String format = element.valueOf(ATTRIBUTE_NAME_PARSE_AS);
        if (format == null || format.equals("")) return;

        if (dataType.equals(DataType.DOUBLE)) {
            sort.setLocale(format);
        } else if (dataType.equals(DataType.DATE) || dataType.equals(DataType.DATETIME)) {
            sort.setDateFormat(format);
        }
    }
}
