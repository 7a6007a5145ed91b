package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.task.TaskRestletApplication;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Base implementation of {@linkplain TaskAccess} providing the common task data, submission and polling logic.
 * 
 */
public abstract class AbstractTaskAccess implements TaskAccess{
	
	// the logger
	static final IBISTracer Tracer = IBISTracer.getTracer(AbstractTaskAccess.class);
	// the constants
	private static final String CREATION = "creation";
	private static final String NAMES_NAME = "names.name";
	private static final String DESCRIPTION_DESC = "descriptions.description";
	private static final String UNITS_NAME = "units.name";
	private static final String STRINGFIELDS_LANG = "stringFields.language";
	/**
	 * Prefix for the debug timing lines; the elapsed milliseconds are appended, e.g. " time: 42".
	 */
	private static final String TIME_LOGS = " time: ";
	
	/**
	 * HashMap that maps properties from the {@linkplain com.velnonex.ibis.server.task.TaskRelation} to the entity {@linkplain com.velnonex.ibis.server.task.Task}
	 */
	protected final HashMap<String, String> fieldAccessMapping = new HashMap<String, String>();
	
	/**
	 * The constructor filling the {@link AbstractTaskAccess#fieldAccessMapping} map with the entity property paths
	 */
	public AbstractTaskAccess() {
		// Initialize the mappings
		this.fieldAccessMapping.put("namesLanguage", "names.language");
		this.fieldAccessMapping.put("descriptionsLanguage", "descriptions.language");
		this.fieldAccessMapping.put("stringFieldsLanguage", "stringFields.language");
		this.fieldAccessMapping.put("numberFieldsLanguage", "numberFields.language");
		// Several keys map to the same entity path. For example "unit", "unitName", "Unit/@name"
		// and "UNIT" all resolve to units.name, so callers using different naming styles filter on
		// the same property.
		this.fieldAccessMapping.put("name", NAMES_NAME);
		this.fieldAccessMapping.put("description", DESCRIPTION_DESC);
		this.fieldAccessMapping.put("unit", UNITS_NAME);
		this.fieldAccessMapping.put("unitType", "units.type");
		this.fieldAccessMapping.put("unitName", UNITS_NAME);
		
		// XML-style keys, with attributes written as "@name", as used by the Filter names built in
		// this class such as "Unit/@name".
		this.fieldAccessMapping.put("Name", NAMES_NAME);
		this.fieldAccessMapping.put("Description", DESCRIPTION_DESC);
		this.fieldAccessMapping.put("@creation", CREATION);
		this.fieldAccessMapping.put("@expiration", "expiration");
		this.fieldAccessMapping.put("Unit/@name", UNITS_NAME);
		this.fieldAccessMapping.put("Unit/@type", "units.type");
		this.fieldAccessMapping.put("@action", "action");
		this.fieldAccessMapping.put("@ownerID", "ownerID");
		//Filter names
		this.fieldAccessMapping.put("NAME", NAMES_NAME);
		this.fieldAccessMapping.put("DESCRIPTION", DESCRIPTION_DESC);
		this.fieldAccessMapping.put("CREATION", CREATION);
		this.fieldAccessMapping.put("EXPIRTATION", "expiration");
		this.fieldAccessMapping.put("UNIT", UNITS_NAME);		
		this.fieldAccessMapping.put("ACTION", "action");
		this.fieldAccessMapping.put("OWNERID", "ownerID");
		this.fieldAccessMapping.put("LOCKED", "locked");
		// The Field keys resolve only to stringFields paths; number fields are reachable here only
		// through "numberFieldsLanguage".
		this.fieldAccessMapping.put("Field/@name", "stringFields.name");
		this.fieldAccessMapping.put("Field/@index", "stringFields.entryIndex");
		this.fieldAccessMapping.put("Field/@type", "stringFields.type");
		this.fieldAccessMapping.put("Field/@language", STRINGFIELDS_LANG);
		this.fieldAccessMapping.put("Field", "stringFields.value");

		// The xml:lang forms resolve to the same language paths as the plain language keys above.
		this.fieldAccessMapping.put("Name/@xml:lang", "names.language");
		this.fieldAccessMapping.put("Description/@xml:lang", "descriptions.language");
		this.fieldAccessMapping.put("Field/@xml:lang", STRINGFIELDS_LANG);

	}
	
	/**
	 * adds the units to the {@linkplain FilterGroup}
	 * 
	 * @param units the list of units
	 * @param filters the FilterGroup
	 */
	public static void addUnitsToFilters(List<Unit> units, FilterGroup filters) {
		// Builds (name AND type) for each unit and ORs these groups, so a task matches if it
		// belongs to any one unit. For units A and B this adds (A.name AND A.type) OR (B.name AND
		// B.type). An empty list leaves filters unchanged, meaning no unit restriction.
		if (! units.isEmpty()) {
			FilterGroup unitsFilterGroup = new FilterGroup(FilterGroup.Operator.OR, false);
			for (Unit u : units) {
				FilterGroup unitFilterGroup = new FilterGroup(FilterGroup.Operator.AND, false);
				unitFilterGroup.add(new Filter("Unit/@name", u.getName()));
				unitFilterGroup.add(new Filter("Unit/@type", u.getType().toString()));
				unitsFilterGroup.add(unitFilterGroup);
			}
			filters.add(unitsFilterGroup);
		}
	}
	
	/**
	 * A null task or one with action Info reports no data.
	 */
	@Override
	public boolean hasTaskData(Task t){
		if(t != null){
			return ! t.getAction().equals(Task.Action.Info); 
		}else{
			return false;
		}
	}

	/**
	 * writes the task data to the output stream
	 * 
	 * @param taskId the task id
	 * @param o the output stream
	 * @exception VelnonexException {@link VelnonexException} 
	 */
	@Override
	public void getTaskData(String taskId, OutputStream o) throws VelnonexException {
		Tracer.info("getTaskData()");
		long timeInStart = System.currentTimeMillis();
		// The data work is done by the registry's task generator; this method only adds tracing
		// and timing.
		ServerComponentRegistry.getInstance().getTaskGenerator().getTaskData(taskId, o);
		if(Tracer.isDebugEnabled()){
			Tracer.debug(TIME_LOGS + (System.currentTimeMillis() - timeInStart));
		}
	}
	/**
	 * Sets the supplied data into the task
	 * 
	 * @param taskId the task id
	 * @param i the InputStream
	 * @exception VelnonexException {@link VelnonexException} 
	 */
	@Override
	public void setTaskData(String taskId, InputStream i)throws VelnonexException{
		Tracer.info("setTaskData()");
		long timeInStart = System.currentTimeMillis();
		ServerComponentRegistry.getInstance().getTaskGenerator().setTaskData(taskId, i);
		if(Tracer.isDebugEnabled()){
			Tracer.debug(TIME_LOGS + (System.currentTimeMillis() - timeInStart));
		}
	}
	
	
	/**
	 * submits the task 
	 * 
	 * @param id the task id
	 * @param input The InputStream with the data
	 * @param maxWaitOnNext the max time to wait on the next task
	 */
	@Override
	public Task submitTask(String id, InputStream input, Long maxWaitOnNext) throws VelnonexException {
		Task t = this.getTask(id);
		// An unknown id becomes an VelnonexException with key "taskNotFound" instead of passing null
		// on.
		if (t == null) {
			throw new VelnonexException("taskNotFound", "The task with the id " + id + " could not be found on server!");
		}
		return submitTask(t, input, maxWaitOnNext);
	}
	
	/**
	 * submits the task 
	 * 
	 * @param task the task
	 * @param input The InputStream with the data
	 * @param maxWaitOnNext the max time to wait on the next task
	 */
	@Override
	public Task submitTask(Task task, InputStream input, Long maxWaitOnNext)throws VelnonexException {
		Tracer.info("submitTask()");
		long timeInStart = System.currentTimeMillis();
		Task nextTask = null;
		// Submission always happens before any waiting. The lock holder is the user whose next
		// task is polled below.
		ServerComponentRegistry.getInstance().getTaskGenerator().submitTask(task, input, task.getLocked());
		// A null wait falls back to the task's own wait value. Zero or a negative value skips
		// polling, and the method then returns null.
		if (maxWaitOnNext == null) {
			maxWaitOnNext = task.getWait();
		}
		if (maxWaitOnNext > 0) {
			// timeInStart is taken before the submission, so tasks created by the submission
			// itself satisfy the "taskCreation >= timeInStart" filter. The wait is in seconds.
			nextTask = this.pollNextForUser(task.getLocked(), timeInStart, maxWaitOnNext, "taskCreation");
		}
		if(Tracer.isDebugEnabled()){
			Tracer.debug(TIME_LOGS + (System.currentTimeMillis() - timeInStart));
		}
		return nextTask;
	}
	
	/**
	 * Blocks until a new task is available for this user. Time criterion is the task creation.
	 * 
	 * @param user a {@linkplain String} specifying the portal user
	 * @param greaterEqual the timestamp 
	 * @param timeoutInSec a {@linkplain long} specifying the timeout interval in seconds
	 * @param filterOn the filter for the sql query
	 * @return a {@link Task} representing the next task or null if no next task could be found until timeout
	 */
	@Override
	public Task pollNextForUser(String user, long greaterEqual, long timeoutInSec, String filterOn){
		
		long start = System.currentTimeMillis();
		long sleepMs = 0;
		
		Collection<Task> result = null;
		// A do-while, so at least one query runs even with timeoutInSec 0. The sleep comes first,
		// so even an existing task is returned only after 50 ms. Sleeps go 50, 50, 50, 50, 50, 50,
		// 60, 70 ms and onward. The loop stops once the whole seconds elapsed reach timeoutInSec.
		do {
			try {
				Thread.sleep(Math.max(sleepMs, 50));	//Sleep, secure a minimum of 50 ms sleep time
			} 
			catch (InterruptedException e) { //Sleep interrupted, return cancelled
				// An interrupt returns null, the same result as a timeout.
				return null;
			}
			
			//Increase sleep time
			sleepMs += 10;
			
			//Define a new filter for the task creation 
			List<Filter> filters = new ArrayList<>();
			filters.add(new Filter("executeUser", user));
			// Matches values of the filterOn field in the range [greaterEqual, Long.MAX_VALUE].
			Filter creation = new Filter(filterOn, Long.valueOf(greaterEqual));
			creation.setToValue(Long.MAX_VALUE);
			creation.setComparisonType(Filter.Comparison.GREATER_EQUAL);
			filters.add(creation);

			//Define the sorting for task creation decreasing order, to get the latest one
			List<Sorting> sortings = new ArrayList<Sorting>();
			sortings.add(new Sorting(CREATION, false));
			
			// Only one task is requested; with the descending creation sort this is the newest
			// match.
			result = getTasks(filters, sortings, -1, 1, null).getTasks();
			
		} while (result.isEmpty() && (System.currentTimeMillis() - start) / 1000 < timeoutInSec);
		
		if (! result.isEmpty()) {
			return result.iterator().next();
		}
		return null;
	}

	/**
	 * Blocks until a new popup task is available for this user or its context. 
	 * The  time criterion is the task creation.
	 * 
	 * @param user the {@linkplain String} specifying the portal user
	 * @param timeout a {@linkplain long} specifying the timeout in seconds 
	 * @return a {@link Task} or null on timeout
	 */
	@Override
	public Task pollNextPopup(String user, long timeout){
				
		long start = System.currentTimeMillis();
		long sleepMs = 0;
		
		FilterGroup filterGroup;
		Collection<Task> result = null;		
		do {
			try {
				Thread.sleep(Math.max(sleepMs, 50));	//Sleep, secure a minimum of 50 ms sleep time
			} 
			catch (InterruptedException e) { //Sleep interrupted, return cancelled
				return null;
			}
			
			//Increase sleep time
			sleepMs += 10;
			
			// The filter and the unit list are rebuilt on every round, so role or organigram
			// changes made during the wait are picked up.
			filterGroup = new FilterGroup(FilterGroup.Operator.AND, false);
			List<Unit> units;
			try {
				// The returned list is extended by addAll and add below, so it must be mutable.
				units = ServerComponentRegistry.getInstance().getTaskGenerator().getPortalRoles(user, null);
				//Also consider user organigram
				units.addAll(ServerComponentRegistry.getInstance().getTaskGenerator().getUnitsFromOrganigram(user));
			} catch (VelnonexException e) {
				// A failure reading roles escapes as an unchecked exception instead of ending the
				// poll with null.
				throw new RuntimeException(e);
			}
			// The user is added as a unit of its own, so popups addressed directly to the user
			// match as well.
			units.add(new Unit(user, Unit.Type.User));
			addUnitsToFilters(units, filterGroup);
			filterGroup.add(new Filter("popup", Boolean.TRUE));
			// No sorting is given, so which matching popup comes first is left to getTasks.
			result = getTasks(filterGroup, null, 0, 1, null, false).getTasks();
			
		} while (result.isEmpty() && (System.currentTimeMillis() - start) / 1000 < timeout);
		
		if (! result.isEmpty()) {
			return result.iterator().next();
		}
		
		return null;
	}

	/**
	 * Wraps a task change event to the {@linkplain TaskRestletApplication} 
	 * if server is the Velnonex Business Process Center.
	 * 
	 * @param eventDetails  details of the event, first element is the event type followed 
	 * 						by element pairs for the attribute name and value
	 */
	protected void setTaskChanged(String... eventDetails) {
		// Without a REST component nothing is sent and nothing is logged.
		if (RESTComponent.getInstance() != null){
			// The restlet attached at "/task" must be a TaskRestletApplication, otherwise the cast
			// throws ClassCastException.
			TaskRestletApplication taskRestletApplication = ((TaskRestletApplication) RESTComponent.getInstance().getAttachedRestlet("/task"));
			if(taskRestletApplication == null){
				Tracer.warn("Cannot find the REST application to send an event about tasklist changes.");
				return;
			}
			// Events are only sent when the portal server type is exactly "Business Process
			// Center"; otherwise this is a no-op.
			if(ServerConfiguration.getPortalServerType().equals("Business Process Center")){
				taskRestletApplication.sendEventToBPC(eventDetails);	
			}
		}
	}
	
	@Override
	public Tasklist getTasks(Filter filter, List<Sorting> sortings, int from, int to){
		List<Filter> filters = new ArrayList<Filter>();
		// A null filter gives an empty list, meaning no filtering. The language is passed as null.
		if(filter != null){
			filters.add(filter);
		}
		return getTasks(filters, sortings, from, to, null);
	}
	
	@Override
	public Long getTaskCount(Filter filter){
		List<Filter> filters = new ArrayList<Filter>();
		// A null filter counts all tasks, since the list stays empty.
		if(filter != null){
			filters.add(filter);
		}
		return this.getTaskCount(filters);
	}

}
