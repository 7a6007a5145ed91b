package com.velnonex.ibis.configuration.admin.monitor.requests;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Asks for one window of monitoring rows: by default rows from index 0, at most
 * MonitorPane.CHAIN_SIZE of them.
 */
public class MonitorGetDataRequest
    extends AbstractMonitorRequest {

    private final String id;
    private int startRowIndex = 0;
    private int rowCount = MonitorPane.CHAIN_SIZE;

    /**
     * Erstellt einen GetData Request mit der uebergebenen ID
     * 
     * @param id die ID der Anfrage
     */
    public MonitorGetDataRequest(String id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.admin.monitor.requests.AbstractMonitorRequest#getRequestDocument()
     */
    @Override
    protected Document getRequestDocument() {
        // A new document is built on every call, so setter changes made after construction show up
        // in the next getRequest().
        Element requestElement = DocumentHelper.createElement(MonitorHelper.REQUEST);
        // With dom4j a null value removes the attribute, so a null id yields a request without an
        // id attribute.
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_ID, getId());
        // Numbers are written as decimal strings, e.g. start index 40 becomes start="40".
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_START,
            String.valueOf(getStartRowIndex()));
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_AMOUNT,
            String.valueOf(getRowCount()));
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_TYPE,
            MonitorHelper.CALL_TYPE_GETDATA);
        requestElement.addAttribute(MonitorHelper.ATTRIBUTE_TOOLSETID,
            CurrentUser.getClientUID());
        return DocumentHelper.createDocument(requestElement);
    }

    /**
     * @return Die ID der Anfrage
     */
    public String getId() {
        return id;
    }

    /**
     * @return Der Anfangszeilen Index
     */
    public int getStartRowIndex() {
        return startRowIndex;
    }

    /**
     * @return Die anzahl der Zeilen, die geladen werden sollen
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Setzt die Anzahl der zu ladenden Zeilen
     * 
     * @param rowCount die Anzahl der Zeilen
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * @param startRowIndex der Index der ersten zu ladenden Zeile
     */
    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

}
