package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class provides an abstraction of the data
 * contained in a saved version file.
 */
public class VersionData implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(VersionData.class);

  /**
   * name of the root element in the XML file: {@value}
   */
  public static final String ELEMENTNAME_IBISVERSIONDATA = "IBISVersionData";
  /**
   * name of the element containing version data for a single unit: {@value}
   */
  public static final String ELEMENTNAME_VERSION = "Version";
  /**
   * name of the element storing a version number: {@value}
   */
  public static final String ELEMENTNAME_NUMBER = "Number";

  /**
   * Exactly one of these two fields is set; the other is null, depending on which constructor was
   * used.
   */
  private final ModuleVersionData moduleVersionData;
  private final WorkflowVersionData workflowVersionData;

  public VersionData(ModuleVersionData mvData) {
    this.moduleVersionData = mvData;
    this.workflowVersionData = null;
  }

  public VersionData(WorkflowVersionData wfvData) {
    this.workflowVersionData = wfvData;
    this.moduleVersionData = null;
  }

  public WorkflowVersionData getWorkflowVersionData() {
    return workflowVersionData;
  }

  public ModuleVersionData getModuleVersionData() {
    return moduleVersionData;
  }

  /**
   * Write this VersionData to the given output stream.
   * @param os the stream to write to
   * @throws IOException if the stream cannot be written
   */
  public void writeTo(OutputStream os) throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("writeTo(...)");
    }
    // Module data wins when set; otherwise the workflow data is written.
    if (moduleVersionData != null) {
      moduleVersionData.writeTo(os);
    } else {
      workflowVersionData.writeTo(os);
    }
  }

  /**
   * Create a document for VersionData containing a root element named {@value #ELEMENTNAME_IBISVERSIONDATA}<br>
   * with a child element named {@value #ELEMENTNAME_VERSION} that holds the version number.
   * @param versionNumber the version number to store
   * @return the created document
   */
  static Document createIBISVersionDataDocument(String versionNumber) {
    Document ibisVersionDataDoc = new DocumentImpl();
    Element ibisVersionDataElement = ibisVersionDataDoc.createElement(ELEMENTNAME_IBISVERSIONDATA);
    // A fixed attribute on the root element, independent of versionNumber.
    ibisVersionDataElement.setAttribute("version", "5.3");
    ibisVersionDataDoc.appendChild(ibisVersionDataElement);

    Element versionElement = XmlW3CUtil.addElement(ibisVersionDataElement, ELEMENTNAME_VERSION);
    XmlW3CUtil.addElement(versionElement, ELEMENTNAME_NUMBER, versionNumber);

    return ibisVersionDataDoc;
  }

  /**
   * Expects a Version element under the root, holding a Number child and an IBISWorkflow child. A
   * Workflows child inside IBISWorkflow marks workflow data; anything else is parsed as module
   * data.
   */
  public static VersionData read(InputStream is) throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("VersionData.read()");
    }
    VersionData versionData;
    Element versionElement = getVersionElement(is);
    String version = XmlW3CUtil.getElementTextByName(versionElement, ELEMENTNAME_NUMBER);

    // differentiate modules and workflows
    Element ibisWorkflowElement = XmlW3CUtil.getElementByName(versionElement, "IBISWorkflow");
    if (XmlW3CUtil.getElementByName(ibisWorkflowElement, "Workflows") != null) {
      // workflows
      WorkflowData parsedWorkflowData = WorkflowVersionData.parseIBISWorkflowElement(ibisWorkflowElement, null);
      // The number from the Version element is applied before wrapping, so the wrapper is built
      // with the version already set.
      parsedWorkflowData.setVersion(version);
      WorkflowVersionData parsedWorkflowVersionData = WorkflowVersionData.createFromWorkflowDataWithVersionSet(
          parsedWorkflowData);
      versionData = new VersionData(parsedWorkflowVersionData);
    } else {
      // modules
      GlobalModuleData parsedModuleData = ModuleVersionData.parseModulesElement(ibisWorkflowElement, null);
      parsedModuleData.setVersion(version);
      ModuleVersionData parsedModuleVersionData = ModuleVersionData.createFromModuleDataWithVersionSet(parsedModuleData);
      versionData = new VersionData(parsedModuleVersionData);
    }
    return versionData;
  }

  /**
   * SAX parse errors are rethrown as IOException with the cause kept, so callers handle only one
   * exception type.
   */
  static Element getVersionElement(InputStream is) throws IOException {
    Document versionDataDocument;
    try {
      versionDataDocument = XmlW3CUtil.getDocument(is);
    } catch (SAXException e) {
      throw new IOException("Error parsing inputStream", e);
    }
    return XmlW3CUtil.getElementByName(versionDataDocument.getDocumentElement(), ELEMENTNAME_VERSION);
  }

}
