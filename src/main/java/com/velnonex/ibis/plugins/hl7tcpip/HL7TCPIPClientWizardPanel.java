/*
 * Swing wizard page that edits the connector's host, port and HL7-to-XML flag, and can test the
 * connection. The widgets are built only in initializePanel through createServerInfoPane, so the
 * prepare, validate and save methods need initializePanel to run first or the fields are still
 * null. New mode fills the fields from HL7TCPIPConnector.Defaults, while edit and view mode read
 * the model and fall back to the same defaults. savePanel writes the fields back to the model
 * using the shared HL7TCPIPConnector.Options keys.
 */
package com.velnonex.ibis.plugins.hl7tcpip;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import javax.swing.JPanel;

/**
 * Panel to configure client to send HL7 messages to a
 * server via TCP/IP
 */
@SuppressWarnings("serial")
public class HL7TCPIPClientWizardPanel extends ConnectorWizardBasePanel
{
   /**
    * Static and shared by all panels; each debug call is guarded by isDebugEnabled so the message
    * is not built when debug output is off.
    */
   private static IBISTracer Tracer = IBISTracer.getTracer( HL7TCPIPClientWizardPanel.class );

   /**
    * Holds both host and port; stays null until createServerInfoPane runs.
    */
   private URLTextComponent url;

   /**
    * Always created, so setDefaults and setFields can set it safely, but added to the form only
    * for listener connectors.
    */
   private IBISJCheckBox convertHL7toXml;

   /**
    * Constructs a new HL7 TCPIP Client Panel Object
    *
    */
   public HL7TCPIPClientWizardPanel()
   {
      setTitle( getLangString("HL7TCPIPConnectorTitle") );
      setDescription( getLangString("HL7TCPIPConnectorDesc") );
   }

   @Override
   public void initializePanel()
   {
      // RowLayout stacks the server settings group above the test-connection panel, and the whole
      // stack is placed in a scrollable area.
      JPanel wizardPanel = new JPanel( new RowLayout());
      wizardPanel.add( createServerInfoPane() );

      wizardPanel.add( new TestConnectionPanel(this) );
      addScrollable( wizardPanel );
   }


   /**
    * creates a panel that contains all fields concerning
    * the server connection setting
    * @return  the created server panel
    */
   private JPanel createServerInfoPane()
   {
      ModulePropertyHandler model = getModel();
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "createServerInfoPane()" );
      // The 60000 passed here equals HL7TCPIPConnector.Defaults.PORT.
      url = new URLTextComponent("Host", 60000, true);

      convertHL7toXml = IBISComponentFactory.createCheckBox( getLangString("HL7TCPIPConnectorServerConvertHL7toXml")).withName("ConvertHL7toXml");

      DialogGroupPanel serverPanel = new DialogGroupPanel( getLangString("HL7TCPIPConnectorConfig"));
      serverPanel.addAsRow("HL7TCPIPConnectorHost", url );
      // savePanel uses the same listener test, so the flag is shown and stored only when this
      // check is true.
      if (model.isListenerConnector())
         serverPanel.addAsRow( convertHL7toXml );
      return serverPanel;
   }

   @Override
   public void prepareComponents()
   {
      // nothing to do here

   }


   @Override
   public void prepareElementsForModeNew()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "prepareElementsForModeNew()" );
      setDefaults();
   }

   @Override
   public void prepareElementsForModeEdit()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "prepareElementsForModeEdit()" );
      setFields();
   }

   @Override
   public void prepareElementsForModeView()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "prepareElementsForModeView()" );
      setFields();
   }

   @Override
   public WizardErrors validatePanel()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "validatePanel()" );
      // An errors object with no entries means the page passed; only the host name is checked, not
      // the port.
      WizardErrors errors = new WizardErrors(getLangString("Error"));
      if (StringUtil.isNotSet(url.getHostName()))
      {
         errors.addError(getLangString("HL7TCPIPConnector.Error.HostNameNotSet"), url );
      }

      return errors;
   }

   /**
    * sets default values to all fields of this panel
    */
   public void setDefaults()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "setDefaults()" );
      // New modules start as localhost, port 60000, with HL7-to-XML conversion on.
      url.setHostName(HL7TCPIPConnector.Defaults.HOST);
      url.setPort(HL7TCPIPConnector.Defaults.PORT);
      convertHL7toXml.setSelected(HL7TCPIPConnector.Defaults.CONVERT_HL7_TO_XML);
   }

   /**
    * sets the values of all fields of this panel to the values
    * set in the model
    */
   private void setFields()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "setFields()" );
      ModulePropertyHandler model = getModel();
      url.setHostName(model.getProperty(HL7TCPIPConnector.Options.HOST, HL7TCPIPConnector.Defaults.HOST));
      // The port is stored as text, so Integer.parseInt throws NumberFormatException if the stored
      // value is not numeric, for example "60k".
      url.setPort(Integer.parseInt(model.getProperty( HL7TCPIPConnector.Options.PORT, HL7TCPIPConnector.Defaults.PORT)));
      convertHL7toXml.setSelected(model.getBoolProperty( HL7TCPIPConnector.Options.HL7TOXML,HL7TCPIPConnector.Defaults.CONVERT_HL7_TO_XML));
   }

   /**
    * Host and port are always written. Listener connectors also get the HL7ToXml boolean and a
    * fixed RetryInterval of 1. For other roles HL7ToXml is removed, so a flag saved under an
    * earlier listener setup does not remain.
    */
   private void savePanel(ModulePropertyHandler model)
   {
      model.setProperty(HL7TCPIPConnector.Options.HOST, url.getHostName());
      model.setProperty(HL7TCPIPConnector.Options.PORT, url.getPort());
      if (model.isListenerConnector())
      {
         model.setProperty(new BooleanProperty(HL7TCPIPConnector.Options.HL7TOXML, convertHL7toXml.isSelected()));
         model.setProperty("RetryInterval", 1);
      }
      else
         model.removeProperty(HL7TCPIPConnector.Options.HL7TOXML);
      // remove old properties
      model.removeProperty( "HL7" );
   }

   @Override
   public void savePanel()
   {
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "savePanel()" );
      // Writes into the panel's own model through the overload above.
      savePanel(getModel());
   }

   @Override
   public TestCase getTestCase()
   {
      // The test passes the current user, the plugin name and the whole model serialized by
      // saveToString to the client's testConnection. The client is obtained with
      // getInstanceIgnoreConnectionErrors.
      return new TestCase( this )
         {
            @Override
            public void runTest() throws Exception
            {
               I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
               client.testConnection( CurrentUser.getName(),
                     HL7TCPIPClientWizardPanel.this.getPluginName(), HL7TCPIPClientWizardPanel.this.getModel().saveToString() );
            }
         };
   }

   @Override
   public String getComponentName()
   {
      // Differs from the plugin's component name "HL7TCPIPClient"; this one names the settings
      // page.
      return "HL7TCPIPConnectorSettings";
   }
}
