package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;

/**
 * Root facade. Each getter returns one specialised facade. initialize, clear and destroy act on
 * the facades together. deleteData removes what belongs to one user.
 */
public interface DataFacade {

   /**
    * initializes the given data facades with its implementation of the specified initialization process, e.g. data sources, parameter
    * @throws VelnonexException
    * @throws IOException
    */
   void initialize() throws VelnonexException, IOException;

   /**
    * deletes the data facades.
    */
   void destroy();

   /**
    * clears the given data facades.
    */
   void clear();

   /**
    * deletes the data associated with the given IBIS user
    * @param deletedUser user to be deleted
    * @param userStore log data access
    * @throws VelnonexException
    */
   void deleteData(IBISUserEntity deletedUser, IBISLogsDAO userStore) throws VelnonexException;

   ExecutionDataFacade getExecutionDataFacade();
   
   ConfigurationDataFacade getConfigurationDataFacade();

   ModelDataFacade getModelDataFacade();

   JobDataFacade getJobDataFacade();

   UserDataFacade getUserDataFacade();

   UserTagsFacade getUserTagsFacade();

   TaskAccess getTaskAccess();

   EDIDataFacade getEDIDataFacade();

   MonitoringQueriesFacade getMonitoringQueriesFacade();

   MonitoringDataFacade getMonitoringFacade();

   EventDataFacade getEventDataFacade();

   MultipartTransferManager getMultipartTransferManager();

   ConnectionDataFacade getConnectionDataFacade();

   BlockedProcessIdsDataFacade getBlockedProcessIdsDataFacade();
}
