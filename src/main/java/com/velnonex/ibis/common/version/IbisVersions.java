/*
 * Holds the product version numbers as shared constants, each parsed from its dotted text by
 * IBISVersion.valueOf, so callers compare against one instance instead of repeating version
 * strings.
 */
package com.velnonex.ibis.common.version;

import com.velnonex.ibis.utils.IBISVersion;

/**
 * Ibis Product Versions as constants
 */
public class IbisVersions {
	/**
	 * Built once when this class is initialized and declared in ascending order, from 5.3 up to
	 * 8.0.
	 */
	public static final IBISVersion IBIS_VERSION_53 = IBISVersion.valueOf("5.3"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_60 = IBISVersion.valueOf("6.0"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_61 = IBISVersion.valueOf("6.1"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_70 = IBISVersion.valueOf("7.0"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_71 = IBISVersion.valueOf("7.1"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_72 = IBISVersion.valueOf("7.2"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_73 = IBISVersion.valueOf("7.3"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_74 = IBISVersion.valueOf("7.4"); //$NON-NLS-1$
	public static final IBISVersion IBIS_VERSION_80 = IBISVersion.valueOf("8.0"); //$NON-NLS-1$
}
