package com.velnonex.ibis.plugins.x400se;

/**
 * represents filter object for the message list
 */
interface X400SEMessageFilter {

  /**
   * Returns true when the message should stay in the list.
   */
  boolean accept(X400SEMessage msg);

}
