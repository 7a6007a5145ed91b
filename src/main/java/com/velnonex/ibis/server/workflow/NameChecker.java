package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Method to check names of workflows and modules. Checking should
 * take place on each setter when creating/changing the respective
 * object.
 * 
 */
public class NameChecker
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(NameChecker.class);
  
  /**
   * Method to check names of workflows and modules. All setting of
   * names on workflow and module objects should go via this method.
   * 
   * Please note: Do not introduce new restrictions that can be violated
   * by existing stored data.
   * 
   * Names may still contain illegal characters, but these do not lead to
   * execution exceptions.
   * 
   * @param objectName The name to check.
   * @return Returns the checked (and unchanged) string.
   * @throws IllegalArgumentException will be thrown if something is wrong with
   *           the name/string
   *           
   */
  public static String check(String objectName) {
    // Order matters. The version separator is checked first and throws, even though ".@@@."
    // contains "@@@", which would skip the character check. Illegal characters only warn, and
    // empty names only log, so check returns empty names unchanged.
    throwIfStringContainsVersionSeparator(objectName);
    throwIfStringContainsIllegalCharacters(objectName);
    throwIfEmpty(objectName);
    return objectName;
  }

  /**
   * Rejects backslash and slash ("\" and "/").
   *
   * @throws IllegalArgumentException will be thrown if the name contains file separator
   */
  protected static void throwIfStringContainsFileSeparator(String objectName) {
    // Both separators are rejected on every platform. check does not call this, so names that pass
    // check may still contain slashes.
    if (!objectName.contains("\\") && !objectName.contains("/")) {
      return;
    }
    Tracer.error("Name contains file separator: " + objectName + "\n"
        + IBISTracer.getStackTrace());
    throw new IllegalArgumentException("Name contains file separator: "
        + objectName);
  }

  /**
   * Rejects the version separator ".@@@.".
   *
   * @throws IllegalArgumentException will be thrown if the name contains version separator
   */
  protected static void throwIfStringContainsVersionSeparator(String objectName) {
    if (!objectName.contains(".@@@.")) {
      return;
    }
    Tracer.error("Name contains version separator:\n"
        + IBISTracer.getStackTrace());
    throw new IllegalArgumentException("Name contains version separator: "
        + objectName);
  }

  /**
   * Logs a debug trace if the name is empty.
   *
   */
  protected static void throwIfEmpty(String objectName) {
    // Nothing is thrown for an empty name. The stack trace is built only when debug is enabled.
    if (StringUtil.isNotSet(objectName) && Tracer.isDebugEnabled()) {
      Tracer.debug("Empty objectName:\n" + IBISTracer.getStackTrace());
    }
  }

  /**
   * In general, "safe names" should allow just alphanumeric and ".-_ ".
   * But sadly, "@@@" is used for technical reasons to append to
   * workflow-names, so it has to be ignored here.
   * Also there still are (and always will be?) illegal characters in names
   * and references to names in the database, so we log warnings instead
   * of throwing exceptions here.
   *
   */
  protected static void throwIfStringContainsIllegalCharacters(String objectName) {
    // Any name containing "@@@" skips the check entirely, so "wf@@@x+y" never warns.
    if (objectName.contains("@@@")) {
      return;
    }
    // The pattern flags a leading dot or any character other than letters, digits, '-', '_', '.'
    // and space. ".hidden" and "a+b" warn; "my-module_1.0" does not.
    if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", objectName)
        && Tracer.isWarnEnabled()) {
      Tracer.warn("Illegal objectName '" + objectName + "':\n"
        + IBISTracer.getStackTrace());
    }
  }
 
}
