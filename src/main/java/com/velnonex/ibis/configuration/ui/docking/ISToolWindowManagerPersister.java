/*
 * Reads and writes a tool window manager's layout through its persistence delegate, in a file of
 * the given name inside the user configuration directory.
 */
package com.velnonex.ibis.configuration.ui.docking;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

public class ISToolWindowManagerPersister {
   private static IBISTracer Tracer = IBISTracer.getTracer(ISToolWindowManagerPersister.class);

	private String persistanceFilename = null;

	public ISToolWindowManagerPersister(String persistanceFilename) {
		this.persistanceFilename = persistanceFilename;
	}


	public void restore(MyDoggyToolWindowManager toolWindowManager) {
		Tracer.debug("restore()");
		FileInputStream inputStream = null;
		try {
			File workspaceFile = new File(getPersistancePath());
			// A missing file is skipped silently, so the first run keeps the current layout. Any
			// exception while reading is logged, not thrown, and the stream is closed in every
			// case.
			if (workspaceFile.exists()) {
				inputStream = new FileInputStream(workspaceFile);
				toolWindowManager.getPersistenceDelegate().apply(inputStream);
			}
		} catch(Exception ex){
			Tracer.error("Could not restore the settings from the file:" + getPersistancePath(), ex);
		} finally {
			FileUtil.close(inputStream);
		}

	}

	public void persist(MyDoggyToolWindowManager toolWindowManager) {
		Tracer.debug("persist()");
		FileOutputStream fileOutputStream = null;
		try {
			// Creates or overwrites the file; only a FileNotFoundException is caught and logged
			// here.
			fileOutputStream = new FileOutputStream(getPersistancePath());
			toolWindowManager.getPersistenceDelegate().save(fileOutputStream);
		} catch(FileNotFoundException ex){
			Tracer.error("Could not persist the settings to the file:" + getPersistancePath(), ex);
		} finally {
			FileUtil.close(fileOutputStream);
		}
	}

	private String getPersistancePath() {
		// Resolved on every call, so the current configuration directory is used each time.
		return WorkSpace.getSystemUserConfDirectory() + File.separator + persistanceFilename;
	}
}
