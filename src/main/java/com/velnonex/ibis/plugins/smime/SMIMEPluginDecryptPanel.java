/*
 * Decrypt settings step for the S/MIME plugin. After the inherited setup, new and edit modes
 * select the decrypt option and disable it, so the operation chosen in SMIMEPanel cannot be
 * changed here.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.plugins.mail.SMIMEDecryptPanel;

public class SMIMEPluginDecryptPanel extends SMIMEDecryptPanel {

    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();

        this.decryptButton.setSelected( true );
        this.decryptButton.setEnabled( false );
    }

    @Override
    public void prepareElementsForModeEdit() {
        super.prepareElementsForModeEdit();

        this.decryptButton.setSelected( true );
        this.decryptButton.setEnabled( false );
    }
}
