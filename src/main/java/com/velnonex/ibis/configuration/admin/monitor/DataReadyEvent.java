package com.velnonex.ibis.configuration.admin.monitor;

/**
 * Event telling a {@link DataReceiver} that new data is ready, starting at the
 * given row with the given size.
 */
public class DataReadyEvent {
  private int _row;
  private int _size;

  /**
   * row is the first row of the new data and size is its row count. Neither is checked.
   */
  public DataReadyEvent(int row, int size) {
    _row = row;
    _size = size;
  }

  public int getRow() {
    return _row;
  }

  public int getSize() {
    return _size;
  }

}
