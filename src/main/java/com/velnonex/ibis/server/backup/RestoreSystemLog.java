/*
 * Decorates a SystemLog: insert passes the same entry object through every Modifier, in list
 * order, before the wrapped log stores it.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;

import java.util.List;

public class RestoreSystemLog implements SystemLog{

    private final SystemLog originalSystemLog;
    private final List<Modifier> modifiers;
    
    public RestoreSystemLog(SystemLog originalSystemLog, List<Modifier> modifiers){
        this.originalSystemLog = originalSystemLog;
        this.modifiers = modifiers;
    }
    
    @Override
    public void insert(SystemLogEntry systemLogEntry) {
        // Later modifiers see whatever earlier ones did to the entry; with no modifiers it is
        // stored as given.
        for(Modifier modifier : this.modifiers){
            modifier.modify(systemLogEntry);
        }
        this.originalSystemLog.insert(systemLogEntry);
    }

}
