/*
 * Provides cluster-wide named locks by stacking a JGroups CENTRAL_LOCK protocol on a fork channel
 * of the Infinispan cache's own JGroups transport, so locking uses the existing cluster
 * membership. The constructor builds and connects the fork channel once. After that, getLock,
 * printLocks and unlockAll delegate to the JGroups lock service created on that channel.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.LockService;

import java.util.concurrent.locks.Lock;

import org.infinispan.Cache;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.jgroups.fork.ForkChannel;
import org.jgroups.protocols.CENTRAL_LOCK;
import org.jgroups.protocols.RSVP;
import org.jgroups.stack.Protocol;
import org.jgroups.stack.ProtocolStack;

/**
 * Implementation of LockService using JGroups' lock services.
 */
public class ISPNLockServiceImpl implements LockService {
	
	private static final String FORK_CHANNEL_NAME = "LockSvc";

    private final org.jgroups.blocks.locking.LockService lockService;
	
	public ISPNLockServiceImpl(ISPNCache cache) throws RuntimeException {
		super();
		// Any failure during channel setup is wrapped so callers see only a RuntimeException, and
		// no instance is left without a lock service.
		try {
            lockService = initLockService(cache);
        } catch(Exception e) {
		    throw new RuntimeException("init of ISPNLockServiceImpl failed", e);
        }
	}

    private org.jgroups.blocks.locking.LockService initLockService(ISPNCache cache) throws Exception {
	    Cache ispnCache = cache.getISPNCache();
        // The cast requires the cache's transport to be JGroups-based; any other transport causes
        // a ClassCastException, which surfaces as the wrapped init failure.
        JGroupsTransport jgroupsTransport = (JGroupsTransport)ispnCache.getAdvancedCache().getRpcManager()
                .getTransport();

        ForkChannel forkChannel = new ForkChannel(jgroupsTransport.getChannel(),
                "LockSvcStack", FORK_CHANNEL_NAME, true, ProtocolStack.Position.BELOW, RSVP.class,
                new Protocol[]{ new CENTRAL_LOCK() });
        org.jgroups.blocks.locking.LockService lockService = new org.jgroups.blocks.locking.LockService(forkChannel);

        forkChannel.connect("ignored");

        return lockService;
	}

    @Override
    public Lock getLock(String lockKey) {
        return lockService.getLock(lockKey);
    }

    @Override
    public String printLocks() {
        return lockService.printLocks();
    }

    /**
     * Releases all locks of the underlying lock service.
     */
    public void unlockAll() {
        lockService.unlockAll();
    }
	
}
