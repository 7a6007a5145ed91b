package com.velnonex.ibis.plugins.zugferd.handler;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

public abstract class ZUGFeRDPluginAbstractStrategy implements ZUGFeRDPluginStrategy {

    @Override
    public PDDocument loadPdfDocument(byte[] pdfInput) throws VelnonexException {
        return loadPdfDocument(new ByteArrayInputStream(pdfInput));
    }

    @Override
    public PDDocument loadPdfDocument(InputStream pdfInput) throws VelnonexException {
        // The input stream is always closed here, whether loading succeeds or fails, so callers
        // must not reuse it. A failed close is also thrown as VelnonexException.
        try {
            return PDDocument.load(pdfInput);
        } catch (IOException ex) {
            throw new VelnonexException("InternalPluginError", ex, "ZUGFeRD Plug-in: An Error occurred while reading pdf input data.");
        } finally {
            try {
                pdfInput.close();
            } catch (IOException e) {
                throw new VelnonexException("InternalPluginError", e, "ZUGFeRD Plug-in");
            }
        }
    }
}
