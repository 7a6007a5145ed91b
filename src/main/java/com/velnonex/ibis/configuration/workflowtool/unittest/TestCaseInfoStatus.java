/*
 * Defines the fixed set of edit states for a test case reference as shared instances, each holding
 * a lowercase name. Equality and hashing use that name, valueOf finds the shared instance by exact
 * name, and readResolve swaps deserialized copies back to those instances.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestCaseInfoStatus
  implements Serializable
{
  public static TestCaseInfoStatus Unchanged = new TestCaseInfoStatus("unchanged");
  public static TestCaseInfoStatus New = new TestCaseInfoStatus("new");
  public static TestCaseInfoStatus Modified = new TestCaseInfoStatus("modified");
  public static TestCaseInfoStatus Deleted = new TestCaseInfoStatus("deleted");
  /**
   * valueOf searches this list in order.
   */
  public static final List<TestCaseInfoStatus> availableValues = Collections.unmodifiableList(
    Arrays.asList(new TestCaseInfoStatus[] { Unchanged, New, Modified, Deleted }));
  private String status;

  private TestCaseInfoStatus(String status)
  {
    this.status = status;
  }

  @Override
  public boolean equals(Object obj) {
    // Comparing by name keeps equality correct even for copies that were not resolved to a shared
    // instance.
    return (this == obj) || (((obj instanceof TestCaseInfoStatus)) && (this.status.equals(((TestCaseInfoStatus)obj).status)));
  }

  @Override
  public int hashCode() {
    return this.status.hashCode();
  }

  /**
   * Matching is exact and case-sensitive: "new" returns New, while "New" or null returns null.
   */
  public static TestCaseInfoStatus valueOf(String id) {
    if (id != null) {
      for (TestCaseInfoStatus availableValue : availableValues) {
        if (id.equals(availableValue.toString())) {
          return availableValue;
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return this.status;
  }

  // keeps the shared instances unique after deserialization
  private Object readResolve() {
    return valueOf(this.status);
  }
}
