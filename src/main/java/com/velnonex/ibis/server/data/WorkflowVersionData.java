package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.WorkflowDataUtils;
import com.velnonex.ibis.server.cache.ispn.externalizer.WorkflowDataCacheValueExternalizer;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLReader;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Pairs a workflow with its version. The version is stored on the wrapped WorkflowData itself, so
 * getVersion reads it from there.
 */
public class WorkflowVersionData {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowVersionData.class);

	private final WorkflowData workflowData;

	/**
	 * The version is set on the object returned by copy(...), not on the argument passed in.
	 */
	public WorkflowVersionData(WorkflowData workflowData, String version) {
		this.workflowData = workflowData.copy(workflowData.getWorkflowNameObject());
		this.workflowData.setVersion(version);
	}

	/**
	 * Wraps the given object without copying it, so the caller's object is shared and must already
	 * carry its version. A null argument throws a NullPointerException naming the parameter.
	 */
	public static WorkflowVersionData createFromWorkflowDataWithVersionSet(WorkflowData workflowDataWithVersionSet) {
		if (workflowDataWithVersionSet == null) {
			throw new NullPointerException("workflowDataWithVersionSet");
		}
		return new WorkflowVersionData(workflowDataWithVersionSet);
	}

	private WorkflowVersionData(WorkflowData workflowDataWithVersionSet) {
		this.workflowData = workflowDataWithVersionSet;
	}

	public String getVersion() {
		return workflowData.getVersion();
	}

	public WorkflowData getWorkflowData() {
		return workflowData;
	}

	/**
	 * Replaces every module with a copy whose version is "head". An empty module list is left
	 * untouched, so no new list is set in that case.
	 */
	public void reinitializeModuleVersions() {
		List<WorkflowModuleData> newModuleList = new ArrayList<>();
		for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
			WorkflowModuleData newModuleData = wfModuleData.copy();
			newModuleData.setVersion("head");
			newModuleList.add(newModuleData);
		}
		if (!newModuleList.isEmpty()) {
			workflowData.setModuleList(newModuleList);
		}
	}

	/**
	 * returns this data as XML String
	 * 
	 * @return The <code>WorkflowVersionData</code> object in XML string format,
	 *         or an empty string if writing fails.
	 */
	public String saveToString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			writeTo(baos);
			// The written bytes are decoded with the server encoding.
			return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
		} catch (Exception ex) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Exception ignored ...", ex);
			}
			return "";
		}
	}

	/**
	 * write this as ibis versioned XML, which contains the version number and
	 * the workflow data
	 * 
	 * @throws IOException
	 *             in case of write exceptions
	 */
	public void writeTo(OutputStream os) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeTo(...)");
		} 
		Document document = writeWorkflowVersionData(workflowData);
		try {
			// A TransformerException is rethrown as an IOException, so callers handle only one
			// exception type.
			XmlW3CUtil.convertToOutputStream(document, os);
		} catch (TransformerException e) {
			throw new IOException("Error writing to OutputStream", e);
		}
	}

	/**
	 * Nests the IBISWorkflow root under the Version element of a fresh version data document. The
	 * root must be adopted before it is appended, because DOM raises WRONG_DOCUMENT_ERR when a
	 * node owned by another document is appended.
	 */
	static Document writeWorkflowVersionData(WorkflowData workflowData) {
		// create new empty version data document
		Document ibisVersionDataDocument = VersionData.createIBISVersionDataDocument(workflowData.getVersion());
		
		// get the Version element from the new document
		Element versionElement = XmlW3CUtil.getElementByName(ibisVersionDataDocument.getDocumentElement(),
				"Version");

		// write the single workflow from the workflow data as XML document with
		// a top-level IBISWorkflow element
		// TODO: performance --> implement a solution where the XML 
		// writer writes the modules directly into the resulting document.
		Document wfXMLWithSingleWorkflow = IBISWorkflowXMLWriter.writeWithSingleWorkflow(workflowData);

		// get the IBISWorkflow element of the new IBIS workflow XML document
		Element wfXMLRoot = wfXMLWithSingleWorkflow.getDocumentElement();

		// import the IBISWorkflow element of the new document into the new version data document
		ibisVersionDataDocument.adoptNode(wfXMLRoot);

		// append the imported IBISWorkflow element into the Version element
		versionElement.appendChild(wfXMLRoot);
		
		return ibisVersionDataDocument;
	}


	
	/**
	 * prepare a WorkflowVersionData-Object for reading data from XML
	 * 
	 * @param is
	 *            The InputStream to read from.
	 * @return The <code>WorkflowVersionData</code> object.
	 * @throws IOException
	 *             in case of read exceptions.
	 */
	public static WorkflowVersionData read(InputStream is, String userName) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("WorkflowVersionData.read()");
		}
		
		Element versionElement = VersionData.getVersionElement(is);
		
		// The version comes from the Number child of the Version element.
		String version = XmlW3CUtil.getElementTextByName(versionElement, "Number");
			
		Element ibisWorkflowElement = XmlW3CUtil.getElementByName(versionElement, "IBISWorkflow");

		WorkflowData wfData = parseIBISWorkflowElement(ibisWorkflowElement, userName);
		WorkflowDataUtils.updateWorkflowData(wfData);
		// The version is set after updateWorkflowData, so the value read from Number is the one
		// that is kept.
		wfData.setVersion(version);
		
		return WorkflowVersionData.createFromWorkflowDataWithVersionSet(wfData);
	}

	/**
	 * Any parser failure becomes an IOException. Post-processing runs only on a successfully
	 * parsed result.
	 */
	static WorkflowData parseIBISWorkflowElement(Element ibisWorkflowElement, String userNameIfOldXMLFormat) throws IOException {
		WorkflowData wfData;
		try {
			wfData = IBISWorkflowXMLReader.parseIBISWorkflowDocumentWithSingleWorkflow(ibisWorkflowElement, userNameIfOldXMLFormat);
		} catch (Exception e1) {
			throw new IOException("error parsing workflow element", e1);
		}
		
		WorkflowDataCacheValueExternalizer.postProcessParsedWorkflowData(wfData);
		return wfData;
	}

}
