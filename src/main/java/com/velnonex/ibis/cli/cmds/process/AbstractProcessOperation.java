/*
 * Base for CLI operations: subclasses check their arguments in validate and do the work in
 * execute, and callers invoke them in that order. getRuntimeDataClient builds a SOAP client bound
 * to the session and its user.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.client.RuntimeDataSoapClient;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AbstractProcessOperation {

    protected RuntimeDataSoapClient getRuntimeDataClient(Session session) {
        String userName = session.getUser();
        return new RuntimeDataSoapClient(session, userName);
    }

    public abstract void validate() throws WrongUsageException,
            VelnonexException;

    public abstract CommandResult execute(Session session);
}
