/*
 * Saves selected EDI rules from the server to local XML files. With one selected row the user
 * chooses a file name; with several, the user chooses a folder and each rule is written there
 * under its own name. For each rule, the rule and qualifier documents are downloaded and checked
 * against the license, the compact qualifier form is added to the rule root when it is not already
 * there, and the rule is written as ISO-8859-1 XML.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.EDIRuleDownloader;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action to download EDI rules from IBIS Server.
 */
public class DownloadEDIRuleFileAction extends AbstractToolsetAction {

    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.EDI_DOWNLOAD, 16, 16);

    private final Logger logger = LoggerFactory.getLogger(DownloadEDIRuleFileAction.class);
    private final EDIRuleManagementTable table;

    public DownloadEDIRuleFileAction(String name, EDIRuleManagementTable table) {
        super(name, ICON);
        this.table = table;
    }

    @Override
    public boolean canPerform() {
        // Disabled when the table is empty or nothing is selected.
        if (table.getRowCount() == 0 || getSelectedTableRows().length == 0) {
            return false;
        }

        // check if every selected rule is either non-edi rule or has a valid license
        List<List<String>> selectedRowValues = table.getSelectedRowValues();
        for (List<String> selectedRowValue : selectedRowValues) {
            // Column 0 of each selected row holds the format. Only formats that are available but
            // not licensed disable the action; all other formats pass.
            String format = selectedRowValue.get(0);
            if (LicenseUtil.isEDIFormatAvailable(format) && !LicenseUtil.isEDIFormatLicensed(format)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        downloadTableRow();
    }

    public void downloadTableRow() {
        int[] idx = getSelectedTableRows();
        // With zero selected rows nothing happens.
        if (idx.length == 1) {
            downloadSingleRuleFile(idx[0]);
        } else if (idx.length > 1) {
            downloadMultipleRuleFiles(idx);
        }
    }

    private void downloadSingleRuleFile(int idx) {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("RESaveResultFile"));
        fileChooser.setFileFilter(new XmlFileFilter());
        fileChooser.setApproveButtonText(getLangString("Save"));

        String file = getRow(idx).getRuleName();
        try {
            // Pre-fills the save dialog with the rule name; an exception here is only logged, and
            // the dialog still opens.
            fileChooser.setSelectedFile(new File(file));
        } catch (Exception e) {
            logger.error("Error while reading file", e);
        }

        logger.debug("Write file target: {}", file);

        // no file selected
        if (fileChooser.showSaveDialog(table.getParent()) != JFileChooser.APPROVE_OPTION) {
            logger.debug("saveFile(): write file canceled.");

            return;
        }
        File tmpFile = fileChooser.getSelectedFile();

        downloadRuleFileToFileSystem(file, tmpFile);
    }

    private void downloadMultipleRuleFiles(int[] idx) {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("RESaveResultFile"));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The folder chooser starts in the last directory used by IBISFileChooser.
        fileChooser.setCurrentDirectory(IBISFileChooser.getLastDirectory());

        // no file selected
        if (fileChooser.showSaveDialog(table.getParent()) != JFileChooser.APPROVE_OPTION) {
            logger.debug("saveFile(): write file canceled.");

            return;
        }

        for (int i : idx) {
            String file = getRow(i).getRuleName();

            // Each rule goes to the chosen folder joined with its rule name, for example folder
            // /home/u/rules and rule R1.xml give /home/u/rules/R1.xml. No overwrite question is
            // asked here.
            File absoluteFile = new File(fileChooser.getSelectedFile() + File.separator + file);

            downloadRuleFileToFileSystem(file, absoluteFile);

        }
    }

    private void downloadRuleFileToFileSystem(String file, File tmpFile) {
        EDIRuleDownloader downloader = new EDIRuleDownloader();
        // docs[0] is the rule document and docs[1] the qualifier list, which may be null.
        Document[] docs = downloader.downloadEDIRuleAndQualifierDocumentFromServer(table, file);

        try {
            LicenseUtil.validateRuleAgainstLicense(docs[0]);
        } catch (VelnonexException e) {
            // A license failure is reported to the user with a generic error message.
            IBISMessage.getInstance().showError(table, "License Error");
        }

        if (docs[1] == null) {
            // Without a qualifier document, an empty Qualifier root is used, so the conversion
            // below always has an element to read.
            docs[1] = DocumentHelper.createDocument(DocumentHelper.createElement("Qualifier"));
        }

        Element compactQ = EDIUtils.convertQualifierList2Compact(docs[1].getRootElement());

        // The compact form is added only when the conversion returns an element and the rule root
        // has no child with the same qualified name.
        if (compactQ == null || docs[0].getRootElement().element(compactQ.getQName()) != null) {
            // do nothing
        } else {
            docs[0].getRootElement().add(compactQ);
        }

        try {
            FileUtil.writeToFileBuffered(tmpFile, XmlUtil.serializeISO88591(docs[0]));
        } catch (Exception e) {
            // Write errors are logged, not shown to the user.
            logger.error("Error while saving file", e);
        }

    }

    private int[] getSelectedTableRows() {
        return table.getSelectedRows();
    }

    private EDIRuleManagementTableRow getRow(int idx) {
        // Converts the view index to a model index first, so a sorted or filtered table still maps
        // to the right row.
        int modelRowIndex = table.convertRowIndexToModel(idx);
        return (EDIRuleManagementTableRow) table.getBaseTableModel().getRow(modelRowIndex);
    }

}
