/*
 * Imports diagram label texts from an Excel file the user picks. The file is uploaded through a
 * progress dialog under a fresh import ID, and the server's import report is then fetched with the
 * same ID. Reports whose unchanged label count is not "0" are listed in a dialog with one checkbox
 * per diagram. The names the user leaves checked are passed to ExportDiagramTextsAction for a new
 * export. Any failure is logged and shown as an error message.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.IBISController;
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

/**
 * {@link AbstractToolsetAction} to import diagram texts (labels) from an Excel file.
 *
 */
public class ImportDiagramTextsAction extends AbstractToolsetAction {

  private static final IBISTracer TRACER = IBISTracer.getTracer(ImportDiagramTextsAction.class);

  public ImportDiagramTextsAction() {
    super(BasePanel.getLangString("DiagramLabelsImport"));
  }

  @Override
  public void perform(ActionEvent actionEvent) throws VelnonexException {
    // The chooser filters for ".xls"; a null result (no file chosen) ends the action without any
    // message.
    File selectedFile =
        IBISFileChooser.selectFile(BasePanel.myIBISConfigurationSuite,
            getLangString("DiagramLabelsImport.FileChooserTitle"), new IBISFileFilter(".xls",
                "Excel Files"));

    if (selectedFile != null) {
      try {
        // importId is kept separate from fileName because the report lookup below uses the plain
        // ID, while the upload name may be encoded with an additional user group.
        String importId = Misc.guid();
        String fileName = importId;

        if (CurrentUser.isUsingAdditionalUserGroup()) {
          fileName =
              IBISController.encodeSwitchUserGroup(fileName,
                  CurrentUser.getUsedAdditionalUserGroup());
        }

        // The last argument names the server-side upload type for label imports.
        MultipartUploadThread importThread =
            new MultipartUploadThread(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
                CurrentUser.getClientUID(), fileName, "diagram_label_import");

        importThread.setInputFile(selectedFile);

        MultipartUploadDialog importThreadDialog =
            new MultipartUploadDialog(BasePanel.myIBISConfigurationSuite, selectedFile,
                importThread, getLangString("DiagramLabelsImport.UploadDialog.title"),
                getLangString("DiagramLabelsImport.UploadDialog.description",
                    new String[] {selectedFile.getName()}));

        importThreadDialog.setSize(400, 180);
        importThreadDialog.setLocationRelativeToOwner();

        importThreadDialog.setVisible(true);

        // An error recorded by the upload thread is rethrown so the catch block below reports it.
        if (importThread.exceptionOccured()) {
          throw importThread.getException();
        } else {
          // The report is requested by the plain importId, not by the possibly encoded upload
          // name.
          String importProtocol =
              IBISClient.getBlockingInstance().getObject(CurrentUser.getName(),
                  "diagrams_labelImportReport", importId);

          // An unset report shows neither success nor the protocol dialog.
          if (StringUtil.isSet(importProtocol)) {
            StringReader xmlStringReader = new StringReader(importProtocol);
            Document importProtocolDocument = XmlUtil.getDocument(xmlStringReader);
            // Selects the import reports whose unchanged_labels count is not "0"; a report with
            // count "3" is selected, while one with count "0" is not.
            List<? extends Node> modifiedReportNodes =
                importProtocolDocument.createXPath(
                    "/importReports/importReport[unchanged_labels[@count!='0']]").selectNodes(
                    importProtocolDocument);

            // No such reports means every diagram's labels were applied, so a success message is
            // shown instead of the protocol.
            if (modifiedReportNodes == null || modifiedReportNodes.isEmpty()) {
              IBISMessage.getInstance().showSuccess(getLangString("DiagramLabelsImport.successful"));
            } else {
              // The XPath selects only importReport nodes, so the cast to elements matches what it
              // returns.
              ImportProtocolDialog importProtocolDialog =
                  new ImportProtocolDialog(BasePanel.myIBISConfigurationSuite,
                      (List<Element>) modifiedReportNodes);

              importProtocolDialog.setSize(500, 400);
              importProtocolDialog.setLocationRelativeToOwner();
              importProtocolDialog.setVisible(true);

              if (!importProtocolDialog.isCanceled()) {
                List<String> reExportDiagramNames = importProtocolDialog.getExportDiagramNames();

                // If the user unchecks every diagram, no export is started.
                if (!reExportDiagramNames.isEmpty()) {
                  // The original action event is passed on to start the export.
                  new ExportDiagramTextsAction(importProtocolDialog.getExportDiagramNames())
                      .actionPerformed(actionEvent);
                }
              }
            }
          }
        }
      } catch (Exception ex) {
        // Every failure, from the upload, the report fetch or the XML parsing, ends here: it is
        // logged and shown to the user with the exception message.
        TRACER.error("Could not import the diagram texts.", ex);
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
            getLangString("DiagramLabelsImport.failed"), ex.getMessage());
      }
    }
  }

  /**
   * Dialog that lists each diagram from the reports as a checkbox so the user can choose which
   * diagrams to export again.
   */
  private static class ImportProtocolDialog extends AbstractDialog {

    /**
     * Filled by createInputPane; each checkbox's text is a diagram name.
     */
    private final List<JCheckBox> diagramCheckBoxes;
    private final List<Element> importReportNodes;

    public ImportProtocolDialog(Component parent, List<Element> modifiedReportNodes) {
      super(parent);

      // Both lists are assigned before buildDialog, because createInputPane reads
      // importReportNodes and adds to diagramCheckBoxes.
      this.importReportNodes = modifiedReportNodes;
      this.diagramCheckBoxes = new ArrayList<>();

      buildDialog();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("DiagramLabelsImport.Protocol.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("DiagramLabelsImport.Protocol.dialog.description");
    }

    /**
     * @return the diagram names which should be used to start the re-export.
     */
    public List<String> getExportDiagramNames() {
      // Returns the labels of the checked boxes in list order, which are the diagram names from
      // the reports.
      List<String> selectedModules = new ArrayList<String>();

      for (JCheckBox moduleCheckBox : diagramCheckBoxes) {
        if (moduleCheckBox.isSelected()) {
          selectedModules.add(moduleCheckBox.getText());
        }
      }

      return selectedModules;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getOkButtonLabelKey()
     */
    @Override
    protected String getOkButtonLabelKey() {
      return "DiagramLabelsImport.Protocol.dialog.okButton";
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
     */
    @Override
    protected JComponent getFirstFocusComponent() {
      return null;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
     */
    @Override
    protected boolean validateDialog() {
      // Any selection is accepted, including none.
      return true;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
     */
    @Override
    protected JComponent createInputPane() {
      JPanel modulesPanel = new JPanel(new RowLayout());

      for (Element importReportNodeObject : importReportNodes) {
        // The report's "diagram" attribute becomes the checkbox label; each checkbox starts
        // checked, so the default re-exports every listed diagram.
        String diagramName = importReportNodeObject.attributeValue("diagram");
        IBISJCheckBox checkBox =
            IBISComponentFactory.createCheckBox(diagramName, true).withName(
                "Diagram");

        diagramCheckBoxes.add(checkBox);
        modulesPanel.add(checkBox);
      }

      // The panel is wrapped in a scroll pane so a long list of diagrams fits the fixed 500 by 400
      // dialog size.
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
