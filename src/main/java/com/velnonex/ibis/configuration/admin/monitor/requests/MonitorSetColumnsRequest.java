package com.velnonex.ibis.configuration.admin.monitor.requests;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.configuration.admin.monitor.data.MonitorDataColumn;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Erstellt einen Request zum controller um die Monitoringspalten zu
 * setzen.
 * 
 */
public class MonitorSetColumnsRequest
    extends AbstractMonitorRequest {

    /**
     * The constructor copies the given columns into this list, so later changes to the caller's
     * list do not alter this request.
     */
    private final List<MonitorDataColumn> dataColumns = new ArrayList<MonitorDataColumn>();

    private final String id;
    private String version;
    /**
     * Written as size="3" unless setSize() is called first.
     */
    private int size = 3;

    /**
     * Erstellt einen Request zum Controller um die Monitoringspalten nachdem user dialog abzuschicken
     * 
     * 
     * @param id die ID der Spaltendaten
     * @param dataColumns die zu setzenden Monitoringspalten
     */
    public MonitorSetColumnsRequest(String id, List<MonitorDataColumn> dataColumns) {
        // The passed list must not be null; its columns are added in iteration order, which is the
        // order they appear in the request.
        this.id = id;
        for (MonitorDataColumn column : dataColumns) {
            addDataColumn(column);
        }
    }

    /**
     * Fuegt diesem Request eine Spalte hinzu
     * 
     * @param column die hinzuzufuegende spalte
     */
    public void addDataColumn(MonitorDataColumn column) {
        this.dataColumns.add(column);
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.admin.monitor.requests.AbstractMonitorRequest#getRequestDocument()
     */
    @Override
    protected Document getRequestDocument() {
        Element requestElement = DocumentHelper.createElement(MonitorHelper.REQUEST);
        // version stays null until setVersion() is called; dom4j then omits the attribute instead
        // of writing an empty one.
        requestElement.addAttribute("version", getVersion());
        requestElement.addAttribute("id", this.id);
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_SIZE,
            String.valueOf(getSize()));
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_TYPE,
            MonitorHelper.CALL_TYPE_SETCOLUMNS);
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_TOOLSETID,
            CurrentUser.getClientUID());
        List<MonitorDataColumn> columns = getDataColumns();
        // Column elements follow the request attributes as children, one per column, in list
        // order.
        for (MonitorDataColumn column : columns) {
            requestElement.add(column.asXml());
        }
        return DocumentHelper.createDocument(requestElement);
    }

    /**
     * @return the dataColumns
     */
    private List<MonitorDataColumn> getDataColumns() {
        return dataColumns;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * Setzt die size um die es sich handelt
     * 
     * @param size die Groesse
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Setzt die version des XMLs
     * 
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

}
