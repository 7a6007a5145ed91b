/*
 * Wraps one cell value of a monitor result row and writes it as a C element whose text is that
 * value.
 */
package com.velnonex.ibis.configuration.admin.monitor.data;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MonitorValueColumn {
    private final String value;

    public MonitorValueColumn(String value) {
        this.value = value;
    }

    public Element asXml() {
        Element columnElement = DocumentHelper.createElement("C");
        columnElement.setText(getValue());

        return columnElement;
    }

    public String getValue() {
        return value;
    }
}
