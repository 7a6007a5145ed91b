/*
 * Lists legacy plugins by display name. For these plugins the view wizard in
 * ShowTechnicalModuleSettingsAction is not shown as a frame. At class initialisation a static
 * block copies every constant's name into a list. isPluginSupported is true for any name not in
 * that list, matched exactly and case-sensitively.
 */
package com.velnonex.ibis.configuration.module.actions;

import java.util.ArrayList;
import java.util.List;

public enum UnsupportedPlugin
{
   AS1_CONNECTOR( "AS1 Connector" ),
   ITA_CONNECTOR( "ITA Connector" ),
   SOLUTION_CENTER_CONNECTOR( "Solution Center Connector" ),
   SOLUTION_CENTER_LOGGER( "Solution Center Logger" ),
   X_400_CONNECTOR( "X.400 Connector" ),
   BUSINESS_OBJECT_CONNECTOR( "Business Object Connector" ),
   MBI_CONNECTOR( "MBI Connector" ),
   RESOURCE_PLANNER( "Resource Planner" ),
   SEMANTIC_REASONER( "Semantic Reasoner" ),
   OVSD_CONNECTOR( "OVSD Connector" ),
   TOP_CALL_CONNECTOR( "Topcall Connector" ),
   JAVASCRIPT( "JavaScript" ),
   BME_CAT_MAPPING( "BMEcat Mapping" ),
   TASK_LIST( "Tasklist" ),
   EXCHANGE_CONNECTOR( "Exchange Connector" ),
   JAAS_CONNECTOR( "Jaas Connector" ),
   OFTP_CONNECTOR( "OFTP Connector" ),
   MSMQ_CONNECTOR( "MSMQ Connector" ),
   MONGODB_CONNECTOR( "MongoDB connector" ),
   SECRYPT_CONNECTOR( "Secrypt Connector" ),
   OFTP2_CONNECTOR( "OFTP2 Connector" );

   /**
    * Filled once from values() in the static block below and only read afterwards.
    */
   private static List<String> unsupportedLegacyPlugins = new ArrayList<String>();

   static
   {
      for( UnsupportedPlugin aPlugin : values() )
      {
         unsupportedLegacyPlugins.add( aPlugin.getPlugin() );
      }
   }

   private String plugin;

   private UnsupportedPlugin( String aPlugin )
   {
      plugin = aPlugin;
   }

   public String getPlugin()
   {
      return plugin;
   }

   /**
    * A null name is not in the list, so it counts as supported; "mongodb connector" also counts as
    * supported because the stored name differs in case.
    */
   public static boolean isPluginSupported( String aPlugin )
   {
      return !unsupportedLegacyPlugins.contains( aPlugin );
   }
}
