/*
 * Sends a CacheCallable to one chosen cluster member and waits for that member's result, using a
 * JGroups fork channel that shares the channel Infinispan's transport already uses. init must run
 * before executeDirectly, because init creates the fork channel, fetches the cache's
 * StreamingMarshaller and builds the dispatcher that executeDirectly relies on. On the sending
 * side, the callable is marshalled to bytes and sent as a BytesMessage. On the receiving side, the
 * request handler unmarshals those bytes with the same marshaller, calls the callable with the
 * local CacheManager and returns the value as the reply. Failures are logged and rethrown from the
 * handler.
 */
package com.velnonex.ibis.server.cache.ispn.distexec;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedTask;
import com.velnonex.ibis.server.cache.ispn.ISPNCache;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.infinispan.Cache;
import org.infinispan.commons.io.ByteBuffer;
import org.infinispan.commons.marshall.StreamingMarshaller;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.jgroups.BytesMessage;
import org.jgroups.Message;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.fork.ForkChannel;
import org.jgroups.protocols.RSVP;
import org.jgroups.stack.Protocol;
import org.jgroups.stack.ProtocolStack;

/**
 * Infinispan-specific mechanism that allows to invoke a
 * {@link CacheCallable} directly on a member of the cluster.
 * The callable is marshalled into a byte message that is sent over a
 * JGroups fork channel; the receiving node invokes it and returns the result.
 */
public class ForkChannelExecutorService
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(ForkChannelExecutorService.class);

    /**
     * Used for both the fork stack id (name plus "Stack") and the fork channel id, so every node
     * must use the same name for messages to reach the peer's handler.
     */
    private final String forkChannelName;

    private final ISPNCache cache;

    /**
     * Stays null until init runs, so executeDirectly before init fails.
     */
    private MessageDispatcher messageDispatcher;

    /**
     * Uses the cache's own marshaller on both sender and receiver, so the bytes written by
     * objectToBuffer can be read back by objectFromByteBuffer.
     */
    private StreamingMarshaller streamingMarshaller;

    public ForkChannelExecutorService(String forkChannelName, ISPNCache cache)
    {
        this.forkChannelName = forkChannelName;
        this.cache = cache;
    }

    public void init() throws Exception
    {
        CacheManager cm = this.cache.getCacheManager();
        Cache ispnCache = this.cache.getISPNCache();
        // The cast assumes a JGroups transport, which holds only for a clustered cache; the caller
        // invokes init only in that case.
        org.infinispan.remoting.transport.jgroups.JGroupsTransport jgroupsTransport = (org.infinispan.remoting.transport.jgroups.JGroupsTransport) ispnCache.getAdvancedCache().getRpcManager().getTransport();
        // true creates the fork stack if it is absent, and BELOW places the fork protocol just
        // under RSVP in the main stack; the fork stack itself adds no protocols.
        ForkChannel forkChannel = new ForkChannel(
            jgroupsTransport.getChannel(), forkChannelName + "Stack", forkChannelName,
            true, ProtocolStack.Position.BELOW, RSVP.class, new Protocol[0]
        );

        this.streamingMarshaller = ispnCache.getAdvancedCache().getComponentRegistry().getComponent(StreamingMarshaller.class);

        RequestHandler reqHandler = new RequestHandler()
        {
            public Object handle(Message req) throws Exception
            {
                // Extract the command to be executed
                CacheCallable cacheCallable;
                try
                {
                    // Reads only this message's slice of the backing array, using its offset and
                    // length, because the array can be larger than the payload.
                    cacheCallable = (CacheCallable) streamingMarshaller.objectFromByteBuffer(req.getArray(), req.getOffset(), req.getLength());
                }
                catch (Exception e)
                {
                    Tracer.error("error unmarshalling CacheCallable", e);
                    // Rethrows after logging, so no result is returned for a payload that cannot
                    // be read.
                    throw e;
                }
                try
                {
                    return cacheCallable.call(cm);
                }
                catch (Exception ex)
                {
                    // Avoid logging an error for failed ImportData operations.
                    if ( !(ex instanceof VelnonexException) ||
                        !"ImportData".equals(((VelnonexException) ex).getErrorKey()))
                    {
                        Tracer.error(
                            "error invoking Callable " + cacheCallable + " on cache " +
                            ForkChannelExecutorService.this.cache, ex);
                    }
                    // Rethrows in every case; the ImportData check only suppresses the log entry.
                    throw ex;
                }
            }
        };
        // The dispatcher, and with it the handler, is installed before connect, so no request can
        // arrive while no handler exists.
        this.messageDispatcher = new MessageDispatcher(forkChannel, reqHandler);
        // A fork channel joins the cluster of the main channel, so the cluster name passed here is
        // not used.
        forkChannel.connect("ignored");
    }

    public <T> T executeDirectly(JGroupsAddress target, DistributedTask<T> task)
        throws Exception
    {
        // GET_ALL on a message with a single destination waits for that one reply, up to the
        // task's timeout.
        RequestOptions opts = new RequestOptions(
            ResponseMode.GET_ALL, task.getTimeout());

        // DONT_BUNDLE sends at once without batching, OOB lets the request be delivered without
        // waiting behind regular messages, and NO_TOTAL_ORDER skips total-order delivery.
        opts.setFlags(new Message.Flag[] { Message.Flag.DONT_BUNDLE, Message.Flag.OOB, Message.Flag.NO_TOTAL_ORDER });

        // Only the callable is marshalled; the task's timeout is applied locally through the
        // request options.
        org.infinispan.commons.io.ByteBuffer byteBuffer = streamingMarshaller.objectToBuffer(task.getCallable());
        Message message = new BytesMessage(target.getJGroupsAddress(), byteBuffer.getBuf(), byteBuffer.getOffset(), byteBuffer.getLength());

        // Unchecked cast of whatever value the remote handler returned.
        return (T) this.messageDispatcher.sendMessage(message, opts);
    }
}
