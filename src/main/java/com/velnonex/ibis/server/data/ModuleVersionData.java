/*
 * Wraps a GlobalModuleData that carries a version number, and turns it into and back from an XML
 * version document. Writing places the module XML from IBISModuleXMLWriter inside the "Version"
 * element of a document built by VersionData. Reading takes the "Version" element's "Number" text
 * and its "IBISWorkflow" element, parses the module, post-processes it, then stamps the number
 * onto it. One constructor copies the module data and the factory does not, so which one is used
 * decides whether the caller's object is shared.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.cache.ispn.externalizer.ModuleDataExternalizer;
import com.velnonex.ibis.server.utils.IBISModuleXMLReader;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleVersionData {
    private final static IBISTracer Tracer = IBISTracer.getTracer(ModuleVersionData.class);

    private final GlobalModuleData moduleData;

    /**
     * Copies before setting the version, so the caller's object keeps its own version.
     */
    public ModuleVersionData(GlobalModuleData moduleDataToBeCopied, final String version) {
        this.moduleData = moduleDataToBeCopied.copy();
        this.moduleData.setVersion(version);
    }

    /**
     * Keeps the given object itself rather than a copy, so later changes to it show up here. A
     * null argument fails at once with a NullPointerException naming the argument.
     */
    public static ModuleVersionData createFromModuleDataWithVersionSet(GlobalModuleData moduleDataWithVersionSet) {
        if (moduleDataWithVersionSet == null) {
            throw new NullPointerException("moduleDataWithVersionSet");
        }
        return new ModuleVersionData(moduleDataWithVersionSet);
    }

    private ModuleVersionData(GlobalModuleData moduleDataWithVersionSet) {
        this.moduleData = moduleDataWithVersionSet;
    }

    public GlobalModuleData getModuleData() {
        return this.moduleData;
    }

    public String getVersion() {
        return this.moduleData.getVersion();
    }

    public String saveToString() {
        // Any failure is logged and turned into "", so callers get an empty string instead of an
        // exception; the bytes are decoded with the server encoding.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            writeTo(baos);
            return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
        } catch (Exception ex) {
            Tracer.error("saveToString", ex);
            return "";
        }
    }

    public void writeTo(OutputStream os) throws IOException {
        if (Tracer.isDebugEnabled()) Tracer.debug("writeTo(...)");
        Document document = writeModuleVersionData(moduleData);
        try {
            // A TransformerException is rethrown as IOException with the cause attached, so
            // callers handle a single exception type.
            XmlW3CUtil.convertToOutputStream(document, os);
        } catch (TransformerException e) {
            throw new IOException("Error writing to OutputStream", e);
        }
    }

    static Document writeModuleVersionData(GlobalModuleData moduleData) {
        Document ibisVersionDataDocument = VersionData.createIBISVersionDataDocument(moduleData.getVersion());
        Element versionElement = XmlW3CUtil.getElementByName(ibisVersionDataDocument.getDocumentElement(), "Version");
        IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
        Document moduleXmlDocument = ibisModuleXMLWriter.writeWithSingleModule(moduleData);
        Element moduleXMLRoot = moduleXmlDocument.getDocumentElement();
        // DOM requires a node to belong to the target document before appendChild, so the module
        // root is first moved out of the writer's document; without this the append fails with a
        // wrong-document error.
        ibisVersionDataDocument.adoptNode(moduleXMLRoot);
        versionElement.appendChild(moduleXMLRoot);
        return ibisVersionDataDocument;
    }

    public static ModuleVersionData read(InputStream is, String userName) throws IOException {
        if (Tracer.isDebugEnabled()) Tracer.debug("ModuleVersionData.read()");
        Element versionElement = VersionData.getVersionElement(is);
        // With no Version element, read returns null instead of throwing, so callers must check
        // for null.
        if (versionElement != null) {
            String version = XmlW3CUtil.getElementTextByName(versionElement, "Number");
            Element ibisWorkflowElement = XmlW3CUtil.getElementByName(versionElement, "IBISWorkflow");
            GlobalModuleData moduleData = parseModulesElement(ibisWorkflowElement, userName);
            // The version from the Number text replaces whatever the parsed data held before it is
            // wrapped without a copy.
            moduleData.setVersion(version);
            return createFromModuleDataWithVersionSet(moduleData);
        }
        return null;
    }

    static GlobalModuleData parseModulesElement(Element ibisWorkflowElement, String userNameIfOldXMLFormat) throws IOException {
        Element modulesElement = XmlW3CUtil.getElementByName(ibisWorkflowElement, "Modules");
        GlobalModuleData moduleData;
        try {
            // Any parse exception is logged and rethrown as IOException with its cause, and
            // post-processing runs only when parsing succeeds.
            moduleData = IBISModuleXMLReader.parseModulesXMLWithSingleModule(modulesElement, userNameIfOldXMLFormat);
        } catch (Exception e) {
            Tracer.error("parseModulesElement", e);
            throw new IOException("error reading module data", e);
        }
        ModuleDataExternalizer.postProcessParsedModuleData(moduleData);
        return moduleData;
    }

}
