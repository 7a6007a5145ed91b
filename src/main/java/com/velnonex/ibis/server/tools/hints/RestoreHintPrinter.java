package com.velnonex.ibis.server.tools.hints;

/**
 * 
 * RestoreHintPrinter contains messages that are relevant for restore process.
 *
 */
public class RestoreHintPrinter extends HintPrinter {
  
  public RestoreHintPrinter() {
    super();
  }

  /**
   * Both lists start empty, so nothing prints unless hints are added later.
   */
  @Override
  protected void initHints() {
    // no specific restore hints
  }
  
}
