/*
 * Polls the caps lock state once per second with a Swing timer after installCapsLockHandler binds
 * a password field, then sets that field's tooltip from the resource bundle and switches its
 * indicator icon; uninstallCapLockHandler stops the polling.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Timer;

public class IBISJPasswordFieldCapsLockIndicator {

    /**
     * resource bundle
     */
    private final transient ResourceManager bundle = ResourceManager.getInstance(IBISJPasswordFieldCapsLockIndicator.class, "ibisjpasswordfield");

    private IBISJPasswordField passwordField; 
    
    
    /**
     * javax.swing.Timer fires on the event dispatch thread, so the field is updated directly; it
     * runs every second whether or not the field has focus.
     */
    private final transient Timer timer = new Timer(1000, e -> {

        boolean capLockEnabled = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);

        //update tooltip text
        if(capLockEnabled){
            passwordField.setToolTipText(getLangString("CAPSLOCK.Tooltip"));
        } else {
            passwordField.setToolTipText(getLangString("Tooltip"));
        }
        
        //update ui
        passwordField.setCapsLockIndication(capLockEnabled);
    });



    public void installCapsLockHandler(IBISJPasswordField passwordField) {
        // A null field leaves the timer stopped, so the callback never reads an unset
        // passwordField.
        if(passwordField == null)
            return;
        
        this.passwordField = passwordField;
        
        timer.start();
    }

    public void uninstallCapLockHandler(IBISJPasswordField passwordField) {
        if(timer != null) {
            timer.stop();
        }
    }
    
    
    
    private String getLangString(String key) {
        return bundle.getString(key);
    }


}
