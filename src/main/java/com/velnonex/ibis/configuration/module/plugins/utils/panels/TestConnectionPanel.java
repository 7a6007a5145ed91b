/*
 * Dialog group panel holding one button that starts a connection test. Each click asks the
 * connector wizard panel for a test case through getTestCase() and runs it in a WorkerDialog over
 * the top-level frame. The dialog is named after the button text, shows the info text, stays
 * visible for at least 2000 ms and reports a success message. Enabling and disabling the panel is
 * redirected to the button.
 */
package com.velnonex.ibis.configuration.module.plugins.utils.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class TestConnectionPanel extends DialogGroupPanel {

    /** The button text, also used as worker name when the button is clicked. */
    protected String _TestButtonText = BasePanel.getLangString( "SystemConnectorConnectionTest" );
    /** The button which starts the connection test. */
    protected IBISJButton _TestButton = IBISComponentFactory.createButton( _TestButtonText ).withName( "TestConnection" );
    /** The text info which will be displayed when the button is clicked. */
    protected String _TestInfoText = "";

    /** Only used to deliver the test case. */
    protected ConnectorWizardBasePanel _BaseWizardPanel;

    /**
     * Field initializers have already created the button when initializePanel runs. The wizard
     * panel is assigned afterwards, which works because the listener reads _BaseWizardPanel only
     * when the button is clicked.
     */
    public TestConnectionPanel( ConnectorWizardBasePanel baseWizardPanel ) {
        super( BasePanel.getLangString( "SystemConnectorConnectionTestTitle" ) );
        initializePanel();
        _BaseWizardPanel = baseWizardPanel;
    }

    public void setTestInfoText( String infoText ) {
        this._TestInfoText = infoText;
    }

    /**
     * Changes the worker name used on later clicks. The button's caption was fixed from the
     * initial text when the field was created.
     */
    public void setTestButtonText( String buttonText ) {
        this._TestButtonText = buttonText;
    }

    public JButton getTestButton() {
        return _TestButton;
    }

    /**
     * Small Helper, which helps to create a Test Connection Panel
     */
    protected void initializePanel() {
        this.add( _TestButton );
        _TestButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                WorkerDialog wTestConnection = new WorkerDialog( ComponentUtils.getTopParentFrame( TestConnectionPanel.this ),
                        _BaseWizardPanel.getTestCase() );
                wTestConnection.setWorkerName( _TestButtonText );
                wTestConnection.setWorkerInfo( _TestInfoText );
                wTestConnection.setMinimumDisplayTime( 2000 );
                wTestConnection.setSuccessInfo( BasePanel.getLangString( "SystemConnectorConnectionTestSuccess" ) );

                wTestConnection.show( _BaseWizardPanel );
            }
        } );
    }

    @Override
    public void setEnabled( boolean enable ) {
        this._TestButton.setEnabled( enable );
    }

    @Override
    public boolean isEnabled() {
        return this._TestButton.isEnabled();
    }
}
