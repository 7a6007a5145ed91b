package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractSearchAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Optional;

import javax.swing.JComponent;

/**
 * Search action that looks for a value in the cells of a {@link BaseTable}
 */
public class SearchRowsAction extends AbstractSearchAction {

  private final BaseTable baseTable;
  private final boolean isSurrenderFocusOnKeystroke;

  public SearchRowsAction(BaseTable baseTable) {
    this.baseTable = baseTable;
    // Saved once at construction so that disabling the action can restore the table's own setting
    // after setEnabled(true) has forced it on.
    isSurrenderFocusOnKeystroke = baseTable.getSurrendersFocusOnKeystroke();
  }

  /**
   * @return the decorated component as a {@link JComponent}
   */
  @Override
  public JComponent getDecoratedComponent() {
    return baseTable;
  }

  /**
   * @return the search value
   */
  @Override
  public String getSearchValue() {
    return baseTable.getSearchTextField().getText();
  }

  /**
   * @return {@code true} if the decorated component contains a content that can be searched, {@code false} otherwise
   */
  @Override
  protected boolean hasSearchableContent() {
    return baseTable.getRowCount() > 0;
  }

  /**
   * Returns the content of the specified cell as used for the search. If the table model is empty or the cell value is
   * {@code null}, an empty string will be returned
   *
   * @param rowIndex    the index of the row to be searched (in the view coordinates)
   * @param columnIndex the index of the column to be searched (in the view coordinates)
   * @return Returns the cell value converted to string for search as a {@link String} or an empty string if the table is empty.
   */
  protected String getCellContentForSearch(final int rowIndex, final int columnIndex) {
    // Checks the model, not the view, so an empty model returns "" before any view-to-model index
    // conversion is attempted.
    if (getBaseTable().getBaseTableModel().getRowCount() <= 0) {
      return "";
    }

    // Search positions are in view coordinates, but the model is read in model coordinates, which
    // differ once rows are sorted or filtered or columns are moved.
    final int convertedRowIndex = baseTable.convertRowIndexToModel(rowIndex);
    final int convertedColumnIndex = baseTable.convertColumnIndexToModel(columnIndex);
    final Object value = getBaseTable().getBaseTableModel().getValueAt(convertedRowIndex, convertedColumnIndex);
    return value != null ? getCellValueToStringForSearch(value) : "";
  }

  /**
   * @param value a cell {@link Object value}
   * @return the converted cell value as {@link String}
   */
  protected String getCellValueToStringForSearch(Object value) {
    return value.toString();
  }

  protected boolean shouldSearchColumn(int columnIndex) {
    // Columns whose class is Boolean are excluded from the search.
    return !getBaseTable().getColumnClass(columnIndex).equals(Boolean.class);
  }

  /**
   * Searches forward the specified search value if the specified search value is set
   *
   * @param searchValue - the searchedValue
   */
  @Override
  public void searchForward(String searchValue) {
    // A null or unset search value does nothing, leaving the selection unchanged.
    if (StringUtil.isSet(searchValue)) {
      searchTable(getForwardTableSearcher(searchValue));
    }
  }

  /**
   * Searches backward the specified search value if the specified search value is set
   *
   * @param searchValue the specified search value
   */
  @Override
  public void searchBackward(String searchValue) {
    if (StringUtil.isSet(searchValue)) {
      searchTable(getBackwardTableSearcher(searchValue));
    }
  }

  /**
   * Selects the cell and the row in the table which is relative to a defined search cell (which column and row determines by the Searcher)
   *
   * @param tableSearcher a searcher used as a factory for an object to search for the specified value in tables
   */
  protected void searchTable(AbstractTableSearcher tableSearcher) {
    // With no match, the current selection and scroll position stay as they are.
    Optional<SearchTableCell> cellFound = tableSearcher.findSearchValueInTable();
    if (cellFound.isPresent()) {
      SearchTableCell searchTableCell = cellFound.get();
      // Selects the cell first, then scrolls its row into view.
      getBaseTable().setSelectedCell(searchTableCell.getViewRowIndex(), searchTableCell.getViewColumnIndex());
      getBaseTable().setRowVisible(searchTableCell.getViewRowIndex(), searchTableCell.getViewColumnIndex());
    }
  }

  /**
   * Enables or disables this action. While enabled, the table surrenders the focus on keystroke; when disabled, the
   * original setting of the table is restored
   */
  @Override
  public void setEnabled(boolean newValue) {
    // The parent enabled state is updated before the table's focus behaviour is changed.
    super.setEnabled(newValue);
    if (newValue) {
      getBaseTable().setSurrendersFocusOnKeystroke(true);
    } else {
      getBaseTable().setSurrendersFocusOnKeystroke(isSurrenderFocusOnKeystroke);
    }
  }

  /**
   * @return the decorated component as an instance of the containing {@link BaseTable}
   */
  public BaseTable getBaseTable() {
    // Depends on getDecoratedComponent returning a BaseTable, so an override must keep that.
    return (BaseTable) getDecoratedComponent();
  }

  /**
   * Creates a {@link ForwardTableSearcher} with the specified search value which is used as a factory for an object to search
   * forward for the specified search value within the current table.
   *
   * @param searchValue searchValue the specified search value in the text field
   * @return a {@link ForwardTableSearcher} for searching the value forward
   */
  public ForwardTableSearcher getForwardTableSearcher(String searchValue) {
    // The start cell is one step after the current position. For example, with cell (2,1) selected
    // in a 3-column table, the start cell is (2,2).
    int rowIndex = getSearchViewRowIndex();
    int nextColumn = getNextViewColumnIndex(getFirstColumnIndex(), getLastColumnIndex());

    if (isLastColumn(nextColumn)) {
      nextColumn = getFirstColumnIndex();
      rowIndex++;
    } else {
      nextColumn++;
    }
    SearchTableCell startCell = new SearchTableCell(rowIndex, nextColumn);
    return new ForwardTableSearcher(startCell, searchValue, this);
  }

  /**
   * Creates a {@link BackwardTableSearcher} with the specified search value which is used as a factory for an object to search
   * backward for the specified search value within the current table.
   *
   * @param searchValue the specified search value in the text field
   * @return a {@link BackwardTableSearcher} for searching the value backward
   */
  public BackwardTableSearcher getBackwardTableSearcher(String searchValue) {
    // Mirror of the forward case. For example, with row 4 selected and cell selection off, the
    // column falls back to the first column, so the start cell becomes (3, last column).
    int rowIndex = getSearchViewRowIndex();
    int nextColumn = getNextViewColumnIndex(getLastColumnIndex(), getFirstColumnIndex());
    if (isFirstColumn(nextColumn)) {
      nextColumn = getLastColumnIndex();
      rowIndex = rowIndex - 1;
    } else {
      nextColumn = nextColumn - 1;
    }
    SearchTableCell startCell = new SearchTableCell(rowIndex, nextColumn);
    return new BackwardTableSearcher(startCell, searchValue, this);
  }

  /**
   * The first argument is used when no column is selected, and the second when cell selection is
   * off. The two directions pass them in opposite order.
   */
  private int getNextViewColumnIndex(int firstColumnIndex, int lastColumnIndex) {
    int nextColumn = getBaseTable().getSelectedColumn();
    if (nextColumn < 0) {
      nextColumn = firstColumnIndex;
    } else if (!getBaseTable().isCellSelectionEnabled()) {
      // Without cell selection the search continues from the given last column (enabling searching the next row)
      nextColumn = lastColumnIndex;
    }
    return nextColumn;
  }

  /**
   * With no selected row, the search starts from row 0.
   */
  private int getSearchViewRowIndex() {
    int rowIndex = getBaseTable().getSelectedRow();
    if (rowIndex < 0) {
      rowIndex = 0;
    }
    return rowIndex;
  }

  private boolean isFirstColumn(int columnIndex) {
    return columnIndex == getFirstColumnIndex();
  }

  private int getFirstColumnIndex() {
    return 0;
  }

  /**
   * True for the last column itself or any index past it.
   */
  private boolean isLastColumn(int columnIndex) {
    return columnIndex >= getLastColumnIndex();
  }

  private int getLastColumnIndex() {
    return baseTable.getColumnCount() - 1;
  }
}
