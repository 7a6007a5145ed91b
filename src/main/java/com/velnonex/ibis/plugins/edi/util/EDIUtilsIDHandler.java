package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class keeps track of PIP instance IDs that are generated during
 * the enactment. It works on an xml document with the structure of the file
 * <code>ListOfGeneratedEDIIds.xml</code>.
 */
public class EDIUtilsIDHandler {

    /**
     * Works only on the in-memory document: no file access and no locking, so callers must
     * serialize access to one instance.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(EDIUtilsIDHandler.class);

    /* xml/file related constants */
    public static final String EDI_IDS_FILE_NAME = "ListOfGeneratedEDIIds.xml";
    public static final String ROOT_TAG = "IDs";
    public static final String LIST_OF_CREATED_IDS = "ListOfCreatedIDs";
    public static final String PIPS_TAG = "MSGS";
    public static final String PIP_TAG = "MSG_";

    /* xpath related constants */
    public static final String XPATH_PIPS = "/" + ROOT_TAG + "/" + LIST_OF_CREATED_IDS + "/" + PIPS_TAG;
    public static final String LAST_ID_TAG = "LastID";

    /* initial value of the id counter */
    public static final String FIRST_ID = "1";

    /* the document we're working with */
    private final Document document;

    /**
     * EDIUtilsIDHandler constructor.
     * @param document to use.
     */
    public EDIUtilsIDHandler(Document document) {
        // A document is required. It must contain IDs/ListOfCreatedIDs/MSGS before any new key is
        // added.
        if (document == null) {
            throw new NullPointerException("document must not be null");
        }
        this.document = document;
    }

    /**
     * Static factory method, returning new instance with new, initiated document.
     * @return new instance
     */
    public static EDIUtilsIDHandler createWithInitialDocument() {
        return new EDIUtilsIDHandler(createNewIdListDocument());
    }

    /**
     * Find a not existing id for given messageType and partner.
     * Update the document of this instance.
     * @param messageTypeParam messageType
     * @param partnerParam partner
     * @return new id
     * @throws VelnonexException
     */
    public String getNewIdAndUpdateDocument(String messageTypeParam, String partnerParam) throws VelnonexException {
        return getNewIdAndUpdateDocument(getMessageTypeWithPartner(messageTypeParam, partnerParam));
    }

    private String getNewIdAndUpdateDocument(String messageTypeWithPartner) throws VelnonexException {
        // "1" means the key had no entry yet, so the entry is created here. Otherwise the existing
        // LastID is updated.
        String newID = getNewId(messageTypeWithPartner);
        Node lastIDNode;
        if (FIRST_ID.equals(newID)) {
            // id not used before, init element
            lastIDNode = initEmptyLastIdElement(messageTypeWithPartner);
        } else {
            lastIDNode = document.selectSingleNode(getXPathLastId(messageTypeWithPartner));
        }
        if (lastIDNode == null) {
            throw new VelnonexException("LastID not node found. Abort.");
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Generated new ID " + newID + " for messageTypeWithPartner " + messageTypeWithPartner);
        }

        lastIDNode.setText(newID);

        return newID;
    }

    /**
     * Find a not existing id for given messageType and partner.
     * Leave document untouched.
     * @param messageTypeParam messageType
     * @param partnerParam partner
     * @return new id
     * @throws VelnonexException
     */
    public String getNewId(String messageTypeParam, String partnerParam) throws VelnonexException {
        return getNewId(getMessageTypeWithPartner(messageTypeParam, partnerParam));
    }

    /**
     * Read-only. Returns "1" for an unknown key, otherwise LastID + 1. For example, "41" gives
     * "42".
     */
    private String getNewId(String messageTypeWithPartner) throws VelnonexException {
        String newID = "";
        // if messageTypeWithPartner key not found, the first id is returned
        if (document.selectSingleNode(getXPathCurrentPip(messageTypeWithPartner)) == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getNewId: pip wasn't used yet, returning 1");
            }
            newID = FIRST_ID;
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Found pip entry in instance id file...");
            }
            // An empty or non-numeric LastID throws here instead of being logged.
            String lastIDStr = document.selectSingleNode(getXPathLastId(messageTypeWithPartner)).getText();
            try {
                long lastID = Long.parseLong(lastIDStr);
                // The largest ID returned is Long.MAX_VALUE - 1.
                if (lastID + 1 != Long.MAX_VALUE) {
                    newID = String.valueOf(lastID + 1);
                } else {
                    throw new VelnonexException("The id counter for PIP " + messageTypeWithPartner
                                    + " has reached the limit. Please remove old IDs from the id file.");
                }
            } catch (NumberFormatException nfe) {
                throw new VelnonexException("EDIUtilsIDHandler.getNewId: Error parsing the id '" + lastIDStr
                                + "' as long (pip=" + messageTypeWithPartner + ")");
            }
        }

        return newID;
    }

    /**
     * Create new LAST_ID element for given messageTypeWithPartner.
     * Add it to document and returns it.
     * @param messageTypeWithPartner
     * @return the created "LAST_ID" element
     */
    private Element initEmptyLastIdElement(String messageTypeWithPartner) {
        Element pipElement = DocumentHelper.createElement(PIP_TAG + messageTypeWithPartner);
        Element lastIdElement = pipElement.addElement(LAST_ID_TAG);

        // The MSGS element comes from createNewIdListDocument or from a document of the same
        // shape.
        Element pipsElement = ((Element) document.selectSingleNode(XPATH_PIPS));
        pipsElement.add(pipElement);

        return lastIdElement;
    }

    private static String getXPathLastId(String messageTypeWithPartner) {
        return getXPathCurrentPip(messageTypeWithPartner) + "/" + LAST_ID_TAG;
    }

    private static String getXPathCurrentPip(String messageTypeWithPartner) {
        // The key becomes part of an element name and an XPath step, so it should hold only
        // characters valid in XML names.
        return "/" + ROOT_TAG + "/" + LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + messageTypeWithPartner;
    }

    private static String getMessageTypeWithPartner(String messageTypeParam, String partnerParam) {
        // ("T", "P") gives "T_P", and ("T", null) gives "T". ("T_P", null) gives the same key as
        // ("T", "P"), so both share one counter.
        return messageTypeParam + (partnerParam != null ? "_" + partnerParam : "");
    }

    /**
     * Creates a new, empty id list document.
     * @return the new document
     */
    public static Document createNewIdListDocument() {
        Tracer.debug("Creating new ID file.");
        // Builds IDs/ListOfCreatedIDs/MSGS with no entries.
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement(ROOT_TAG);
        Element pipsCreated = DocumentHelper.createElement(PIPS_TAG);
        Element createdIds = DocumentHelper.createElement(LIST_OF_CREATED_IDS);
        createdIds.add(pipsCreated);
        root.add(createdIds);

        return document;
    }
}
