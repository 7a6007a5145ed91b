package com.velnonex.ibis.plugins.vfs;

/**
 * Provides an Adapter-Class to forward getLangString-Calls (from Application-Specific Resources)
 * to the VFSStatics-Resources.
 */
abstract class AbstractVFSDialogGroupPanel extends AbstractDialogGroupPanel {

  public AbstractVFSDialogGroupPanel(String title) {
        super(title);
    }

    /**
     * Every key resolves from VFSStatics.RES, including the title key passed to the constructor.
     */
    @Override
    public String getLangString(String i18nKey) {
        return VFSStatics.RES.getString(i18nKey);
	}

}
