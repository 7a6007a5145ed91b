/*
 * First page of the FTP connector wizard. It gathers the base, authentication, proxy, FTPS and
 * SFTP settings as stacked group panes and adds a connection test. A protocol listener on the base
 * panel switches which protocol-specific pane is visible and adjusts the FTPS default port. The
 * connection test sends the whole model, serialized, to the server client. The page after this one
 * is FTPConnectorCommandPanel.
 */
package com.velnonex.ibis.plugins.ftp.ui.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.compressor.AbstractWizardPanel;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.plugins.ftp.ui.module.panels.FTPConnectorAuthenticatePanel;
import com.velnonex.ibis.plugins.ftp.ui.module.panels.FTPConnectorBaseConfigurationPanel;
import com.velnonex.ibis.plugins.ftp.ui.module.panels.FTPConnectorFTPSPanel;
import com.velnonex.ibis.plugins.ftp.ui.module.panels.FTPConnectorProxyPanel;
import com.velnonex.ibis.plugins.ftp.ui.module.panels.FTPConnectorSFTPPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import java.awt.event.ItemEvent;

public class FTPConnectorPanel extends AbstractWizardPanel{
		
	private static final IBISTracer TRACER = IBISTracer.getTracer(FTPConnectorPanel.class);

    private FTPConnectorBaseConfigurationPanel basePanel;
    private FTPConnectorFTPSPanel ftpsPanel;
    private FTPConnectorSFTPPanel sftpPanel;
    private FTPConnectorProxyPanel sftpProxyPanel;

    @Override
    public String getDescription() {
        return this.getLangString("FtpConnectorDialogInfoText");
    }

    @Override
    public String getTitle() {
        return this.getLangString("FtpConnectorDialogTitle");
    }

    @Override
    public ResourceManager getResourceManager() {
        return FTPConnectorClient.RM;
    }

    @Override
    public TestCase getTestCase() {
        // The test runs against the current model content, including unsaved edits, because the
        // model is serialized at test time.
        return new TestCase(this) {
            @Override
            public void runTest() throws Exception {
                // Gets a client instance even when connection errors are present, so the test
                // itself can report the failure.
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                client.testConnection(CurrentUser.getName(), FTPConnectorPanel.this.getPluginName(),
                        FTPConnectorPanel.this.getModel().saveToString());
            }
        };
    }
    
    @Override
	protected void setNextPanel() {
		getSequenceManager().setNext(getClass().getName(),
				FTPConnectorCommandPanel.class.getName());

	}

    @Override
    public void initializePanel() {
    	if(TRACER.isDebugEnabled()) {
    		TRACER.debug("initializePanel()");
    	}
    	basePanel = new FTPConnectorBaseConfigurationPanel();
        // This listener uses ftpsPanel, sftpPanel and sftpProxyPanel, which are assigned further
        // down. It must not fire before initializePanel has finished.
        basePanel.addProtocolListener(event -> {
            this.sftpPanel.setVisible(false);
            this.ftpsPanel.setVisible(false);
            // Resets to a known state first. Both protocol panes are hidden, then at most one is
            // shown again, and the proxy pane stays visible for every protocol.
            this.sftpProxyPanel.setVisible(true);

            if(basePanel.isFTPSProtocolSelected()){
                this.ftpsPanel.setVisible(true);
                if(this.ftpsPanel.isImplicit()){
                    // Implicit FTPS uses 990 as its default port.
                    this.basePanel.setFTPSDefaultPort(990);
                }
            }else if (basePanel.isSFTPProtocolSelected()){
                this.sftpPanel.setVisible(true);
            }
            // Registers the next page again after each protocol change.
            setNextPanel();
        });
        FTPConnectorAuthenticatePanel authPanel = new FTPConnectorAuthenticatePanel();
        // The anonymous subclass makes the FTPS pane report the wizard's own view mode instead of
        // its own.
        this.ftpsPanel = new FTPConnectorFTPSPanel() {
			@Override
			protected boolean isModeView() {
				return FTPConnectorPanel.this.isModeView();
			}        		
        };
        this.ftpsPanel.addSelectionListener(e -> {
            // A selection change sets the FTPS default port to 990 when selected and to 21
            // otherwise. 990 is the standard port for implicit FTPS and 21 for plain FTP.
            if(e.getStateChange() == ItemEvent.SELECTED){
                FTPConnectorPanel.this.basePanel.setFTPSDefaultPort(990);
            }else {
                FTPConnectorPanel.this.basePanel.setFTPSDefaultPort(21);
            }
        });
        // Hidden until the protocol listener finds FTPS selected.
        this.ftpsPanel.setVisible(false);

        this.sftpProxyPanel = new FTPConnectorProxyPanel();
        this.sftpProxyPanel.setVisible(true);

        this.sftpPanel = new FTPConnectorSFTPPanel();
        this.sftpPanel.setVisible(false);

        // The order of these calls sets the order of the panes on the page.
        addGroupPane(basePanel);
        addGroupPane(authPanel);
        addGroupPane(sftpProxyPanel);
        addGroupPane(ftpsPanel);
        addGroupPane(sftpPanel);
        // Called with the five settings panes only, before the test panel is added, so the test
        // panel is not included.
        DialogPanel.normalizeDividerPosition(basePanel,authPanel,sftpProxyPanel,ftpsPanel,sftpPanel);
        addGroupPane(new TestConnectionPanel(this));
    }

}
