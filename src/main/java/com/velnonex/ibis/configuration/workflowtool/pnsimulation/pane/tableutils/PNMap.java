package com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils;

/**
 * This interface provides the conversion methods between two
 * coordinate systems.
 */
public interface PNMap {

  /**
   * This method returns the mapped coordinates.
   *
   * @param row row number before mapping
   * @param col column number before mapping
   * @return selected row number after mapping
   */
  int span(int row, int col);

  /**
   * This method computes the mapping in the reverse direction.
   *
   * @param row row number before mapping
   * @param col column number before mapping
   * @return selected row number after mapping
   */
  int visibleCell(int row, int col);
}
