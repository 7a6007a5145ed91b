/*
 * Holds one pending change to a module property (module, property, acting user, supervising parent
 * user and a long time value) in final fields. writeTo turns it into a small XML document with a
 * versioned UpdateTaskData root and one child element per field. read parses that document back
 * into a new instance, so both methods must keep using the same element names. getKey and buildKey
 * combine the module and property names into one string.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Update task data.
 *
 */
public class UpdateTaskData implements Serializable {
    /** The logging tracer. */
    private final static IBISTracer Tracer = IBISTracer.getTracer(UpdateTaskData.class);

    /** Name of the XML element containing the keymanager task data (root element). */
    private static final String ELEMENTNAME_KEYMANAGER_UPDATE_TASK_DATA = "UpdateTaskData";
    /** The name of an xml name of a property of an Update Task. */
    private final static String ELEMENTNAME_MODULENAME = "moduleName";
    /**
     * Each of these names one child element. writeTo and read both use them, so changing one stops
     * read from finding what writeTo wrote under the old name.
     */
    private final static String ELEMENTNAME_PROPERTYNAME = "propertyName";
    private final static String ELEMENTNAME_LOGINUSERNAME = "loginUserName";
    private final static String ELEMENTNAME_SUPARENTUSERNAME = "suParentUserName";
    private final static String ELEMENTNAME_TIME = "time";

    /** The name of the module in which the property is to be changed. */
    private final String moduleName;
    /** The name of the property which is to be changed in the future. */
    private final String propertyName;
    /** The name of the user which created this update task. */
    private final String loginUserName;
    /** The name of the supervising parent user on whose behalf the above log in user acts. */
    private final String suParentUserName;
    /** The time to set the new property into effect. */
    private final long time;

    /**
     * No argument is checked, so null names and any time value are stored as given.
     */
    public UpdateTaskData(String moduleName, String propertyName, String loginUserName, String suParentUserName, long time) {
        Tracer.debug(String.format("UpdateTaskData: constructor, moduleName = %s, propertyName = %s", moduleName, propertyName));
        this.moduleName = moduleName;
        this.propertyName = propertyName;
        this.loginUserName = loginUserName;
        this.suParentUserName = suParentUserName;
        this.time = time;
    }

    public String getKey() {
        return buildKey(this.moduleName, this.propertyName);
    }

    /**
     * Joins the two names with a vertical bar, e.g. module "crm" and property "timeout" give
     * "crm|timeout". A bar inside a name is not escaped, so "a|b" with "c" and "a" with "b|c" give
     * the same key.
     */
    public static String buildKey(String moduleName, String propertyName) {
        return moduleName + "|" + propertyName;
    }

    public void writeTo(OutputStream output) throws IOException {
        Document keyManagerUpdateTaskDataDoc          = new DocumentImpl();
        Element  keyManagerUpdateTaskDataElement      = keyManagerUpdateTaskDataDoc.createElement(ELEMENTNAME_KEYMANAGER_UPDATE_TASK_DATA);
        // Every written document carries this version attribute, but read does not look at it.
        keyManagerUpdateTaskDataElement.setAttribute("version", "1.0");
        keyManagerUpdateTaskDataDoc.appendChild(keyManagerUpdateTaskDataElement);

        Element moduleNameElement                     = XmlW3CUtil.addElement(keyManagerUpdateTaskDataElement, ELEMENTNAME_MODULENAME);
        Element propertyNameElement                   = XmlW3CUtil.addElement(keyManagerUpdateTaskDataElement, ELEMENTNAME_PROPERTYNAME);
        Element loginUserNameElement                  = XmlW3CUtil.addElement(keyManagerUpdateTaskDataElement, ELEMENTNAME_LOGINUSERNAME);
        Element suParentUserNameElement               = XmlW3CUtil.addElement(keyManagerUpdateTaskDataElement, ELEMENTNAME_SUPARENTUSERNAME);
        Element timeElement                           = XmlW3CUtil.addElement(keyManagerUpdateTaskDataElement, ELEMENTNAME_TIME);

        moduleNameElement.setTextContent(getModuleName());
        propertyNameElement.setTextContent(getPropertyName());
        loginUserNameElement.setTextContent(getLoginUserName());
        suParentUserNameElement.setTextContent(getSuParentUserName());
        // The time is stored as decimal text, e.g. 90000 becomes "90000", which read turns back
        // into a long with Long.parseLong.
        timeElement.setTextContent(Long.toString(getTime()));
        try {
            XmlW3CUtil.convertToOutputStream(keyManagerUpdateTaskDataDoc, output);
        } catch (TransformerException e) {
            throw new IOException("Error writing to OutputStream", e);
        }
    }

    public static UpdateTaskData read(InputStream input) throws IOException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("VersionData.read()");
        }

        Document connectionDataDocument;
        try {
            connectionDataDocument = XmlW3CUtil.getDocument(input);
        } catch (SAXException e) {
            throw new IOException("Error parsing InputStream", e);
        }

        Element keyManagerUpdateTaskDataElement = connectionDataDocument.getDocumentElement();
        // Only the root element name is checked, and a document with another root is refused
        // before any field is read.
        if (!ELEMENTNAME_KEYMANAGER_UPDATE_TASK_DATA.equals(keyManagerUpdateTaskDataElement.getNodeName())) {

            throw new IOException("Unmarshaling the keymanager task data element: wrong root element found!");
        }

        String          moduleName      = XmlW3CUtil.getElementTextByName(keyManagerUpdateTaskDataElement, ELEMENTNAME_MODULENAME);
        String          propertyName    = XmlW3CUtil.getElementTextByName(keyManagerUpdateTaskDataElement, ELEMENTNAME_PROPERTYNAME);
        String          loginUserName   = XmlW3CUtil.getElementTextByName(keyManagerUpdateTaskDataElement, ELEMENTNAME_LOGINUSERNAME);
        String          suParentUserName= XmlW3CUtil.getElementTextByName(keyManagerUpdateTaskDataElement, ELEMENTNAME_SUPARENTUSERNAME);
        // If the time text is not a decimal long, e.g. "12s", Long.parseLong throws
        // NumberFormatException rather than IOException.
        long            time            = Long.parseLong(XmlW3CUtil.getElementTextByName(keyManagerUpdateTaskDataElement, ELEMENTNAME_TIME));

        return new UpdateTaskData(moduleName, propertyName, loginUserName, suParentUserName, time);
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public String getSuParentUserName() {
        return suParentUserName;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "UpdateTaskData{" +
                "moduleName='" + moduleName + '\'' +
                ", time=" + time +
                ", propertyName='" + propertyName + '\'' +
                ", loginUserName='" + loginUserName + '\'' +
                ", suParentUserName='" + suParentUserName + '\'' +
                '}';
    }
}
