package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import org.restlet.Request;

/**
 * general interface for task access
 * 
 */
public interface TaskAccess {
	
	//CRUD Operations for a task whose can be seen as the major entity
	
	/**
	 * get the {@link Task}
	 * 
	 * @param pId the task Id
	 * @return {@link Task} the task
	 */
	Task getTask(String pId);

	/**
	 * set the {@link Task}
	 * 
	 * @param pTask the task
	 */
	Task setTask(Task pTask);

	/**
	 * set the {@link Task}
	 * 
	 * @param pTask the task
	 * @param pForce the force flag
	 * 
	 * @return {@link Task} the task
	 */
	Task setTask(Task pTask, boolean pForce);

	/**
	 * remove the {@link Task}
	 * 
	 * @param pTask the task
	 */
	void removeTask(Task pTask);

	/**
	 * clears the {@link com.velnonex.ibis.server.task.TaskAccess} cache
	 */
	void clear();

	// Access to Tasks

	/**
	 * provides the filtered tasks 
	 * 
	 * @param filters the {@linkplain Filter} list
	 * @param sortings the {@linkplain Sorting} list
	 * @param from the index from
	 * @param to the index to
	 * @param language the language
	 * @return a {@linkplain Tasklist}
	 */
	Tasklist getTasks(List<Filter> filters, List<Sorting> sortings, int from, int to, String language);

	/**
	 * filter units and columns
	 * 
	 * @param r the request
	 * @param filters the filterGroup
	 * @param timeZone the timezone
	 * @param units the unit list
	 * 
	 * @return the units
	 * @throws IOException the {@linkplain IOException}
	 */
	List<Object> filterUnitsAndColumns(Request r, FilterGroup filters, String timeZone,
			List<Unit> units) throws IOException;
	
	/**
	 * returns the tasks count
	 * 
	 * @param pFilters the filters
	 * @return the tasks count
	 */
	Long getTaskCount(List<Filter> pFilters);

	/**
	 * provides the filtered tasks 
	 * 
	 * @param filters the {@linkplain FilterGroup} list
	 * @param sortings the {@linkplain Sorting} list
	 * @param from the index from
	 * @param to the index to
	 * @param language the language
	 * @param sortDIN5007 The sort rule
	 * @return a {@linkplain Tasklist}
	 */
	Tasklist getTasks(FilterGroup filters, List<Sorting> sortings, int from,
			int to, String language, boolean sortDIN5007);

	/**
	 * returns the tasks count
	 * 
	 * @param pFilters the filters
	 * @return the tasks count
	 */
	Long getTaskCount(FilterGroup pFilters);
	
	/**
	 * returns the filtered Tasks
	 * 
	 * @param filter the filter
	 * @param sortings the {@linkplain Sorting} list
	 * @param from the index from
	 * @param to the index to
	 * @return a {@linkplain Tasklist}
	 */
	Tasklist getTasks(Filter filter, List<Sorting> sortings, int from, int to);
	
	/**
	 * returns the tasks count
	 * 
	 * @param filter the filter
	 * @return the tasks count
	 */
	Long getTaskCount(Filter filter);

	/**
	 * get the TaskData from the database
	 * 
	 * @param id the update id
	 * @param pOut the output stream
	 * 
	 * @throws VelnonexException the {@linkplain VelnonexException}
	 * 
	 */
	void getTaskData(String id,OutputStream pOut) throws VelnonexException;
	
	/**
	 * To test to see if a task has data
	 * @param t the task
	 * @return returns true if the task has data, false otherwise
	 */
	boolean hasTaskData(Task t);
	
	/** set the data into the task
	 * 
	 * @param id the update id
	 * @param pIn the input stream
	 * 
	 * @throws VelnonexException the {@linkplain VelnonexException}
	 * 
	 */
	void setTaskData(String id,InputStream pIn)throws VelnonexException;
	
	/** submit the Task into the Velnonex Server
	 * 
	 * @param taskId the task id
	 * @param input the input stream
	 * @param waitOnNext the max number of second to wait
	 * @return returns the next Task object
	 * @throws VelnonexException
	 */
	Task submitTask(String taskId, InputStream input, Long waitOnNext) throws VelnonexException;
	
	/** submit the Task into the Velnonex Server
	 * 
	 * @param task the {@linkplain Task}
	 * @param input the input stream
	 * @param waitOnNext the max number of second to wait
	 * @return returns the next Task object
	 * @throws VelnonexException
	 */
	Task submitTask(Task task, InputStream input, Long waitOnNext) throws VelnonexException;
	
	
	/**
	 * Implements long polling to return a new {@link Task} after creation 
	 * 
	 * @param user the name
	 * @param greaterEqual the greaterEqual time
	 * @param timeoutInSec the time out in seconds
	 * @param filterOn the filter
	 * 
	 * @return the task
	 */
	Task pollNextForUser(String user, long greaterEqual, long timeoutInSec, String filterOn);
	
	/**
	 * Implements long polling to return a new {@link Task} for popup
	 * 
	 * @param user the name
	 * @param timeout the time out
	 * 
	 * @return the task
	 */
	Task pollNextPopup(String user, long timeout);
	
	/**
	 * provides distinct units for the task
	 * 
	 * @param taskId the task id
	 * @param name the name value
	 * 
	 * @return the list of units
	 */
	List<Unit> getDistinctUnits(String taskId, String name);
	
	/**
	 * returns Units information of Task list
	 * 
	 * @param user the user
	 * @param pRequest the request
	 * 
	 * @return list of units
	 * 
	 */
	List<Unit> getDistinctUnits(String user, Request pRequest);	
	
	/**
	 * Shuts down the engine
	 */
	void shutdown();
	
	/**
	 * Provides all distinct task users from a linked process instance context to a task.
	 * @param task
	 * @return
	 */
	Collection<String> getTaskUsersContext(Task task);

	//Forms access
	
	/**
	 * Provides the forms for a specific portal user, Note that this operation synchronized between servers.
	 * 
	 * @param user A non null string specifying the user
	 * @return the forms
	 */
	MapProperty getPortalUserForms(String user);
	
	/**
	 * Stores or updates the forms for a portal user, note that these forms are made known to all servers in a 
	 * task server cluster
	 * @param user A non null string specifying the user
	 * @param forms the forms
	 */
	void putPortalUserForms(String user, MapProperty forms);
	
	/**
	 * Removes the forms for a specific portal user. Note that this operation is synchronized between servers.
	 * @param user A non null string specifying the user
	 */
	void removePortalUserForms(String user);

	/**
	 * Determines the amount of local portal users
	 * @return the count
	 */
	int countOfLoggedPortalUsers();

	/**
	 * Gets the form providers for a specific role
	 * @param role A non null string specifying the role in question
	 * @return roleProvider a map property with key: userName, value: form
	 */
	MapProperty getPortalRole(String role);
	
	/**
	 * Puts the list of providers (key: user, value: form) for a specific role. 
	 * @param role A non null string specifying the role
	 * @param roleProvider the list of providers 
	 */
	void putPortalRole(String role, MapProperty roleProvider);
	
	/**
	 * Removes the list of providers (key: user, value: form).
	 * @param role A non null string specifying the role
	 */
	void removePortalRole(String role);

}
