/*
 * Builds a health snapshot for the REST health endpoint. createDataContainer makes an empty
 * HealthDataPOJO, and fetchAndPopulateData fills it in a fixed order: first a timestamp, then a
 * status from the active-node coordinator, then the maintenance flag from the controller
 * singleton. The timestamp and status steps write only into fields that are still unset, while the
 * maintenance flag is always overwritten. No state is kept between calls, so each call reads the
 * server afresh.
 */
package com.velnonex.ibis.server.rest.health;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Date;

/**
 * Class to read details of the system's health
 */
public class HealthData
{
   private static final String OK = "OK";
   private static final String ERROR = "ERROR";

   /**
    * To be used for updating the DO With Server details. All values for the healthDataPOJO will be read from the server
    * 
    * @return
    */
   public HealthDataPOJO createDataContainer()
   {
      // A new container is built on every call, so no value from an earlier request carries over
      // into this snapshot.
      final HealthDataPOJO healthDataPojo = new HealthDataPOJO();
      fetchAndPopulateData(healthDataPojo);
      return healthDataPojo;
   }

   /**
    * Data is read from the server
    * 
    * @param healthDataPojo
    */
   private void fetchAndPopulateData(HealthDataPOJO healthDataPojo)
   {
      // The controller is fetched once here and passed down, while the status step looks up its
      // own registry singleton.
      final IBISController ibisController = IBISController.getInstance();

      updateSystemTimeStamp(healthDataPojo);

      updateProcessEngineStatus(healthDataPojo);

      updateMaintenanceMode(healthDataPojo, ibisController);
   }

   /**
    * 1 for maintenance mode on, 0 for maintenance mode off
    * 
    * @param healthDataPojo
    * @param ibisController
    */
   private void updateMaintenanceMode(HealthDataPOJO healthDataPojo, IBISController ibisController)
   {
      boolean maintenanceMode = ibisController.isMaintenanceMode();
      healthDataPojo.setMaintenancemode(maintenanceMode ? 1 : 0);
   }

   /**
    * Check if the Process Engine Is running or not. Update Status accordingly
    * 
    * @param healthDataPojo
    */
   private void updateProcessEngineStatus(HealthDataPOJO healthDataPojo)
   {
      if (StringUtil.isNotSet(healthDataPojo.getStatus())) {
         // Status is "OK" only when this node is the active node coordinator; any other node
         // reports "ERROR" even if it is otherwise running.
         boolean isActiveNodeCoordinator = ServerComponentRegistry.getInstance()
               .getActiveNodeCoordinatorProvider()
               .isActiveNodeCoordinator();
         healthDataPojo.setStatus(isActiveNodeCoordinator ? OK : ERROR);
      }
   }

   /**
    * Date and time when the request was scheduled at the server side
    * 
    * @param healthDataPojo
    */
   private void updateSystemTimeStamp(HealthDataPOJO healthDataPojo)
   {
      if (StringUtil.isNotSet(healthDataPojo.getTimestamp())) {
         // The time is stored as Date.toString text in the JVM default time zone rather than as
         // epoch milliseconds.
         final Date timeStamp = new Date(System.currentTimeMillis());
         healthDataPojo.setTimestamp(timeStamp.toString());
      }

   }

}
