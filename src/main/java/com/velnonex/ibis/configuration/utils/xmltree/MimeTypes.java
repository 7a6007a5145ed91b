/*
 * Describes the content types a document can be handled as: one preferred type, an optional active
 * type that overrides it, and a list of additional types. The static detect method maps a dom4j
 * Document to a set by its root element name and maps anything else to the shared plain text set.
 * addMimeTypes merges another set's types into this one without adding duplicates.
 * containsMimeType checks all three places, and HtmlEditorChild.isViewable relies on it.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import java.util.ArrayList;

import org.dom4j.Document;

public class MimeTypes {

    public static final String HTML = "text/html";

    public static final String TEXT = "text/plain";

    public static final String XML = "text/xml";

    public static final String XMLSCHEMA = "application/x-xsd+xml";

    public static final String XSLT = "application/xslt+xml";

    public static final String WSDL = "application/wsdl+xml";

    /**
     * detect and detectFromDocument return these shared instances directly, so every caller that
     * receives one holds the same object.
     */
    public static final MimeTypes textMimeType = new MimeTypes(TEXT);

    public static final MimeTypes htmlMimeType = new MimeTypes(HTML);

    public static final MimeTypes xmlMimeType = new MimeTypes(XML);

    public static final MimeTypes xmlSchemaMimeType = new MimeTypes(XMLSCHEMA);

    public static final MimeTypes xsltMimeType = new MimeTypes(XSLT);

    public static final MimeTypes wsdlMimeType = new MimeTypes(WSDL);

    /**
     * Keeps types in insertion order; addMimeType does not reject duplicates, and only
     * addMimeTypes checks before adding.
     */
    private final ArrayList<String> _additionalMimeTypes = new ArrayList<String>();

    private String _preferredMimeType;

    /**
     * Null until setActiveMimeType is called; while it is null, getActiveMimeType reports the
     * preferred type.
     */
    private String _activeMimeType= null;

    /*                                                                       */
    /* public: Constructor                                                   */
    /*                                                                       */

    public MimeTypes() {
        // Leaves the preferred and active types null and the additional list empty.
        super();
    }

    public MimeTypes(String aPreferredMimeType) {
        this();
        setPreferredMimeType(aPreferredMimeType);
    }

    /*                                                                       */
    /* public: set get                                                       */
    /*                                                                       */

    public void setPreferredMimeType(String aPreferredMimeType) {
        _preferredMimeType = aPreferredMimeType;
    }

    public String getPreferredMimeType() {
        return _preferredMimeType;
    }

    /**
     * sets the activeMimeType and with that overwrites the preferredMimeType
     * (will now be the active MimeType)
     *
     * @param activeMimeType
     */
    public void setActiveMimeType(String activeMimeType){
        _activeMimeType = activeMimeType;
    }

    /**
     * returns the ActiveMimeType if set, otherwise the PreferredMimeType
     * @return String
     */
    public String getActiveMimeType(){
        // Setting the active type back to null makes the preferred type the result again.
        if(_activeMimeType!=null)
            return _activeMimeType;
        return _preferredMimeType;
    }

    public void addMimeType(String aMimeType) {
        _additionalMimeTypes.add(aMimeType);
    }

    public void addMimeTypes(MimeTypes aMimeTypeSet) {
        String[] additionalMTS = aMimeTypeSet.getAdditionalMimeTypes();
        // Example: this set prefers text/xml, and the other prefers application/xslt+xml with
        // additional [text/xml]; text/xml is skipped as already present and application/xslt+xml
        // is appended. The other set's active type is never copied.
        for (int i = 0; i < additionalMTS.length; i++) {
            // Add those MimeTypes that are not already present.
            if (containsMimeType(additionalMTS[i])) continue;
            else addMimeType(additionalMTS[i]);
        }
        // if the preferred mime type is not contained, we will add it
        if (!containsMimeType(aMimeTypeSet.getPreferredMimeType())) {
            addMimeType(aMimeTypeSet.getPreferredMimeType());
        }
    }

    public boolean containsMimeType(String aMimeType) {
        boolean ret;
        // The argument must not be null, because equals is called on it; the preferred and active
        // types may themselves be null.
        if (aMimeType.equals(_preferredMimeType)) {
            ret = true;
        }else if (aMimeType.equals(_activeMimeType)) {
            ret = true;
        } else {
            ret = _additionalMimeTypes.contains(aMimeType);
        }
        return ret;
    }

    public String[] getAdditionalMimeTypes() {
        // Returns a new array, so changing it does not affect this set.
        return _additionalMimeTypes.toArray(new String[_additionalMimeTypes.size()]);
    }

    /*                                                                       */
    /* public static: detection                                              */
    /*                                                                       */

    public static MimeTypes detect(Object documentData){
        if(documentData instanceof Document){
            return detectFromDocument((Document) documentData);
        }
        // Null and any non-Document value, such as a string, fall through to plain text.
        return textMimeType;
    }

    private static MimeTypes detectFromDocument(Document document){
        // This default is kept only for a null document, which cannot arrive through detect
        // because instanceof is false for null.
        MimeTypes retVal = xmlMimeType;
        if (document != null) {
            // Detect the Preferred MimeType.
            String preferredMimeType = detectPreferredDocumentMimeType(document);
            retVal = new MimeTypes(preferredMimeType);

            // text/xml should be in the list!
            if (!(XML.equals(preferredMimeType))) {
                // Example: a root named schema gives preferred application/x-xsd+xml with text/xml
                // added, so viewers that accept generic XML still accept it.
                retVal.addMimeType(XML);
            }
        }
        return retVal;
    }

    /**
     * Detects the well-known DocumentMimeTypes:
     * <ul>
     * <li>text/xml</li>
     * <li>application/xslt+xml</li>
     * <li>application/x-xsd+xml</li>
     * <li>application/wsdl+xml</li>
     * </ul>
     *
     * @param aDocument
     * @return
     */
    private static String detectPreferredDocumentMimeType(Document aDocument) {
        String retVal = XML;
        // A document without a root element is treated as plain XML.
        if (aDocument.getRootElement() == null) {
            return retVal;
        }
        // Only the root element's name is compared; its namespace is not checked.
        if (aDocument.getRootElement().getName().equals("definitions") ) {
           retVal = WSDL;
        } else if (aDocument.getRootElement().getName().equals("schema")) {
           retVal = XMLSCHEMA;
        } else if (aDocument.getRootElement().getName().equals("stylesheet")) {
           retVal = XSLT;
        } else {
           retVal = XML;
        }
        return retVal;
    }
}
