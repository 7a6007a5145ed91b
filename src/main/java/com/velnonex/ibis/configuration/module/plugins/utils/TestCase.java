/*
 * Abstract worker thread that runs a connection test for a wizard panel. run() first validates and
 * saves the panel through setUp(), then calls the subclass's runTest() only if setup succeeded. An
 * exception from either step is stored with setException instead of propagating, so callers read
 * the outcome from the worker thread's exception state. A runTest implementation can call
 * testConnectionOnServerSide to send the serialized properties to the server.
 */
package com.velnonex.ibis.configuration.module.plugins.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class TestCase extends IBISWorkerThread {

    private final WizardBasePanel wizardBasePanel;

    public TestCase( WizardBasePanel wizardBasePanel ) {
        this.wizardBasePanel = wizardBasePanel;
    }

    public void setUp() throws Exception {
        WizardErrors wizardErrors = wizardBasePanel.validatePanel();
        // A null result counts as no errors; otherwise all errors are joined into the exception
        // message and the panel is not saved.
        if( wizardErrors != null && wizardErrors.existErrors() ) {
            throw new VelnonexException( wizardErrors.getErrorsAsString() );
        } else {
            wizardBasePanel.savePanel();
        }
    }

    @Override
    public void run() {
        // Clears any earlier failure so that a rerun reports only its own outcome.
        setException( null );

        try {
            setUp();
        } catch( Exception ex ) {
            setException( ex );
        }

        if( !exceptionOccured() ) {
            try {
                runTest();
            } catch( Exception ex ) {
                setException( ex );
            }
        }
    }

    public void testConnectionOnServerSide( IBISPropertyHandler phFusion, String moduleType ) throws VelnonexException {
        I_IBISClientInterface velnonexClient = IBISClient.getInstanceIgnoreConnectionErrors();
        String userName = CurrentUser.getName();
        String phString = phFusion.saveToString();

        velnonexClient.testConnection( userName, moduleType, phString );
    }

    public abstract void runTest() throws Exception;

    public WizardBasePanel getWizardBasePanel() {
        return wizardBasePanel;
    }
}
