/*
 * Matches a task's names against a filter in one of three modes fixed at construction: any name's
 * text, any name's language, or the one name in the filter's language. Every mode hands the
 * comparison to checkString in FilterVerifier.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Name;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.StringUtil;

public class NameVerifier extends FilterVerifier {

  private final Type type;

  public enum Type {
    NAME, NAME_IN_LANGUAGE, LANGUAGE
  }

  public NameVerifier(Type type) {
    this.type = type;
  }

  @Override
  public boolean filter(Task task, Filter filter) {
    switch (type) {
      case NAME:
        // Returns on the first name that passes; a task with no names yields false.
        for (Name n : task.getNames()) {
          if (checkString(n.getName(), filter)) {
            return true;
          }
        }
        break;
      case LANGUAGE:
        for (Name n : task.getNames()) {
          if (checkString(n.getLanguage(), filter)) {
            return true;
          }
        }
        break;
      case NAME_IN_LANGUAGE:
        // An unset filter language never matches, and the lookup key is its hash code.
        String language = filter.getLanguage();
        if (StringUtil.isSet(language)) {
          String name = task.getI18nName(language.hashCode());
          if (checkString(name, filter)) {
            return true;
          }
        }
        break;
    }
    return false;
  }
}
