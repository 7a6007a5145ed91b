/*
 * Matches a task's units against a filter. The Type fixed at construction picks what is tested:
 * the unit name, its type as text, or the name of only those units whose type is User, Role or
 * Unit.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.Unit;

public class UnitVerifier extends FilterVerifier {

  private final Type type;

  public enum Type {
    NAME, ROLE, USER, UNIT, TYPE
  }

  public UnitVerifier(Type type) {
    this.type = type;
  }

  @Override
  public boolean filter(Task task, Filter filter) {
    // The shared filter is changed in place, so its case setting is saved here and written back
    // below.
    boolean caseCheckBackup = filter.getIsCaseSensitive();
    boolean responseValue = false;
    // Unit names and types always compare ignoring case, whatever the filter says.
    filter.setIsCaseSensitive(false);
    // The loop never returns early, so the restore below runs before the result is given back; a
    // task with no units gives false.
    for (Unit unit : task.getUnits()) {
      switch (type) {
        case NAME:
          if (checkString(unit.getName(), filter)) {
            responseValue = true;
          }
          break;
        case TYPE:
          if (checkString(unit.getType().toString(), filter)) {
            responseValue = true;
          }
          break;
        case USER:
          if (Unit.Type.User.equals(unit.getType()) && checkString(unit.getName(), filter)) {
            responseValue = true;
          }
          break;
        case ROLE:
          if (Unit.Type.Role.equals(unit.getType()) && checkString(unit.getName(), filter)) {
            responseValue = true;
          }
          break;
        case UNIT:
          if (Unit.Type.Unit.equals(unit.getType()) && checkString(unit.getName(), filter)) {
            responseValue = true;
          }
          break;

      }
    }
    filter.setIsCaseSensitive(caseCheckBackup);
    return responseValue;
  }
}
