/*
 * Adapts JSch logging to IBISTracer: every level is reported enabled, and each message is traced
 * at debug level with JSch's level name as prefix plus a label derived from the message text.
 */
package com.velnonex.ibis.plugins.ftp;

import com.velnonex.ibis.utils.IBISTracer;
import com.jcraft.jsch.Logger;

import java.util.HashMap;

public class JschSFTPLogger implements Logger {

    private static final IBISTracer Tracer = IBISTracer.getTracer(JschSFTPLogger.class);

    // Mapping from JSch levels to our own levels
    static HashMap levels = new HashMap();
    static {
        // An unknown level has no entry, and concatenating the resulting null prints "null".
        levels.put(new Integer(DEBUG), "DEBUG: ");
        levels.put(new Integer(INFO), "INFO: ");
        levels.put(new Integer(WARN), "WARN: ");
        levels.put(new Integer(ERROR), "ERROR: ");
    }

    public boolean isEnabled(int level) {
        // every level is enabled, all messages are traced as debug
        return true;
    }

    public void log(int level, String message) {
    	// Branches are tested in order and only the first match applies; e.g. "kex: algorithm" at
    	// INFO becomes "INFO: KeyExchange: algorithm", and unmatched text gets the "Session: "
    	// label.
    	if(message.contains("kex: ")) {
    		message = message.replace("kex: ", "KeyExchange: ");
        	Tracer.debug(levels.get(new Integer(level)) + message);
        }else if(message.contains("PKCS8: ")) {
        	message = message.replace("PKCS8: ", "KeyPairPKCS8: ");
        	Tracer.debug(levels.get(new Integer(level)) + message);
        }else if(message.contains("ChannelForwardedTCPIP: ")) {
        	Tracer.debug(levels.get(new Integer(level)) + message);
        }else if(message.contains("SSH_MSG_SERVICE_REQUEST sent") || message.contains("SSH_MSG_SERVICE_ACCEPT received")) {
        	message = "UserAuthNone: "+ message;
        	Tracer.debug(levels.get(new Integer(level)) + message);
        }else {
        	message = "Session: "+ message;
        	Tracer.debug(levels.get(new Integer(level)) + message);
        }
    }

}
