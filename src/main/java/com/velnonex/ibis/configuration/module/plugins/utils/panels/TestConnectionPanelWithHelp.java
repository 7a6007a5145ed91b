/*
 * Variant of the test-connection panel that also carries a read-only help text area. factory()
 * builds the text area, constructs the panel and then adds the help area as a further row. During
 * construction the overridden initializePanel lays out a separator, the test button and another
 * separator. Clicking the button runs the same worker dialog as the parent panel.
 */
package com.velnonex.ibis.configuration.module.plugins.utils.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TestConnectionPanelWithHelp extends TestConnectionPanel {

    /** The text area showing additional help information to the user. */
    protected IBISJTextArea helpTextArea;

    /**
     * Private, so code outside this class gets instances through factory, which supplies the help
     * text area.
     */
    private TestConnectionPanelWithHelp( ConnectorWizardBasePanel baseWizardPanel ) {
        super( baseWizardPanel );
    }

    public IBISJTextArea getHelpTextArea() {
        return helpTextArea;
    }

    public void setHelpTextArea( IBISJTextArea helpTextArea ) {
        this.helpTextArea = helpTextArea;
    }

    /**
     * Small Helper, which helps to create a Test Connection Panel
     */
    @Override
    protected void initializePanel() {
        // The parent constructor calls this method before this subclass's constructor body runs.
        // It replaces the parent's layout rather than extending it, so the button gets exactly one
        // listener.
        addRowSeparator();

        this.add( _TestButton );

        _TestButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                WorkerDialog wTestConnection = new WorkerDialog( ComponentUtils.getTopParentFrame( TestConnectionPanelWithHelp.this ),
                        _BaseWizardPanel.getTestCase() );
                wTestConnection.setWorkerName( _TestButtonText );
                wTestConnection.setWorkerInfo( _TestInfoText );
                wTestConnection.setMinimumDisplayTime( 2000 );
                wTestConnection.setSuccessInfo( BasePanel.getLangString( "SystemConnectorConnectionTestSuccess" ) );

                wTestConnection.show( _BaseWizardPanel );
            }
        } );
        addRowSeparator();

    }

    public static TestConnectionPanelWithHelp factory( ConnectorWizardBasePanel baseWizardPanel, String helpText ) {
        // The help area is added after construction, so it follows the lower separator in add
        // order, and the user cannot edit it.
        IBISJTextArea helpTextArea = IBISComponentFactory.createTextArea( helpText ).withName( "HelpText" );
        helpTextArea.setEditable( false );
        TestConnectionPanelWithHelp instance = new TestConnectionPanelWithHelp( baseWizardPanel );
        instance.setHelpTextArea( helpTextArea );
        instance.addAsRow( helpTextArea );

        return instance;
    }
}
