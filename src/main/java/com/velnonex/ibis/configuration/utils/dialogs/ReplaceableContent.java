package com.velnonex.ibis.configuration.utils.dialogs;

/**
   * Interface which must be implemented by all editors that are searchable for regEx
   * strings via the ReplaceDialog
   */
public interface ReplaceableContent {

  //Replace occurrences of fromText with toText
  public void replace(String fromText, String toText, boolean doAll, boolean matchCase, boolean matchWord, boolean regEx, boolean forward);


  /**
   * Reverts a replacement. ReplaceDialog itself never calls this.
   */
  public void undoReplace();

}
