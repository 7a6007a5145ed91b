/*
 * Shows a modal dialog with a sortable table of existing resources from which the user picks one.
 * OK is refused until a row is selected. A caller can preselect a row by URI template before
 * showing the dialog and read the chosen template afterwards.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SelectRESTConnectorResourceDialog extends AbstractDialog {

  private static final long serialVersionUID = 1L;
  
  private ExistingResourcesTable existingResourcesTable;

  public SelectRESTConnectorResourceDialog(final Component parent) {
      super(parent);
      buildDialog();
  }

  @Override
  protected String getDialogTitle() {
      return RESTConnectorClient.getLangString("ExistingResourcesDialog.Title");
  }

  @Override
  protected String getDialogDescription() {
      return RESTConnectorClient.getLangString("ExistingResourcesDialog.Description");
  }
  
  @Override
  protected JComponent createInputPane() {
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.setBorder(INPUT_PANE_BORDER);
      this.existingResourcesTable = new ExistingResourcesTable();
      // TableSorter makes the columns sortable, and the decorator hides its toolbar around the
      // table.
      TableSorter.applyTo(this.existingResourcesTable);
      TableDecorator tableDecorator = new TableDecorator(this.existingResourcesTable, 15);
      tableDecorator.hideToolBar(true);
      tableDecorator.setDecoratedComponentEnabled(false);
      mainPanel.add(tableDecorator, BorderLayout.CENTER);
      
      return mainPanel;
  }
  
  @Override
  protected JComponent getFirstFocusComponent() {
      return this.existingResourcesTable;
  }
  
  @Override
  protected boolean validateDialog() {
      // With no row selected, an error is shown and false keeps the dialog open.
      if (this.existingResourcesTable.getSelectedRowCount() == 0) {
          IBISMessage.getInstance().showError(this, RESTConnectorClient.getLangString("ExistingResourcesDialog.Error.SelectRow"));
          return false;
      }
      return true;
  }
  
  /**
   * Scans the rows in order and selects the first one whose URI template equals uri, then stops.
   * If no row matches, the selection stays as it was. uri must not be null because equals is
   * called on it.
   */
  public void selectRowWithURITemplate(String uri) {
    for (int i = 0; i < this.existingResourcesTable.getRowCount(); i++) {
      ExistingResourcesTableRow row = this.existingResourcesTable.getTM().getRow(i);
      if (uri.equals(row.getURITemplate())) {
        this.existingResourcesTable.setSelectedRow(i);
        break;
      }
    }
  }
  
  public String getSelectedResourceURITemplate() {
    // Returns an empty string rather than null when nothing is selected.
    if (this.existingResourcesTable.getSelectedRowCount() == 0) {
      return "";
    }
    
    ExistingResourcesTableRow selectedRow = this.existingResourcesTable.getTM().getRow(this.existingResourcesTable.getSelectedRow());
    return selectedRow.getURITemplate(); 
  }

  @Override
  public String getComponentName() {
      return "ExistingResources";
  }
}
