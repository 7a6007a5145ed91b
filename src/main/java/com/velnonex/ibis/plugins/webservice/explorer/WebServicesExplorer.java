/*
 * A wizard for browsing the web services of a URL or WSDL file, opening with a connection settings
 * panel. Each start through userInteraction first flags two reset properties in the wizard model
 * and then shows the wizard. Once the wizard is finished, load takes the generated XML from the
 * model property "SOAP" and wraps it in a data container with its MIME type, location and name. It
 * also writes a recovery copy to a temp file through the shared helper, whose recovery file also
 * serves as the location URI. Whether the wizard may be used depends on the current user's plugin
 * licence.
 */
package com.velnonex.ibis.plugins.webservice.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoaderHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.StringReader;
import java.net.URI;

import javax.swing.Icon;

/**
 * The WebServicesExplorer wizard is for browsing all available Web Services for a given URL /WSDL File.
 */
public class WebServicesExplorer extends DefaultWizard implements XmlPanelLoader
{
   private final static IBISTracer Tracer = IBISTracer
         .getTracer(WebServicesExplorer.class);

   /**
    * These are public model property keys that prepareModel sets to true before the wizard is
    * shown.
    */
   public static final String RESET_CONNECTION_SETTINGS = "RESET_CONNECTION_SETTINGS";
   public static final String RESET_SELECTION = "RESET_SELECTION";
   /**
    * Shared by load, which writes the recovery file, and getLocationURI, which returns that file.
    */
   private final XmlPanelLoaderHelper _recoverHelper = new XmlPanelLoaderHelper();

   public WebServicesExplorer()
   {
      super(WizardMode.NEW);
      addPanel("ConnectionSettingsPanel", new ExplorerConnectionSettingsPanel());
   }

   @Override
   public String getMenuEntry()
   {
      if(Tracer.isDebugEnabled())
         Tracer.debug("getMenuEntry()");

      return BasePanel.getLangString("WSCExplorerTitle");
   }

   @Override
   public Icon getMenuIcon()
   {
      if(Tracer.isDebugEnabled())
         Tracer.debug("getMenuIcon()");

      return ImageServer.getInstance().getImageIcon("16x16/colored/icon_webservice_16.png");
   }

   @Override
   protected Dimension getWizardSize()
   {
      // The wizard has a fixed size of 450 by 500 pixels.
      return new Dimension(450, 500);
   }

   @Override
   protected String getWizardTitle()
   {
      return BasePanel.getLangString("WSCExplorerTitle");
   }

   @Override
   public void userInteraction()
   {
      prepareModel();
      showWizard();
   }

   /**
    * Parameters MUST be set before show wizard
    */
   @Override
   public void userInteraction(Component parentComponent)
   {
     // The parent is cast to Frame, so any other kind of component throws a ClassCastException
     // here.
     prepareModel();
      showWizard((Frame)parentComponent);
   }

   private void prepareModel()
   {
      // reset connection settings and selection on every start of the wizard
      getModel().setProperty(RESET_CONNECTION_SETTINGS, true);
      getModel().setProperty(RESET_SELECTION, true);
   }

   @Override
   public DataContainer load() throws VelnonexException
   {
      DefaultDataContainer result = null;
      // Only a finished wizard yields content; an unfinished one returns an empty container, never
      // null.
      if (this.finished())
      {
         if (Tracer.isDebugEnabled())
            Tracer.debug("load()");

         try
         {
            // An unset "SOAP" property also leads to an empty container.
            String generatedXml = getModel().getProperty("SOAP");
            if (StringUtil.isSet(generatedXml))
            {
               result = new DefaultDataContainer();
               result.setDataAsDocument(new StringReader(generatedXml));
               // The MIME type falls back to text/xml when the model has no "mime" property.
               result.setActiveMimeType(getModel().getProperty("mime", "text/xml"));
               // The location is read from the helper before the recovery file is written below,
               // so the container gets whatever file the helper held at that moment.
               result.setLocation(getLocationURI());
               result.setDocumentName(getDocumentName());
               _recoverHelper.writeRecoverFileInTemp(result.getDataAsDocument()
                  .getDocument());
            }
            else
               result = new DefaultDataContainer();

         }
         catch (Exception e)
         {
            // A failure while parsing or writing is rethrown with the localized wizard title as
            // its message.
            throw new VelnonexException(getMenuEntry(), e);
         }
      }
      else
         result = new DefaultDataContainer();
      return result;
   }

   /**
    * @return whether the current user may use the Web Services Connector plugin
    */
   @Override
   public boolean isLicenced()
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("isLicenced()");

      return CurrentUser.canUsePlugin("Web Services Connector");
   }

   @Override
   public URI getLocationURI()
   {
      return _recoverHelper.getRecoverFile();
   }

   @Override
   public String getDocumentName()
   {
      // The document name is the same localized title that appears in the menu.
      return getMenuEntry();
   }

   @Override
   public String getComponentName()
   {
      return "WebServiceExplorer";
   }
}
