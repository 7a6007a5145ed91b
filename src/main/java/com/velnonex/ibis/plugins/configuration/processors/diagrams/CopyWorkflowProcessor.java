/*
 * Copies a workflow on the server under a new name, with a prefix added to the names of its
 * modules. doProcess reads the source workflow name, the new name and the prefix from the request.
 * It downloads the workflow export zip and unpacks it into a temporary directory for this user and
 * thread. It then rewrites workflow/workflow.xml and module/module.xml in place, prefixes the
 * module file names, zips the directory and uploads it as a workflow import. The steps share only
 * that directory and must run in this order, and the directory is deleted in the finally block
 * whether or not they succeed.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The Class CopyWorkflowProcessor.
 * 
 */
public class CopyWorkflowProcessor extends AbstractISConfigurationProcessor {

	/** The Constant OPERATION_COPY_WORKFLOW. */
	public static final String OPERATION_COPY_WORKFLOW = "copyWorkflow";

	/** The Constant Tracer. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(CopyWorkflowProcessor.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor#doProcess()
	 */
	@Override
	protected void doProcess() throws Exception {
		// The directory is created before the try block, so the finally block always has a path to
		// delete, even when reading the request parameters fails.
		String workingDirectory = getWorkingDirectory();
		try {
			String workflowName = getWorkflowName();
			String newWorkflowName = getNewWorkflowName();
			String newModuleNamePrefix = getNewModuleNamePrefix();
			// Each step works on the files left by the one before it: the renames need the
			// unpacked export, and the upload zips whatever the renames produced.
			downloadWorkflow(workingDirectory, workflowName);
			renameWFAndModuleNames(workingDirectory, newWorkflowName, newModuleNamePrefix);
			uploadWorkflowCopy(workingDirectory);
		} finally {
			try {
				// A failed delete is only logged. If it were thrown from the finally block, it
				// would replace any exception raised by the copy steps.
				IBISFileHandler.deleteDirectoryRecursive(workingDirectory);
			} catch (VelnonexException ex) {
				Tracer.debug("doProcess(): exception ignored in deleteDirectoryRecursive ...", ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor#getOperationName()
	 */
	@Override
	protected String getOperationName() {
		return OPERATION_COPY_WORKFLOW;
	}

	/**
	 * Upload workflow copy.
	 * 
	 * @param workingDirectory
	 *            the working directory
	 * @throws VelnonexException
	 *             the velnonex exception
	 */
	private void uploadWorkflowCopy(String workingDirectory) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("uploadWorkflowCopy");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The whole working directory, with the rewritten XML and the renamed module files, is
			// compressed into memory before anything is sent.
			IBISFileCompressor.compressDirectory(new File(workingDirectory), baos, true);
			// Unlike the export type, the import target falls back to the login user when no user
			// or group name was given.
			String userOrGroupName = getUserOrGroupName();
			if (StringUtils.isEmpty(userOrGroupName)) {
				userOrGroupName = getLoginUserName();
			}
			String fileName = "workflow.zip";
			String fileType = getWorkflowImportFileType(userOrGroupName);

			uploadToServer(fileName, fileType, baos.toByteArray());
		} catch (IOException e) {
			throw new VelnonexException("", e);
		} catch (VelnonexException e) {
			// Exceptions that WizardProtocol reports as a report are swallowed, and the copy
			// counts as done. Any other VelnonexException reaches doProcess.
			if (!WizardProtocol.isReport(e)) {
				throw e;
			}
		} finally {
			// Closing a ByteArrayOutputStream releases nothing; closeQuietly also hides any close
			// exception.
			IOUtils.closeQuietly(baos);
		}
	}

	/**
	 * Download workflow.
	 * 
	 * @param workingDirectory
	 *            the working directory
	 * @param workflowName
	 *            the workflow name
	 * @throws VelnonexException
	 */
	private void downloadWorkflow(String workingDirectory, String workflowName) throws VelnonexException {
		try {
			byte[] ba = getWorkflowExport(workflowName);
			// The export zip has to unpack into a workflow/workflow.xml file and a module
			// directory, because the rename steps open those fixed relative paths.
			IBISFileCompressor.decompressDirectory(workingDirectory, new ByteArrayInputStream(ba));
		} catch (IOException e) {
			throw new VelnonexException("", e);
		}
	}

	/**
	 * @param workflowName
	 * @return the exported workflow
	 * @throws VelnonexException
	 */
	private byte[] getWorkflowExport(String workflowName) throws VelnonexException {
		// The export file type uses getUserOrGroupName as it is, with no fallback to the login
		// user.
		String fileType = getWorkflowExportFileType();
		return downloadFromServer(workflowName, fileType);
	}

	/**
	 * Gets the working directory.
	 * 
	 * @return the working directory
	 */
	private String getWorkingDirectory() {
		String workingDir = getWorkingDirectoryFromUser();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("copyWorkflow: workingDirectory=" + workingDir);
		}
		return workingDir;
	}

	/**
	 * Gets the working directory from user.
	 * 
	 * @return the working directory from user
	 */
	private String getWorkingDirectoryFromUser() {
		// The result has the form temp/loginUser/configplugin_date_threadname. Only the last
		// segment is lowercased.
		String workingDir = IBISController.getIBISTempDirectory() + File.separator + getLoginUserName() + File.separator
		                + getConfigPluginDirectory().toLowerCase();
		CoreHelper.createDirectory(workingDir);
		return workingDir;
	}

	/**
	 * Gets the config plugin directory.
	 * 
	 * @return the config plugin directory
	 */
	private String getConfigPluginDirectory() {
		// Adding the thread name lets requests that run on different threads on the same date get
		// separate directories.
		return "configPlugin_" + IBISUtilsHandler.getCurrentDateAsString() + "_" + Thread.currentThread().getName();
	}
	
	/**
	 * Both XML files are rewritten before the module files are renamed. The renaming step skips
	 * module.xml, so that file keeps its name.
	 */
	private void renameWFAndModuleNames(String workingDirectory, String newWorkflowName, String newModuleNamePrefix) throws VelnonexException {
		renameWFAndModuleNamesInWorkflowXml(workingDirectory, newWorkflowName, newModuleNamePrefix);
		renameWFAndModuleNamesInModuleXml(workingDirectory, newModuleNamePrefix);	
		renameModuleConfigurationXmlFiles(workingDirectory, newModuleNamePrefix);	
	}

	/**
	 * @param workingDirectory
	 * @param newModuleNamePrefix
	 */
	private void renameModuleConfigurationXmlFiles(String workingDirectory, final String newModuleNamePrefix) {
		File moduleDirFile = new File(workingDirectory, "module");
		// All entries in the module directory except module.xml get the prefix, whatever their
		// extension.
		File[] allModuleFiles = moduleDirFile.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathName) {
				String fileName = pathName.getName();
				return !fileName.equals("module.xml");
			}
		});
		
		// listFiles returns null when the module directory does not exist, and then no file is
		// renamed.
		if(allModuleFiles != null && allModuleFiles.length > 0) {
			for (File moduleFile : allModuleFiles) {
				String fileName = moduleFile.getName();
				File file = new File(workingDirectory, "module" + File.separator + fileName);
				// The prefix is put in front of the old name, so with prefix "Copy_" the file
				// "Mod1.xml" becomes "Copy_Mod1.xml".
				File renameFile = new File(workingDirectory, "module" + File.separator + newModuleNamePrefix + fileName);
				// The result of renameTo is only logged. A file that cannot be renamed is uploaded
				// under its old name.
				boolean renameFlag = file.renameTo(renameFile);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Rename " + fileName + " to " + newModuleNamePrefix + fileName +" ... renameFlag=" + renameFlag);
				}
			}
		}
		
	}

	private void renameWFAndModuleNamesInModuleXml(String workingDirectory, String newModuleNamePrefix)
			throws VelnonexException {
		try {
			File moduleXml = new File(workingDirectory, "module" + File.separator + "module.xml");
			// The document is parsed, changed in memory and then written back over the same file.
			Document moduleDocument = XmlUtil.getDocument(moduleXml);
			setNewModuleNameInModuleXml(newModuleNamePrefix, moduleDocument);
			FileOutputStream fos = new FileOutputStream(moduleXml);
			XmlUtil.documentToOutputStream(moduleDocument, fos);
		} catch (IOException e) {
			throw new VelnonexException("", e);
		}
	}

	private void renameWFAndModuleNamesInWorkflowXml(String workingDirectory, String newWorkflowName,
			String newModuleNamePrefix) throws VelnonexException {
		try {
			File wfFileName = new File(workingDirectory, "workflow" + File.separator + "workflow.xml");
			Document wfDocument = XmlUtil.getDocument(wfFileName);
			setNewWorkflowNameInWorkflowXml(newWorkflowName, wfDocument);
			setNewModuleNameInWorkflowXml(newModuleNamePrefix, wfDocument);
			FileOutputStream fos = new FileOutputStream(wfFileName);
			XmlUtil.documentToOutputStream(wfDocument, fos);
		} catch (FileNotFoundException e) {
			throw new VelnonexException("", e);
		}
	}

	void setNewModuleNameInWorkflowXml(String moduleNamePrefix, Document workflowDocument) {
		// Every ModuleName under a WorkflowModule gets the prefix, which keeps the workflow
		// pointing at the renamed modules. Module property names are then prefixed as well.
		String xPath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow/WorkflowModule/ModuleName";
		setNewModuleName(moduleNamePrefix, workflowDocument, xPath);
		setNewAttributeValues(moduleNamePrefix, workflowDocument);
	}

	void setNewWorkflowNameInWorkflowXml(String workflowName, Document workflowDocument) {
		// Every WorkflowName that matches is replaced with the new name, not prefixed.
		String xPath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow/WorkflowName";
		setNewWorkflowName(workflowName, workflowDocument, xPath);
	}

	void setNewModuleNameInModuleXml(String moduleNamePrefix, Document moduleDocument) {
		// This path covers module.xml, so each module declaration gets the same prefix as its
		// reference in workflow.xml.
		String xPath = "/IBISWorkflow/Modules/ModuleGroup/Module/ModuleName";
		setNewModuleName(moduleNamePrefix, moduleDocument, xPath);
	}
	
	void setNewAttributeValues(String moduleNamePrefix, Document workflowDocument) {
		String xPath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow/WorkflowModule/Properties/Property";
		setAttributeValue(moduleNamePrefix, workflowDocument, xPath);
	}
	
	private void setAttributeValue(String moduleNamePrefix, Document document, String xPath) {
		List<? extends Node> properties = getNodes(document, xPath);
		
		for (Node nodeproperty : properties) {
			Element property = (Element)nodeproperty;
			
			String propertyFound = property.attributeValue("name");
			String propertyType = property.attributeValue("type");
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found WF module property name = " + propertyFound);
			}
			
			// These properties are never changed: FaultName, FaultText, ResourceType, Type, any
			// name containing "ForEach.", and any property that has a type attribute.
			if (!propertyFound.equals("FaultName") && !propertyFound.equals("FaultText") && !propertyFound.equals("ResourceType") && !propertyFound.equals("Type")
		            && !propertyFound.contains("ForEach.") && !StringUtil.isSet(propertyType)) {
				
				// For DefaultOutput and error@@@CatchAll the text value gets the prefix and the
				// name stays as it is. For example, text "Mod2" with prefix "Copy_" becomes
				// "Copy_Mod2".
				if (StringUtil.isSet(propertyFound) && propertyFound.equals("DefaultOutput") || propertyFound.equals("error@@@CatchAll")) {
					property.setText(moduleNamePrefix + property.getText());
					continue;
				}
				
				// Any other property gets the prefix on its name attribute, so "Mod2" becomes
				// "Copy_Mod2". Other names containing "error@@@" are left unchanged.
				if (!propertyFound.contains("error@@@")) {
					property.setAttributeValue("name", moduleNamePrefix + propertyFound);
				}
			}
		}
		
	}

	/**
	 * Sets the new module name.
	 * 
	 * @param moduleNamePrefix
	 *            the module name prefix
	 * @param document
	 *            the document
	 */
	private void setNewModuleName(String moduleNamePrefix, Document document, String xPath) {
		List<? extends Node> moduleNames = getNodes(document, xPath);
		for (Node moduleName : moduleNames) {
			String moduleNameFound = moduleName.getText();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found WF moduleName = " + moduleNameFound);
			}
			// The prefix is put in front of the existing text. An element with no text ends up
			// holding only the prefix.
			moduleName.setText(moduleNamePrefix + moduleNameFound);
		}
	}

	/**
	 * Sets the new workflow name.
	 * 
	 * @param newWorkflowName
	 *            the new workflow name
	 * @param workflowDocument
	 *            the document
	 */
	private void setNewWorkflowName(String newWorkflowName, Document workflowDocument, String xPath) {
		List<? extends Node> workflowNames = getNodes(workflowDocument, xPath);
		for (Node workflowName : workflowNames) {
			String workflowNameFound = workflowName.getText();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found WF workflowName = " + workflowNameFound);
			}
			workflowName.setText(newWorkflowName);
		}
	}

	/**
	 * Gets the nodes.
	 * 
	 * @param document
	 *            the document
	 * @param xPath
	 *            the x path
	 * @return the nodes
	 */
	private List<? extends Node> getNodes(Document document, String xPath) {
		// The absolute XPath is evaluated from the document root. A path that matches nothing
		// gives an empty list, and the callers' loops then do nothing.
		return document.createXPath(xPath).selectNodes(document);
	}

	/**
	 * Gets the workflow import file type.
	 * 
	 * @return the workflow import file type
	 */
	String getWorkflowImportFileType(String userOrGroupName) {
		// The import type joins a marker, the target user or group and a new client UID. For
		// example, "team1" gives "workflow_import@@@team1###" followed by the UID.
		return "workflow_import@@@" + userOrGroupName + "###" + CurrentUser.createClientUID();
	}

	/**
	 * Gets the new workflow name.
	 * 
	 * @return the new workflow name
	 */
	String getNewWorkflowName() {
		// The new name, like the source name and the prefix, is read from a child element of the
		// request content.
		return getTextFromChildElement("NewWorkflowName");
	}

	/**
	 * Gets the new module name prefix.
	 * 
	 * @return the new module name prefix
	 */
	String getNewModuleNamePrefix() {
		return getTextFromChildElement("NewModuleNamePrefix");
	}

	/**
	 * Gets the workflow export file type.
	 * 
	 * @return the workflow export file type
	 */
	String getWorkflowExportFileType() {
		// With user or group "team1" the result is "workflow_export@@@team1@@@technical".
		return "workflow_export@@@" + getUserOrGroupName() + "@@@technical";
	}

	/**
	 * Gets the workflow name.
	 * 
	 * @return the workflow name
	 */
	String getWorkflowName() {
		// The source workflow name is used as the object name when the export is downloaded from
		// the server.
		return getTextFromChildElement("WorkflowName");
	}

}
