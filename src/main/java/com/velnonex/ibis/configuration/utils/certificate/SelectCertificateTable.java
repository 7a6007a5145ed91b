/*
 * A single-selection table of certificate entries whose rows can't be appended, edited or deleted
 * through the table's own actions, since those actions are null. It shares its
 * SelectCertificateTableModel with the caller, and addEntry appends rows to that model. Column
 * setup relies on the model's five columns, with column 0 as the blank index column and column 4
 * as the validity column.
 */
package com.velnonex.ibis.configuration.utils.certificate;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import javax.swing.table.TableColumn;

/**
 * The table listing the certificate aliases with certificate data from a keystore.
 */
public class SelectCertificateTable extends BaseTable {

  /**
   * Kept so addEntry can append rows to the same model the table displays.
   */
  private final SelectCertificateTableModel model;

  public SelectCertificateTable(SelectCertificateTableModel model) {
    super(false);

    this.model = model;
    setSingleSelection();
    setBaseTableModel(model);
    configureColumns();
  }

  private void configureColumns() {
    // Column 0 is the model's blank column, drawn by SelectedCertificateCellRenderer and held
    // narrow at up to 20 pixels.
    TableColumn column = getColumnModel().getColumn(0);
    column.setCellRenderer(new SelectedCertificateCellRenderer());
    column.setMaxWidth(20);
    column.setResizable(false);

    // widen the validity column
    getColumnModel().getColumn(4).setPreferredWidth(250);
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }

  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }

  /**
   * Appends a new record to the end of the shared model.
   */
  public void addEntry(String alias, String subject, String signatureAlgorithm, String validUntil){

    this.model.appendRow(new CertificateEntry(alias, subject, signatureAlgorithm, validUntil));
  }
}
