package com.velnonex.ibis.server.backup.processing;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

/**
 * Constants and helpers for the names of processing files, thread directories and cache keys.
 */
public class ProcessingFileConstants {

  private ProcessingFileConstants() {
    // Constants class.
  }

  /**
   * Path part. Points to a cache path with an access from the tmp folder to ibis_root.
   */
  public static final String IBIS_ROOT_CACHE_PREFIX = "../../ibis_root";

  /**
   * Path part. Points to a relative path to ibis_root.
   */
  public static final String IBIS_ROOT_PREFIX = "/../ibis_root";

  public static final String IS_TRANSACTION_XML = "is_transaction.xml";

  /**
   * Example path: "ibis_root/user/tmp".
   */
  public static final String USER_TMP_DIR_NAME = "tmp";

  /**
   * Example path: "user/work".
   */
  public static final String USER_WORK_DIR_NAME = "work";

  private static final String cacheKeySep = "/";

  /**
   * A Windows '\' must be doubled in a regex, otherwise it would escape the following character.
   */
  private static String fileSepForRegEx;

  static {
    if (File.separatorChar == '\\') {
      fileSepForRegEx = "\\\\";
    } else {
      fileSepForRegEx = File.separator;
    }
  }

  private static final String digits = "\\d+";

  /**
   * Description of the regular expression:
   * 
   * <pre>
   * Example:
   *    Path.../work/is/mthread-0/0000048/0000821/rap-wg-1-start.prop
   * Parts:
   *    fileSepForRegexp = /
   *    threadNumber = 0
   * Regex:
   *    [mw]   -> One of the characters m or w.
   *    thread -> String 'thread'.
   *    -      -> String '-'.
   *    \d+    -> One or more digits.
   * </pre>
   */
  public static final String THREAD_DIR_NAME_61_REGEX = fileSepForRegEx
          + "[mw]" + "thread" + "-" + digits + fileSepForRegEx;

  /**
   * Description of the regular expression:
   * 
   * <pre>
   * Example:
   *    rap_WThread-1-start.prop
   * Parts:
   *    threadNumber = 1
   * Regex:
   *    _      -> String '_'.
   *    [MW]   -> One of the characters M or W.
   *    Thread -> String 'Thread'.
   *    -      -> String '-'.
   *    \d+    -> One or more digits.
   *    -      -> String '-'.
   * </pre>
   */
  public static final String FILE_NAME_THREAD_PART_61_REGEX = "_" + "[MW]"
          + "Thread" + "-" + digits + "-";

  /**
   * Create a cache key out of the components for having an easy access to ibis_root from the ibis-tmp folder.
   * 
   * @param fileName The name of the original file.
   * @param userName The name of the user.
   * @param threadDirName The name of the thread.
   * @param isAdminGroup Flag, if the user is an administrator user.
   * @return The cache key.
   */
  public static String createCacheKey(String fileName, String userName, String threadDirName, boolean isAdminGroup) {
    // Keys always use '/'. Example with file f, user u and thread t: non-admin gives
    // ../../ibis_root/u/tmp/t/work/f, admin gives ../../ibis_root/tmp/t/work/f.
    String ibisRoot = ProcessingFileConstants.IBIS_ROOT_CACHE_PREFIX
            + cacheKeySep;
    String userDirName = userName + cacheKeySep;
    String tmpDirName = ProcessingFileConstants.USER_TMP_DIR_NAME
            + cacheKeySep;
    String threadDirNameSep = threadDirName + cacheKeySep;
    String workDirName = ProcessingFileConstants.USER_WORK_DIR_NAME
            + cacheKeySep;

    if (!isAdminGroup) {
      return ibisRoot + userDirName + tmpDirName + threadDirNameSep
              + workDirName + fileName;
    }
    return ibisRoot + tmpDirName + threadDirNameSep + workDirName + fileName;

  }

  /**
   * Example: x_IS-node1-WThread-1-start.prop gives IS-node1-WThread-1. fileName must contain
   * "_IS-" followed later by a hyphen, otherwise substring throws StringIndexOutOfBoundsException.
   */
  public static String extractNodeThreadName(String fileName) throws VelnonexException {
    // Find index of substring.
    String matchingLeft = "_IS-";
    int indexLeft = fileName.lastIndexOf("_IS-");
    // Get string after index.
    String cleanedLeft = fileName.substring(indexLeft);

    // Find index of last hyphen.
    String matchingRight = "-";
    int indexRight = cleanedLeft.lastIndexOf("-");
    // Cut string at right side.
    String cleanedRight = cleanedLeft.substring(0, indexRight);

    // Cut first underline.
    return cleanedRight.substring(1);
  }

  /**
   * The node number is replaced by \d+, so files of any node number match. Example: node-1 gives
   * _IS-node-\d+--[MW]Thread-\d+-.
   */
  public static String getFileNameThreadPart70Regex(String nodeName) {
    String nodeNameModified = cutTrailingNumber(nodeName);
    return "_IS-" + nodeNameModified + "\\d+-" + "-" + "[MW]" + "Thread" + "-"
            + digits + "-";
  }

  /**
   * Same as the file name pattern, but lower case and enclosed in separators, e.g. it matches
   * /is-node-3--wthread-0/.
   */
  public static String getThreadDirName70Regex(String nodeName) {
    String withoutTrailingNumber = cutTrailingNumber(nodeName);
    String nodeNameModified = withoutTrailingNumber.toLowerCase();
    return fileSepForRegEx + "is-" + nodeNameModified + "\\d+-"
            + "-" + "[mw]" + "thread" + "-" + digits + fileSepForRegEx;
  }

  /**
   * Keeps everything up to and including the last hyphen, e.g. node-1 gives node-. Without a
   * hyphen the result is empty.
   */
  private static String cutTrailingNumber(String nodeName) {
    // Find last matching string.
    String matchingString = "-";
    int beginIndex = 0;
    // Set index after matching string.
    int endIndex = nodeName.lastIndexOf(matchingString) + matchingString.length();
    // Substring needed for removing the end.
    return nodeName.substring(beginIndex, endIndex);
  }
}
