package com.velnonex.ibis.configuration.admin.monitor;

import java.util.List;

import org.dom4j.Element;

/**
 * Converts xml {@link Element} of column to attribute/field of WorkflowTableModel.
 */
public class CommunicationColumn {
    Element _column;
    int _index;
    MonitorHelper _monitorHelper;

    public CommunicationColumn(int index, Element column, MonitorHelper monitorHelper) {
        super();
        _column = column;
        _index = index;
        _monitorHelper = monitorHelper;
    }

    public String getName() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_NAME);
    }

    public int getIndex() {
        return _index;
    }

    /**
     * 
     * @return true if minimum or maximum filter has been set.
     */
    public boolean isMinMax() {
        return getMin() != null || getMax() != null;
    }

    public String getMinRaw() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_MIN);
    }

    public String getMaxRaw() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_MAX);
    }

    /**
     * 
     * @return String which should be parsed to integer/Date.
     */
    public String getMin() {
        // A missing attribute gives null. A present one is converted by parseType using the column
        // type, which may be null. getMinRaw returns the text unconverted.
        String min = _column.attributeValue(MonitorHelper.ATTRIBUTE_MIN);
        if (min != null) {
            return _monitorHelper.parseType(min, getType());
        }
        return min;
    }

    /**
     * 
     * @return String which should be parsed to integer/Date.
     */
    public String getMax() {
        String max = _column.attributeValue(MonitorHelper.ATTRIBUTE_MAX);
        if (max != null) {
            return _monitorHelper.parseType(max, getType());
        }
        return max;
    }

    /**
     * 
     * @return true if "like" attribute has been set
     */
    public boolean isLike() {
        return getLike() != null;
    }

    public String getLike() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_LIKE);
    }

    /**
     * Check if need to filter
     * 
     * @return true if "like", "min", "max", some values or a sort order has been set.
     */
    public boolean isFilter() {
        // A sort order alone also makes the column count as a filter. getValues() builds a new
        // array on every call.
        return isLike() || getMin() != null || getMax() != null || getValues().length > 0 || isSort();
    }

    public String[] getValues() {
        String type = getType();
        int size = _column.elements().size();
        @SuppressWarnings("unchecked")
        List<Element> elements = _column.elements();
        // There is one entry per child element, in document order. An empty column gives an empty
        // array.
        String[] data = new String[size];
        for (int i = 0; i < size; i++) {
            Element element = elements.get(i);
            String defined = element.attributeValue(MonitorHelper.ATTRIBUTE_DEFINED);
            // An element with a "defined" attribute is read as an i18n key with DEFINED_SUFFIX
            // appended. Its text and the column type are ignored.
            if (defined != null) {
                data[i] = _monitorHelper.parseType(defined, MonitorHelper.TYPE_I18N) + MonitorHelper.DEFINED_SUFFIX;
            } else {
                data[i] = element.getText();
                // Without a column type, the element text is used unconverted.
                if (type != null) {
                    data[i] = _monitorHelper.parseType(data[i], type);
                }
            }
        }
        return data;
    }

    /**
     * 
     * @return type of filter or null
     */
    public String getType() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_TYPE);
    }

    /**
     * Check if need to sort.
     * 
     * @return true if "sort" has been set
     */
    public boolean isSort() {
        return getSortOrder() != null;
    }

    public String getSortOrder() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_SORT);
    }

    /**
     * Get sort order as integer value.
     * 
     * @return 0 if unknown value or no order has been set, 1 for asc, 2 for desc
     */
    public int getSortOrderInt() {
        return getSortOrderInt(getSortOrder());
    }

    public String getSortLevel() {
        return _column.attributeValue(MonitorHelper.ATTRIBUTE_SORTLEVEL);
    }

    /**
     * 
     * @return sort level as integer or 0 if not set
     */
    public int getSortLevelInt() {
        String level = getSortLevel();
        if (level == null || level.length() == 0) {
            return 0;
        }
        // A missing or empty level gives 0. A non-numeric level throws NumberFormatException.
        return Integer.parseInt(level);
    }

    /**
     * Get sort order as integer value. This method is mainly for internal use!
     * 
     * @return 0 if unknown value or no order has been set, 1 for asc, 2 for desc
     */
    public static int getSortOrderInt(String sortOrder) {
        int result;
        // The match is case-insensitive. Null or any other value gives 0, because
        // equalsIgnoreCase(null) is false.
        if (MonitorHelper.VALUE_ASC.equalsIgnoreCase(sortOrder)) {
            result = 1;
        } else if (MonitorHelper.VALUE_DESC.equalsIgnoreCase(sortOrder)) {
            result = 2;
        } else {
            result = 0;
        }
        return result;
    }

}
