/*
 * Holds the data facade and the log DAO that subclasses use, leaving the actual user-data deletion
 * to the DeleteUserData implementations.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;

public abstract class AbstractDeleteUserData implements DeleteUserData {

    protected final DataFacade dataFacade;
    protected final IBISLogsDAO logsDAO;


    public AbstractDeleteUserData(DataFacade dataFacade, IBISLogsDAO logsDAO) {
        super();
        this.dataFacade = dataFacade;
        this.logsDAO = logsDAO;
    }
}
