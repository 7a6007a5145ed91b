package com.velnonex.ibis.configuration.admin.monitor.requests;

import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;

/**
 * Basisklasse für verschiedene Monitoraufrufe.
 * 
 * Gemeint sind damit sowohl Anfragen der aktuellen Monitoringspalten als auch
 * Anfragen für die Daten des Monitorings.
 * 
 */
public abstract class AbstractMonitorRequest {

    /**
     * Erstellt die XML String Repräsentation des Requests
     * 
     * @return Die XML String Repräsentation des Requests oder einen leeren
     *         String, wenn kein Dokument vorliegt
     */
    public String getRequest() {
        // A subclass may return null here; callers then get an empty string, never null, so they
        // must treat "" as "nothing to send".
        Document request = getRequestDocument();
        if (request != null) {
            return XmlUtil.serializeCompactUTF8(request);
        }
        return "";
    }

    /**
     * Erstellt das XML Dokument des Requests
     * 
     * @return Das XML Dokument des Requests oder null
     */
    protected abstract Document getRequestDocument();

}
