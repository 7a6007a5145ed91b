/*
 * Builds the validation results view: a read-only results table with a toolbar of three type
 * filters, above a text area showing the long description of the selected row. Results come in
 * through setValidationResults, which empties the table, appends the new rows and selects the
 * first visible one. That selection fires valueChanged, which fills the text area and selects and
 * scrolls to the row's draw elements on the tool pane's draw surface. Each filter checkbox is
 * created in the decorator's addActionsToToolBar override and passes its state to the matching
 * setShow method on the table.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.TableColumnResizer;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ValidationResultsPanel extends IBISJPanel implements ListSelectionListener {

  private TableDecorator validationResultsTableDecorator;
  private ValidationResultsTable validationResultsTable;
  private ValidationResultsToolPane validationResultsToolPane;
  private IBISJTextArea longDescriptionField;

  private IBISJCheckBox ckbErrors;
  private IBISJCheckBox ckbWarnings;
  private IBISJCheckBox ckbInformation;

  public ValidationResultsPanel(ValidationResultsToolPane validationResultsToolPane) {
    super(new BorderLayout());
    this.validationResultsToolPane = validationResultsToolPane;

    validationResultsTable = new ValidationResultsTable();
    validationResultsTable.setColumnSelectionAllowed(false);
    validationResultsTable.setRowSelectionAllowed(true);
    validationResultsTable.setSingleSelection();
    // The panel listens to its own table's selection, so each row change updates the description
    // field and the drawing. Single selection keeps getSelectedRow pointing at the one chosen
    // result.
    validationResultsTable.getSelectionModel().addListSelectionListener(this);

    // The type column only holds a 16-pixel icon, so its minimum, preferred and maximum widths are
    // all 40, which fixes its width. The diagram column may range from 60 to 200, starting at 150.
    validationResultsTable.getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_TYPE).setMinWidth(40);
    validationResultsTable.getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_TYPE).setPreferredWidth(40);
    validationResultsTable.getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_TYPE).setMaxWidth(40);

    validationResultsTable.getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_DIAGRAM).setMinWidth(60);
    validationResultsTable.getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_DIAGRAM).setPreferredWidth(150);
    validationResultsTable.getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_DIAGRAM).setMaxWidth(200);

    // Extends the inherited toolbar with a separator and the three filter checkboxes, in the order
    // errors, warnings, information.
    validationResultsTableDecorator = new TableDecorator(validationResultsTable) {
      @Override
      public void addActionsToToolBar(IBISJToolBar toolBar) {
        super.addActionsToToolBar(toolBar);
        addToolBarSeparator(toolBar);
        toolBar.add(createShowErrorsCheckBox());
        toolBar.add(createShowWarningsCheckBox());
        toolBar.add(createShowInformationCheckBox());
      }
    };

    TableColumnResizer.applyTo(validationResultsTable);
    TableSorter.applyTo(validationResultsTable);

    // Two rows high and not editable, because it only mirrors the selected result's long
    // description.
    longDescriptionField =
        IBISComponentFactory.createTextArea(2, 0).withName("ValidationLongDescription");
    longDescriptionField.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    longDescriptionField.setEditable(false);

    add(validationResultsTableDecorator, BorderLayout.CENTER);
    add(ScrollPaneFactory.createScrollPane(longDescriptionField), BorderLayout.SOUTH);
  }

  /**
   * Stores the new box in ckbInformation, which the action reads when the box is toggled. The
   * table ties both Information and BadPractice rows to this one box.
   */
  IBISJCheckBox createShowInformationCheckBox() {
    String infoName =
        BasePanel.getLangString("ValidateDiagram.table.col.type.Information");
    ckbInformation = IBISComponentFactory.createCheckBox(new AbstractToolsetAction(infoName) {
      @Override
      public void perform(ActionEvent aE) throws VelnonexException {
        getValidationTable().setShowInformation(ckbInformation.isSelected());
      }
    }).withName("FilterInformation");
    // Starts checked to match the table, which shows information rows until this filter is
    // cleared.
    this.ckbInformation.setSelected(true);
    return this.ckbInformation;
  }

  /**
   * Stores the box in ckbWarnings so the action can read its checked state, which it passes to
   * setShowWarnings.
   */
  IBISJCheckBox createShowWarningsCheckBox() {
    String warnName = BasePanel.getLangString("ValidateDiagram.table.col.type.Warning");
    ckbWarnings = IBISComponentFactory.createCheckBox(new AbstractToolsetAction(warnName) {
      @Override
      public void perform(ActionEvent aE) throws VelnonexException {
        getValidationTable().setShowWarnings(ckbWarnings.isSelected());
      }
    }).withName("FilterWarning");
    this.ckbWarnings.setSelected(true);
    return this.ckbWarnings;
  }

  /**
   * Stores the box in ckbErrors so the action can read its checked state, which it passes to
   * setShowErrors.
   */
  IBISJCheckBox createShowErrorsCheckBox() {
    String errorName = BasePanel.getLangString("ValidateDiagram.table.col.type.Error");
    this.ckbErrors = IBISComponentFactory.createCheckBox(new AbstractToolsetAction(errorName) {
      @Override
      public void perform(ActionEvent aE) throws VelnonexException {
        getValidationTable().setShowErrors(ckbErrors.isSelected());
      }
    }).withName("FilterErrors");
    this.ckbErrors.setSelected(true);
    return this.ckbErrors;
  }

  ValidationResultsTable getValidationTable() {
    return this.validationResultsTable;
  }

  @Override
  public String getComponentName() {
    return "ValidationResult";
  }

  /**
   * A null results object, or one without results, leaves the table empty. The selection is
   * cleared before the rows are deleted, so the selection listener does not look up a row that no
   * longer exists.
   */
  public void setValidationResults(ValidationResults validationResults) {
    validationResultsTable.clearSelection();
    validationResultsTable.getTM().deleteAllRows();
    if (validationResults != null && validationResults.hasValidationResults()) {
      validationResultsTable.getTM().appendRows(validationResults.getResults());
    }
    // getRowCount counts only the rows left visible by the filters, so row 0 is the first visible
    // result. Selecting it runs valueChanged. If every row is hidden or there are none, nothing is
    // selected and the description field keeps its last text.
    if (validationResultsTable.getRowCount() > 0) {
      validationResultsTable.clearSelection();
      validationResultsTable.setRowSelectionInterval(0, 0);
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Skips the intermediate events of a drag, so the drawing is updated once for the final
    // selection.
    if (e.getValueIsAdjusting() == false) {
      int selectedRow = validationResultsTable.getSelectedRow();
      // The row is -1 while the selection is empty, for example right after setValidationResults
      // clears it, and then nothing is updated.
      if (selectedRow >= 0) {
        // the selected row is a view index; the model may be sorted or filtered
        ValidationResult validationResult =
            validationResultsTable.getTM().getRow(validationResultsTable.convertRowIndexToModel(selectedRow));
        longDescriptionField.setText(validationResult.getLongDescription());
        longDescriptionField.setCaretPosition(0);

        DrawSurface drawSurface = validationResultsToolPane.getDrawSurface();
        // Copied into a list so the first element can be fetched by index for scrolling.
        ArrayList<DrawElement> drawElements = new ArrayList<DrawElement>(validationResult.getDrawElements());

        // A result without draw elements leaves the drawing's selection as it is. Otherwise the
        // selection is replaced by exactly this result's elements, and the view scrolls to the
        // first one.
        if (!drawElements.isEmpty()) {
          drawSurface.getSelectionModel().removeAll();
          drawSurface.getSelectionModel().add(drawElements);
          drawSurface.scrollToDrawElement(drawElements.get(0));
        }
      }
    }
  }
}
