/*
 * Unchecked exception for the AS4 connector that can also carry a breadCrumpId and a cpaId, both
 * set after construction through setters and left null unless a caller sets them.
 */
package com.velnonex.ibis.plugins.as4.mediator.api;

/**
 * Represents a runtime exception occurred in IBIS4as4 connector
 *
 */
public class AS4Exception extends RuntimeException {
  private String breadCrumpId;
  private String cpaId;

  public AS4Exception(String msg) {
    super(msg);
  }

  public AS4Exception(String msg, Exception e) {
    super(msg, e);
  }

  public void setBreadCrumpId(String breadCrumpId) {
    this.breadCrumpId = breadCrumpId;
  }

  public String getBreadCrumpId() {
    return breadCrumpId;
  }

  public void setCpaId(String cpaId) {
    this.cpaId = cpaId;
  }

  public String getCpaId() {
    return cpaId;
  }
}
