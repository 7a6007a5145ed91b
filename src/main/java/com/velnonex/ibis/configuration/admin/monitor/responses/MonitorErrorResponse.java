package com.velnonex.ibis.configuration.admin.monitor.responses;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class MonitorErrorResponse
    extends AbstractMonitorResponse {

    /**
     * Erstellt eine Fehler response dieser response liefert durchgehend die Id =
     * -1, size = 0 und version = 1.0
     */
    public MonitorErrorResponse() {
        // Parses an empty Response element; the overridden getters then ignore parsed and set
        // values, so asXml() always writes id -1, version 1.0 and size 0.
        super(
            DocumentHelper.createDocument(DocumentHelper.createElement("Response")));
    }

    @Override
    protected void parseContent(Document response) {
        // default Werte der Response, da dies eine ErrorResponse ist
    }

    /**
     * @return Die Versionsnummer als default immer 1.0
     */
    @Override
    public String getVersion() {
        return "1.0";
    }

    /**
     * @return Die ID der Anfrage also immer -1
     */
    @Override
    public String getId() {
        return "-1";
    }

    /**
     * @return Die Erwartete groesse also 0
     */
    @Override
    public int getSize() {
        return 0;
    }

}
