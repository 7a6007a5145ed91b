/*
 * Chooses the director for a blocker config and mode. Because its check comes first, a
 * NoneBlockingConfig always gets NoneBlockingDirector, even offline. Otherwise offline mode gets
 * the logging-only director and online mode the cluster-wide one.
 */
package com.velnonex.ibis.server.scheduler;

import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.noneblocking.NoneBlockingConfig;

public class ProcessBlockerDirectorFactory
{
    public static ProcessBlockerDirector createDirector(boolean offlineMode, ProcessBlockerConfig blockerConfig)
    {
        if (blockerConfig instanceof NoneBlockingConfig)
        {
            return new NoneBlockingDirector();
        }

        if (offlineMode)
        {
            return new OfflineModeProcessBlockerDirector();
        }
        else
        {
            return new DistributedProcessBlockerDirector(blockerConfig);
        }
    }
}
