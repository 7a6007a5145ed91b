/*
 * Decorates a QueueLog so that each inserted entry is handed to every Modifier in list order and
 * then stored in the wrapped log.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLog;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;

import java.util.List;

public class RestoreQueueLog implements QueueLog {
    private final List<Modifier> modifiers;
    private final QueueLog originalQueueLog;
    
    public RestoreQueueLog(QueueLog originalQueueLog, List<Modifier> modifiers){
        this.originalQueueLog = originalQueueLog;
        this.modifiers = modifiers;
    }
    
    @Override
    public void insert(QueueLogEntry queueLogEntry) {
        // With an empty list the entry is inserted untouched; an exception from a modifier ends
        // the call before the insert.
        for(Modifier modifier : this.modifiers){
            modifier.modify(queueLogEntry);
        }
        this.originalQueueLog.insert(queueLogEntry);
    }
}
