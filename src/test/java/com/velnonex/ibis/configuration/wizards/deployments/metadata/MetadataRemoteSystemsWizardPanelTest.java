package com.velnonex.ibis.configuration.wizards.deployments.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractDeploymentWizard;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The remote systems page of the metadata deployment wizard, as the wizard builds it, without a server. */
class MetadataRemoteSystemsWizardPanelTest {

    private static final String LAST_SELECTED = "Last.IS.MetaData.Deploy";

    /** The systems selected last are kept in the workspace without their password in plain text, and load again with it. */
    @Test
    void theLastSelectedSystemsAreStoredWithoutThePlainPasswordAndLoadAgain() {
        IBISConfigurationSuite.handleLocales();
        if (PropertyHelper.getSecretAesKey() == null) { // the keys that a start reads from secret_key.properties
            byte[] aes = new byte[16];
            new SecureRandom().nextBytes(aes);
            PropertyHelper.setSecretAesKey(new SecretKeySpec(aes, "AES"));
        }
        // as an earlier deployment stored it, the password in plain text
        WorkSpace.setProperty(LAST_SELECTED, "http://prod:8000/ibis/servlet/IBISSoapServlet@@@root@@@s3cret@@@user:  root");
        MetadataDeploymentWizard wizard = new MetadataDeploymentWizard(new ArrayList<>(List.of("@@@")));
        MetadataRemoteSystemsWizardPanel panel = (MetadataRemoteSystemsWizardPanel) wizard.getDeck()
                .getAddedPanel(AbstractDeploymentWizard.PANEL_DEPLOYMENT);
        panel.initialize();
        panel.prepareElementsForModeNew();
        assertEquals("s3cret", panel.getSelectedRemoteSystems().get(0).getPassword());

        panel.storeRemoteSystems(panel.getRemoteSystems());
        assertFalse(WorkSpace.getProperty(LAST_SELECTED).contains("s3cret"), WorkSpace.getProperty(LAST_SELECTED));
        assertEquals("s3cret", panel.loadRemoteSystems().get(0).getPassword());
    }
}
