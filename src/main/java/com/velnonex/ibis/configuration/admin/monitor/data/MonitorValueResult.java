/*
 * Represents one monitor result row. The constructor reads each C child of the given element, in
 * document order, into a MonitorValueColumn, and asXml rebuilds an R element with one C child per
 * column. Children with other names are ignored.
 */
package com.velnonex.ibis.configuration.admin.monitor.data;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MonitorValueResult {
    private List<MonitorValueColumn> valueColumns;

    public MonitorValueResult(Element resultElement) {
        parse(resultElement);
    }

    private void parse(Element resultElement) {
        // An element with no C children leaves the column list empty.
        List<Element> columnElements = resultElement.elements("C");
        for (Element columnElement : columnElements) {
            addColumn(new MonitorValueColumn(columnElement.getText()));
        }

    }

    private void addColumn(MonitorValueColumn column) {
        getColumns().add(column);
    }

    public Element asXml() {
        Element resultElement = DocumentHelper.createElement("R");

        List<MonitorValueColumn> columns = getColumns();
        for (MonitorValueColumn column : columns) {
            resultElement.add(column.asXml());
        }

        return resultElement;
    }

    /**
     * Creates the list lazily, so parse and asXml never see null. The backing list itself is
     * returned, so changes made by callers show up in asXml.
     */
    public List<MonitorValueColumn> getColumns() {
        if (valueColumns == null) {
            valueColumns = new ArrayList<MonitorValueColumn>();
        }
        return valueColumns;
    }
}
