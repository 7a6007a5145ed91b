/*
 * Wipes all user-related data through the facades of the DataFacade passed to the constructor, in
 * a fixed order. Process data goes first (logged workflows, then jobs and executions), then
 * workflow models and tasks. User and group entities go last, each with its tags.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Clears all user data, used when the data of the admin account is deleted.
 */
public class ClearEntireUserDataCommand extends AbstractDeleteUserData {

	public ClearEntireUserDataCommand(DataFacade dataFacade, IBISLogsDAO logsDAO) {
		super(dataFacade, logsDAO);
	}

	@Override
	public void execute() throws VelnonexException {
		clearAllUserData();

	}

	/**
	 * User entities are removed last, after the processes, models and tasks have been cleared.
	 */
	protected void clearAllUserData() throws VelnonexException {
		clearAllProcessData();
		clearAllWorkflowModelData();
		clearAllTasks();
		clearAllUserEntities();
	}

	/**
	 * Null entries in the user or group lists are skipped. For each remaining entity its tags are
	 * removed before the entity itself, and groups are handled after all users.
	 */
	protected void clearAllUserEntities() {
		UserDataFacade udf = dataFacade.getUserDataFacade();
		UserTagsFacade utf = dataFacade.getUserTagsFacade();
		for (IBISUserEntity userEntity : udf.getUsers()) {
			if (userEntity == null) {
				continue;
			}
			utf.removeUserTags(userEntity);
			udf.removeUser(userEntity.getUserName());
		}
		for (IBISUserEntity groupEntity : udf.getUserGroups()) {
			if (groupEntity == null) {
				continue;
			}
			utf.removeUserTags(groupEntity);
			udf.removeUserGroup(groupEntity.getUserName());
		}
	}

	protected void clearAllTasks() {
		TaskAccess taskAccessor = dataFacade.getTaskAccess();
		taskAccessor.clear();
	}

	protected void clearAllProcessData() {
		// Workflow logs are deleted first, then the job facade and the execution facade are each
		// cleared.
		logsDAO.deleteAllVelnonexWorkflows();

		JobDataFacade jdf = dataFacade.getJobDataFacade();

		jdf.clear();
		
		ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
		edf.clear();
	}

	protected void clearAllWorkflowModelData() {
		ModelDataFacade mdf = dataFacade.getModelDataFacade();
		mdf.clear();
	}

}
