/*
 * Output variant of the RosettaNet HTTP connection panel. It reuses the input panel's widgets,
 * loading and saving, but keeps every property under the RN_Out_ prefix, enables the SSL button,
 * adds a connection test row and ends the wizard at this step. The test sends the stored server
 * name and encoded SSL stores to the client's testConnection call.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;

public class RosettaNetConnectorHTTPOutputConnectionPanel extends RosettaNetConnectorHTTPInputConnectionPanel {
    private static final String ROSETTA_NET_OUTPUT_PREFIX_PROP = "RN_Out_";

    public RosettaNetConnectorHTTPOutputConnectionPanel() {
        setTitle(getLangString("HTTPRosettaNetOutputConnectorTitle"));
        }

    public String getDescription() {
        return getLangString("HTTPRosettaNetOutputConnectorDescription");
    }

	@Override
	protected TestConnectionPanel createTestPanel() {
	  return new TestConnectionPanel(this);
	}

	public TestCase getTestCase() {
		  return new TestCase(this) {
			@Override
		    public void runTest() throws Exception {
		      I_IBISClientInterface client;
				client = IBISClient.getInstanceIgnoreConnectionErrors();
		      // The parameters are read from the model rather than from the widgets.
		      client.testConnection(CurrentUser.getName(), "RosettaNet HTTPS Connector", getHttpParameters().saveToString());
		    }

			// Builds unprefixed properties from the RN_Out_ ones: ServerName always, the trust
			// store only if present, and the client key store with its password only if present.
			// Alias settings are not copied.
			private IBISPluginPropertyHandler getHttpParameters(){
			    IBISPluginPropertyHandler httpOut = new IBISPluginPropertyHandler();
			    String outPrefix = RosettaNetConnectorHTTPOutputConnectionPanel.this.getOutputPrefix();
			    httpOut.setProperty("ServerName", RosettaNetConnectorHTTPOutputConnectionPanel.this.getModel().getProperty(outPrefix + "ServerName", ""));

			    String trustStorePropertyValue = RosettaNetConnectorHTTPOutputConnectionPanel.this.getModel().getProperty(outPrefix + "SSLKeyStore");
				if (trustStorePropertyValue != null) {
					  httpOut.setProperty("SSLKeyStore", trustStorePropertyValue);
				  }

				  String keyStorePropertyValue = RosettaNetConnectorHTTPOutputConnectionPanel.this.getModel().getProperty(outPrefix + "SSLKeyStoreClientAuth");
				  if (keyStorePropertyValue != null) {
					  httpOut.setProperty("SSLKeyStoreClientAuth", keyStorePropertyValue);
					  httpOut.setProperty("SSLKeyStoreClientAuthPassword", RosettaNetConnectorHTTPOutputConnectionPanel.this.getModel().getProperty(outPrefix + "SSLKeyStoreClientAuthPassword", ""));
				  }

				  return httpOut;
			}
		  };
	}


    /**
     * Prefix shared by setFields, savePanel and the test, e.g. ServerName is stored as
     * RN_Out_ServerName.
     */
    protected String getOutputPrefix(){
        return ROSETTA_NET_OUTPUT_PREFIX_PROP;
    }

	@Override
	protected void prepareComponents() {
		  // super disables the SSL button, so it is re-enabled afterwards.
		  super.prepareComponents();

		    //SSL configuration enabled
		    setSSLButtonEnabled(true);
	}

	protected void setNextPanel() {
		   // Marks this panel as the wizard's last step.
		   getSequenceManager().setNextFinish(RosettaNetConnectorHTTPOutputConnectionPanel.class.getName());
	}
}
