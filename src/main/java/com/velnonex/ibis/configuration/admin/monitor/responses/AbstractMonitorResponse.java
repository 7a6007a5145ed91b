package com.velnonex.ibis.configuration.admin.monitor.responses;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base for parsed controller responses: the root element's id, version and size are read first,
 * then the subclass reads its content.
 */
public abstract class AbstractMonitorResponse {

    private String id;
    /**
     * Overwritten during parsing: a response without a version attribute ends up with "" rather
     * than "1.0".
     */
    private String version = "1.0";
    private int size = 0;

    /**
     * Erstellt eine Response
     * 
     * @param response Das XML Document das zurückkam
     */
    public AbstractMonitorResponse(Document response) {
        // parseContent() runs from this constructor, before subclass field initializers; subclass
        // fields filled there must not have initializers, or the parsed values are overwritten.
        parse(response);
    }

    private void parse(Document response) {
        Element rootElement = response.getRootElement();
        parseRootElement(rootElement);
        parseContent(response);
    }

    private void parseRootElement(Element rootElement) {
        setId(rootElement.attributeValue("id", ""));
        setVersion(rootElement.attributeValue("version", ""));
        // A missing size becomes 0; a non-numeric size throws NumberFormatException out of the
        // constructor.
        setSize(Integer.valueOf(rootElement.attributeValue("size",
            "0")).intValue());
    }

    /**
     * parse-Methode für den Eigentlichen response content
     * 
     * @param response das zu parsende XML document
     */
    protected abstract void parseContent(Document response);

    /**
     * @return this Monitoring Response AlsDocument
     */
    public Document asXml() {
        Element responseElement = DocumentHelper.createElement("Response");
        responseElement.addAttribute("version", getVersion());
        responseElement.addAttribute("id", getId());
        responseElement.addAttribute("size",
            String.valueOf(getSize()));
        return DocumentHelper.createDocument(responseElement);
    }

    /**
     * @return Die ID der Anfrage
     */
    public String getId() {
        return id;
    }

    /**
     * @return Die Größe des Responsedokuments
     */
    public int getSize() {
        return size;
    }

    /**
     * @return Version des XMLs
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param id die ID der Anfrage
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param size die Größe des Responsedokuments
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * @param version die Version des XMLs
     */
    public void setVersion(String version) {
        this.version = version;
    }

}
