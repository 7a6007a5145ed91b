/*
 * Wraps a string and returns it unchanged from toString, so anything that shows the value through
 * toString shows the text.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils;

/**
 * A cell value that heads a group of rows in a simulation report table; it is rendered in bold.
 */
public class ReportTableHeader {

  private final String text;

  public ReportTableHeader(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
