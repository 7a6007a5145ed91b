/*
 * Converts between zip archives and an XML tree of Directory and File elements under an
 * IBISDirectory root. writeAsZip selects the Directory and File elements in document order and
 * hands each to applyFileElement, which takes the entry path from getArchiveEntryName and streams
 * the Data content into the archive. asXml goes the other way for a TrueZIP archive, building
 * nested elements with base64 content. generateZipFileContent and generateSevenZipFileContent
 * build a listing without content through the shared generateDoc. Each reader keeps a map from
 * directory path to element, so a directory named in several entries gets one element.
 */
package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.file.FileConnectorUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.io.Base64InputStream;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

public class IBISCompressorUtils {

    /**
     * IBIS tracer for this class
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCompressorUtils.class);

    static final ResourceManager RES = ResourceManager.getInstance(IBISCompressorUtils.class, "bundle");


    /**
     * Without a root prefix, matching is by local name, so any namespace passes. With a prefix,
     * matching is by qualified name: prefix "isdir" matches "isdir:File". The // axis returns
     * nodes in document order, so a directory element is handled before the elements nested in it.
     * Closing the stream at the end finishes the archive.
     */
    public static void writeAsZip(Document doc, OutputStream os, Charset encoding, boolean containsBOM) throws Exception {
        Namespace ns = doc.getRootElement().getNamespace();
        String prefix = ns.getPrefix();
        List<Node> nodes;
        if (StringUtil.isNotSet(prefix)) {
            nodes = doc.selectNodes("//*[local-name() = 'Directory' or local-name()='File']");
        } else {
            prefix += ":";
            XPath xpath = DocumentHelper.createXPath("//*[name()='" + prefix + "Directory' or name()='" + prefix + "File']");
            Map<String, String> namespaceUris = new HashMap<String, String>();
            namespaceUris.put(prefix, ns.getURI());
            xpath.setNamespaceURIs(namespaceUris);
            nodes = xpath.selectNodes(doc.getRootElement());
        }
        // The charset given here is used to encode entry names.
        ZipOutputStream zos = new ZipOutputStream(os, encoding);
        // default compression level
        zos.setLevel(-1);
        Tracer.debug("Entries to put into zip: " + nodes.size());
        for (Object node : nodes) {
            applyFileElement(zos, (Element) node, containsBOM);
        }
        zos.close();
    }

    /**
     * Writes one zip entry for a File element or an empty Directory element. Names are compared by
     * dom4j local name, so prefixed elements match too. A Directory with child elements gets no
     * entry of its own; its path only appears inside the child entry names. closeEntry is still
     * reached for it.
     */
    private static void applyFileElement(ZipOutputStream archive, Element fileElement, boolean containsBOM) throws Exception {
        byte[] BOM = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }; // utf8 BOM
        String filePath = getArchiveEntryName(fileElement);
        Tracer.debug("Append file:'" + filePath + "'");
        ZipEntry entry = new ZipEntry(filePath);
        if (fileElement.attributeValue("lastModified") != null) {
            try {
                entry.setTime(new ISO8601DateTimeFormat().parse(fileElement.attributeValue("lastModified")).getTime());
            } catch (Exception ex) {
                // ignore date, if invalid
            }
        }
        if ("File".equals(fileElement.getName())) {
            if (fileElement.attributeValue("size") != null) {
                // A non-numeric size attribute throws NumberFormatException and aborts the whole
                // writeAsZip call.
                entry.setSize(Long.parseLong(fileElement.attributeValue("size")));
            }
        }
        if ("Directory".equals(fileElement.getName())) {
            if (fileElement.elements().size() == 0) {
                // put empty directories into the archive (stored, no content)
                entry.setMethod(0);
                entry.setCrc(0);
                entry.setSize(0);
                entry.setCompressedSize(0);
                archive.putNextEntry(entry);
            }
        } else {
            archive.putNextEntry(entry);
        }
        if ("File".equals(fileElement.getName())) {
            // A File without a Data element skips this block and yields an empty entry.
            Element dataElement = fileElement.element("Data");
            if (dataElement != null) {
                // The three BOM bytes precede the content whatever the data encoding, so base64
                // and gzip payloads get them too.
                if (containsBOM) {
                    archive.write(BOM);
                }
                InputStream is = null;
                // Base64 text is decoded while streaming. With compression="gzip" the decoded
                // bytes are also gunzipped, so the entry holds the uncompressed content.
                if ("base64".equals(dataElement.attributeValue("encoding"))) {
                    is = new Base64InputStream(dataElement.getText());
                    if ("gzip".equals(dataElement.attributeValue("compression"))) {
                        Tracer.debug("File content is compressed.");
                        is = new GZIPInputStream(is);
                    }
                } else {
                    List<Element> elements = dataElement.elements();
                    if (elements.size()>0){
                        Tracer.debug("File content as xml nodes.");
                        // Only the first child element is serialized. Detaching it removes it from
                        // the caller's document, so this call changes the input.
                        Element embeddedDoc = elements.get(0);
                        embeddedDoc.detach();
                        Document doc = DocumentHelper.createDocument(embeddedDoc);
                        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
                        FileConnectorUtils.writeXML(doc, "UTF-8", bos);
                        is = bos.getInputStream();
                    } else {
                        Tracer.debug("File content as plain text.");
                        is = new FastByteArrayInputStream(dataElement.getText().getBytes("UTF-8"));
                    }
                }
                IBISPluginStreamUtils.readStream(is, archive);
            }
        }
        archive.closeEntry();
    }

    /**
     * Joins the name attributes of enclosing File or Directory elements with "/", stopping at the
     * first other ancestor such as the root. Directory a > Directory b > File c.txt gives
     * "a/b/c.txt". Directory b alone gives "a/b/", and the trailing slash marks a zip directory
     * entry.
     */
    private static String getArchiveEntryName(Element fileElement) {
        List<Element> parents = new ArrayList<>();
        Element parent = fileElement.getParent();
        // getParent returns null above the root element, which fails instanceof and ends the loop.
        // Setting parent to null on a non-matching ancestor ends it the same way.
        while (parent instanceof Node) {
            if ("File".equals(parent.getName()) || "Directory".equals(parent.getName())) {
                parents.add(parent);
                parent = parent.getParent();
            } else {
                parent = null;
            }
        }
        StringBuffer path = new StringBuffer();
        // Ancestors were collected innermost first, so reversing puts the outermost name at the
        // start of the path.
        Collections.reverse(parents);
        for (Iterator pIt = parents.iterator(); pIt.hasNext();) {
            parent = (Element) pIt.next();
            path.append(parent.attributeValue("name")).append("/");
        }
        path.append(fileElement.attributeValue("name"));
        if ("Directory".equals(fileElement.getName())) {
            path.append("/");
        }
        return path.toString();
    }

    /**
     * Reads every entry of a TrueZIP archive into a nested IBISDirectory tree, with a base64 Data
     * element under each File. With ibis set, every element and attribute name gets the isdir
     * prefix, and the root declares that namespace.
     */
    public static org.dom4j.Document asXml(ZipFile ibisArchive, boolean ibis) throws Exception {
        String prefix = "";
        if (ibis) {
            prefix = "isdir:";
        }
        org.dom4j.Document doc = DocumentHelper.createDocument();
        Element root = DocumentHelper.createElement(prefix + "IBISDirectory");
        if (ibis) {
            root.addNamespace("isdir", "http://velnonex.com/ibisdirectory/1.0");
        }
        root.addAttribute(prefix + "version", "1.0");
        doc.setRootElement(root);

        Map<String, Element> knownDirectories = new HashMap<String, Element>();
        // Directory paths are built by concatenating onto a null String, so keys look like
        // "nulla/" and "nulla/b/". The null key itself maps to the root for top-level entries.
        knownDirectories.put(null, root);

        Element parentElement;
        Enumeration enumeration = ibisArchive.entries();
        String directory;
        Element dirElement;

        while (enumeration.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enumeration.nextElement();
            directory = null;
            String entryName = entry.getName();
            // The trailing "/" of a directory entry is dropped, so the last name part is the
            // directory name. A one-character name such as "/" is left as it is.
            if (entryName.length() > 1) {
                if (entry.isDirectory()) {
                    entryName = entryName.substring(0, entryName.length() - 1);
                }
            }
            List list = StringUtil.explode("/", entryName);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                String namePart = (String) list.get(i);
                // Empty parts from a leading or doubled slash are skipped without advancing the
                // directory key.
                if (!"".equals(namePart)) {
                    parentElement = knownDirectories.get(directory);
                    if (i == size - 1) {
                        if (entry.isDirectory()) {
                            directory += namePart + "/";
                            dirElement = knownDirectories.get(directory);
                            if (dirElement == null) {
                                dirElement = parentElement.addElement(prefix + "Directory");
                                dirElement.addAttribute(prefix + "name", namePart);
                                knownDirectories.put(directory, dirElement);
                            }
                            // This is set on new and existing elements alike, so an explicit
                            // directory entry replaces a time first taken from a child entry seen
                            // earlier.
                            dirElement.addAttribute(prefix + "lastModified", new ISO8601DateTimeFormat().format(new Date(entry.getTime())));
                        } else {
                            // File elements are not looked up in the map, so two entries with the
                            // same path yield two File elements.
                            Element fileElement = parentElement.addElement(prefix + "File");
                            fileElement.addAttribute(prefix + "name", namePart);
                            fileElement.addAttribute(prefix + "lastModified", new ISO8601DateTimeFormat().format(new Date(entry.getTime())));
                            if (entry.getSize() != -1) {
                                fileElement.addAttribute(prefix + "size", String.valueOf(entry.getSize()));
                            }
                            // dataelement always containing a base64 presentation
                            Element dataElement = fileElement.addElement(prefix + "Data");
                            dataElement.addAttribute(prefix + "encoding", "base64");
                            InputStream isData = ibisArchive.getInputStream(entry.getName());
                            // Content is read only when the size is known and positive. Empty or
                            // unknown-size (-1) files keep an empty Data element.
                            if (entry.getSize()>0 && isData != null) {
                                dataElement.setText(new String(Encoder.encode(isData)));
                            }
                        }
                    } else {
                        directory += namePart + "/";
                        // An intermediate directory without its own entry is created on demand. It
                        // is stamped with the time of the entry that first mentions it.
                        if (knownDirectories.get(directory) == null) {
                            dirElement = parentElement.addElement(prefix + "Directory");
                            dirElement.addAttribute(prefix + "name", namePart);
                            dirElement.addAttribute(prefix + "lastModified", new ISO8601DateTimeFormat().format(new Date(entry.getTime())));
                            knownDirectories.put(directory, dirElement);
                        }
                    }
                }
            }
        }

        return doc;
    }

    /**
     * Lists a commons-compress zip archive as an unnamespaced IBISDirectory tree without file
     * content. Keys start from the empty string, so a file "a/b.txt" is filed under the key "a/".
     */
    public static Document generateZipFileContent(org.apache.commons.compress.archivers.zip.ZipFile zipFile) {
        Document doc = DocumentHelper.createDocument();
        Element root = getRoot(doc);

        Map<String, Element> knownDirectories = new HashMap<>();
        knownDirectories.put("", root);

        Enumeration<? extends ZipArchiveEntry> enumeration = zipFile.getEntries();
        while (enumeration.hasMoreElements()) {
            ZipArchiveEntry entry = enumeration.nextElement();
            generateDoc(knownDirectories, entry,true);
        }
        return doc;
    }

    /**
     * Adds one entry to the tree, creating missing parent Directory elements through
     * knownDirectories and recording a path attribute. A Directory path ends with "/", as in
     * "a/b/", while a File path is the raw entry name.
     */
    private static void generateDoc(Map<String, Element> knownDirectories, ArchiveEntry entry, boolean isZip) {
        StringBuilder directory = new StringBuilder("");
        String entryName = entry.getName();

        String trimmedName = entryName;
        // zip directory entries end with a separator that is removed here
        if (!entryName.equals("\\") && entry.isDirectory() && isZip) {
            trimmedName = entryName.substring(0, entryName.length() - 1);
        }

        List<String> list = StringUtil.explode("/", trimmedName);
        for (int i = 0; i < list.size(); i++) {
            String namePart = list.get(i);
            if (!"".equals(namePart)) {
                Element parentElement = knownDirectories.get(directory.toString());
                if (i == list.size() - 1) {
                    if (entry.isDirectory()) {
                        directory.append(namePart).append("/");
                        Element dirElement = knownDirectories.get(directory.toString());
                        if (dirElement == null) {
                            dirElement = parentElement.addElement("Directory");
                            dirElement.addAttribute("name", namePart);
                            dirElement.addAttribute("path", directory.toString());
                            knownDirectories.put(directory.toString(), dirElement);
                        }
                        // This is reset on every visit, so a directory's own entry time replaces
                        // one set when a child created the element first.
                        dirElement.addAttribute("lastModified",
                                new ISO8601DateTimeFormat().format(entry.getLastModifiedDate()));
                    } else {
                        Element fileElement = parentElement.addElement("File");
                        fileElement.addAttribute("name", namePart);
                        fileElement.addAttribute("path", entryName);
                        fileElement.addAttribute("lastModified",
                                new ISO8601DateTimeFormat().format(entry.getLastModifiedDate()));
                        if (entry.getSize() != -1) {
                            fileElement.addAttribute("size", String.valueOf(entry.getSize()));
                        }
                    }
                } else {
                    directory.append(namePart).append("/");
                    // computeIfAbsent runs the lambda at once, so directory.toString() inside it
                    // reads the path just appended.
                    knownDirectories.computeIfAbsent(directory.toString(), k -> {
                        Element newDirElement = parentElement.addElement("Directory");
                        newDirElement.addAttribute("name", namePart);
                        newDirElement.addAttribute("path", directory.toString());
                        newDirElement
                                .addAttribute("lastModified",
                                        new ISO8601DateTimeFormat().format(entry.getLastModifiedDate()));
                        return newDirElement;
                    });
                }
            }
        }
    }

    /**
     * Creates the unnamespaced IBISDirectory root with version 1.0 and installs it in doc; both
     * listing methods start from it.
     */
    private static Element getRoot(Document doc) {
        Element root = DocumentHelper.createElement("IBISDirectory");
        root.addAttribute("version", "1.0");
        doc.setRootElement(root);
        return root;
    }

    /**
     * Builds the same listing as generateZipFileContent for a 7z archive, in the order that
     * getEntries returns the entries.
     */
    public static Document generateSevenZipFileContent(SevenZFile sevenZFile) {
        Document doc = DocumentHelper.createDocument();
        Element root = getRoot(doc);

        Map<String, Element> knownDirectories = new HashMap<>();
        knownDirectories.put("", root);

        Iterable<? extends SevenZArchiveEntry> iterable = sevenZFile.getEntries();
        for (SevenZArchiveEntry entry: iterable) {
            generateDoc(knownDirectories, entry,false);
        }
        return doc;
    }
}
