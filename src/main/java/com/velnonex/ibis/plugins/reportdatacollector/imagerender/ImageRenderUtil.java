/*
 * Prepares this JVM for off-screen rendering and fills the server workflow store.
 * initRenderEngines checks that a graphics environment exists and reads the plugin list as XML to
 * preload plugin images. It also sets the tree icons in Swing's global UIManager defaults. It
 * returns false, with no icons set, when graphics or plugin loading fails.
 * initServerWorkflowsDataStore takes up to three workflow sets from a table and passes them to the
 * ServerWorkflows singleton.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.UIManager;

/**
 * Initialization of the plugin engine GUI
 */
public class ImageRenderUtil
{
   static final IBISTracer Tracer = IBISTracer.getTracer(ImageRenderUtil.class);

   public static boolean initRenderEngines()
   {
      Tracer.log("initRenderEngines");
      // An Error here means AWT graphics cannot be set up, so the method stops before any Swing
      // component is created and reports false.
      try
      {
         GraphicsEnvironment.getLocalGraphicsEnvironment();
      } catch (Error er)
      {
         Tracer.log("can't init GraphicEnvironment");
         return false;
      }
      // instantiated only for its initialization side effects
      new WorkflowPanel();

      // plugins map used for preloading the plugin images
      Map<String, PluginData> pluginsMap;

      try
      {
         // Any failure in fetching, encoding or parsing the plugin XML is logged and returns
         // false, so the preload below never runs with an unassigned map.
         String pluginXMLString = getPluginEngine().getPluginsAsXMLString(true);
         ByteArrayInputStream xmlPluginStream = new ByteArrayInputStream(pluginXMLString.getBytes(ServerConfiguration
               .getServerEncoding()));
         pluginsMap = IBISPluginEngine.readPluginsXMLInputStream(xmlPluginStream);

      } catch (Exception ex)
      {
         Tracer.log(ex);
         return false;
      }

      ImageServer imageServer = ImageServer.getInstance();
      // load the images of the plugins
      imageServer.preloadPluginImages(pluginsMap.values());
      // UIManager.put changes JVM-wide Swing defaults, so only trees whose UI is installed after
      // this call pick up these icons.
      UIManager.put("Tree.expandedIcon", imageServer.getImageIcon(
            "16x16/colored/context-menu_folder_expanded_16.png"));
      UIManager.put("Tree.collapsedIcon", imageServer.getImageIcon(
            "16x16/colored/context-menu_folder_collapsed_16.png"));
      UIManager.put("Tree.closedIcon", imageServer.getImageIcon(
            "16x16/colored/folder_neutral_closed_16.png"));
      UIManager.put("Tree.openIcon", imageServer.getImageIcon("16x16/colored/folder_neutral_open_16.png"));
      return true;
   }

   public static void initServerWorkflowsDataStore(Hashtable<String, I_Workflows> iWorkflows)
   {
      I_Workflows user1workflows = null , user2workflows = null, user3workflows = null;

      // Hashtable key order is not insertion order, so which set lands in which slot does not
      // follow the keys. Entries past the third are ignored, and with two entries the third
      // argument stays null.
      for (String s: iWorkflows.keySet())
      {
         // Hashtable rejects null values, so each of the first three keys fills exactly one slot.
         if(user1workflows == null)
         {
            user1workflows = iWorkflows.get(s);
         } else
         if(user2workflows == null)
         {
            user2workflows = iWorkflows.get(s);
         } else
         if(user3workflows == null)
         {
            user3workflows = iWorkflows.get(s);
         }
      }

      ServerWorkflows.getInstance().initServerWorkflows(user1workflows, user2workflows, user3workflows);
   }


   /**
    * @return the plugin engine of the server
    */
   private static IBISPluginEngine getPluginEngine()
   {
      return ServerComponentRegistry.getInstance().getPluginEngine();
   }
}
