/*
 * Reacts to the All/Diff/Same radio buttons of the results panel by refilling the table on the
 * currently selected tab. It resolves the tab's result table by the panel's class and fetches that
 * tab's full result list by the tab's localized name. It then filters that list by similarity,
 * writes the rows back into the existing table model and installs a new row sorter. Because the
 * full data is reloaded from its source on each change, switching from Same to All restores rows
 * instead of filtering the already filtered table.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.compare.tree.ServerConfigComparePanel;
import com.velnonex.ibis.configuration.compare.tree.diagrams.DiagramsComparePanel;
import com.velnonex.ibis.configuration.compare.tree.edi.EDIRuleComparePanel;
import com.velnonex.ibis.configuration.compare.tree.keymanager.KeyManagerComparePanel;
import com.velnonex.ibis.configuration.compare.tree.modules.ModulesComparePanel;
import com.velnonex.ibis.configuration.compare.tree.report.ReportComparePanel;
import com.velnonex.ibis.configuration.compare.tree.repository.RepositoryComparePanel;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerManagerComparePanel;
import com.velnonex.ibis.configuration.compare.tree.systemconnection.SystemConnectionComparePanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class CompareRadioButtonFilterListener implements ItemListener {

  /**
   * Supplies the remote compare response that the license and library tabs parse.
   */
  CompareWizardPanel compareWizardPanel;
  CompareResultContainerPanel compareResultPanel;

  public CompareRadioButtonFilterListener(CompareWizardPanel compareWizardPanel, CompareResultContainerPanel compareResultPanel) {
    this.compareResultPanel = compareResultPanel;
    this.compareWizardPanel = compareWizardPanel;
  }

  public void itemStateChanged(ItemEvent e) {
    // Only SELECTED events act; radio buttons in a group also fire DESELECTED for the button
    // losing selection, which would otherwise trigger a second refill.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      if (e.getSource() == compareResultPanel.getAllRadio()) {
        // ALL matches neither filter branch in applyMainFilter, so the tab's full list goes into
        // the table.
        applyMainFilter(CompareConstants.ALL);
      }

      if (e.getSource() == compareResultPanel.getDiffRadio()) {
        applyMainFilter(CompareConstants.DIFF);
      }

      if (e.getSource() == compareResultPanel.getSameRadio()) {
        applyMainFilter(CompareConstants.SAME);
      }
    }
  }

  private void applyMainFilter(short filter) {
    Component selectedTabComponent = compareResultPanel.getTabbedPane().getSelectedComponent();
    // Each tab component is expected to be an IBISJPanel; a tab of another type would throw
    // ClassCastException here.
    IBISJPanel ibisjPanel = (IBISJPanel) selectedTabComponent;
    BaseTable table = getResultTable(ibisjPanel);
    CompareResultTableModel tableModel = (CompareResultTableModel) table.getModel();
    // Always a fresh list from the tab's source, never the rows currently shown in the table.
    List<CompareResult> listCompareResult = getSelectedTabData(ibisjPanel);

    if (CompareConstants.SAME == filter) {
      List<CompareResult> sameResults = new ArrayList<CompareResult>();

      for (CompareResult compareResult : listCompareResult) {
        if (compareResult.isSimilar()) {
          sameResults.add(compareResult);
        }
      }

      listCompareResult = sameResults;
    }

    if (CompareConstants.DIFF == filter) {
      List<CompareResult> diffResults = new ArrayList<CompareResult>();

      for (CompareResult compareResult : listCompareResult) {
        if (!compareResult.isSimilar()) {
          diffResults.add(compareResult);
        }
      }

      listCompareResult = diffResults;
    }

    tableModel.setRows(listCompareResult);
    table.setModel(tableModel);

    // A new TableRowSorter replaces the previous one, so any sort the user had applied is dropped
    // after each filter change.
    TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
    table.setRowSorter(sorter);
  }

    /**
     * Each known compare panel type exposes its own result table; any other panel must hold a
     * TableDecorator as its first child, which supplies the table.
     */
    private BaseTable getResultTable(IBISJPanel ibisjPanel) {
        BaseTable table;
        if(ibisjPanel instanceof ServerConfigComparePanel){
            table = ((ServerConfigComparePanel) ibisjPanel).getCompareResultTable();
        }else if(ibisjPanel instanceof KeyManagerComparePanel){
            table = ((KeyManagerComparePanel) ibisjPanel).getCompareResultTable();
        }else if(ibisjPanel instanceof EDIRuleComparePanel){
            table = ((EDIRuleComparePanel) ibisjPanel).getCompareResultTable();
        }else if(ibisjPanel instanceof ReportComparePanel){
            table = ((ReportComparePanel) ibisjPanel).getCompareResultTable();
        }else if(ibisjPanel instanceof SchedulerManagerComparePanel){
            table = ((SchedulerManagerComparePanel) ibisjPanel).getCompareResultTable();
        }else if(ibisjPanel instanceof DiagramsComparePanel){
            table = ((DiagramsComparePanel) ibisjPanel).getCompareResultTable();
        } else if (ibisjPanel instanceof ModulesComparePanel) {
            table = ((ModulesComparePanel) ibisjPanel).getCompareResultTable();
        } else if (ibisjPanel instanceof RepositoryComparePanel) {
            table = ((RepositoryComparePanel) ibisjPanel).getCompareResultTable();
        } else if (ibisjPanel instanceof SystemConnectionComparePanel) {
            table = ((SystemConnectionComparePanel) ibisjPanel).getCompareResultTable();
        }else{
            table = ((TableDecorator) ibisjPanel.getComponent(0)).getTable();
        }
        return table;
    }


    /**
     * Matches the tab's component name against localized strings, so tab names must equal those
     * language strings exactly; only the repository tab is matched by the literal "Repository". A
     * tab matching none yields an empty list, which clears the table. License and library rows are
     * parsed from the stored remote response, while the other tabs return the data of their tree
     * selection.
     */
    private List<CompareResult> getSelectedTabData(IBISJPanel selectedTabPanel) {
        String selectedTabName = selectedTabPanel.getComponentName();
        List<CompareResult> listCompareResult = new ArrayList<CompareResult>();

        try {
            if (BasePanel.getLangString("Deploy.License").equals(selectedTabName)) {
                String result = CompareResultUtil.getResultFromResponseByType(compareWizardPanel.getRemoteResult(),
                        "license");

                listCompareResult = CompareResultUtil.licenseCompareResult(result);
            }

            if (BasePanel.getLangString("Deploy.Library").equals(selectedTabName)) {
                String result = CompareResultUtil.getResultFromResponseByType(compareWizardPanel.getRemoteResult(),
                        "libraries");

                listCompareResult = CompareResultUtil.libraryCompareResult(result);
            }


            if (BasePanel.getLangString("ServerConfiguration").equals(selectedTabName)){
                listCompareResult = ((ServerConfigComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("KeyManager").equals(selectedTabName)){
                listCompareResult = ((KeyManagerComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("Deploy.EDIRules").equals(selectedTabName)){
                listCompareResult = ((EDIRuleComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("GlobalSearch.Reports").equals(selectedTabName)){
                listCompareResult = ((ReportComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("SchedulerManager").equals(selectedTabName)){
                listCompareResult = ((SchedulerManagerComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("GlobalSearch.Designer").equals(selectedTabName)){
                listCompareResult = ((DiagramsComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("Designer.ModulesWindow").equals(selectedTabName)){
                listCompareResult = ((ModulesComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if ("Repository".equals(selectedTabName)){
                listCompareResult = ((RepositoryComparePanel) selectedTabPanel).getSelectedTreeData();
            }

            if (BasePanel.getLangString("SystemConnections").equals(selectedTabName)){
                listCompareResult = ((SystemConnectionComparePanel) selectedTabPanel).getSelectedTreeData();
            }

        } catch (VelnonexException ex) {
            // On failure the user sees a warning, and the list is returned as it stood, empty
            // unless it was assigned before the exception.
            IBISMessage.getInstance().showWarning("Error when filtering results");
        }
        return listCompareResult;
    }
}
