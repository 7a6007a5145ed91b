/*
 * Keeps a process-wide pool of secure-conversation sessions keyed by string, each pairing a SOAP
 * dispatcher with a security subject and a last-use time. A lazily created single instance
 * registers a recurring cleanup task on the controller's cron job when it is constructed. That
 * task evicts sessions idle longer than two hours. Reads go through Hashtable's own locking, while
 * writes and the sweep lock on the class object. Lookups refresh a session's timestamp, and
 * additions stop at 128 sessions.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;

public class SecureConversationSessionPool
{
    private static final IBISTracer Tracer = 
        IBISTracer.getTracer(SecureConversationSessionPool.class.getName() + "(WSX)");

    /**
     * 1000 * 60 * 120 = 7,200,000 ms.
     */
    private static final long sessionTimeoutMilliseconds = 1000 * 60 * 120; // 120 min

    public static class SecureConversationSession
    {
        public Dispatch<SOAPMessage> dispatcher;
        public Subject subject;
        public long lastUsageTimestamp;

        SecureConversationSession(Dispatch<SOAPMessage> dispatch, Subject subject)
        {
            this.dispatcher = dispatch;
            this.subject = subject;
            // A new session counts as just used, so it gets the full timeout before it can be
            // evicted.
            lastUsageTimestamp = System.currentTimeMillis();
        }
    }

    private final Map<String, SecureConversationSession> secureSessions =
        new Hashtable<String, SecureConversationSession>();

    private static SecureConversationSessionPool instance;

    SecureConversationSessionPool()
    {
        TimerTask removeExceededSessions = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (SecureConversationSessionPool.class)
                    {
                        // The sweep iterates over a copy of the keys so that it can remove entries
                        // from the live map without a ConcurrentModificationException.
                        Vector<String> keys = new Vector<String>(secureSessions.keySet());
                        Iterator<String> it = keys.iterator();
                        while (it.hasNext())
                        {
                            final String key = it.next();
                            // For example, a session last used at time T is removed by the first
                            // sweep that runs after T + 7,200,000 ms, so it can live up to one
                            // sweep interval longer.
                            if (secureSessions.get(key).lastUsageTimestamp < System.currentTimeMillis() -
                                        sessionTimeoutMilliseconds)
                            {
                                secureSessions.remove(key);
                            }
                        }
                    }
                }
                catch (OutOfMemoryError ex)
                {
                    // On OutOfMemoryError, the task requests a collection and logs, and the timer
                    // keeps running because nothing is rethrown.
                    Runtime.getRuntime().gc();
                    Tracer.error("OutOfMemoryError:", ex);
                }
                catch (Throwable t)
                {
                    Tracer.warn(t);
                }

            }
        };
        // The first sweep runs 60 s after construction and then every 60 s.
        IBISController.getInstance().getCronJobInstance().schedule(removeExceededSessions, 60*1000, 60*1000);
    }
    
    public static SecureConversationSessionPool getInstance()
    {
        if (instance == null) {
            instance = new SecureConversationSessionPool();
        }
        return instance;
    }

    public void resetPool()
    {
        synchronized (SecureConversationSessionPool.class)
        {
            this.secureSessions.clear();
        }
        Tracer.debug("resetPool() - DONE.");
    }

    public int getHoldSize() {
        return secureSessions.size();
    }

    public SecureConversationSession getSession(String key)
    {
        SecureConversationSession session = secureSessions.get(key);

        if (null != session)
        {
            // Any lookup keeps the session alive by resetting its idle clock.
            session.lastUsageTimestamp=System.currentTimeMillis();
            Tracer.debug("got SecureConversationSession - count of sessions:" + secureSessions.size());
            return session;
        }
        return null;
    }

    public void addSession(String key, Dispatch<SOAPMessage> dispatcher, Subject subject) {

        //set max sessions
        long maxSessionHoldSize=128;

        // The size is checked before taking the lock. When 128 sessions are held, the new one is
        // dropped with only a warning, even if its key already exists.
        if (secureSessions.size()<maxSessionHoldSize) {
            synchronized (SecureConversationSessionPool.class)
            {
                this.secureSessions.put(key, new SecureConversationSession(dispatcher, subject));
            }

            Tracer.debug("added new SecureConversation session - count of sessions:" + secureSessions.size());
        } else {
            Tracer.warn("cannot add new SecureConversation session - count of sessions:" + secureSessions.size() + " maxSessionHoldSize:"+maxSessionHoldSize);
        }
    }

    public void removeSession(String key)
    {
        synchronized (SecureConversationSessionPool.class)
        {
            secureSessions.remove(key);
        }
        Tracer.debug("SecureConversation session removed. Count of sessions:" + secureSessions.size());
    }
}
