/*
 * Fetches EDI rule data from the server through the IBISClient singleton: the list of rule file
 * names, an overview list split into EDIRuleDetails, and the rule documents themselves. Document
 * downloads run in a WorkerUtil.DocumentWorkerThread shown by a non-cancelable WorkerDialog. After
 * the dialog's show returns, the worker is checked for an exception, which is shown to the user
 * through IBISMessage. Exceptions thrown while fetching names or documents are logged at info
 * level and turned into empty results or null, while the overview list lets VelnonexException
 * reach the caller.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDIRuleDownloader {
    private static final String DOWNLOAD_EDI_RULE = "edi_rule_download@";

    private final Logger logger = LoggerFactory.getLogger(EDIRuleDownloader.class);
    private final I_IBISClientInterface client;

    public EDIRuleDownloader() {
        this.client = IBISClient.getInstance();
    }

    /**
     * Downloads the whole name list on every call and matches exactly with List.contains. A failed
     * download yields an empty list, so a server error reads as "rule does not exist".
     */
    public boolean ruleExistOnServer(String ediRuleName) {
        List<String> fileNames = downloadEDIRuleFileNamesFromServer();
        return fileNames.contains(ediRuleName);
    }

    public Document downloadEDIRuleFromServer(Component parent,
            String fileName,
            String title) {
        if (logger.isDebugEnabled()) {
            logger.debug("downloadEDIRuleFromServer(): {}", fileName);
        }
        try {
            // The file name is passed without a prefix, so the caller supplies the full server
            // name; only the first returned document is used.
            WorkerUtil.DocumentWorkerThread workerThread = new WorkerUtil.DocumentWorkerThread("", new String[] {fileName});
            WorkerDialog progressDialog = new WorkerDialog(parent, workerThread);
            progressDialog.setWorkerName(getDialogTitle(title));
            progressDialog.setWorkerInfo("");
            progressDialog.setCancelable(false);
            progressDialog.setDisplayError(true);
            progressDialog.show(parent);
            if (!workerThread.exceptionOccured()) {
                return workerThread.getDocuments()[0];
            }
            // Reached when the worker reports an error; after showing it the method falls through
            // to null, which is also returned when building or showing the dialog throws.
            IBISMessage.getInstance().showError(parent, workerThread.getException());
        } catch (Exception ex) {
            logger.info("Unable to download EDI rule from server", ex);
        }
        return null;
    }

    public Document[] downloadEDIRuleAndQualifierDocumentFromServer(Component parent, String fileName) {
        logger.debug("downloadEDIRuleAndQualifierDocumentFromServer(): {}", fileName);
        String[] fileNames = new String[] {
                DOWNLOAD_EDI_RULE + fileName,
                "qualifier_" + DOWNLOAD_EDI_RULE + fileName};
        String title = BasePanel.getLangString("REDownloadFile") + " " + fileName;
        try {
            WorkerUtil.DocumentWorkerThread workerThread = new WorkerUtil.DocumentWorkerThread("", fileNames);
            WorkerDialog progressDialog = new WorkerDialog(parent, workerThread);
            progressDialog.setWorkerName(getDialogTitle(title));
            progressDialog.setWorkerInfo("");
            progressDialog.setCancelable(false);
            progressDialog.setDisplayError(true);
            progressDialog.show(parent);
            if (!workerThread.exceptionOccured()) {
                return workerThread.getDocuments();
            }
            IBISMessage.getInstance().showError(parent, workerThread.getException());
        } catch (Exception ex) {
            logger.info("Unable to download EDI rule from server", ex);
        }
        // Any failure yields an empty array, so callers must check its length before indexing.
        return new Document[] {};
    }

    /**
     * Null or empty titles fall back to the localized "please wait" text.
     */
    private String getDialogTitle(String title) {
        if (StringUtils.isNotEmpty(title)) {
            return title;
        }
        return BasePanel.getLangString("ProgressPleaseWait");
    }

    public List<String> downloadEDIRuleFileNamesFromServer() {
        try {
            // A null list from the client is treated like a failure and becomes an empty list.
            List<String> objectList = client.getObjectList(CurrentUser.getName(), "", "edi_config_files");
            if (objectList != null) {
                return objectList;
            }
        } catch (Exception e) {
            logger.info("ruleExistsOnServer(): cannot get server rule file names", e);
        }
        return Collections.emptyList();
    }

    /**
     * Unlike the name list, client failures propagate here as VelnonexException.
     */
    public List<EDIRuleDetails> downloadEDIRuleOverviewListFromServer() throws VelnonexException {
        List<String> objectList = client.getObjectList(CurrentUser.getName(), "", "edi_config_files_details");
        if (objectList == null) {
            return Collections.emptyList();
        }
        // Each server row becomes one EDIRuleDetails; Stream.toList returns an unmodifiable list.
        return objectList.stream().map(this::createEDIRuleDetails).toList();
    }

    private EDIRuleDetails createEDIRuleDetails(String object) {
        // Each row must hold at least twelve "@@@"-separated fields in this fixed order; a shorter
        // row makes List.get throw IndexOutOfBoundsException, and extra fields are ignored.
        List<String> rowDetails = StringUtil.explode("@@@", object);
        EDIRuleDetails details = new EDIRuleDetails();
        details.setFileName(rowDetails.get(0));
        details.setStandard(rowDetails.get(1));
        details.setType(rowDetails.get(2));
        details.setAgency(rowDetails.get(3));
        details.setRelease(rowDetails.get(4));
        details.setVersion(rowDetails.get(5));
        details.setComment(rowDetails.get(6));
        details.setQualifier(rowDetails.get(7));
        details.setSchema(rowDetails.get(8));
        details.setAssociationAssigned(rowDetails.get(9));
        details.setModifiedBy(rowDetails.get(10));
        details.setModifiedTime(rowDetails.get(11));
        return details;
    }
}
