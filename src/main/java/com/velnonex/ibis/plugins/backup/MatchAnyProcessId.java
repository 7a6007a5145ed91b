package com.velnonex.ibis.plugins.backup;

import com.velnonex.ibis.server.backup.SerializablePredicate;

/**
 * SerializablePredicate which matches every process id
 */
public class MatchAnyProcessId implements SerializablePredicate {

  @Override
  public boolean evaluate(final Object processId) {
    return true;
  }
}
