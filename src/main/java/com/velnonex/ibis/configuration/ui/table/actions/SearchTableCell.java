package com.velnonex.ibis.configuration.ui.table.actions;

import java.util.Objects;

/**
 * Contain the position of a table cell in view coordinates identifiable by a row and a column index
 */
public class SearchTableCell {

  private final int viewRowIndex;
  private final int viewColumnIndex;

  /**
   * Immutable position made of a view row and a view column. Equal positions compare equal and
   * hash alike, so instances can serve as keys in hash-based collections.
   */
  public SearchTableCell(int viewRowIndex, int viewColumnIndex) {
    this.viewRowIndex = viewRowIndex;
    this.viewColumnIndex = viewColumnIndex;
  }

  public int getViewRowIndex() {
    return viewRowIndex;
  }

  public int getViewColumnIndex() {
    return viewColumnIndex;
  }

  /**
   * @return {@code true} if and only if the specified {@link Object} is also an {@link SearchTableCell},
   * both objects have the same row and column index
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof SearchTableCell other) {
      return viewRowIndex == other.viewRowIndex && viewColumnIndex == other.viewColumnIndex;
    }
    return false;
  }

  /**
   * @return a hash code based on the row and column index
   */
  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal cells always get the same hash code.
    return Objects.hash(viewRowIndex, viewColumnIndex);
  }
}
