package com.velnonex.ibis.plugins.vfs;

/**
 * Provides an Adapter-Class to forward getLangString-Calls to the VFSStatics-Resources.
 */
abstract class AbstractVFSWizardPanel extends AbstractWizardPanel implements VFSStatics {

	/**
	 * Same lookup as the VFS group panels, so wizard and panel keys share one resource source.
	 */
	@Override
	public String getLangString(String i18nKey) {
		return VFSStatics.RES.getString(i18nKey);
	}

}
