/*
 * Imports report label texts from an Excel file the user picks. The file is uploaded under a fresh
 * id, and the server call reports_labelImportReport is then run with that same id. The XML
 * protocol it returns is parsed, and any reports that still have unchanged labels are listed in a
 * checkbox dialog. The ticked reports are matched to the statistics panel's reports and passed to
 * the report label export wizard. Any failure along the way is logged and shown to the user rather
 * than thrown.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.ExcelFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.wizards.exports.labels.reporting.ExportReportDiagramLabelsWizard;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Toolset action whose perform method runs the whole import on the calling thread, from file
 * choice through upload and server import to optional re-export.
 */
public class ImportReportTextsAction
        extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ImportDiagramTextsAction.class);

    public ImportReportTextsAction() {
        super(BasePanel.getLangString("ChartImportLabels"));

    }

    @Override
    public void perform(ActionEvent e)
            throws VelnonexException {

        // The chooser is limited to Excel files; a null result means the user picked nothing, and
        // then the action does nothing at all.
        File selectedFile = IBISFileChooser.selectFile(BasePanel.myIBISConfigurationSuite,
                getLangString("ReportLabelsImport.FileChooserTitle"),
                new ExcelFileFilter());

        if (selectedFile != null) {
            try {
                // upload the selected file
                String importId = Misc.guid();
                // The generated importId links the two server steps: the upload stores the file
                // under it, and the later reports_labelImportReport call passes it so the server
                // can find that upload.
                MultipartUploadThread importThread =
                        new MultipartUploadThread(IBISClient.getNonBlockingInstance(),
                                CurrentUser.getName(), CurrentUser.getClientUID(),
                                importId, "report_label_import");
                importThread.setInputFile(selectedFile);
                MultipartUploadDialog importThreadDialog = new MultipartUploadDialog(
                        BasePanel.myIBISConfigurationSuite, selectedFile, importThread,
                        getLangString("ReportLabelsImport.UploadDialog.title"),
                        getLangString("DiagramLabelsImport.UploadDialog.description",
                                new String[] {
                                        selectedFile.getName() }));
                importThreadDialog.setSize(400, 180);
                importThreadDialog.setLocationRelativeToOwner();
                // The upload result is read only after setVisible returns, so the check below sees
                // whatever the thread recorded.
                importThreadDialog.setVisible(true);

                // A failure recorded by the upload thread is rethrown into the catch below, so the
                // server import is never called for a failed upload.
                if (importThread.exceptionOccured()) {
                    throw importThread.getException();
                }

                // call server  method
                String importProtocol = IBISClient.getBlockingInstance().getObject(
                        CurrentUser.getName(), "reports_labelImportReport", importId);

                // When StringUtil.isSet rejects the protocol, no message is shown and the restart
                // notification below is skipped too.
                if (StringUtil.isSet(importProtocol)) {
                    StringReader xmlStringReader = new StringReader(importProtocol);
                    Document importProtocolDocument = XmlUtil.getDocument(xmlStringReader);

                    // This selects each importReport that has an unchanged_labels child whose
                    // count attribute is not '0'. For example, a report with count="3" is selected
                    // and one with count="0" is not.
                    List<? extends Node> modifiedReportNodes = importProtocolDocument
                            .createXPath("/importReports/importReport[unchanged_labels[@count!='0']]")
                            .selectNodes(importProtocolDocument);

                    // When no report is left with unchanged labels, only the success message is
                    // shown and no dialog or wizard is opened.
                    if (modifiedReportNodes == null || (modifiedReportNodes.isEmpty())) {

                        IBISMessage.getInstance().showSuccess(
                                getLangString("ReportLabelsImport.successful"));
                    }
                    else {
                        // Show ImportProtocolDialog
                        ImportProtocolDialog importProtocolDialog =
                                new ImportProtocolDialog(BasePanel.myIBISConfigurationSuite,
                                        (List<Element>) modifiedReportNodes);
                        // The protocol dialog shows one checkbox per selected importReport
                        // element.
                        importProtocolDialog.setSize(500, 400);
                        importProtocolDialog.setLocationRelativeToOwner();
                        importProtocolDialog.setVisible(true);

                        // Cancel skips the re-export. Otherwise the ticked reports are handed to
                        // the report label export wizard.
                        if (!importProtocolDialog.isCanceled()) {
                            // These are the checkbox texts, which are the protocol's report
                            // attribute values.
                            List<String> reExportDiagramNames =
                                    importProtocolDialog.getExportDiagramNames();

                            if (!reExportDiagramNames.isEmpty()) {
                                List<ReportConfig> reExportReports = new ArrayList<ReportConfig>();
                                // A report is re-exported only when its getID() equals one of the
                                // ticked names. Ticked names that match no report are dropped
                                // without notice.
                                for (ReportConfig report : BasePanel.getStatistikPanel().getReports()) {
                                    if (reExportDiagramNames.contains(report.getID())) {
                                        reExportReports.add(report);
                                    }
                                }
                                // The wizard gets every matched report, and the list can be empty
                                // if no ID matched.
                                new ExportReportDiagramLabelsWizard(reExportReports).showWizard();
                            }
                        }
                    }

                    // This runs on the success path and after the dialog, whether or not it was
                    // cancelled, so StatistikPanel observers restart once the import is done.
                    ObservationManager.notifySync("TOOLSET_RESTART", StatistikPanel.class);
                }
            }
            catch (Exception ex) {
                // Upload, server and XML parsing failures all end here: the error is logged and
                // shown, and nothing reaches the caller of perform.
                TRACER.error("Could not import the diagram texts.", ex);
                IBISMessage.getInstance().showErrorStackTrace(
                        getLangString("ReportLabelsImport.failed"), ex);
            }
        }

    }

    /**
     * Modal-style protocol dialog that turns the given importReport elements into a scrollable
     * list of checkboxes and reports which ones were ticked.
     */
    private static class ImportProtocolDialog
            extends AbstractDialog {

        /**
         * Filled by createInputPane in the same order as importReportNodes.
         */
        private final ArrayList<JCheckBox> diagramCheckBoxes;
        private final List<Element> importReportNodes;

        public ImportProtocolDialog(Component owner, List<Element> importReportNodes) {
            super(owner);
            this.importReportNodes = importReportNodes;
            this.diagramCheckBoxes = new ArrayList<JCheckBox>();
            // Both fields are assigned before buildDialog, so the build step sees the node list
            // and an empty checkbox list.
            buildDialog();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getDialogTitle() {
            return getLangString("ReportLabelsImport.Protocol.dialog.title");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getDialogDescription() {
            return getLangString("ReportLabelsImport.Protocol.dialog.description");
        }

        /**
         * returns the modules the user has selected.
         *
         * @return The selected modules.
         */
        public List<String> getExportDiagramNames() {
            // Collects the text of each ticked box, which is a report attribute value, so an empty
            // list means nothing was ticked.
            List<String> selectedModules = new ArrayList<String>();
            for (JCheckBox moduleCheckBox : this.diagramCheckBoxes) {
                if (moduleCheckBox.isSelected()) {
                    selectedModules.add(moduleCheckBox.getText());
                }
            }
            return selectedModules;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getOkButtonLabelKey() {
            return "ReportLabelsImport.Protocol.dialog.okButton";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected JComponent getFirstFocusComponent() {
            // Null means no component is named to take focus first.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean validateDialog() {
            // Always accepts, so OK works with any selection, including none.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected JComponent createInputPane() {
            JPanel modulesPanel = new JPanel(new RowLayout());
            for (Element importReportNodeObject : importReportNodes) {
                // The checkbox text is this attribute value, which the caller later compares with
                // report IDs.
                String diagramName = importReportNodeObject.attributeValue("report");
                IBISJCheckBox checkBox = IBISComponentFactory
                        .createCheckBox(diagramName, true)
                        .withName("Report");
                this.diagramCheckBoxes.add(checkBox);
                modulesPanel.add(checkBox);
            }
            // The panel is wrapped in a non-opaque scroll pane with the shared input pane border,
            // so long report lists can scroll.
            JScrollPane scrollPane = ScrollPaneFactory.createStrippedScrollPane(modulesPanel);
            scrollPane.setOpaque(false);
            scrollPane.setBorder(INPUT_PANE_BORDER);
            return scrollPane;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getComponentName() {
            return "ImportProtocol";
        }
    }
}
