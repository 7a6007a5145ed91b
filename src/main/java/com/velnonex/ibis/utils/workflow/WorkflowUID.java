/*
 * Value object around a string id: equals and hashCode use only that string, so instances with the
 * same text are interchangeable as map keys, and the no-argument constructor fills in a random
 * UUID's text.
 */
package com.velnonex.ibis.utils.workflow;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * The unique id of a workflow (or organigram) that stays the same over its versions.
 */
public class WorkflowUID implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String uid;

  /** creates a new unique id */
  public WorkflowUID() {
    this(UUID.randomUUID().toString());
  }

  public WorkflowUID(String uid) {
    this.uid = uid;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof WorkflowUID && Objects.equals(uid, ((WorkflowUID) obj).uid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uid);
  }

  @Override
  public String toString() {
    return uid;
  }
}
