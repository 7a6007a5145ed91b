package com.velnonex.ibis.server.tools.hints;

/**
 * 
 * MigrationHintPrinter contains messages that are relevant for migration process.
 *
 */
public class MigrationHintPrinter extends HintPrinter {
  
  public MigrationHintPrinter() {
    super();
  }

  @Override
  protected void initHints() {
    // Runs inside the base constructor, so this hint gets id 1 before callers add any.
    addStartupHint(Hints.EDI_ID_FILE_HINT);
  }
  
}
