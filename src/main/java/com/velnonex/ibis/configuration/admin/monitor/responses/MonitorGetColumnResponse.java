package com.velnonex.ibis.configuration.admin.monitor.responses;

import com.velnonex.ibis.configuration.admin.monitor.data.MonitorDataColumn;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Repräsentiert die Antwort des Servers auf einen Request nach den Monitoring
 * Spalten.
 * 
 */
public class MonitorGetColumnResponse
    extends AbstractMonitorResponse {

    /**
     * Deliberately without initializer: it is filled from the superclass constructor, and an
     * initializer would run afterwards and discard the parsed columns.
     */
    private List<MonitorDataColumn> monitorDataColumns;

    /**
     * Neue Response annehmen
     * 
     * @param response Document mit der Response
     */
    public MonitorGetColumnResponse(Document response) {
        super(response);
    }

    /**
     * parse den Inhalt des XML
     * 
     * @param response Das Response Dokument
     */
    @Override
    protected void parseContent(Document response) {
        Element responseElement = response.getRootElement();
        // Only direct Column children of the root, in document order; none gives an empty list.
        List<Element> columnElements = responseElement.elements("Column");
        for (Element columnElement : columnElements) {
            addColumn(new MonitorDataColumn(columnElement));
        }
    }

    /**
     * @param monitorDataColumn Neue Spalte zum Monitoring hinzufuegen
     * 
     */
    private void addColumn(MonitorDataColumn monitorDataColumn) {
        getMonitorDataColumns().add(monitorDataColumn);
    }

    /**
     * @return Die Liste der Spaltendaten als nicht null sicherndes getter
     */
    public List<MonitorDataColumn> getMonitorDataColumns() {
        if (monitorDataColumns == null) {
            monitorDataColumns = new ArrayList<MonitorDataColumn>();
        }
        return monitorDataColumns;
    }

}
