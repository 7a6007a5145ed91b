/*
 * Converts between an XLSX zip archive and an XML description of its entries, in the direction
 * given by the type property. For xml2xlsx, the input XML is written out as a zip archive.
 * Otherwise the archive is read from the input stream and turned into XML. Each entry name is
 * checked against a fresh temp directory, and each file whose data parses as XML has that XML
 * inlined. Every failure is rethrown as a VelnonexException with key XLSXAdapterError.
 */
package com.velnonex.ibis.plugins.xlsx;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.compressor.IBISCompressorUtils;
import com.velnonex.ibis.plugins.compressor.StreamReadOnlyFile;
import com.velnonex.ibis.plugins.file.FileConnectorUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.XPath;

public class XLSXAdapter implements I_IBISPluginInterface, XLSXStatics {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(XLSXAdapter.class);

    /**
     * Replaced on every call to execute.
     */
    private IBISPropertyHandler ph;
    
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
    		OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
    				throws VelnonexException {
    						Tracer.info("XLSXAdapter.execute");
    						try{
    							//Read ph!
    							ph = new IBISPropertyHandler(propertyMessages[0]);
    							//USE CP437 BY DEFAULT!
    							Charset encoding = Charset.forName("CP437");
    							
    							//check if supported
    							if (!Charset.isSupported("CP437")) {
    								Tracer.warn("CP437 is not supported. Fallback UTF-8.");							
    								encoding = StandardCharsets.UTF_8;
    							}
    							
    							// The chosen charset, CP437 or the UTF-8 fallback, is handed to
    							// the zip writer and reader alike.
    							if (ph.isProperty(PROP_TYPE, TYPE_XML2XLSX)) {
    								Tracer.debug("Creating .xlsx archive.");
    								// create archive
    								Document doc = XmlUtil.getDocument(inputMessages[0]);
    								IBISCompressorUtils.writeAsZip(doc, outputMessages[0], encoding, false);
    							} else {
    								Tracer.debug("Extracting .xlsx archive. (default)");
    								//open archive 
    								ZipFile arch = new ZipFile(new StreamReadOnlyFile(inputMessages[0]), encoding, false, false);
    								// The finally block closes the archive whether conversion, the
    								// name check or writing fails.
    								try {

    								//convert archive to xml
    								Document doc = IBISCompressorUtils.asXml(arch, true);

    								// ZipSlip check: reject entries whose names
    								// would resolve outside the destination directory
    								String destDir = IBISController.getIBISTempDirectory() + File.separator + Misc.guid();
    								// Canonical paths resolve ".." segments, so both sides are
    								// compared as real locations. The guid gives a distinct
    								// directory per call.
    								String canonicalDestDirPath = new File(destDir).getCanonicalPath();

    								for (Enumeration entries = arch.entries(); entries.hasMoreElements();) {
    									ZipEntry entry = (ZipEntry) entries.nextElement();
    									File destfile = new File(destDir, entry.getName());
    									String canonicalDestFile = destfile.getCanonicalPath();

    									// The trailing separator matters. With the directory
    									// "/tmp/g1", the entry "../g1x/a" resolves to
    									// "/tmp/g1x/a", which a plain prefix test would accept.
    									// The entry "../evil" resolves to "/tmp/evil" and is
    									// rejected either way.
    									if (!canonicalDestFile
    											.startsWith(canonicalDestDirPath
    													+ File.separator)) {
												// Thrown inside the try, so the catch below wraps it
												// as XLSXAdapterError with this exception as cause.
												throw new VelnonexException("FileNotValidExcelFile");
    									}
    								}

    								// The root must declare the isdir prefix. Otherwise ns is
    								// null, and the resulting exception surfaces as
    								// XLSXAdapterError.
    								Namespace ns = doc.getRootElement().getNamespaceForPrefix("isdir");
    								//search all subnodes of type File and having a Data subnode 
    								Map namespaceUris = new HashMap();
    								namespaceUris.put("isdir", ns.getURI());
    								// The map binds the isdir prefix in the expression to the
    								// document's URI. The expression selects File elements at any
    								// depth that have a Data child.
    								XPath xpath = DocumentHelper.createXPath("//isdir:File[isdir:Data]");
    								xpath.setNamespaceURIs(namespaceUris);
    								List nodes = xpath.selectNodes(doc);
    								Tracer.debug("Found files: " + nodes.size());
    								for (Object object : nodes) {
    									Element e = (Element)object;	
    									resolveXML(e);
    								}

    								// The XML result is always written as UTF-8, whatever charset
    								// was used for entry names.
    								FileConnectorUtils.writeXML(doc, "UTF-8", outputMessages[0]);
    								} finally {
    									arch.close();
    								}
    							}
    						}
    						catch(Exception ex){
    							// Logged at debug level only, then wrapped.
    							Tracer.debug(ex);
    							throw new VelnonexException("XLSXAdapterError", ex);
    						}
    }

    /**
     * Gets a file node and checks if the content is xml. If xml: replaces the data content with the decoded xml
     * @param fileElement
     */
    private static void resolveXML(Element fileElement) {
        Element data = fileElement.element("Data");
        // In dom4j a null value removes the attribute, so size and lastModified are dropped from
        // every File passed in, before the Data check.
        fileElement.addAttribute("isdir:size", null);
        fileElement.addAttribute("isdir:lastModified", null);
        // The XPath in execute only passes File elements that have Data, so this guard covers
        // other callers.
        if (data == null) return;
        try {
            //check for xml content
            Document fileDoc = XmlUtil.getDocument(Encoder.decode(data.getText()));
            // The encoded text is cleared before appending, so Data ends up holding only the
            // parsed element.
            data.setText("");
            data.add(fileDoc.getRootElement());
            // The encoding marker is removed because the content is no longer encoded.
            data.addAttribute("isdir:encoding", null);
        }
        catch(Throwable t) {
            //the file does not contain xml content
            Tracer.debug("No XML: " + fileElement.attributeValue("isdir:name"));
            // On any failure Data keeps its encoded text and its isdir:encoding attribute.
            Tracer.debug(t);
        }
    }
}
