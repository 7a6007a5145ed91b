/*
 * Names the log directory and the log-related files that restore code refers to; the private
 * constructor keeps the class from being instantiated.
 */
package com.velnonex.ibis.server.backup.log;

public class LogFileConstants {

  /** log directory name */
  protected static final String LOG_DIR_NAME = "log"; //$NON-NLS-1$

  protected static final String IS_TRANSACTION_WAIT_XML = "is_transaction_wait.xml"; //$NON-NLS-1$
  protected static final String SYSTEM_LOG = "system.log"; //$NON-NLS-1$
  protected static final String WORKFLOW_LOG = "workflow.log"; //$NON-NLS-1$

  private LogFileConstants() {
    super();
  }
}
