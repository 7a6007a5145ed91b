/*
 * Keeps one process-wide registry of office sessions keyed by connection string. All methods
 * synchronize on the single instance, so starting, ending and closing sessions never overlap.
 */
package com.velnonex.ibis.plugins.openoffice.api;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.Map;

public class OOSessionFactory {

	private static final IBISTracer Tracer = IBISTracer.getTracer(OOSessionFactory.class);
	
	private static final OOSessionFactory INSTANCE = new OOSessionFactory();
	
	private Map<String, OOSession> sessions;
	
	private OOSessionFactory() {
		sessions = new HashMap<String, OOSession>(1);
	}
	
	public static OOSessionFactory getInstance() {
		return INSTANCE;
	}
	
	public synchronized OOSession startSession(String host, int port) throws Exception {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("startSession " + host + " " + port);
		}
		// For host localhost and port 2002 this gives
		// socket,host=localhost,port=2002,tcpNoDelay=1.
		String connectionString = "socket,host=" + host + ",port=" + port + ",tcpNoDelay=1";
		OOSession sess = new OOSession(connectionString);
		sess.connect();
		
		// Registered only after connect succeeds; a later session with the same string replaces
		// this entry.
		sessions.put(connectionString, sess);
		return sess;
	}

	public synchronized void endSession(OOSession session) {
		Tracer.debug("endSession");
		if(session!=null) {
			session.close();
			sessions.remove(session.getConnectionString());
		}
	}
	
	public synchronized void closeSessions() {
		for(OOSession session: sessions.values()) {
			// Sessions are closed here but stay in the map.
			session.close();
		}
	}
	
}
