/*
 * Sign settings step for the S/MIME plugin. New and edit modes run the inherited setup, then
 * prepareSignButton selects the sign option and disables it, so the choice made in SMIMEPanel
 * cannot change here.
 */
package com.velnonex.ibis.plugins.smime;

public class SMIMEPluginSignPanel extends SMIMESignPanel {

    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();
        prepareSignButton();
    }

    @Override
    public void prepareElementsForModeEdit() {
        super.prepareElementsForModeEdit();
        prepareSignButton();
    }

    private void prepareSignButton() {
        this.signButton.setSelected( true );
        this.signButton.setEnabled( false );
    }
}
