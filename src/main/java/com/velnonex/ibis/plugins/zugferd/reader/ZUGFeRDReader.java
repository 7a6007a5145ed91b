/*
 * Reads a ZUGFeRD invoice out of a PDF and reports its version and metadata. The constructor
 * eagerly finds the embedded XML invoice, first through the embedded-files name tree (root names,
 * then child nodes) and then through the catalog's embedded files, parses it to a DOM and stores
 * the guideline ID text in namespace. getZugferdVersion maps that ID to a version string, but
 * validation and metadata extraction use the separately stored zugferdVersion, so callers must
 * call setZugferdVersion first if they want a version applied. getZugferdMetaData loads the XMP
 * metadata and hands it, with namespace and zugferdVersion, to RDFMetaDataHelper.
 */
package com.velnonex.ibis.plugins.zugferd.reader;

import com.velnonex.ibis.plugins.zugferd.MetaDataExtractor;
import com.velnonex.ibis.plugins.zugferd.ZUGFeRDPluginConstants;
import com.velnonex.ibis.plugins.zugferd.ZugferdVersion;
import com.velnonex.ibis.plugins.zugferd.validator.ZUGFeRDInvoiceValidationResult;
import com.velnonex.ibis.plugins.zugferd.validator.ZUGFeRDInvoiceValidator;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.jempbox.xmp.XMPMetadata;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ZUGFeRD Reader provides the main methods of the ZUGFeRD Plug-In: - Extract the XML data from the given PDF - Read
 * ZUGFeRD version information - Validate the XML data (valid ZUGFeRD invoice with given version)
 *
 */
public class ZUGFeRDReader {
    private final Logger logger = LoggerFactory.getLogger(ZUGFeRDReader.class);

    private static final String INTERNAL_PLUGIN_ERROR = "InternalPluginError";
    private final PDDocument pdfDocument;
    private Document invoice = null;
    /**
     * Holds the text of the guideline ID element, not an XML namespace; it stays empty when the
     * invoice has no such element.
     */
    private String namespace ="";
    private String zugferdVersion = "";

    public ZUGFeRDReader(PDDocument pdfDocument) throws VelnonexException {
        this.pdfDocument = pdfDocument;
        // The embedded invoice is parsed eagerly, so any extraction or parse failure surfaces as
        // an VelnonexException from the constructor.
        extractNameSpaceAndInvoice();
    }

    /**
     * Extracts the invoice and its namespace for deeper validations
     *
     * @throws VelnonexException
     */
    private void extractNameSpaceAndInvoice() throws VelnonexException {
        // The constructor is the only caller, so invoice is still null here; the guard avoids
        // re-parsing if this is ever called again.
        if (invoice == null) {
            try {
                invoice = extractInvoiceXML();
                XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();

                XPathExpression expr = xpath.compile(
                        "//*[local-name()=\"GuidelineSpecifiedDocumentContextParameter\"]/*[local-name()=\"ID\"]/text()");
                // Matches ID text nodes under any GuidelineSpecifiedDocumentContextParameter,
                // ignoring prefixes, so the lookup works for any namespace binding in the invoice.
                NodeList listOfNodes = (NodeList) expr.evaluate(invoice, XPathConstants.NODESET);

                // Each match overwrites namespace, so the last ID in document order wins; with no
                // match the empty default remains.
                for (int bookingIndex = 0; bookingIndex < listOfNodes.getLength(); bookingIndex++) {
                    Node namespaceValue = listOfNodes.item(bookingIndex);
                    namespace =namespaceValue.getNodeValue();
                }
            } catch (Exception ex) {
                // Every failure, including the VelnonexException thrown by extractInvoiceXML when
                // nothing is embedded, is wrapped into one exception with a generic message.
                throw new VelnonexException("Error by reading of data", ex);
            }
        }
    }

    /**
     * @param validateInvoice
     * @param conformanceLevel
     *            conformance level the invoice is validated against
     * @return ZUGFeRD invoice
     * @throws VelnonexException
     */
    public Document getInvoice(boolean validateInvoice, String conformanceLevel) throws VelnonexException {
    if (invoice == null) {
        try {
            invoice = extractInvoiceXML();
        } catch (Exception ex) {
            throw new VelnonexException("Error by reading of data", ex);
        }
    }
    // Validation runs only on request; otherwise the parsed DOM is returned without any schema
    // check.
    if (invoice != null) {
        if (validateInvoice) {
            validateInvoice(invoice, conformanceLevel);
        }
    }

    return invoice;
    }

    /**
     * Validate the given ZUGFeRD invoice. Throws an exception if the invoice is not valid.
     *
     * @param invoice
     * @param conformanceLevel
     * @throws VelnonexException
     */
    private void validateInvoice(Document invoice, String conformanceLevel) throws VelnonexException {
        ZUGFeRDInvoiceValidator validator = new ZUGFeRDInvoiceValidator();
        // Uses the version stored by setZugferdVersion, which is an empty string until set; the
        // value computed by getZugferdVersion is not used here.
        ZUGFeRDInvoiceValidationResult validationResult = validator.validate(invoice, this.zugferdVersion, conformanceLevel);
        if (!validationResult.isValid()) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR,"ZUGFeRD Plug-in: The invoice provided in the ZUGFeRD file is not valid with respect to the ZUGFeRD schema. "
                    + validationResult.getErrorMessage());
        }
    }

    /*
     * Derives the ZUGFeRD version from the guideline ID read from the invoice.
     */
    public String getZugferdVersion() {
        String zugferdVersionFromNamespace = "";

        logger.info("ZUGFeRD Plug-in: Namespace is {}", namespace);
        // Check order matters: a namespace containing both "2p0" and "xrechnung" yields "2.0". For
        // "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic" the factur-x branch
        // matches before the "1p0" branch, giving the latest version. Any ID matching no branch
        // yields an empty string.
        if (StringUtil.isSet(namespace) && namespace.contains("2p0")){
            zugferdVersionFromNamespace = "2.0";
        }else if (StringUtil.isSet(namespace) && (namespace.contains("factur-x") || namespace.equalsIgnoreCase("urn:cen.eu:en16931:2017"))){
            zugferdVersionFromNamespace = ZugferdVersion.getLatestVersion();
        }else if (StringUtil.isSet(namespace) && namespace.contains("1p0")){
            zugferdVersionFromNamespace = "1.0";
        }else if (StringUtil.isSet(namespace) && (namespace.contains("rc#")||namespace.contains("rc:"))){
            zugferdVersionFromNamespace = "1.0";
        }else if (StringUtil.isSet(namespace) && namespace.contains("xrechnung")){
            zugferdVersionFromNamespace = ZugferdVersion.getLatestVersion();
        }
        return zugferdVersionFromNamespace;
    }

    /**
     * @return zugferd metadata as a map property
     * @throws VelnonexException
     */
    public MapProperty getZugferdMetaData() throws VelnonexException  {
        MetaDataExtractor extractor = new MetaDataExtractor();
        RDFMetaDataHelper helper = new RDFMetaDataHelper();

        PDMetadata metadata = extractor.getMetadata(pdfDocument);
        try {
            XMPMetadata xmpMetadata = XMPMetadata.load(metadata.createInputStream());
            // The helper replaces namespace with the schema's namespaceURI when the XMP declares a
            // schema listing ConformanceLevel; otherwise it looks up the four standard attributes
            // under this namespace. The version is only logged by the helper.
            Map<String, String> propertyMap = helper.extractZUGFeRDProperties(xmpMetadata, namespace,zugferdVersion);
            if (logger.isDebugEnabled()) {
                logger.debug("ZUGFeRD Plug-in: {} properties found.", propertyMap.size());
            }

            MapProperty result = new MapProperty("zugferdMetaData");
            // Attributes absent from the metadata are missing from the map, so they are also
            // absent from the result rather than present with empty values.
            for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                result.setProperty(new StringProperty(entry.getKey(), entry.getValue()));
            }
            return result;
        } catch (IOException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Error while extracting ZUGFeRD metadata.");
        } catch (TransformerException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Error while extracting ZUGFeRD metadata.");
        }
    }

    /**
     * Extract the embedded xml invoice file from the underlying PDF document.
     *
     * @return The embedded XML invoice
     * @throws Exception
     */
    private Document extractInvoiceXML() throws Exception {
    // A missing catalog throws here, and the constructor wraps it as a read error.
    PDDocumentCatalog catalog = Optional.ofNullable(pdfDocument.getDocumentCatalog())
            .orElseThrow(() -> new VelnonexException("No catalog found in PDF document"));
    PDDocumentNameDictionary namesDictionary = new PDDocumentNameDictionary(catalog);
    PDEmbeddedFilesNameTreeNode efTree = namesDictionary.getEmbeddedFiles();

    // An empty array from the tree counts as not found and triggers the catalog lookup; a null or
    // empty result from both ends in "No invoice files extracted". For example, a tree holding
    // only a non-accepted name returns an empty array, so the catalog is searched for any ".xml"
    // file.
    byte[] invoiceByteArray = Optional.ofNullable(getEmbeddedInvoiceFromTree(efTree))
            .filter(bytes -> bytes.length > 0)
            .or(() -> Optional.ofNullable(getEmbeddedInvoiceFromCatalog(catalog)))
            .filter(bytes -> bytes.length > 0)
            .orElseThrow(() -> new VelnonexException("No invoice files extracted"));

    return XmlW3CUtil.convertFrom(new ByteArrayInputStream(invoiceByteArray));
    }

    private byte[] getEmbeddedInvoiceFromTree(PDEmbeddedFilesNameTreeNode efTree) throws VelnonexException {
        logger.debug("ZUGFeRD Plug-in: Extracting invoice from tree");
        // Without an embedded-files tree an empty array is returned, which sends extractInvoiceXML
        // to the catalog fallback.
        if (efTree != null) {
            // names = root node
            Map<String, PDComplexFileSpecification> names = getFileNamesFromTree(efTree);
            // When the root node carries names, its kids are not searched even if no accepted file
            // is found among those names.
            if (names != null) {
                return extractFiles(names);
            }
            // With an empty kids list this returns null, which the Optional chain in
            // extractInvoiceXML treats like an empty result.
            return extractFilesFromTreeKidsNodes(efTree.getKids());
        }
        return new byte[] {};
    }

    private Map<String, PDComplexFileSpecification> getFileNamesFromTree(PDEmbeddedFilesNameTreeNode efTree)
            throws VelnonexException {
        try {
            return efTree.getNames();
        } catch (IOException e) {
            // Only the IOException message is kept, not the exception itself.
            throw new VelnonexException("Error reading names from embedded files tree", e.getMessage());
        }
    }

    private byte[] extractFilesFromTreeKidsNodes(List<PDNameTreeNode<PDComplexFileSpecification>> nodes)
            throws VelnonexException {

        byte[] invoiceByteArray = null;
        // Kids are searched in list order and the first one yielding non-empty bytes wins.
        for (PDNameTreeNode<PDComplexFileSpecification> node : nodes) {
            Map<String, PDComplexFileSpecification> names = getFileNamesFromNode(node);
            invoiceByteArray = extractFiles(names);
            // stop at the first kid node that contains an invoice
            if (invoiceByteArray.length > 0) {
                break;
            }
        }
        return invoiceByteArray;
    }

    private Map<String, PDComplexFileSpecification> getFileNamesFromNode(PDNameTreeNode<PDComplexFileSpecification> node)
            throws VelnonexException {
        try {
            return node.getNames();
        } catch (IOException e) {
            throw new VelnonexException("Error reading names from embedded files node", e.getMessage());
        }
    }

    private byte[] getEmbeddedInvoiceFromCatalog(PDDocumentCatalog catalog) {
        // Unlike extractFiles, this path accepts any file whose own filename ends in ".xml", not
        // only the accepted names, and reads only the root node's names.
        PDNameTreeNode<PDComplexFileSpecification> embeddedFiles = catalog.getNames().getEmbeddedFiles();
        logger.debug("ZUGFeRD Plug-in: Extracting invoice from catalog");
        try {
            if (embeddedFiles != null) {
                // The IOException is wrapped in UncheckedIOException because the stream lambda
                // cannot throw a checked exception; it is unwrapped and logged below. The first
                // ".xml" in map iteration order is returned, or null when there is none.
                return embeddedFiles.getNames().values().stream()
                        .filter(fileSpec -> fileSpec.getFilename().endsWith(".xml"))
                        .map(fileSpec -> {
                            try (InputStream inputStream = fileSpec.getEmbeddedFile().createInputStream()) {
                                return inputStream.readAllBytes();
                            } catch (IOException ex) {
                                throw new UncheckedIOException(ex);
                            }
                        })
                        .findFirst()
                        .orElse(null);
            }
        } catch (UncheckedIOException ex) {
            // Read errors are logged instead of thrown, so the method returns an empty array and
            // extractInvoiceXML reports that no invoice was found.
            logger.error("Error reading embedded XML file content {}", ex.getCause().getMessage());
        } catch (IOException e) {
            logger.error("Error reading embedded files {}", e.getMessage());
        }
        return new byte[] {};
    }

    private byte[] extractFiles(Map<String, PDComplexFileSpecification> names) throws VelnonexException {
        logger.debug("ZUGFeRD Plug-in: Extracting files from names {}", names.keySet());
        for (Map.Entry<String, PDComplexFileSpecification> entry : names.entrySet()) {
            // The name-tree key, not the file specification's filename, must appear in
            // ZUGFeRDPluginConstants.ACCEPTED_FILENAMES.
            boolean invoiceFileExists = ZUGFeRDPluginConstants.ACCEPTED_FILENAMES.contains(entry.getKey());
            if (invoiceFileExists) {
                PDComplexFileSpecification fileSpec = entry.getValue();
                PDEmbeddedFile embeddedFile = getEmbeddedFile(fileSpec);
                if (null == embeddedFile) {
                    logger.warn("ZUGFeRD Plug-in: Default embedded file name {} not found", "ZUGFeRD-invoice.xml");
                    // An accepted name with no embedded stream is skipped so the other accepted
                    // names can still be tried.
                    continue;
                }
                try {
                    // The first accepted entry with an embedded stream is returned, in the map's
                    // iteration order.
                    return embeddedFile.toByteArray();
                } catch (IOException e) {
                    throw new VelnonexException("Error reading embedded file content", e.getMessage());
                }
            }
        }
        // An empty array, not null, signals that nothing was found; callers test its length.
        return new byte[] {};
    }

    private PDEmbeddedFile getEmbeddedFile(PDComplexFileSpecification fileSpec) {
        PDEmbeddedFile embeddedFile = null;
        // Falls back from the generic stream to the DOS, Mac and Unix variants in that order; a
        // null specification, or one with none of these, yields null.
        if (null != fileSpec) {
            embeddedFile = fileSpec.getEmbeddedFile();
            if (null == embeddedFile) {
                embeddedFile = fileSpec.getEmbeddedFileDos();
            }
            if (null == embeddedFile) {
                embeddedFile = fileSpec.getEmbeddedFileMac();
            }
            if (null == embeddedFile) {
                embeddedFile = fileSpec.getEmbeddedFileUnix();
            }
        }
        return embeddedFile;
    }

    public XMLDocumentProperty getAllMetaData() throws VelnonexException {
        MetaDataExtractor extractor = new MetaDataExtractor();
        return extractor.extractAllMetaData(pdfDocument);
    }

    /**
     * Must be called before getInvoice with validation or before getZugferdMetaData for the
     * version to take effect; nothing sets it automatically.
     */
    public void setZugferdVersion(String zugferdVersion){
        this.zugferdVersion = zugferdVersion;
    }
    public String getNamespace(){
        return namespace;
    }
}
