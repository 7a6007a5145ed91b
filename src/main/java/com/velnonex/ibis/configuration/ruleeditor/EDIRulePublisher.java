/*
 * Publishes EDI rules to the server from the editor. publishNewEDIRule uploads one in-memory rule,
 * with its qualifier document when there is one, through a PublishWorkerThread in a non-cancelable
 * WorkerDialog that reports success with the file name. uploadEDIRule hands a list of files or
 * folders to an EDIRulePublisherRunnable run inside a ProgressDialog. Both share the parent
 * component and the "bundle" resources used for dialog texts.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;

import java.awt.Component;
import java.io.File;
import java.util.List;

import org.dom4j.Document;

public class EDIRulePublisher {

	private final Component parent;
	private final ResourceManager bundle;

	public EDIRulePublisher(final Component parent) {
		this.parent = parent;
		this.bundle = ResourceManager.getInstance(EDIRulePublisher.class, "bundle");
	}

	/**
	 * EDIRulePublisherDocument builds parallel document and name lists, adding the qualifier entry
	 * only when qualifierList is non-null.
	 */
	public void publishNewEDIRule(Document ruleDocument, Document qualifierList, String ediRuleFileName) {
		EDIRulePublisherDocument ruleDoc = new EDIRulePublisherDocument(ruleDocument, qualifierList, ediRuleFileName);
		List<Document> docs = ruleDoc.getDocuments();
		List<String> fileNames = ruleDoc.getFilenames();

		WorkerUtil.PublishWorkerThread workerThread = new WorkerUtil.PublishWorkerThread(docs, fileNames);
		WorkerDialog progressDialog = new WorkerDialog(parent, workerThread);
		progressDialog.setWorkerName(getLangString("EDIRulePublisher.Title"));
		progressDialog.setWorkerInfo(null);
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(true);
		progressDialog.setSuccessInfo(getLangString("EDIRulePublisher.Success", ediRuleFileName));
		progressDialog.show(parent);
	}

	public void uploadEDIRule(List<File> files) {
		ProgressDialogRunnable runnable = createUploadEDIRulesRunnable(files);
		// The anonymous subclass gives this dialog the same localized title used by
		// publishNewEDIRule.
		ProgressDialog dialog = new ProgressDialog(parent, runnable) {
			@Override
			protected String getDialogTitle() {
				return EDIRulePublisher.this.getLangString("EDIRulePublisher.Title");
			}
		};
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
	}

	private ProgressDialogRunnable createUploadEDIRulesRunnable(List<File> files) {
		return new EDIRulePublisherRunnable(files);
	}

	private String getLangString(final String key) {
		return bundle.getString(key);
	}

	/**
	 * Formats the parameters into the message; a call with only a key resolves to the
	 * single-argument overload above.
	 */
	private String getLangString(final String key, Object... parameters) {
		return bundle.getMessage(key, parameters);
	}

}
