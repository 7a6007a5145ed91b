/*
 * Exports the one report selected in the overview table as an XML file. perform reads the row from
 * the table's model and proposes a file name built from the report's user, type and date. It then
 * lets the user pick a target, normalises the name, writes the report's XML and shows a success or
 * failure message. Subclasses only supply the table, and canStore gates the whole flow.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTableModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import org.dom4j.DocumentHelper;

/**
 * Action to store the report
 */
public abstract class StoreReportAction extends AbstractToolsetAction {

    private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SAVE_16);

    /**
     * Creates a new {@link StoreReportAction} instance.
     */
    protected StoreReportAction() {
        super(BasePanel.getLangString("Export"), ICON);
    }

    @Override
    public void perform(final ActionEvent e) throws VelnonexException {
        if (isEnabled() && canStore()) {
            // The cast assumes the table's model is a ReportOverviewTableModel, which
            // ReportOverviewTable sets in its constructor.
            ReportOverviewTableModel model = (ReportOverviewTableModel) getReportOverviewTable().getModel();
            WizardProtocol report = model.getRow(getReportOverviewTable().getSelectedRow());
            // When the selection yields no report, the action ends without any message.
            if (report == null) {
                return;
            }
            IBISFileChooser fileChooser = new IBISFileChooser(getLangString("Export"));
            // Preselects the generated name in the chooser's current directory, so accepting the
            // dialog unchanged exports to that name.
            fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory().getAbsolutePath(), getFileName(report)));
            fileChooser.setFileFilter(new XmlFileFilter());
            int result = fileChooser.showSaveDialog(BasePanel.myIBISConfigurationSuite.getParentFrame());
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // The chosen name is normalised against ".xml" and rebuilt in the same directory,
                // before the checks, so they test the file written. The success or failure message
                // names this final file. A name the chooser did not ask about is asked about here.
                final String correctFileName = FileUtil.getCorrectFileName(file.getName(), ".xml");
                final boolean renamed = !correctFileName.equals(file.getName());
                file = new File(file.getParentFile(), correctFileName);
                // Nothing is written unless the path is writable and, for a renamed file, the user
                // agreed to overwrite; failing either check simply ends the action.
                if (FileUtil.isFileWritable(BasePanel.myIBISConfigurationSuite, file.getAbsolutePath())
                        && (!renamed || FileUtil.shouldOverwriteFile(BasePanel.myIBISConfigurationSuite, file))) {
                    // The report's XML element becomes the root of a new dom4j document, which is
                    // serialised as compact UTF-8 text.
                    final String doc = XmlUtil.serializeCompactUTF8(DocumentHelper.createDocument(report
                            .asXML()));
                    // The boolean returned by the write, not an exception, selects the success or
                    // failure message.
                    final boolean wasWritten = FileUtil.writeToFileBuffered(file, doc);
                    if (wasWritten) {
                        IBISMessage.getInstance().showSuccess(
                                BasePanel.myIBISConfigurationSuite,
                                getLangString("ReportDialog.Save.Success",
                                        new String[]{file.getName()}));
                    } else {
                        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
                                getLangString("ReportDialog.Save.Failed", new String[]{file.getName()}));
                    }
                }
            }
        }
    }

    /**
     * Builds the proposed export name from the user and the report type, each added with a
     * trailing underscore only when set, then a yyyyMMdd_HHmmss stamp of the report date and
     * ".protocol.xml". With no user and no type the name is just the stamp and the suffix. With
     * user admin and type Check it is admin_Check_ followed by the stamp and the suffix.
     */
    private String getFileName(final WizardProtocol report) {
        String fileName = "";
        String user = report.getUser();
        if (StringUtil.isSet(user)) {
            fileName += user + "_";
        }
        String type = report.getReportType();
        if (StringUtil.isSet(type)) {
            fileName += type + "_";
        }
        return fileName + new SimpleDateFormat("yyyyMMdd_HHmmss").format(report.getReportDate())
                + ".protocol.xml";
    }

    /**
     * can only store if exactly one report is selected in the table
     * 
     * @return
     */
    public boolean canStore() {
        // Both conditions are needed: perform reads a single row through getSelectedRow, so
        // selecting several rows or none disables export.
        return getReportOverviewTable() != null && getReportOverviewTable().getSelectedRowCount() == 1;
    }

    /**
     * returns the table to which this Action is applied
     * 
     * @return
     */
    public abstract ReportOverviewTable getReportOverviewTable();
}
