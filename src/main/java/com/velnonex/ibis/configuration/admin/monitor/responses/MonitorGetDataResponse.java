package com.velnonex.ibis.configuration.admin.monitor.responses;

import com.velnonex.ibis.configuration.admin.monitor.data.MonitorValueResult;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Response zu einem Daten laden request.
 * 
 */
public class MonitorGetDataResponse
    extends AbstractMonitorResponse {

    /**
     * No initializer on purpose: results are added from the superclass constructor, and an
     * initializer would reset them afterwards.
     */
    private List<MonitorValueResult> valueResults;

    /**
     * Erstellt eine GetData Response
     * 
     * @param response Das XML Document das zurückkam
     */
    public MonitorGetDataResponse(Document response) {
        super(response);
    }

    /**
     * Parse Funktion den response inhalt
     * 
     * @param response Das Response Dokument
     */
    @Override
    protected void parseContent(Document response) {
        Element responseElement = response.getRootElement();
        // Only direct R children of the root are read, in document order.
        List<Element> resultElements = responseElement.elements("R");
        for (Element resultElement : resultElements) {
            addResult(new MonitorValueResult(resultElement));
        }
    }

    /**
     * Fuegt der Response ein Ergebnis hinzu
     * 
     * @param result das hinzuzufuegende Ergebnis
     */
    public void addResult(MonitorValueResult result) {
        getResults().add(result);
    }

    /**
     * @return this Monitoring Response als Document
     */
    @Override
    public Document asXml() {
        // Unlike the base class, the root here is Result with just the id; version and size are
        // not written.
        Element resultElement = DocumentHelper.createElement("Result");
        resultElement.addAttribute("id", getId());
        List<MonitorValueResult> results = getResults();
        for (MonitorValueResult result : results) {
            resultElement.add(result.asXml());
        }
        return DocumentHelper.createDocument(resultElement);
    }

    /**
     * @return Die Ergebnisse als nicht null sicheren getter
     */
    public List<MonitorValueResult> getResults() {
        if (valueResults == null) {
            valueResults = new ArrayList<MonitorValueResult>();
        }
        return valueResults;
    }
}
