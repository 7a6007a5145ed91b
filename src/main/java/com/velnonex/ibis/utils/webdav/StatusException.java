/*
 * Carries an HTTP status and an optional message through servlet code as an exception, then writes
 * them as an error response that closes the connection.
 */
package com.velnonex.ibis.utils.webdav;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class StatusException extends ServletException {

    private final static IBISTracer Tracer = IBISTracer.getTracer(StatusException.class);
    
    private int status;
    private String message;
    public StatusException(int status) {
        this.status = status;
    }
    public StatusException(int status, String message) {
        this(status);
        this.message = message;
    }

    public void writeResponse(HttpServletResponse res) throws IOException {
        // These headers are set before sendError, because sendError commits the response.
        res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
        //close the connection after delivering the response
        res.setHeader("Connection", "close");                
        // Without a message, the container's default error text for the status is sent.
        if ( StringUtil.isNotSet(message)) {            
            res.sendError(status);
        }
        else {
            res.sendError(status, message);
        }
        if ( Tracer.isDebugEnabled() ) Tracer.debug("Response written status "+status);
    }
}
