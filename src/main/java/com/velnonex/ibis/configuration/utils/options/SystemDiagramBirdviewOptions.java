package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Keeps two separate maps of what the birdview shows, one under a local key and one under a server
 * key.
 */
public final class SystemDiagramBirdviewOptions {

	/**
	 * Private, so no instances exist.
	 */
	private SystemDiagramBirdviewOptions() {
	}

	/**
	 * The local options for SystemDiagramBirdview to store what is shown.
	 */
	public static final MapProperty LocalBirdViewOptions = new MapProperty("SystemDiagramBirdview.localoptions"); 
	
	/**
	 * The server-side options for SystemDiagramBirdview to store what is shown.
	 */
	public static final MapProperty ServerBirdViewOptions = new MapProperty("SystemDiagramBirdview.serveroptions");
	
}
