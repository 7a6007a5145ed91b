/*
 * Imports a Bonapart XML file as workflows: the bytes are parsed, optionally checked against a
 * bundled XSD, turned into a BonapartModel and handed to each diagram importer, which yields one
 * workflow set per diagram kind. Each set is then written to a fresh temp folder as
 * workflow/workflow.xml plus module/module.xml, zipped in memory and passed to the model change
 * facade. Problems along the way are gathered in one WizardProtocol report, which is cleared at
 * the start of every call and asked to throw at its end. User name, parent user name and file type
 * are instance fields set per call and read while writing.
 */
package com.velnonex.ibis.server.utils.bonapart;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.wizards.imports.bonapart.BonapartFileType;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISEventManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModelDataImporter;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.xml.validation.Schema;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.xml.sax.SAXException;

/**
 * class to import a bonapart file
 *
 */
public class BonapartImporter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(BonapartImporter.class);

	/**
	 * Folder name prefix; a random UUID is appended in getTempDirectory, so each writeWorkflows
	 * call gets its own folder.
	 */
	private static final String TEMP_BONAPART_FOLDER = "bonapart_import";

	/**
	 * Resolved with Class.getResource relative to this class's package, since the path has no
	 * leading slash.
	 */
	private static final String BONAPART_SCHEMA_PATH = "schemas/bonapart_schema.xsd";

	/**
	 * One report lives as long as the importer; initialize clears it at the start of each public
	 * import.
	 */
	private final WizardProtocol report;
	private String userName;
	private BonapartFileType type;
	private String suParentUserName;

	public BonapartImporter() {
		report = new WizardProtocol();
	}

	private File getTempDirectory() {
		File folder = new File(IBISController.getIBISTempDirectory(), TEMP_BONAPART_FOLDER + "_" + UUID.randomUUID());
		if(!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * Returns one workflow set per importer, in factory order; an exception from any importer ends
	 * the loop and propagates.
	 */
	protected List<I_Workflows> importBonapart(BonapartModel model) throws VelnonexException {
		List<I_Workflows> workflowList = new ArrayList<I_Workflows>();
		List<BaseBonapartDiagramImporter> importerList = BonapartDiagramImporterFactory.getImporterList(model, report);
		for (BaseBonapartDiagramImporter importer : importerList) {
			I_Workflows workflows = importer.importDiagrams();
			workflowList.add(workflows);
		}
		return workflowList;
	}

	public void importBonapart(byte[] importFile, String userName, String objectType, String suParentUserName) throws VelnonexException {
		try {
			// Fields are reset and set first, because validateDocument reads type and
			// writeWorkflows reads type and both user names.
			initialize();
			setUserName(userName);
			setSUParentUserName(suParentUserName);
			setObjectType(objectType);

			Document bonapartXML = XmlUtil.getDocument(importFile);
			validateDocument(bonapartXML);

			List<I_Workflows> workflowList = importBonapart(new BonapartModel(bonapartXML));

			writeWorkflowList(workflowList);
		} catch (VelnonexException e) {
			// A VelnonexException from parsing, validation or modelling is downgraded to a warning
			// on the report instead of leaving the method.
			Tracer.warn("importBonapart()", e);
			report.addWarningToReport(e);
		}
		// Called on every path that did not throw earlier, after success as well as after a caught
		// failure.
		report.throwException();
	}

	private void validateDocument(Document bonapartXML) throws VelnonexException {
		// type must have been set by setObjectType; the file type decides whether schema
		// validation runs, and either way an info entry records which happened.
		if (type.isValidate()) {
			validate(bonapartXML, BONAPART_SCHEMA_PATH);
            report.addInfoToReport("BonapartImporter.Info.SchemaValidationSuccess");
        } else {
        	report.addInfoToReport("BonapartImporter.Info.NoSchemaValidation");
        }
	}

	private void writeWorkflowList(List<I_Workflows> workflowList)
			throws VelnonexException {
		for (I_Workflows workflows : workflowList) {
			writeWorkflows(workflows);
		}
	}

	private void initialize() {
		// userName is blanked here and then overwritten by setUserName in importBonapart.
		userName = "";
		report.clear();
	}

	public void setObjectType(String objectType) {
		// The parsed file type also supplies the import type and client UID used when writing.
		type = BonapartFileType.parse(objectType);
	}

	/**
	 * @param suParentUserName the suParentUserName to set
	 */
	private void setSUParentUserName(String suParentUserName) {
		this.suParentUserName = suParentUserName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	private void validate(Document document, String schemaPath) throws VelnonexException {
		// A null document fails with the same message key as a schema violation.
		if (document == null) {
			throw new VelnonexException("BonapartError_ValidationFailed");
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("validate(): validate bonapart document against schema.");
		}
		FastByteArrayOutputStream errors = new FastByteArrayOutputStream();
		try {

			// A missing schema resource skips the check with a warning and returns normally, so
			// the caller still records its validation success info.
			URL schemaURL = BonapartImporter.class.getResource(schemaPath);
			if (schemaURL == null) {
				Tracer.warn("validate(): skip schema check. Schema [" + schemaPath + "] not found!");
				return;
			}
			// The XSD is loaded and compiled on every call.
			XsdDocument doc = XsdHelper.createDocument(schemaURL.toURI());
			Schema schema = Validator.compileW3CXMLSchemaFromXsdDocument(doc).getSchema();

			// Validation messages are collected in errors and become the cause's message when the
			// document is invalid.
			boolean valid = Validator.validate(document, errors, schema);
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("validate(): validation result=" + valid);
			}
			if (!valid) {
				throw new VelnonexException("BonapartError_ValidationFailed", new Exception(errors.toString()));
			}
		} catch (SAXException e) {
			Tracer.error("validate()", e);
			throw new VelnonexException("BonapartError_ValidationFailed", e);
		} catch (URISyntaxException e) {
			Tracer.error("validate()", e);
			throw new VelnonexException("BonapartError_ValidationFailed", e);
		} finally {
			IBISPluginStreamUtils.close(errors);
		}
	}

	/**
	 * Every workflow set goes through its own temp folder, which is zipped and imported, then
	 * deleted. Failures are recorded in the report instead of thrown, so the remaining sets are
	 * still written.
	 */
	private void writeWorkflows(I_Workflows workflows) throws VelnonexException {
		File tmp = null;
		ByteArrayOutputStream baos = null;
		try {
			tmp = getTempDirectory();

			DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
			File workflowFileXml = new File(tmp, "workflow.xml");
			// The writer output goes to tmp/workflow.xml, is reparsed and rewritten under
			// tmp/workflow/, and the first copy is deleted, leaving only the workflow and module
			// subfolders in tmp before zipping.
			writer.write(workflows, workflowFileXml);

			File workflowDir = new File(tmp, "workflow");
			workflowDir.mkdirs();

			Document workflowXml = XmlUtil.getDocument(workflowFileXml);
			IBISFileHandler.writeXMLToFile(workflowXml, workflowDir.getAbsolutePath() + File.separator + "workflow.xml", true);
			IBISFileHandler.deleteFile(workflowFileXml.getAbsolutePath());

			// module.xml is generated from an empty table.
			byte[] moduleXmlData = IBISWorkflowEngine.writeModuleXMLAsByteArray(new Hashtable<>(0));

			File moduleFile = new File(tmp + File.separator + "module", "module.xml");
			writeFile(moduleFile, moduleXmlData);
			baos = new ByteArrayOutputStream();
			// The whole temp folder is zipped into memory, and the byte array becomes the import
			// payload.
			IBISFileCompressor.compressDirectory(tmp, baos, true);
			// The import type and client UID come from the parsed file type; the other flags are
			// passed as fixed values.
			ImportDataParams params = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
					this.suParentUserName,
					userName, baos.toByteArray(), type.getImportType(), false, false, false, true,
					false, null, false, false, false, false, type.getClientUID());
			ServerComponentRegistry.getInstance().getModelChangeFacade().importWorkflow(params);
		} catch (IOException e) {
			Tracer.error("writeWorkflows()", e);
			report.addErrorToReport(e);
		} catch (VelnonexException e) {
			Tracer.error("writeWorkflows()", e);
			report.addErrorToReport(e);
		} catch (Exception e) {
			Tracer.error("writeWorkflows()", e);
			report.addErrorToReport(e);
		} finally {
			// Cleanup runs on every outcome: the stream is closed and the temp folder removed.
			IOUtils.closeQuietly(baos);
			if (tmp != null) {
				IBISFileHandler.deleteDirectoryRecursive(tmp.getAbsolutePath());
			}
			// A WorkflowEvent ObjectCreation event is published for each workflow in the set,
			// after success or failure alike.
			for (I_Workflow wf : workflows.getWorkflows()) {
				IBISEventManager eventManager = ServerComponentRegistry.getInstance().getEventManager();
				eventManager.publishEvent(new EventData("WorkflowEvent", "ObjectCreation", wf.getName(), "-1", userName, null, type.getClientUID()));
			}
		}
	}

	public static void writeFile(File fileToWrite, byte[] fileData) throws IOException {
		// mkdirs also returns false when the folder already exists, so the exists check tells that
		// case apart from a real failure to create it.
		boolean created = fileToWrite.getParentFile().mkdirs();
		if (!created && !fileToWrite.getParentFile().exists()) {
			throw new IOException("Cannot write file [" + fileToWrite + "]!");
		}
		IBISFileHandler.writeBytesToFile(fileToWrite.getAbsolutePath(), fileData);
	}

}
