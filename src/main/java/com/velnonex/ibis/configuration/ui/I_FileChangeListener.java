/*
 * Declares a single callback that receives the File reported as changed.
 */
package com.velnonex.ibis.configuration.ui;

import java.io.File;

public interface I_FileChangeListener {

	public void fileChanged(File file);

}
