/*
 * Abstract Comparator over Task that holds the language and direction its subclasses use;
 * subclasses pass their ascending result through getOrdered, which inverts it when ascending is
 * false.
 */
package com.velnonex.ibis.server.task;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares tasks by one field in the language and direction set by {@link TaskCompare}.
 */
public abstract class TaskComparator implements Comparator<Task>, Serializable {

  /**
   * Null until setLang is called.
   */
  protected String lang;

  protected boolean ascending = true;

  public void setLang(String lang) {
    this.lang = lang;
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  /**
   * @return the ascending comparison result, negated for a descending sort
   */
  protected int getOrdered(int result) {
    // Example: a subclass result of 3 becomes -3 when ascending is false, and stays 3 when it is
    // true.
    return ascending ? result : -result;
  }
}
