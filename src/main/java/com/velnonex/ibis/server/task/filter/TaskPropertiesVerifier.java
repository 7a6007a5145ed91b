/*
 * Checks one task property, chosen by the Type given at construction, with the FilterVerifier
 * helper that fits its kind: dates use checkDateTime, numbers checkLong, flags checkBoolean and
 * text checkString.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Task;

public class TaskPropertiesVerifier extends FilterVerifier {

  private final Type type;

  public enum Type {
    CREATION, EXPIRATION, ACTION, OWNER_ID, INACTIVE, ACTIVE, EXECUTE_USER, CLIENT, LOCKED, PROCESS, WAIT, TASK_CREATION
  }

  public TaskPropertiesVerifier(Type type) {
    this.type = type;
  }

  @Override
  public boolean filter(Task task, Filter filter) {
    switch (type) {
      // CREATION and TASK_CREATION read the same value, but CREATION drops sub-seconds when the
      // filter millis are 0. An EQUAL filter of 1000 therefore matches a creation of 1500 here,
      // while TASK_CREATION compares 1500 to 1000 as longs and fails.
      case CREATION:
        return checkDateTime(task.getCreation(), filter);
      case EXPIRATION:
        return checkDateTime(task.getExpiration(), filter);
      case ACTION:
        return checkString(task.getAction().toString(), filter);
      case OWNER_ID:
        return checkString(task.getOwnerId(), filter);
      case INACTIVE:
        return checkBoolean(task.isInactive(), filter);
      case ACTIVE:
        // Negated, so a filter value of "true" selects tasks that are not inactive.
        return checkBoolean(!task.isInactive(), filter);
      case EXECUTE_USER:
        return checkString(task.getExecuteUser(), filter);
      case CLIENT:
        return checkString(task.getClient(), filter);
      case LOCKED:
        return checkString(task.getLocked(), filter);
      case PROCESS:
        return checkLong(task.getProcess(), filter);
      case WAIT:
        return checkLong(task.getWait(), filter);
      case TASK_CREATION:
        return checkLong(task.getCreation(), filter);
    }
    return false;
  }
}
