package com.velnonex.ibis.plugins.zugferd.handler;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Strategy interface for the ZUGFeRD plugin handling
 */
public interface ZUGFeRDPluginStrategy {

    /**
     * Load/ convert the input byte array.
     *
     * @param pdfInput input bytes.
     * @return converted input data as pdf document
     * @throws VelnonexException transformation/ interpretation failed
     */
    PDDocument loadPdfDocument(byte[] pdfInput) throws VelnonexException;

    /**
     * Load/ convert the input stream.
     *
     * @param pdfInput input stream
     * @return converter input stream as pdf document.
     * @throws VelnonexException transformation/ interpretation failed
     */
    PDDocument loadPdfDocument(InputStream pdfInput) throws VelnonexException;

    /**
     * Handles the incoming pdf document, extracting attached invoices/ transforms them according to ZUGFeRD requirements.
     *
     * @return bytes from transformed incoming pdf document.
     * @throws VelnonexException transformation/ interpretation failed
     */
    byte[] handle() throws VelnonexException;

    /**
     * Closes pdf documents.
     *
     * @throws VelnonexException transformation/ interpretation failed
     */
    void close() throws VelnonexException;
}
