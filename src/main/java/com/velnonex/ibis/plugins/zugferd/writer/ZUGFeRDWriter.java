/*
 * Turns a PDFBox document into PDF/A-3 form and can embed an XML invoice with ZUGFeRD XMP
 * metadata, changing the wrapped document in place. A caller can map a MapProperty to the five
 * ZUGFeRD keys with convertZugferdMetaData and pass the map to attachZugferdMetaData, which
 * validates it and stores it in a field. convertToA3 then builds a new XMP packet and adds the zf
 * schema and its PDF/A extension description only if that field is set. For the zf schema to be
 * written, attachZugferdMetaData must run before convertToA3. attachInvoice and attachInvoiceData
 * embed the XML bytes as an associated file, and getAllMetaData reads back the document's current
 * state.
 */
package com.velnonex.ibis.plugins.zugferd.writer;

import com.velnonex.ibis.plugins.zugferd.MetaDataExtractor;
import com.velnonex.ibis.plugins.zugferd.validator.ZUGFeRDMetaDataValidator;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAExtensionSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.type.AbstractField;
import org.apache.xmpbox.type.ArrayProperty;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.type.Cardinality;
import org.apache.xmpbox.type.PDFAPropertyType;
import org.apache.xmpbox.type.PDFASchemaType;
import org.apache.xmpbox.type.StructuredType;
import org.apache.xmpbox.type.TextType;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Wraps one document for its whole lifetime, and convertToA3 returns that same reference rather
 * than a copy.
 */
public class ZUGFeRDWriter {

    /**
     * Logger
     */
    private final Logger logger = LoggerFactory.getLogger(ZUGFeRDWriter.class);

    /**
     * Creator and producer information.
     */
    private static final String PRODUCER = "ZUGFeRD Plug-in";
    /**
     * Read once when the class loads, from the JVM's user.name property, and used as the Dublin
     * Core creator, the XMP creator tool and the Info author.
     */
    private static final String CREATOR = System.getProperty("user.name");

    /**
     * PDF conformance level.
     */
    private static final String CONFORMANCE_LEVEL = "B";

    /**
     * PDF document
     */
    private final PDDocument pdfDocument;

    /**
     * ZUGFeRD metadata properties
     */
    private Map<String, String> zugferdMetaData;

    /**
     * Constructor
     */
    public ZUGFeRDWriter(final PDDocument pdfDocument) {
        // The reference is kept as given, so every change made by this class lands on the caller's
        // document.
        this.pdfDocument = pdfDocument;
    }

    /**
     * Convert to A3 PDF A
     *
     * @return PDDocument A3 PDF A
     * @throws BadFieldValueException exception
     * @throws TransformerException   exception
     * @throws IOException            exception
     */
    public PDDocument convertToA3() throws BadFieldValueException, TransformerException, IOException {
        //get conformance level of given PDF
        String conformance = getPDFConformance(pdfDocument);

        // PDFA3 flag
        final PDDocumentCatalog cat = pdfDocument.getDocumentCatalog();
        // The conformance must be read above, before this point, because setMetadata on the next
        // line replaces the catalog metadata stream that getPDFConformance parses; after the swap
        // the input's flavor could no longer be read.
        final PDMetadata metadata = new PDMetadata(pdfDocument);
        cat.setMetadata(metadata);

        // The packet is built from scratch, so no XMP content of the input is carried over apart
        // from the conformance letter read above.
        final XMPMetadata xmp = XMPMetadata.createXMPMetadata();
        final PDFAIdentificationSchema pdfaIdentificationSchema = xmp.createAndAddPFAIdentificationSchema();
        pdfaIdentificationSchema.setAboutAsSimple(null);
        // Part 3 plus the letter "B" or "U" from getPDFConformance gives the output claim PDF/A-3B
        // or PDF/A-3U.
        pdfaIdentificationSchema.setPart(3);
        pdfaIdentificationSchema.setConformance(conformance);

        final DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
        // Dublin Core creator is an ordered Seq array, so the user name is wrapped as a single
        // rdf:li item, and that item is added to the array's container before the array joins the
        // schema.
        final TextType li = new TextType(xmp, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf", "li", CREATOR);
        final ArrayProperty seq = dc.createArrayProperty("creator", Cardinality.Seq);
        seq.getContainer().addProperty(li);
        dc.addProperty(seq);
        dc.setAboutAsSimple(null);

        final XMPBasicSchema xsb = xmp.createAndAddXMPBasicSchema();
        xsb.setAboutAsSimple(null);
        xsb.setCreatorTool(CREATOR);
        // The creation date is the time of conversion, not the input's own creation date.
        xsb.setCreateDate(Calendar.getInstance());

        // A fresh information dictionary replaces the document's Info entry, so earlier Info
        // fields such as the title are not kept.
        final PDDocumentInformation pdi = new PDDocumentInformation();
        pdi.setProducer(PRODUCER);
        pdi.setAuthor(CREATOR);
        pdfDocument.setDocumentInformation(pdi);

        final AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
        // The producer is set to the same constant as the Info producer, so the two records agree.
        pdf.setProducer(PRODUCER);
        pdf.setAboutAsSimple(null);

        final PDMarkInfo markinfo = new PDMarkInfo();
        // Sets Marked to true in the catalog's MarkInfo dictionary.
        markinfo.setMarked(true);
        cat.setMarkInfo(markinfo);

        // ZUGFeRD metadata.
        if (null != zugferdMetaData) {
            // Runs only after a successful attachZugferdMetaData call, since that call is the only
            // one that sets the field.
            addZugferdXMP(xmp);
        }

        // Get bytes
        final XmpSerializer xmpSerializer = new XmpSerializer();
        ByteArrayOutputStream serializedMetaData = new ByteArrayOutputStream();
        // The true flag wraps the output in xpacket processing instructions, and the resulting
        // bytes become the content of the metadata stream attached to the catalog earlier.
        xmpSerializer.serialize(xmp, serializedMetaData, true);
        metadata.importXMPMetadata(serializedMetaData.toByteArray());

        // The same instance that was passed to the constructor.
        return pdfDocument;
    }

    /**
     * Checks whether incoming PDF already has PDF flavor A-3B or A-3U and returns the conformance level on basis
     * of that.
     *
     * @param pdfDocument pdf document
     * @return String
     */
    private String getPDFConformance(PDDocument pdfDocument) {
        // Any input other than PDF/A-3B or PDF/A-3U gets "B". For example, a PDF/A-2B input
        // matches neither flavor and becomes A-3B.
        String conformance = CONFORMANCE_LEVEL;
        // Flavors are tested in order, first 3B and then 3U. An input claiming part 3 with
        // conformance "A" builds "3A", matches neither and keeps "B".
        if (isPdfAFlavorMatch(pdfDocument, "3B")) {
            logger.info("Found input pdf having conformance level PDF/A-3B");
            conformance = "B";
        } else if (isPdfAFlavorMatch(pdfDocument, "3U")) {
            logger.info("Found input pdf having conformance level PDF/A-3U");
            conformance = "U";
        } else {
            logger.info("Input pdf doesn't have conformance level PDF/A-3B or PDF/A-3U");
        }

        return conformance;
    }

    /**
     * Parses the catalog XMP on each call, so getPDFConformance may parse it twice. A document
     * without metadata, without an identification schema or without a part never matches.
     */
    private boolean isPdfAFlavorMatch(PDDocument pdfDocument, String pdfAFlavor) {
        PDMetadata pdMetadata = pdfDocument.getDocumentCatalog().getMetadata();
        if (pdMetadata == null) {
            logger.debug("No PDF metadata found.");
            return false;
        }
        // try-with-resources closes the metadata stream whether parsing succeeds or throws.
        try (InputStream is = pdMetadata.createInputStream()) {
            DomXmpParser parser = new DomXmpParser();
            XMPMetadata xmpMetadata = parser.parse(is);
            PDFAIdentificationSchema identificationSchema = xmpMetadata.getPDFIdentificationSchema();
            // metadata without PDF/A identification cannot match any flavor
            if (identificationSchema == null || identificationSchema.getPart() == null) {
                return false;
            }
            String part = identificationSchema.getPart().toString();
            String conformance = identificationSchema.getConformance();

            // Part and conformance are joined and compared ignoring case. Part 3 with "b" gives
            // "3b", which matches "3B". A null conformance yields "3null", which matches neither
            // flavor.
            return (part + conformance).equalsIgnoreCase(pdfAFlavor);
        } catch (IOException | XmpParsingException e) {
            // Unreadable metadata counts as no match, so the conversion still goes ahead with the
            // default level "B".
            logger.error("I/O or XML parsing error {}", e.getMessage());
            return false;
        }
    }

    /**
     * Add ZUGFeRD XMP metadata to document
     *
     * @param xmp XMPMetadata
     */
    private void addZugferdXMP(XMPMetadata xmp) {

        logger.debug("ZUGFeRD Plug-in: Adding ZUGFeRD metadata and schema...");

        // The namespace comes from the stored map, and createSeqValue reads the same key for
        // namespaceURI, so the zf data and its extension declaration always name one namespace.
        final XMPSchema zugferdSchema = xmp.createAndAddDefaultSchema("zf", zugferdMetaData.get("zugferdNamespace"));
        zugferdSchema.setAboutAsSimple(null);
        // These four property names must stay in step with the four entries that
        // createSubSchemaType declares.
        zugferdSchema.setTextPropertyValueAsSimple("ConformanceLevel", zugferdMetaData.get("ConformanceLevel"));
        zugferdSchema.setTextPropertyValueAsSimple("DocumentFileName", zugferdMetaData.get("DocumentFileName"));
        zugferdSchema.setTextPropertyValueAsSimple("DocumentType", zugferdMetaData.get("DocumentType"));
        zugferdSchema.setTextPropertyValueAsSimple("Version", zugferdMetaData.get("Version"));
        // PDF/A requires any XMP schema outside its predefined set to be described in a
        // pdfaExtension schema, and this call adds that description for the zf properties.
        addZugferdSchema(xmp);
    }

    /**
     * Add ZUGFeRD schema to document
     *
     * @param xmp XMPMetadata
     */
    private void addZugferdSchema(XMPMetadata xmp) {
        // Adding Schema to file.
        PDFAExtensionSchema schema = xmp.createAndAddPDFAExtensionSchemaWithDefaultNS();
        // The schemas bag holds one structured entry, the zf schema description.
        schema.addBagValue("schemas", createSeqValue(xmp));
        // Registers the namespaces of the pdfaProperty and pdfaSchema structures under their
        // preferred prefixes so the fields inside the bag can be written with those prefixes.
        schema.addNamespace(getNamespace(PDFAPropertyType.class), getPrefix(PDFAPropertyType.class));
        schema.addNamespace(getNamespace(PDFASchemaType.class), getPrefix(PDFASchemaType.class));
    }

    /**
     * Reads the namespace from the class's StructuredType annotation. Both callers pass xmpbox
     * structure types that carry it.
     */
    private String getNamespace(Class<?> clazz) {
        StructuredType st = clazz.getAnnotation(StructuredType.class);
        return st.namespace();
    }

    /**
     * Reads the preferred prefix from the same annotation as getNamespace.
     */
    private String getPrefix(Class<?> clazz) {
        StructuredType st = clazz.getAnnotation(StructuredType.class);
        return st.preferedPrefix();
    }

    /**
     * Describes the zf schema. The prefix "zf" here must equal the prefix passed to
     * createAndAddDefaultSchema in addZugferdXMP.
     */
    private AbstractField createSeqValue(XMPMetadata xmp) {
        PDFASchemaType schema = new PDFASchemaType(xmp);
        schema.addProperty(new TextType(xmp, schema.getNamespace(), schema.getPrefix(), "schema", "ZUGFeRD PDFA Extension Schema"));
        schema.addProperty(new TextType(xmp, schema.getNamespace(), schema.getPrefix(), "namespaceURI", zugferdMetaData.get("zugferdNamespace")));
        schema.addProperty(new TextType(xmp, schema.getNamespace(), schema.getPrefix(), "prefix", "zf"));
        schema.addProperty(createSubSchemaType(xmp, schema));
        return schema;
    }

    /**
     * Builds an ordered list with one pdfaProperty entry for each of the four zf properties
     * written in addZugferdXMP.
     */
    private AbstractField createSubSchemaType(XMPMetadata xmp, PDFASchemaType schema) {
        ArrayProperty arrP = schema.createArrayProperty("property", Cardinality.Seq);
        arrP.addProperty(getPropertyType(xmp, "DocumentFileName", "name of the embedded XML invoice file"));
        arrP.addProperty(getPropertyType(xmp, "DocumentType", "INVOICE"));
        arrP.addProperty(getPropertyType(xmp, "Version", "The actual version of the ZUGFeRD data"));
        arrP.addProperty(getPropertyType(xmp, "ConformanceLevel", "The conformance level of the ZUGFeRD data"));
        return arrP;
    }

    /**
     * Every declared property is a Text value in the external category, named and described by the
     * arguments.
     */
    private PDFAPropertyType getPropertyType(XMPMetadata xmp, String name, String description) {
        PDFAPropertyType propertyType = new PDFAPropertyType(xmp);
        propertyType.addProperty(new TextType(xmp, propertyType.getNamespace(), propertyType.getPrefix(), "name", name));
        propertyType.addProperty(new TextType(xmp, propertyType.getNamespace(), propertyType.getPrefix(), "valueType", "Text"));
        propertyType.addProperty(new TextType(xmp, propertyType.getNamespace(), propertyType.getPrefix(), "category", "external"));
        propertyType.addProperty(new TextType(xmp, propertyType.getNamespace(), propertyType.getPrefix(), "description", description));
        return propertyType;
    }

    /**
     * Merges the new file into the existing embedded-files name tree and makes it the catalog's
     * only associated file.
     */
    public void attachInvoiceData(byte[] invoiceData, MapProperty zugferdMetaDataProperty) throws IOException {
        // Get embedded files
        PDDocumentNameDictionary namesDictionary = new PDDocumentNameDictionary(pdfDocument.getDocumentCatalog());
        PDEmbeddedFilesNameTreeNode treeNode = namesDictionary.getEmbeddedFiles();
        if (null == treeNode) {
            treeNode = new PDEmbeddedFilesNameTreeNode();
        }
        // Keep already imported files
        Map<String, PDComplexFileSpecification> attachmentFiles = new LinkedHashMap<>();
        Map<String, PDComplexFileSpecification> treeNodeNames = treeNode.getNames();
        if (null != treeNodeNames) {
            attachmentFiles.putAll(treeNodeNames);
        }

        // Embed file
        PDComplexFileSpecification fileSpecification = new PDComplexFileSpecification();
        // The attachment key, the file name and the UF name all come from this one value.
        String filename = zugferdMetaDataProperty.getStringPropertyValue("DocumentFileName", "ZUGFeRD-invoice.xml");
        fileSpecification.setFile(filename);
        // Besides building the stream, this also writes AFRelationship and UF into the spec's
        // dictionary.
        PDEmbeddedFile embeddedFile = getPdEmbeddedFile(invoiceData, fileSpecification, filename);
        fileSpecification.setEmbeddedFile(embeddedFile);

        // First add the new file to the attachments
        attachmentFiles.put(filename, fileSpecification);
        // Then put the complete list back to the document
        treeNode.setNames(Collections.unmodifiableMap(attachmentFiles));

        // Set the modified embedded files
        PDDocumentCatalog catalog = pdfDocument.getDocumentCatalog();
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(catalog);
        // The tree now carries both the earlier entries and the new one.
        names.setEmbeddedFiles(treeNode);

        // Add the new embedded files
        catalog.setNames(names);

        // Add file spec to the document
        COSArray cosArray = new COSArray();
        cosArray.add(fileSpecification);
        // The AF array is replaced with one holding only the new spec. Files attached earlier stay
        // in the name tree but are no longer listed in AF.
        catalog.getCOSObject().setItem("AF", cosArray);
    }

    private PDEmbeddedFile getPdEmbeddedFile(byte[] invoiceData, PDComplexFileSpecification fileSpecification, String
            filename) throws IOException {
        COSDictionary dictionary = fileSpecification.getCOSObject();
        // Alternative is the PDF/A-3 relationship for a file that is another form of the
        // document's content.
        dictionary.setName("AFRelationship", "Alternative");
        dictionary.setString("UF", filename);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(invoiceData);
        // The stream reads its content from the byte array.
        PDEmbeddedFile embeddedFile = new PDEmbeddedFile(pdfDocument, inputStream);
        embeddedFile.setSubtype("text/xml");
        // The size is a byte count, taken from the array length rather than from any character
        // count.
        embeddedFile.setSize(invoiceData.length);
        // Creation and modification dates are both set to the time of embedding.
        embeddedFile.setCreationDate(new GregorianCalendar());
        embeddedFile.setModDate(Calendar.getInstance());
        return embeddedFile;
    }

    /**
     * Attach XML invoice to PDF document.
     *
     * @param invoice  Document
     * @param zugferdMetaDataProperty ZUGFeRD MetaData document
     */
    public void attachInvoice(final Document invoice, final MapProperty zugferdMetaDataProperty) throws
            TransformerException, IOException {
        // The DOM is serialized to text and encoded as UTF-8, so a "ü" counts as two bytes in the
        // size recorded later.
        byte[] invoiceData = XmlW3CUtil.convertToString(invoice).getBytes(StandardCharsets.UTF_8);
        attachInvoiceData(invoiceData, zugferdMetaDataProperty);
    }

    /**
     * Attach ZUGFeRD metadata to PDF document.
     *
     * @param zugferdMetaData ZUGFeRD metadata map
     */
    public void attachZugferdMetaData(final Map<String, String> zugferdMetaData) throws VelnonexException {

        ZUGFeRDMetaDataValidator validator = new ZUGFeRDMetaDataValidator();
        // If the map fails the check, the exception leaves any previously stored map in place.
        if (!validator.isZUGFeRDSchema(zugferdMetaData)) {
            throw new VelnonexException("InternalPluginError",
                    "ZUGFeRD Plug-in: Given ZUGFeRD metadata document is not valid.");
        }
        // The map is stored by reference and read only later, when convertToA3 runs.
        this.zugferdMetaData = zugferdMetaData;
    }

    /**
     * Use this function to convert MapProperty to Map for ZUGFeRD metadata.
     *
     * @param zugferdMetaData ZUGFeRD metadata map
     * @return ZUGFeRD metadata map
     */
    public Map<String, String> convertZugferdMetaData(final MapProperty zugferdMetaData) {

        // The result always holds exactly these five keys, with a default for any key that is
        // missing. For example, an empty MapProperty yields namespace
        // urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#, level BASIC, file ZUGFeRD-invoice.xml,
        // type INVOICE and version 1.0.
        Map<String, String> propertyMap = new HashMap<>();
        String zugferdNamespace = zugferdMetaData.getStringPropertyValue("zugferdNamespace",
                "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#");
        String conformanceLevel = zugferdMetaData.getStringPropertyValue("ConformanceLevel", "BASIC");
        String documentFilename = zugferdMetaData.getStringPropertyValue("DocumentFileName", "ZUGFeRD-invoice.xml");
        String documentType = zugferdMetaData.getStringPropertyValue("DocumentType", "INVOICE");
        String version = zugferdMetaData.getStringPropertyValue("Version", "1.0");
        propertyMap.put("zugferdNamespace", zugferdNamespace);
        propertyMap.put("ConformanceLevel", conformanceLevel);
        propertyMap.put("DocumentFileName", documentFilename);
        propertyMap.put("DocumentType", documentType);
        propertyMap.put("Version", version);
        return propertyMap;
    }

    /**
     * Get all metadata available in PDF file.
     *
     * @return IBISProperty with all metadata.
     */
    public IBISProperty getAllMetaData() throws VelnonexException {

        // A new extractor runs on each call and reads the document as it stands, including changes
        // made by earlier calls on this writer.
        MetaDataExtractor extractor = new MetaDataExtractor();
        return extractor.extractAllMetaData(pdfDocument);
    }

}
