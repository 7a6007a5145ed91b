package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;

/**
 * Parsing and writing helpers that show errors in a message dialog and return null or false
 * instead of throwing.
 */
public class XmlUtilUI {
    
    /**
     * gets document from file
     * @param fileName
     * @param parent frame
     * @return xml document
     */
    public static Document getDocumentUI(final String fileName, final Component parent) { 

        // Stays null when parsing fails, after the error has been shown relative to parent.
        Document returnD = null;
        
        try {
            File file = new File(fileName);
            returnD = XmlUtil.getDocumentThrowing(file);
        } catch (VelnonexException ie) {
            IBISMessage.getInstance().showError(parent, ie);
        }
        
        return returnD;
    }
    
    /**
     * 
     * @param bytes
     * @return xml document
     */
    public static Document getDocumentUI(final byte[] bytes) {

        // Stays null when parsing fails, after the error has been shown.
        Document returnD = null;
        
        try {
            returnD = XmlUtil.getDocument(bytes);
        } catch (VelnonexException ie) {
            IBISMessage.getInstance().showError(ie);
        }
        
        return returnD;
    }
    
    /**
     * 
     * @param is
     * @return xml document
     */
    public static Document getDocumentUI(final InputStream is) {

        Document returnD = null;
        
        try {
            returnD = XmlUtil.getDocument(is);
        } catch (VelnonexException ie) {
            IBISMessage.getInstance().showError(ie);
        }
        
        return returnD;
    }
    
    /**
     * 
     * @param reader
     * @return xml document
     */
    public static Document getDocumentUI(final Reader reader) {
        
        Document returnD = null;
        
        try {
            returnD = XmlUtil.getDocument(reader);
        } catch (VelnonexException ie) {
            IBISMessage.getInstance().showError(ie);
        }
        
        return returnD;
    }

    /**
     * 
     * @param doc
     * @param fileName
     * @param message
     * @return true, when document writing was successful
     */
    public static boolean documentToFile(final Document doc, final String fileName, final boolean message) {
        // A null format selects the default output format.
        return documentToFile(doc, fileName, message, /*use default format*/(OutputFormat) null);
    }
    
    /**
     * Writes the given document to a file.
     * 
     * @param doc
     * @param fileName
     * @param message
     * @return true, when document writing was successful
     */
    public static boolean documentToFile(final Document doc, final String fileName, final boolean message, final OutputFormat format) {
        
        // Any exception from opening or writing turns the result false. The error is shown only
        // when message is true.
        boolean result = true;
        
        try {  
            FileOutputStream outputFileStream = new FileOutputStream(new File(fileName).getAbsolutePath()); // an existing file is overwritten
            XmlUtil.documentToOutputStream(doc, outputFileStream, format);
        } catch (Exception e) {
        	result = false;
        	if (message) {
        	    IBISMessage.getInstance().showError(e);
        	}
        }
        
        return result;
    }
}
