/*
 * Holds the three health values that HealthData fills and HealthRestlet serialises. JAXB reads the
 * fields directly under the root element healthData, and the restlet's Jackson mapper is also set
 * to read the private fields.
 */
package com.velnonex.ibis.server.rest.health;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "healthData")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthDataPOJO
{
   private String status;
   /**
    * 1 means maintenance mode is on and 0 means off; it is kept as an int so it appears as a
    * number in the output.
    */
   private int maintenancemode;
   private String timestamp;

   public String getStatus()
   {
      return status;
   }

   public void setStatus(String status)
   {
      this.status = status;
   }

   public int getMaintenancemode()
   {
      return maintenancemode;
   }

   public void setMaintenancemode(int maintenancemode)
   {
      this.maintenancemode = maintenancemode;
   }

   public String getTimestamp()
   {
      return timestamp;
   }

   public void setTimestamp(String timestamp)
   {
      this.timestamp = timestamp;
   }

}
