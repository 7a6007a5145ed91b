package com.velnonex.ibis.server.scheduler.processblocker.userentityblocker;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.scheduler.processblocker.AbstractProcessBlocker;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * this is the user entity process blocker
 * 
 */
public class UserEntityProcessBlocker extends AbstractProcessBlocker {

    private final UserEntityProcessBlockerConfig config;
    private static final IBISTracer Tracer = IBISTracer.getTracer(UserEntityProcessBlocker.class);

    private final Date createdDate;

    /**
     * Creates the user entity process blocker according to the config
     * 
     * @param config
     *            the config, representing the filters
     */
    public UserEntityProcessBlocker(UserEntityProcessBlockerConfig config) {
        super(config);
        this.config = config;
        // Stamped when this instance is built and not stored in the config, so a blocker rebuilt
        // from the same config gets a new date.
        createdDate = new Date();
    }

    /**
     * does the user equal any of the filters? (filter name is email in prop
     * handler)
     * 
     * @param user
     *            the email of the user
     * @return {@code true} if user is blocked
     */
    private boolean isUserInBackupSet(String user) {
        // Exact, case-sensitive match against the set. A null user matches only if the set holds
        // null.
        return config.backupBlockedUsers.contains(user);
    }


    /**
     * Is the handed in process id equal to the excepted process id of the
     * config?
     * 
     * @param pid
     *            process id to check
     * @return true if pid belongs to backup
     */
    private boolean isBackupProcess(String pid) {
        // A null process ID is compared as "0", so an except ID of "0" exempts data that has no
        // process ID.
        String unifiedPid = unifyUnsetProcessId(pid);
        return StringUtils.equals(unifiedPid, config.exceptProcessId);
    }

    /**
     * process id is 0 when it is not set. For comparison we need to map null
     * values to 0.
     * 
     * @param pid
     *            the process id to unify
     * @return the unified pid (number string)
     */
    private String unifyUnsetProcessId(String pid) {
        if (pid == null) {
            return "0";
        } else {
            return pid;
        }
    }

    @Override
    public boolean matchesFilter(RetryTask retryTask) {
        // Retries and timeouts are checked by user alone; the excepted process ID does not apply
        // to them.
        return isUserInBackupSet(retryTask.getUser());
    }

    @Override
    public boolean matchesFilter(ProcessingData processingData) {
        // Blocks only data of a listed user that is neither the excepted process nor run in the
        // same thread.
        return isUserInBackupSet(processingData.getEmail()) && !isBackupProcess(processingData.getProcessId())
                && !processingData.isRunInTheSameThread();
    }

    @Override
    public boolean matchesFilter(TimeoutTask timeoutTask) {
        return isUserInBackupSet(timeoutTask.getWorkflowData().getEmail());
    }

    @Override
    public UUID getOperationId() {
        return config.getOperationId();
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }


    @Override
    public String toString() {
        return "[UserEntityProcessBlocker opID=" + operationID + "]";
    }


}
