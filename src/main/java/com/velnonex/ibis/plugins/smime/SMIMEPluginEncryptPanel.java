/*
 * Encrypt settings step for the S/MIME plugin. After the inherited setup, new and edit modes
 * select the encrypt option and disable it, so the operation chosen in SMIMEPanel stays fixed on
 * this step.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.plugins.mail.SMIMEEncryptPanel;

public class SMIMEPluginEncryptPanel extends SMIMEEncryptPanel {

    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();
        
        this.encryptButton.setSelected( true );
        this.encryptButton.setEnabled( false );
    }

    @Override
    public void prepareElementsForModeEdit() {
        super.prepareElementsForModeEdit();
        
        this.encryptButton.setSelected( true );
        this.encryptButton.setEnabled( false );
    }
}
