/*
 * Lets the user pick an Excel file and uploads it to the server under a fresh import id, then
 * fetches an XML import report stored under that same id. Report entries whose unchanged_labels
 * count is not '0' are listed in ImportProtocolDialog as one checkbox per module. Ticked modules
 * are passed to a new ExportTaskTextsAction for a re-export. A report without such entries gives a
 * success message. Any exception raised along the way is traced and shown as an error message
 * built from the exception text.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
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
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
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

public class ImportTaskTextsAction extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ImportTaskTextsAction.class);

    public ImportTaskTextsAction() {
        super(BasePanel.getLangString("ImportTaskTexts"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        final File selectedFile = IBISFileChooser.selectFile(BasePanel.myIBISConfigurationSuite,
                                                       getLangString("ImportTaskTexts.FileChooserTitle"),
                                                       new ExcelFileFilter());
        // A null file means the chooser was dismissed, so the action does nothing.
        if (selectedFile != null) {
            try {
                /* upload the selected file to the server */
                final String importId = Misc.guid();
                // The upload goes through the non-blocking client and is tagged
                // "task_label_import". The later report fetch uses the blocking client.
                final MultipartUploadThread importThread = new MultipartUploadThread(
                                IBISClient.getNonBlockingInstance(),
                                CurrentUser.getName(),
                                CurrentUser.getClientUID(),
                                importId,
                                "task_label_import");
                importThread.setInputFile(selectedFile);

                final MultipartUploadDialog importThreadDialog = new MultipartUploadDialog(BasePanel.myIBISConfigurationSuite,
                                                                               selectedFile,
                                                                               importThread,
                                                                               getLangString("ImportTaskTexts.UploadDialog.title"),
                                                                               getLangString("ImportTaskTexts.UploadDialog.description",
                                                                                             new String[]{selectedFile.getName()}));
                importThreadDialog.setSize(400, 180);
                importThreadDialog.setLocationRelativeToOwner();
                importThreadDialog.setVisible(true);
                // Errors in the upload thread are stored on the thread rather than thrown.
                // Rethrowing one here sends it to the catch block below and skips the report
                // fetch.
                if (importThread.exceptionOccured()){
                    throw importThread.getException();
                }
                final String importProtocol = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(),
                                                                                   "taskmodules_labelImportReport",
                                                                                   importId);
                // An unset or empty report ends the action silently, with neither the protocol
                // dialog nor the success message.
                if (StringUtil.isSet(importProtocol)){
                    final StringReader xmlStringReader = new StringReader(importProtocol);
                    final Document importProtocolDocument = XmlUtil.getDocument(xmlStringReader);
                    // Selects importReport elements that have an unchanged_labels child whose
                    // count attribute is not '0'. For example, count="3" is selected, while
                    // count="0" and a report with no unchanged_labels child are not.
                    final List<? extends Node> modifiedReportNodes =
                                    importProtocolDocument.createXPath("/importReports/importReport[unchanged_labels[@count!='0']]").selectNodes(importProtocolDocument);
                    if ((modifiedReportNodes != null) && !modifiedReportNodes.isEmpty()){
                        // The cast relies on the XPath selecting only importReport elements.
                        final ImportProtocolDialog importProtocolDialog = new ImportProtocolDialog(BasePanel.myIBISConfigurationSuite,
                                                                                                   (List<Element>) modifiedReportNodes);
                        importProtocolDialog.setSize(500, 400);
                        importProtocolDialog.setLocationRelativeToOwner();
                        importProtocolDialog.setVisible(true);
                        // Cancelling skips the re-export. Confirming with every box unticked also
                        // skips it, because the list is empty.
                        if (!importProtocolDialog.isCanceled()){
                            final List<String> reExportModuleNames = importProtocolDialog.getExportModuleNames();
                            if (!reExportModuleNames.isEmpty()){
                                // getExportModuleNames is called again and builds a fresh list
                                // from the same checkbox state. The original event is passed
                                // through the new action's actionPerformed entry point.
                                new ExportTaskTextsAction(importProtocolDialog.getExportModuleNames()).actionPerformed(e);
                            }
                        }
                    } else {
                        IBISMessage.getInstance().showSuccess(getLangString("ImportTaskTexts.successful"));
                    }
                }
            } catch (Exception ex) {
                TRACER.error("Could not import the task texts.", ex);
                IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
                                              getLangString("ImportTaskTexts.failed"),
                                              ex.getMessage());
            }
        }
    }

    /**
     * Dialog listing the modules from the filtered report elements as checkboxes. It only holds
     * the selection, and the caller reads it through getExportModuleNames after setVisible(true)
     * returns.
     */
    private static class ImportProtocolDialog extends AbstractDialog {

        /**
         * Filled by createInputPane in the same order as importReportNodes, with one checkbox per
         * report element.
         */
        private final List<JCheckBox> moduleCheckBoxes;
        private final List<Element> importReportNodes;

        @SuppressWarnings("synthetic-access")
        public ImportProtocolDialog(final Component parentComponent, final List<Element> modifiedReportNodes) {
            super(parentComponent);
            this.importReportNodes = modifiedReportNodes;
            // Both fields are assigned before buildDialog. createInputPane reads the report list
            // and appends to the checkbox list, so it would fail with a NullPointerException if it
            // ran on unset fields.
            this.moduleCheckBoxes = new ArrayList<>();
            buildDialog();
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("ImportTaskTexts.Protocol.dialog.title");
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("ImportTaskTexts.Protocol.dialog.description");
        }

        /**
         * Returns the texts of the ticked checkboxes, which are the module attribute values, in
         * report order. The result is empty when nothing is ticked.
         */
        public List<String> getExportModuleNames() {
            final List<String> selectedModules = new ArrayList<>();
            for (JCheckBox moduleCheckBox : this.moduleCheckBoxes) {
                if (moduleCheckBox.isSelected()) {
                    selectedModules.add(moduleCheckBox.getText());
                }
            }
            return selectedModules;
        }

        @Override
        protected String getOkButtonLabelKey() {
            return "ImportTaskTexts.Protocol.dialog.okButton";
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return null;
        }

        @Override
        protected boolean validateDialog() {
            // There is no input check, so OK is accepted even with no module ticked. The caller
            // then skips the export.
            return true;
        }

        @SuppressWarnings("boxing")
        @Override
        protected JComponent createInputPane() {
            JPanel modulesPanel = new JPanel(new RowLayout());
            for (Element importReportNodeObject : this.importReportNodes) {
                final Element importReportNode = importReportNodeObject;
                // The module attribute serves both as the checkbox label and as the name later
                // returned for the re-export.
                final String moduleName = importReportNode.attributeValue("module");
                final IBISJCheckBox checkBox = IBISComponentFactory.createCheckBox(moduleName, true).withName("ModuleName");
                this.moduleCheckBoxes.add(checkBox);
                modulesPanel.add(checkBox);
            }
            // The checkbox panel is wrapped in a scroll pane so a long module list stays within
            // the dialog size set by the caller.
            JScrollPane scrollPane = ScrollPaneFactory.createStrippedScrollPane(modulesPanel);
            scrollPane.setOpaque(false);
            scrollPane.setBorder(INPUT_PANE_BORDER);
            return scrollPane;
        }

        @Override
        public String getComponentName() {
            return "ImportProtocol";
        }
    }

}
