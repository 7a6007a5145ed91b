/*
 * Uploads a list of rule files and folders as the work of a progress dialog, recording each
 * outcome in WizardProtocol reports. Each top-level entry is one outer progress step, and a folder
 * adds one inner step for each XML file directly inside it, without descending into subfolders.
 * Each file is parsed, its qualifier document derived, and both uploaded through a
 * PublishWorkerThread. A VelnonexException for one file becomes an error result while the run
 * continues. A single file gets its own protocol, while all files of a folder share one.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;

class EDIRulePublisherRunnable extends ProgressDialogRunnable {

	private final List<File> files;
	private final ResourceManager bundle;

	public EDIRulePublisherRunnable(List<File> files) {
		this.files = files;
		this.bundle = ResourceManager.getInstance(EDIRulePublisher.class, "bundle");
	}

	@Override
	public int getMaximumStepSize() {
		// One step per top-level entry, so a folder counts as a single step whatever it contains.
		return files.size();
	}

	@Override
	public void startProgress() {
		for (File fileOrFolder : files) {
			setNextStep(getLangString("PublishRuleFolder.UploadEDIRule", fileOrFolder.getName()) + "...");
			uploadEDIRule(fileOrFolder);
		}
		// Closes the last step; with an empty list only this call runs.
		setNextStepFinished();
	}

	private void uploadEDIRule(File ediRuleFileOrFolder) {
		if (ediRuleFileOrFolder.isDirectory()) {
			uploadEDIRulesFromFolder(ediRuleFileOrFolder);
		} else {
			WizardProtocol protocol = createProtocol(ediRuleFileOrFolder);
			uploadSingleEDIRule(ediRuleFileOrFolder, protocol);
			ReportDialog.addReport(protocol);
		}
	}

	private void uploadEDIRulesFromFolder(File folder) {
		WizardProtocol protocol = createProtocol(folder);
		// Matches regular files whose names end in ".xml" in any case, e.g. "A.XML"; subfolders
		// are skipped.
		File[] ediRuleFiles = folder.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".xml"));
		// listFiles returns null when the folder cannot be read, and the method then returns
		// before any report is added for it.
		if (ediRuleFiles == null) {
			return;
		}
		for (File ediRuleFile : ediRuleFiles) {
			setNextInnerStep(getLangString("EDIRulePublisher.UploadEDIRule", ediRuleFile.getName()));
			uploadSingleEDIRule(ediRuleFile, protocol);
		}
		// One report per folder, added after all its files, even when no XML file was found.
		ReportDialog.addReport(protocol);
	}

	/**
	 * An VelnonexException from parsing or uploading is recorded as an error and the remaining files
	 * continue. Other exceptions propagate and stop the run.
	 */
	private void uploadSingleEDIRule(File ediRuleFile, WizardProtocol protocol) {
		try {
			Document ruleDocument = XmlUtil.getDocumentThrowing(ediRuleFile);
			Document qualifierDocument = EDIUtils.getQualifierDocumentFromRule(ruleDocument);
			uploadEDIRule(ruleDocument, qualifierDocument, ediRuleFile.getName());
			addSuccessToProtocol(ediRuleFile, protocol);
		} catch (VelnonexException e) {
			addErrorToProtocol(ediRuleFile, e, protocol);
		}
	}

	private void uploadEDIRule(Document ruleDocument, Document qualifierList, String ediRuleFileName) throws VelnonexException {
		EDIRulePublisherDocument ruleDoc = new EDIRulePublisherDocument(ruleDocument, qualifierList, ediRuleFileName);
		List<Document> docs = ruleDoc.getDocuments();
		List<String> fileNames = ruleDoc.getFilenames();
		// Uses the same parallel lists as publishNewEDIRule, but the worker runs without its own
		// dialog because the surrounding ProgressDialog shows progress.
		WorkerUtil.PublishWorkerThread workerThread = new WorkerUtil.PublishWorkerThread(docs, fileNames);
		workerThread.start();
		if (workerThread.exceptionOccured()) {
			Exception exception = workerThread.getException();

			// An VelnonexException is rethrown unchanged. Anything else is wrapped so that callers
			// only handle VelnonexException.
			if (exception instanceof VelnonexException e) {
				throw e;
			}
			// The message names the file, e.g. "EDI rule upload failed for a.xml", and keeps the
			// original exception as cause.
			throw new VelnonexException("EDI rule upload failed for " + ediRuleFileName, exception);
		}
	}

	private WizardProtocol createProtocol(File fileOrFolder) {
		WizardProtocol protocol = new WizardProtocol();
		protocol.setUser(CurrentUser.getName());
		protocol.setReportDate(new Date());
		// Every protocol is typed "PublishRuleFolder", also for single files.
		protocol.setReportType("PublishRuleFolder");
		protocol.setAffectedFile(fileOrFolder.getAbsolutePath());
		return protocol;
	}

	private void addSuccessToProtocol(File fileOrFolder, WizardProtocol protocol) {
		// An information-type result for each successfully uploaded file.
		WizardProtocolResult result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_INFORMATION);
		result.setUser(CurrentUser.getName());
		result.setDescription(getLangString("PublishRuleFolder.UploadEDIRule.Success", fileOrFolder.getName()));
		protocol.addResult(result);
	}

	private void addErrorToProtocol(File fileOrFolder, VelnonexException e, WizardProtocol protocol) {
		WizardProtocolResult result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_ERROR);
		result.setUser(CurrentUser.getName());
		result.setDescription(getLangString("PublishRuleFolder.UploadEDIRule.Error", fileOrFolder.getName()));
		// The exception is attached so the report keeps the cause of the failure.
		result.setException(e);
		protocol.addResult(result);
	}

	private String getLangString(final String key, Object... parameters) {
		return bundle.getMessage(key, parameters);
	}
}
