package com.velnonex.ibis.plugins.pdftoolbox;

import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;

/**
 * Interface for implementing performable actions of {@link PDFToolbox} module plugin.
 */
public interface PDFToolboxAction {
    /**
     * perform writes the action result to outputMessage. postPerform receives the same input
     * afterwards.
     */
    void perform(Document input, OutputStream outputMessage) throws PDFToolboxException;
    void postPerform(Document input, InputStream[] propertyMessages,
                     OutputStream[] propertyOutputMessages) throws PDFToolboxException;
}
