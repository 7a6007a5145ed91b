/*
 * Wizard page where the user ticks reports in a checkbox tree and picks an Excel file to save
 * their label export to. initializePanel builds the tree and file field, and prepareComponents
 * fills the tree from the report list passed to the constructor. validatePanel and savePanel both
 * read the ticked reports by walking the tree model, turning each into "report:<id>", optionally
 * followed by "@@@" and an owner from the nearest user or group ancestor. savePanel stores that
 * list and the file in the wizard model, and setNextPanel routes on to the language page.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.reporting;

import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.UserTreeNode;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.ExcelFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ChooseReportsPanel extends DefaultWizardBasePanel {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ChooseReportsPanel.class);

  public static final String PROPERTY_KEY_REPORTDIAGRAMS = "report_diagrams";
  public static final String PROPERTY_KEY_EXPORTFILENAME = "export_filename";


  /**
   * Both are created in initializePanel and stay null until it has run, so every method using them
   * depends on that call coming first.
   */
  private FileField fileField;
  private ReportsTree reportTree;
  private final List<ReportConfig> reports;

  public ChooseReportsPanel(String title, List<ReportConfig> reports) {
    this.reports = reports;
    setTitle(title);
  }


  private Component createChooseFilePanel()
  {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("ReportLabelsExport.Panel.ReportTexts"));

    fileField = new FileField(getLangString("File") + ":", JFileChooser.SAVE_DIALOG);
    fileField.setFileChooserDialogTitle(getLangString("ReportLabelsExport.Chooser.FileTitle"));
    fileField.setFileFilter(new ExcelFileFilter());
    fileField.setFileName("ReporttextsExport.xls");
    panel.addAsRow(fileField);

    return panel;
  }



  private Component createReportTreePanel() {
    DialogGroupPanel panel = new DialogGroupPanel("Reports", new BorderLayout(5,5));

    reportTree = new ReportsTree();
    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane( reportTree );
    panel.add(scrollPane, BorderLayout.CENTER);

    return panel;
  }






  @Override
  public String getDescription()
  {
    return getLangString("ReportLabelsExport.Description");
  }



  /**
   * Collects ticked reports starting below the model's root, which is cast to CheckBoxTreeNode, so
   * the tree must be built with that root type.
   */
  private List<String> getSelectedReports(){
    DefaultTreeModel treeModel = ((DefaultTreeModel) reportTree.getModel() );
    CheckBoxTreeNode rootNode = (CheckBoxTreeNode) treeModel.getRoot();
    List<String> result  = new ArrayList<String>();
    getSelectedReports(rootNode, result);
    return result;
  }

  /**
   * Depth-first walk through the model: report nodes are leaves that are either taken or skipped,
   * and every other child is treated as a folder and descended into. All children must be
   * CheckBoxTreeNode, or the cast throws.
   */
  private void getSelectedReports(CheckBoxTreeNode rootNode, List<String> reportList) {
    int childCnt = reportTree.getModel().getChildCount(rootNode);
    for(int cnt = 0; cnt < childCnt; cnt++) {
      Object child = reportTree.getModel().getChild(rootNode, cnt);
      CheckBoxTreeNode childNode = (CheckBoxTreeNode) child;
      if(childNode instanceof ReportTreeReportNode){
        ReportTreeReportNode reportNode = (ReportTreeReportNode) childNode;
        if(reportNode.isSelected() && !reportList.contains(reportNode)) {
          String owner = getOwner(reportNode);
          // For a report with ID 7 under a user node owned by u1 this yields "report:7@@@user:u1";
          // with no owning ancestor it stays "report:7".
          String _report = "report:" + reportNode.getID();
          if(owner != null) {
            _report += "@@@" + owner;
          }
          reportList.add(_report);
        }
      }else {
        getSelectedReports(childNode, reportList);
      }
    }
  }

  /**
   * Walks up from the report's parent, checking at most 100 ancestors, and stops at the first
   * UserTreeNode or ReportTreeUserNode. Type "user" gives "user:<owner>", while both "group" and
   * "superGroup" give "group:<owner>", so the two group kinds look the same in the export. Any
   * other type, reaching the root, or running out of steps returns null.
   */
  private String getOwner(ReportTreeNode reportNode) {
    String owner = null;
    TreeNode parent = reportNode.getParent();
    int counter = 0;
    do {
      if(Tracer.isDebugEnabled()) {
        Tracer.debug("parent " + parent + "   ct: " + counter);
      }
      if(parent == null) break;
      if(parent instanceof UserTreeNode) {
        String type = ((UserTreeNode)parent).getType();
        if(type.equals("user")) {
          owner = "user:" + ((UserTreeNode)parent).getOwner();
        }else if(type.equals("group")) {
          owner = "group:" + ((UserTreeNode)parent).getOwner();
        }else if(type.equals("superGroup")){
          owner = "group:"  + ((UserTreeNode)parent).getOwner();
        }
        break;
      }else if(parent instanceof ReportTreeUserNode) {
        String type = ((ReportTreeUserNode)parent).getType();
        if(type.equals("user")) {
          owner = "user:" + ((ReportTreeUserNode)parent).getOwner();
        }else if(type.equals("group")) {
          owner = "group:" + ((ReportTreeUserNode)parent).getOwner();
        }else if(type.equals("superGroup")){
          owner = "group:"  + ((ReportTreeUserNode)parent).getOwner();
        }
        break;
      }
      parent = parent.getParent();
    }while(++counter != 100);
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("got owner: " + owner);
    }
    return owner;
  }






  @Override
  protected void initializePanel()
  {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.add(createReportTreePanel(), BorderLayout.CENTER);
    panel.add(createChooseFilePanel(), BorderLayout.SOUTH);

    addCentered(panel);
  }


  /**
   * Fills the tree from the constructor's report list; relies on initializePanel having already
   * created reportTree.
   */
  @Override
  protected void prepareComponents()
  {
    reportTree.reloadTree( reports );
  }






  @Override
  public void savePanel()
  {
    // The report strings are joined with "@@@", the same separator used between a report and its
    // owner, so each entry spans one or two "@@@"-separated parts.
    getModel().setProperty(PROPERTY_KEY_REPORTDIAGRAMS, StringUtil.implode("@@@", getSelectedReports()));
    getModel().setProperty(PROPERTY_KEY_EXPORTFILENAME, fileField.getFile());
  }

  @Override
  protected void setNextPanel()
  {
    getSequenceManager().setNext(ExportReportDiagramLabelsWizard.CHOOSE_REPORTS_PANEL, ExportReportDiagramLabelsWizard.CHOOSER_LANGUAGES_PANEL);
  }


  @Override
  public WizardErrors validatePanel()
  {
    WizardErrors errors = new WizardErrors("Errors");

    // Walks the tree again rather than using a stored result, so validation sees the ticks as they
    // are now.
    List<String> selectedReportList = getSelectedReports();

    if(selectedReportList.isEmpty())
    {
      errors.addError(getLangString("ReportLabelsExport.Error.SelectReport"));
      return errors;
    }

    // Once at least one report is ticked, the result comes only from the file field's own checks.
    return fileField.validateFileFieldWizardErrors();
  }
}
