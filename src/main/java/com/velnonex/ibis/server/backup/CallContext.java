/*
 * Mutable holder passed with backup and restore calls; all fields start unset, with the strings
 * and operationId null and offlineMode false until set.
 */
package com.velnonex.ibis.server.backup;

import java.util.UUID;

/**
 * Who runs a backup or restore call and how: the user, the process that started it, the
 * operation's id and whether the server is offline.
 */
public class CallContext {

    private String userName;

    private String processId;

    /**
     * UUID that identifies the operation; nothing in this class creates one, so the caller must
     * set it.
     */
    private UUID operationId;

    /**
     * Defaults to false, which means the server counts as online when this is never set.
     */
    private boolean offlineMode;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public UUID getOperationId() {
        return operationId;
    }

    public void setOperationId(UUID operationId) {
        this.operationId = operationId;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }
}
