package com.velnonex.ibis.configuration.admin.monitor.requests;

import com.velnonex.ibis.common.CurrentUser;

import org.dom4j.Document;

/**
 * Erstellt einen Request zum controller um die aktuellen Monitoringspalten zu
 * laden.
 * 
 */
public class MonitorGetColumnRequest
extends AbstractMonitorRequest {

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.admin.monitor.requests.AbstractMonitorRequest#getRequest()
     */
    @Override
    public String getRequest() {
        // The column request body is just the client UID, not XML, so getRequestDocument() is
        // never consulted for this type.
        return CurrentUser.getClientUID();
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.admin.monitor.requests.AbstractMonitorRequest#getRequestDocument()
     */
    @Override
    protected Document getRequestDocument() {
        // wird nicht gebraucht, da getRequest() hier direkt die Client-UID liefert
        return null;
    }
}
