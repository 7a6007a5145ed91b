package com.velnonex.ibis.cli.utils;

/**
 * Interface to format output for dumping values
 */
public interface ValueFormatter {

  /**
   * returns the displayedValue. In fact what the user read on the screen
   * 
   * @param formatedValue
   *        - the raw value (the data itself, may be generated or calculated) 
   *        
   * @param colLength
   *        - the length of a spreadsheet column
   *        
   * @return
   *         The return value is value that will make it to the screen.
   */
  public String getDisplayedValue(String formatedValue, Integer colLength);

}
