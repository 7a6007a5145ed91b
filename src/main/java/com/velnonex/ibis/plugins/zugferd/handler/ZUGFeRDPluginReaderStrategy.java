/*
 * Extracts the embedded invoice XML from a ZUGFeRD PDF. The constructor parses the PDF bytes once
 * through the inherited loadPdfDocument. handle() then wraps that document in a ZUGFeRDReader and
 * writes the detected namespace and version into the module properties. It publishes the ZUGFeRD
 * metadata, and all metadata if requested, as variable properties, and returns the invoice as
 * UTF-8 bytes. handle() does not close the PDF, so close() must be called afterwards to release
 * it; checkForStrategy selects this class when pluginType is 0.
 */
package com.velnonex.ibis.plugins.zugferd.handler;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.zugferd.reader.ZUGFeRDReader;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.DocumentHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Strategy for the ZUGFeRD plugin in reader mode.
 */
public class ZUGFeRDPluginReaderStrategy extends ZUGFeRDPluginAbstractStrategy implements ZUGFeRDPluginStrategy {

    private final Logger logger = LoggerFactory.getLogger(ZUGFeRDPluginReaderStrategy.class);
    private static final String INTERNAL_PLUGIN_ERROR = "InternalPluginError";

    /**
     * Parsed once in the constructor; handle() reads it through a ZUGFeRDReader and close()
     * releases it.
     */
    private final PDDocument pdfDocument;
    private final IBISPluginPropertyHandler modulePropertyHandler;
    private final IBISPluginPropertyHandler variablePropertyHandler;

    /**
     * The PDF is parsed before the handlers are stored, so an unreadable PDF throws
     * VelnonexException and no strategy instance is created.
     */
    public ZUGFeRDPluginReaderStrategy(byte[] pdfDocument, IBISPluginPropertyHandler modulePropertyHandler, IBISPluginPropertyHandler variablePropertyHandler) throws VelnonexException {
        this.pdfDocument = loadPdfDocument(pdfDocument);
        this.modulePropertyHandler = modulePropertyHandler;
        this.variablePropertyHandler = variablePropertyHandler;
    }

    /**
     * Checks whether the strategy is responsible for the provided data.
     *
     * @param propertyHandler from moduleSettings properties.
     * @return true, if strategy is responsible for the provided data.
     */
    public static boolean checkForStrategy(IBISPluginPropertyHandler propertyHandler) {
        // 0 selects reader mode; the writer strategy answers for 1, so any other value matches
        // neither of these two.
        int pluginType = propertyHandler.getIntProperty("pluginType");
        return pluginType == 0;
    }

    /**
     * Parse PDF document and returning embedded xml business document (invoice).
     */
    @Override
    public byte[] handle() throws VelnonexException {

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: Starting in reader mode...");
        }

        ZUGFeRDReader reader = new ZUGFeRDReader(pdfDocument);

        // The namespace is exported on every run, whatever the version detection setting below
        // says.
        modulePropertyHandler.setProperty("zugferdNamespace", reader.getNamespace());
        boolean manualVersionDetection = modulePropertyHandler.getBoolProperty("ManualVersionDetection");
        String zugferdVersion = modulePropertyHandler.getProperty("zugferdVersion");
        // With automatic detection the version reported by the reader replaces the configured one
        // and is written back to the module properties; with ManualVersionDetection set, the
        // configured zugferdVersion is used unchanged.
        if (!manualVersionDetection) {
            zugferdVersion = reader.getZugferdVersion();
            modulePropertyHandler.setProperty("zugferdVersion", zugferdVersion);
        }
        // The chosen version is handed to the reader before any metadata or invoice is read from
        // it.
        reader.setZugferdVersion(zugferdVersion);

        String conformanceLevel;
        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (1) get ZUGFeRD properties...");
        }
        // Any failure while reading or storing the metadata is wrapped in one VelnonexException. A
        // missing ConformanceLevel yields an empty string, which is then passed to getInvoice.
        try {
            MapProperty zugferdMetadataProperty = reader.getZugferdMetaData();
            XMLDocumentProperty zugferdMetadataXMLProperty = new XMLDocumentProperty("zugferdMetaData");
            // The metadata map is turned into a dom4j element and wrapped in a document, so it can
            // be stored as an XML-typed variable property named zugferdMetaData.
            zugferdMetadataXMLProperty.setValue(DocumentHelper.createDocument(zugferdMetadataProperty.toElement()));
            variablePropertyHandler.setProperty(zugferdMetadataXMLProperty);
            conformanceLevel = zugferdMetadataProperty.getStringPropertyValue("ConformanceLevel", "");
        } catch (Exception e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Unable to read the required properties(ConformanceLevel,Version etc) from the metadata of the given pdf.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (2) get all properties if requested...");
        }
        // Defaults to false, so full metadata is only exported when the property is explicitly
        // true.
        boolean extractAll = modulePropertyHandler.getBoolProperty("extractAllMetaData", false);
        if (extractAll) {
            variablePropertyHandler.setProperty(reader.getAllMetaData());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (3) validate invoice if requested...");
        }
        boolean validateInvoice = modulePropertyHandler.getBoolProperty("validateInvoice");
        // The conformance level taken from the PDF metadata is passed along with the validation
        // flag.
        Document invoice = reader.getInvoice(validateInvoice, conformanceLevel);

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (4) return invoice as byte array...");
        }
        return invoiceToByteArray(invoice);
    }

    private byte[] invoiceToByteArray(Document invoice) throws VelnonexException {
        try {
            // The serialized XML string is encoded as UTF-8 bytes for the caller.
            return XmlW3CUtil.convertToString(invoice).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Invoice xml is not UTF-8 encoding.");
        } catch (TransformerException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "");
        }
    }

    /**
     * Releases the PDF parsed in the constructor; because handle() leaves it open, callers need
     * this after handle() whether it succeeded or threw. A null document is reported as an error
     * rather than ignored.
     */
    @Override
    public void close() throws VelnonexException {
        if (pdfDocument != null) {
            try {
                pdfDocument.close();
            } catch (IOException e) {
                throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Closing PDF document failed.");
            }
        } else {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, "ZUGFeRD Plug-in: There is no PDF document to close.");
        }
    }
}
