package com.velnonex.ibis.configuration.wizards.deployments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;

import java.awt.Component;

/**
 * Holds the shared input components. Every getter and setter below dereferences them, so a
 * subclass must assign all of them before any accessor is called.
 */
public abstract class AbstractDeploymentComponent {

   
    /**
     * 
     * Checkbox, associated with this Configuration
     */
    protected IBISJCheckBox ckbActive;
    
    /**
     * user name text field
     */
    protected IBISJTextField txtUsername;
    /**
     * password field
     */
    protected IBISJPasswordField txtPassword;
    /**
     * the URL of the server
     */
    protected IBISJTextField txtURL;
    
    /**
     * Only assigned by a subclass that builds its own components. While unassigned, both delete
     * getters return null.
     */
    protected IBISImageButton btnDelete;
    
    
    /**
     * @return the activation checkbox
     */
    public Component getActiveComponent() {
        return this.ckbActive;
    }

    public Component getDeleteComponent() {
        return this.btnDelete;
    }
    
    /**
     * Returns the same object as getDeleteComponent, typed as a button rather than a plain
     * Component.
     */
    public IBISJButton getDeleteComponentButton(){
        return btnDelete;
    }
    /**
     * @return the login
     */
    public String getLogin() {
        return this.txtUsername.getText();
    }

    /**
     * Returns the password as a character array. Callers that need a String must convert it
     * themselves, as getRemoteSystem does.
     */
    public char[] getPassword() {
        return this.txtPassword.getPassword();        
    }

    public Component getPasswordComponent() {
        return this.txtPassword;
    }
    /**
     * @return the URL
     */
    public String getURL() {
        return this.txtURL.getText();
    }
    /**
     * @return the URL component
     */
    public Component getURLComponent() {
        return this.txtURL;
    }

    public Component getUsernameComponent() {
        return this.txtUsername;
    }
    /**
     * @return the activeRemoteSystem
     */
    public boolean isRemoteSystemSelected() {
        return this.ckbActive.isSelected();
    }
    /**
     * @param login the login to set
     */
    public void setLogin(String login) {
        this.txtUsername.setText( login);
    }
    /**
     * @param password the password to set
     */
    public void setPassword( String password) {
        this.txtPassword.setText(password);        
    }
    /**
     * @param isSelected whether the remote system is selected
     */
    public void setRemoteSystemSelected( boolean isSelected) {
        this.ckbActive.setSelected(isSelected);
    }
    /**
     * @param url the URL to set
     */
    public void setURL( String url) {
        this.txtURL.setText( url);
    }
    
    
    
}
