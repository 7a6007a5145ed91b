/*
 * Holds the names shared by suspend backup and restore: the directory name, the ".tx" suffix, the
 * two legacy transaction-data XML files and the element names that mark each entry in them.
 */
package com.velnonex.ibis.server.backup.process.suspend;

public class SuspendFileConstants
{
    public static final String SUSPEND_DIR_NAME = "suspend";
    public static final String DOT_TX = ".tx";
    public static final String SUSPEND_TRANSACTIONDATA_FILE = "is_suspend.xml";
    public static final String SUSPEND_WAIT_TRANSACTIONDATA_FILE = "is_suspend_wait.xml";
    public static final String SUSPEND_TRANSACTION_DELIMITER_MARKER = "run";
    public static final String SUSPEND_WAIT_TRANSACTION_DELIMITER_MARKER = "wait";
    public static final String SUSPEND_TRANSACTION_RUN_PROCESS_DELIMITER_MARKER = "RUNNING_PROCESS";

    /**
     * Private, so the class is used only for its constants.
     */
    private SuspendFileConstants()
    {
    }

}
