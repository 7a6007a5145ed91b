/*
 * Saves the EDI rules selected in the management table as local XML files. canPerform enables the
 * action only when rows are selected and none of their formats is available but unlicensed.
 * perform goes to downloadTableRow, which asks for a file when one row is selected or a directory
 * when several are, then passes each rule name and target to downloadRuleFileToFileSystem. That
 * method fetches the rule and qualifier documents from the server, checks the rule against the
 * license, merges the qualifiers into the rule and writes the result. The table given to the
 * constructor supplies both the selection and the row data.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.EDIRuleDownloader;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISTracer;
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

public class EDIFileDownloadAction extends AbstractToolsetAction {

    private final EDIRuleManagementTable table;
    private static final IBISTracer TRACER = IBISTracer.getTracer(EDIFileDownloadAction.class);
    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.EDI_DOWNLOAD, 16, 16);

    public EDIFileDownloadAction(String name, EDIRuleManagementTable table) {
        super(name, ICON);
        this.table = table;
    }

    @Override
    public boolean canPerform(){
        // An empty selection disables the action before any format is read.
        if ((getSelectedTableRows().length == 0)){
            return false;
        }
        // Column 0 of each selected row holds the format. One format that is available but
        // unlicensed disables the whole action, while a format that is not available at all does
        // not block it.
        for ( int i = 0 ; i < table.getSelectedRowValues().size() ; i++){
            String format = (String) ((List) table.getSelectedRowValues().get(i)).get(0);
            if(LicenseUtil.isEDIFormatAvailable(format) && !LicenseUtil.isEDIFormatLicensed(format)) {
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
        final int[] idx = getSelectedTableRows();
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("RESaveResultFile"));
        // With zero rows selected neither branch runs, so the method returns without opening a
        // dialog.
        if (idx.length == 1){
            String file = ((EDIRuleManagementVO) table.getBaseTableModel().getRow(idx[0])).getRuleName();
            fileChooser.setFileFilter(new IBISFileFilter(".xml", RuleEditorPanel.FILE_EXTENSION_XML_DESCRIPTION));
            fileChooser.setApproveButtonText(getLangString("Save"));
            try {
                // The rule name preselects the file name in the save dialog. A failure here is
                // only logged, and the dialog still opens.
                fileChooser.setSelectedFile(new File(file));
            } catch (Exception e) {
                TRACER.error("Error while reading file", e);
            }
            TRACER.debugf("Write file target: " + file);
            if (fileChooser.showSaveDialog(table.getParent()) != JFileChooser.APPROVE_OPTION) {
                TRACER.debugf("saveFile(): write file canceled.");
                return;
            }
            File tmpFile = fileChooser.getSelectedFile();
            downloadRuleFileToFileSystem(file, tmpFile);
        } else if (idx.length > 1) {
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setCurrentDirectory(IBISFileChooser.getLastDirectory());
            if (fileChooser.showSaveDialog(table.getParent()) != JFileChooser.APPROVE_OPTION) {
                TRACER.debugf("saveFile(): write file canceled.");
                return;
            }
            for (int i : idx) {
                String file = ((EDIRuleManagementVO) table.getBaseTableModel().getRow(i)).getRuleName();
                // Each rule is written under its own rule name inside the chosen directory. For
                // example, directory out and rule name R1 give out, then the platform separator,
                // then R1.
                File absoluteFile = new File(fileChooser.getSelectedFile() + File.separator + file);
                downloadRuleFileToFileSystem(file, absoluteFile);
            }
        }
    }

    private void downloadRuleFileToFileSystem(String file, File tmpFile) {
        Document[] docs = new EDIRuleDownloader().downloadEDIRuleAndQualifierDocumentFromServer(table, file);
        TRACER.debugf("downloadRule()");
        try {
            // docs[0] is the rule and docs[1] its qualifier document. A license failure shows an
            // error dialog, and the method carries on.
            LicenseUtil.validateRuleAgainstLicense(docs[0]);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(table, "License Error");
        }
        if(docs[1] == null) {
            // A missing qualifier document is replaced by one with an empty Qualifier root, so the
            // conversion below always has an element to read.
            docs[1] = DocumentHelper.createDocument(DocumentHelper.createElement("Qualifier"));
        }
        // Embed the qualifiers in compact form into the rule unless it already contains them
        Element compactQ = EDIUtils.convertQualifierList2Compact(docs[1].getRootElement());
        // The QName check keeps a rule that already holds the compact qualifier element from
        // getting a second copy.
        if (compactQ != null && docs[0].getRootElement().element(compactQ.getQName()) == null) {
            docs[0].getRootElement().add(compactQ);
        }
        try {
            // The rule is serialized as ISO-8859-1. Write failures are logged but not reported in
            // a dialog.
            FileUtil.writeToFileBuffered(tmpFile, XmlUtil.serializeISO88591(docs[0]));
        } catch (Exception e) {
            TRACER.error("Error while saving file", e);
        }
    }

    /**
     * downloadTableRow reads the selected row indexes only through this method, so a subclass can
     * override it to supply them another way.
     */
    protected int[] getSelectedTableRows(){
        return table.getSelectedRows();
    }
}
