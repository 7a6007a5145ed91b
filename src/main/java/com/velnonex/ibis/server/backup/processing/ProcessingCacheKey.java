package com.velnonex.ibis.server.backup.processing;

import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores internally the path of a cache object.
 * Provides the cache path for a given regular file path.
 */
public class ProcessingCacheKey {

    /**
     * Number of the single workflow thread used for all migrated processings.
     */
    public static final int USED_WORKFLOW_THREAD_NUMBER_FOR_MIGRATION = 1;
  
    private String filePath;
    private String userName;
    private String nodeName;
    private int workflowThreadNumber;
    /**
     * Built once by get() and then reused. The other fields are not changed after construction.
     */
    private String cacheKey = null;

    private ProcessingCacheKey() {
    }

    /**
     * Create a new instance.
     * @param filePath The path of the source file.
     * @param userName The name of the user for which all processings of him are contained in a user folder.
     * @param nodeName The name of the node.
     */
    public ProcessingCacheKey(String filePath, String userName, String nodeName) {
        // Validation runs before any field is set.
        validateParams(filePath, userName, nodeName);
        this.filePath = filePath;
        this.userName = userName;
        this.nodeName = nodeName;
        // Every key uses thread number 1, so all migrated processings map to the same workflow
        // thread, e.g. <prefix>-WThread-1.
        this.workflowThreadNumber = USED_WORKFLOW_THREAD_NUMBER_FOR_MIGRATION;
    }

    private void validateParams(String filePath, String userName, String nodeName) {
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("File path must not be empty!");
        }
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("User name must not be empty!");
        }
        if (StringUtils.isEmpty(nodeName)) {
            throw new IllegalArgumentException("Node name must not be empty!");
        }
        // Non-transaction paths must contain both a thread directory and a thread part in the file
        // name.
        if (isNotTransactionFilePath(filePath)) {
            // Transaction files do not have to match the thread pattern.
            validateFilePaths(filePath, nodeName);
        }
    }

    private boolean isNotTransactionFilePath(String filePath) {
        return !filePath.endsWith(ProcessingFileConstants.IS_TRANSACTION_XML);
    }

    /**
     * Ensure that all required threads names can be found in the file path, except for transaction files.
     * @param filePath Processing file path.
     * @param nodeName Name of node.
     * @throws IllegalArgumentException If a required thread name was not found in the file path.
     */
    private void validateFilePaths(String filePath, String nodeName) {
        String regex61Dir = ProcessingFileConstants.THREAD_DIR_NAME_61_REGEX;
        String regex70Dir = ProcessingFileConstants.getThreadDirName70Regex(nodeName);
        // Each check accepts either the 6.1 or the 7.0 form on its own, so a 6.1 directory with a
        // 7.0 file name also passes.
        if (!isMatching(filePath, regex61Dir) && !isMatching(filePath, regex70Dir)) {
            throw new IllegalArgumentException("Cannot find thread directory name in file path!");
        }

        String regex61File = ProcessingFileConstants.FILE_NAME_THREAD_PART_61_REGEX;
        String regex70File = ProcessingFileConstants.getFileNameThreadPart70Regex(nodeName);
        if (!isMatching(filePath, regex61File) && !isMatching(filePath, regex70File)) {
            throw new IllegalArgumentException("Cannot find thread part in file name!");
        }
    }

    /**
     * Example with user u and node thread name N:
     * /root/u/work/is/mthread-0/0000048/0000773/x_WThread-2-start.prop becomes
     * u/work/is/n/0000048/0000773/x_N-start.prop, where n is N in lower case.
     */
    private String create() {
        File file = new File(filePath);
        String fileName = file.getName();
        // The trailing separator lets the user segment and the thread directory pattern, both of
        // which end in a separator, match at the end of the parent path.
        String fileParentPath = file.getParent() + File.separator;
        String nodeThreadName = getNodeThreadName(nodeName, workflowThreadNumber);

        String keyPath = createPathOfCacheKey(fileParentPath, userName, nodeThreadName);
        String keyFileName = createFileNameOfCacheKey(fileName, nodeThreadName);

        String cacheKey = keyPath + keyFileName;
        // Paths built with Windows separators would otherwise give keys that differ from those
        // built on other platforms.
        cacheKey = cacheKey.replaceAll("\\\\", "/"); // Cache keys use forward slashes as separators.
        return cacheKey;
    }

    private String createFileNameOfCacheKey(String fileName, String nodeThreadName) {
        String regex61 = ProcessingFileConstants.FILE_NAME_THREAD_PART_61_REGEX;
        // Only the 6.1 thread part is rewritten; 7.0 names are kept unchanged. The pattern
        // consumes the underscore and the trailing hyphen, so the replacement puts both back, e.g.
        // rap_WThread-1-start.prop becomes rap_N-start.prop.
        if (isMatching(fileName, regex61)) {
            String replacement = "_" + nodeThreadName + "-";
            return replace(fileName, regex61, replacement);
        } else {
            return fileName;
        }
    }

    /**
     * Removes the part of the original file path up to the user directory and
     * replaces the thread directory name with the node thread directory name.
     * @param filePath Path of original file.
     * @param userName Name of user for which the new file path is to be created.
     * @param nodeThreadName The node thread name.
     * @return The new file path.
     */
    private String createPathOfCacheKey(String filePath, String userName, String nodeThreadName) {
        String nodeThreadDirName = getNodeThreadDirName(nodeThreadName);
        String withoutIbisRoot = getPathWithoutIbisRootPrefix(filePath, userName);
        return getPathWithReplacedThreadDirName(withoutIbisRoot, nodeThreadDirName);
    }

    /**
     * Creates the directory name of the given node thread name.
     * @param nodeTreadName The node thread name.
     * @return The lower case node thread name.
     */
    private String getNodeThreadDirName(String nodeTreadName) {
        return nodeTreadName.toLowerCase();
    }

    /**
     * Creates the node thread name from the thread prefix of the node.
     * @param nodeName The name of the node.
     * @param workflowThreadNumber Number of the workflow thread.
     * @return The node thread prefix combined with a workflow thread number suffix, e.g. &lt;prefix&gt;-WThread-1.
     */
    private String getNodeThreadName(String nodeName, int workflowThreadNumber) {
        // Example: the node prefix P with thread number 1 gives P-WThread-1.
        return NamedThreadFactory.getPrefixForNode(NodeName.nodeName(nodeName)) + "-WThread-" + workflowThreadNumber;
    }

    /**
     * Replaces the original thread directory name with the given node thread directory name.
     * From: .../work/is/mthread-0/0000048/0000773/titled.bpmn
     * To:   .../work/is/&lt;nodeThreadDirName&gt;/0000048/0000773/titled.bpmn
     * @param filePath The original file path to be modified.
     * @param nodeThreadDirName The new thread directory name.
     * @return The modified file path, or the original one if it contains no thread directory name.
     */
    String getPathWithReplacedThreadDirName(String filePath, String nodeThreadDirName) {
        String regex61 = ProcessingFileConstants.THREAD_DIR_NAME_61_REGEX;
        // Only the first 6.1 thread directory is replaced; 7.0 thread directories stay as they
        // are.
        if (isMatching(filePath, regex61)) {
            String replacement = File.separator + nodeThreadDirName + File.separator;
            return replace(filePath, regex61, replacement);
        }
        return filePath; //NOSONAR
    }

    /**
     * Removes the beginning of the file path up to the user directory:
     * From: /path_to_ibis_root/ibis_root/user/work/is/mthread-0/0000048/0000773/titled.bpmn
     * To:   user/work/is/mthread-0/0000048/0000773/titled.bpmn
     * @param filePath The original file path.
     * @param userName The user name for which the file path was created for.
     * @return The modified file path without the ibis_root part.
     */
    private String getPathWithoutIbisRootPrefix(String filePath, String userName) {
        String sep = File.separator;
        String matchingString = sep + userName + sep;
        // lastIndexOf picks the last user segment, so a user name that also occurs higher up in
        // the root path does not cut too early. Adding the separator length makes the result start
        // with the user name. If the segment is absent, -1 + 1 gives 0 and the whole path is
        // returned.
        int beginIndex = filePath.lastIndexOf(matchingString) + sep.length();
        return filePath.substring(beginIndex);
    }

    /**
     * Access to the cache path.
     * @return The created cache path or if already called, the provided one.
     */
    public String get() {
        if (cacheKey == null) {
            cacheKey = create();
        }
        return cacheKey;

    }

    /**
     * find() matches anywhere in source, not the whole string. The regex is compiled on every
     * call.
     */
    public boolean isMatching(String source, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);
        return matcher.find();
    }

    private String replace(String source, String regex, String replacement) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);
        // quoteReplacement makes backslashes and '$' in the replacement literal; otherwise a
        // Windows separator would be read as an escape.
        return matcher.replaceFirst(Matcher.quoteReplacement(replacement));
    }
}
