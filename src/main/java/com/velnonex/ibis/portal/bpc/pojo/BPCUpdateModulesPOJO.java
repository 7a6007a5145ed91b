/*
 * Holds one BPC module's name, a separate name for dialogs, client and server versions, and two
 * flags: whether an update is needed and whether the module is selected. It computes nothing
 * itself.
 */
package com.velnonex.ibis.portal.bpc.pojo;

public class BPCUpdateModulesPOJO {

    private String bpcModuleName;
    private String bpcModuleNameForDialog;
    private String bpcClientVersion;
    private String bpcServerVersion;

    public String getBpcModuleNameForDialog() {
        return bpcModuleNameForDialog;
    }

    public void setBpcModuleNameForDialog(String bpcModuleNameForDialog) {
        this.bpcModuleNameForDialog = bpcModuleNameForDialog;
    }

    /**
     * Both flags start false, isSelected through Java's default for boolean fields.
     */
    private boolean isUpdateNeeded=false;
    private boolean isSelected;

    public boolean isUpdateNeeded() {
        return isUpdateNeeded;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getBpcModuleName() {
        return bpcModuleName;
    }

    public void setBpcModuleName(String bpcModuleName) {
        this.bpcModuleName = bpcModuleName;
    }

    public String getBpcClientVersion() {
        return bpcClientVersion;
    }

    public void setBpcClientVersion(String bpcClientVersion) {
        this.bpcClientVersion = bpcClientVersion;
    }

    public String getBpcServerVersion() {
        return bpcServerVersion;
    }

    public void setBpcServerVersion(String bpcServerVersion) {
        this.bpcServerVersion = bpcServerVersion;
    }

    /**
     * The setter is named setIsUpdateNeeded while the getter is isUpdateNeeded, so JavaBeans
     * introspection files them under different property names, isUpdateNeeded and updateNeeded.
     */
    public void setIsUpdateNeeded(boolean isUpdateNeeded) {
        this.isUpdateNeeded = isUpdateNeeded;
    }
}
