/*
 * Holds the input data, input variable and transaction file paths of one processing, together with
 * its user and node name. Each getter derives a cache key from its path on first use and caches it
 * in a field. Every key comes from a new ProcessingCacheKey built from path, user and node name.
 * ProcessingCacheKey also rejects an empty node name or a non-transaction path without the
 * expected thread directory and thread part patterns, so such errors surface at the first key
 * getter rather than in the constructor.
 */
package com.velnonex.ibis.server.backup.processing;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the file paths of one processing and the corresponding data.
 * Provides the cache paths for these file paths.
 */
public class ProcessingDataRestoreData {
    
   private final String inputDataFilePath;
   private final String inputVariableFilePath;
   private final String transactionFilePath;
   private final String userName;
   /**
    * The three key fields stay null until their getter first runs; after that the stored string is
    * returned unchanged.
    */
   private String transactionCacheKey;
   private String inputDataCacheKey;
   private String inputVarCacheKey;
   private String nodeName;

    public ProcessingDataRestoreData(String dataFilePath, String varFilePath, String transFilePath, String userName,
            String nodeName) {
        // Checks run before any field is set, so no instance exists with an empty path or user;
        // StringUtils.isEmpty rejects both null and "" despite the messages saying null.
        validateParams(dataFilePath, varFilePath, transFilePath, userName);
        this.inputDataFilePath = dataFilePath;
        this.inputVariableFilePath = varFilePath;
        this.transactionFilePath = transFilePath;
        this.userName = userName;
        this.nodeName = nodeName;
    }
    
    private void validateParams(String dataFilePath, String varFilePath, String transFilePath, String userName) {
        if (StringUtils.isEmpty(dataFilePath)) {
            throw new IllegalArgumentException("Input data file path must not be null!");
        }
        if (StringUtils.isEmpty(varFilePath)) {
            throw new IllegalArgumentException("Input variable file path must not be null!");
        }
        if (StringUtils.isEmpty(transFilePath)) {
            throw new IllegalArgumentException("Transaction file path must not be null!");
        }
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("User name must not be null!");
        }
    }
    
    public String getTransactionFilePath() {
        return transactionFilePath;
    }

    public String getInputDataFilePath() {
        return inputDataFilePath;
    }

    public String getInputVariableFilePath() {
        return inputVariableFilePath;
    }
    
    /**
     * Transaction paths ending in is_transaction.xml skip ProcessingCacheKey's thread-pattern
     * checks, so this key can be built where the other two would throw.
     */
    public String getTransactionCacheKey() {
        if (this.transactionCacheKey == null) {
            this.transactionCacheKey = getCacheKey(getTransactionFilePath(), userName);
        }
        return this.transactionCacheKey;
    }

    public String getInputDataCacheKey() {
        if (this.inputDataCacheKey == null) {
            this.inputDataCacheKey = getCacheKey(getInputDataFilePath(), userName);
        }
        return this.inputDataCacheKey;
    }

    public String getInputVarCacheKey() {
        if (this.inputVarCacheKey == null) {
            this.inputVarCacheKey = getCacheKey(getInputVariableFilePath(), userName);
        }
        return this.inputVarCacheKey;
    }
    
    /**
     * Example: "/r/ibis_root/user/work/is/mthread-0/0000048/0000773/titled.bpmn" for user "user"
     * is cut after the last "/user/". Its mthread-0 directory becomes the lower-cased
     * "<prefix>-wthread-1", giving "user/work/is/<prefix>-wthread-1/0000048/0000773/titled.bpmn".
     * The file name is kept, since it has no _MThread-n- part.
     */
    private String getCacheKey(String filePath, String userName) {
        ProcessingCacheKey cacheKey = new ProcessingCacheKey(filePath, userName, nodeName);
        return cacheKey.get();
    }

}
