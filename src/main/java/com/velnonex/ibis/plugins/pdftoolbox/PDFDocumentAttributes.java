/*
 * Carries a PDF's filename and content bytes together. The constructor keeps the array it is given
 * and the getter returns that same array, so changes by any holder are seen by all.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

/**
 * Holds the filename and raw content of a PDF document.
 */
public class PDFDocumentAttributes {
    private final String filename;
    private final byte[] pdfDocumentContent;

    public PDFDocumentAttributes(String filename, byte[] pdfDocumentContent) {
        this.filename = filename;
        this.pdfDocumentContent = pdfDocumentContent;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getPdfDocumentContent() {
        return pdfDocumentContent;
    }
}
