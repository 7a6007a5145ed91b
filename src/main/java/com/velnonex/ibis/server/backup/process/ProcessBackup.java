/*
 * Stores a user entity, a user directory, a backup process id, a data facade, a tagging engine and
 * a logs DAO in final fields set once by the constructor. The backup method takes no arguments and
 * returns nothing.
 */
package com.velnonex.ibis.server.backup.process;

import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;

public class ProcessBackup {

	private final IBISUserEntity userEntity;
	private final File backupUserDir;
	private final String backupProcessId;
	private final DataFacade dataFacade;
	private final IBISTaggingEngine taggingEngine;
	private final IBISLogsDAO ibisLogsDAO;
	
	
	public ProcessBackup(IBISUserEntity userEntity, File userDir, String backupProcessId, DataFacade dataFacade, IBISTaggingEngine taggingEngine, IBISLogsDAO logsDAO){
		
		this.userEntity = userEntity;
		this.backupUserDir = userDir;
		this.backupProcessId = backupProcessId;
		this.dataFacade = dataFacade;
		this.taggingEngine = taggingEngine;
		this.ibisLogsDAO = logsDAO;
		
	}
	
	public void backup(){
	}
	
	
}
