package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handles sending of the favourite state of a Module able to be handled by server services.
 */
public class FavouriteModuleServerCall extends ModifyObjectServerCall {

    /**
     * Used as given, with no null check. Changes made through the setters before sending are what
     * get sent.
     */
    private ModuleData moduleData;

    private String userName;

    /**
     * Sent as the userGroup attribute exactly as given. It is not taken from CurrentUser.
     */
    private String userGroup;

    
    /**
     * Constructs a new <code>FavouriteModuleServerCall</code> object for the
     * given ModuleData object. 
     * 
     * @param moduleData the {@link ModuleData} to store.
     * @param userName the module's user name.
     * @param userGroup the module's user group.
     */
    public FavouriteModuleServerCall(ModuleData moduleData, String userName,
            String userGroup) {
        super();
        this.moduleData = moduleData;
        this.userName = userName;
        this.userGroup = userGroup;
    }


    /**
     * Provides the module data.
     * 
     * @return the module data.
     */
    public ModuleData getModuleData() {
        return this.moduleData;
    }

    /**
     * Sets the module data.
     * 
     * @param moduleData the module data.
     */
    public void setModuleData(ModuleData moduleData) {
        this.moduleData = moduleData;
    }

    /**
     * Returns the module's user name.
     * 
     * @return the module's user name.
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Sets the module's user name.
     * 
     * @param userName the module's user name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the module's user group name.
     * 
     * @return the module's user group name.
     */
    public String getUserGroup() {
        return this.userGroup;
    }

    /**
     * Sets the module's user group name.
     * 
     * @param userGroup the module's user group name.
     */
    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectName() {
        // Same value as getNewObjectName, so the server sees no rename.
        return this.moduleData.getModuleName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        // Type plus "###" plus the client UID, the same pattern as the other calls.
        return "favourite_module###" + CurrentUser.getClientUID();          
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getNewObjectName() {
        // Matches getObjectName, so the module keeps its name.
        return this.moduleData.getModuleName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataAsXmlString() {
        Element moveElement = DocumentHelper.createElement("Source");
        
        Element workflowElement = moveElement.addElement("Module");
        // getModuleUId must not be null, or toString throws.
        workflowElement.addAttribute("uid", this.moduleData.getModuleUId().toString());
        workflowElement.addAttribute("name", this.moduleData.getModuleName());
        workflowElement.addAttribute("user", this.userName);
        workflowElement.addAttribute("userGroup", this.userGroup);
        // The favourite flag is sent as the text "true" or "false".
        workflowElement.addAttribute("isFavourite",String.valueOf(this.moduleData.isFavourite()));

        return moveElement.asXML();        
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void doSend(I_IBISClientInterface client) throws VelnonexException {
        // Same arguments and order as ModifyObjectServerCall.doSend: user, name, type, new name,
        // XML.
        client.modifyObject(CurrentUser.getName(), this.getObjectName(), this.getObjectType(),
                this.getNewObjectName(), this.getDataAsXmlString());
    }
}
