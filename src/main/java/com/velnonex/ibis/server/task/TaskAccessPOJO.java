/*
 * Keeps tasks, their stored form bytes, and per-user portal form and role maps in four caches
 * taken from one CacheManager, and answers task queries by filtering, sorting and paging the
 * cached tasks. Queries enter through getTasks(FilterGroup, ...), which hands off to a
 * TaskClusterExecutor when the tasks cache is configured DIST_SYNC and the cluster has more than
 * one member, and otherwise calls getTasksLocal. getTasksLocal scans the matching cache values and
 * passes them through sort and getPagedTasks. Unit counting scans the same cache, raises counters
 * on the caller's Unit objects and appends one extra Unit carrying the total. Task writes and
 * removals raise change events through setTaskChanged.
 */
package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheKeyValueFilter;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.configuration.CacheMode;
import com.velnonex.ibis.server.cache.ispn.ISPNCache;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheFacadeUtil;
import com.velnonex.ibis.server.task.filter.AdditionalFieldVerifier;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.CloseableIterable;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.io.IOUtils;
import org.infinispan.cache.impl.EncoderCache;
import org.restlet.Request;
import org.restlet.data.Parameter;
import org.restlet.representation.Representation;
import org.restlet.security.User;

public class TaskAccessPOJO extends AbstractTaskAccess implements TaskAccess {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TaskAccessPOJO.class);

	private Cache<Task> tasksCache;
	private Cache<byte[]> tasksFormCache;
	private Cache<MapProperty> portalUserCache;
	private TaskClusterExecutor taskClusterExecutor;
	/**
	 * Supplies comparators for fixed task fields and dynamic comparators for additional fields;
	 * shared by every sort call.
	 */
	private TaskCompare taskCompare = new TaskCompare();
	private Cache<MapProperty> portalRoleCache;
	/**
	 * Column names that filterUnitsAndColumns passes through unchanged; any other name not
	 * starting with "Unit" gets "Field" appended.
	 */
	private List<String> taskHeader = Arrays.asList("Name", "Description", "creation", "expiration");

	@Override
	public void clear() {
		this.tasksCache.clear();
		this.tasksFormCache.clear();
		this.portalUserCache.clear();
		this.portalRoleCache.clear();
	}

	/**
	 * Relies on tasksCache being an ISPNCache that wraps an Infinispan EncoderCache, otherwise the
	 * casts throw ClassCastException. The result joins cache name, node address and cache-manager
	 * hash with underscores and strips spaces, so it tells apart the same cache on different nodes
	 * or managers.
	 */
	public String getCacheInfo() {
		EncoderCache<?, ?> impl = (EncoderCache<?, ?>) ((ISPNCache<?>) this.tasksCache).getISPNCache();
		return (impl.getCacheName() + "_" + impl.getCacheManager().getAddress() + "_"
				+ impl.getCacheManager().hashCode()).replace(" ", "");
	}

	public TaskAccessPOJO(CacheManager cacheManager) {
		Tracer.debug("TaskAccessPOJO()");
		this.tasksCache = cacheManager.getCache(CacheConfigurations.TASKS_DATA);
		this.tasksFormCache = cacheManager.getCache(CacheConfigurations.TASKS_FORM_DATA);
		this.taskClusterExecutor = new TaskClusterExecutor(cacheManager, this);
		this.portalUserCache = cacheManager.getCache(CacheConfigurations.PORTAL_USER_FORMS);
		this.portalRoleCache = cacheManager.getCache(CacheConfigurations.PORTAL_ROLE_FORMS);
	}

	/**
	 * Translates a sorting field name through the inherited fieldAccessMapping and falls back to
	 * the raw name when no mapping exists.
	 */
	private String getSortingName(Sorting sorting) {
		String name = this.fieldAccessMapping.get(sorting.getFieldName());
		return name == null ? sorting.getFieldName() : name;
	}

	@Override
	public Task getTask(String id) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getTask() : " + id);
		}
		return this.tasksCache.get(new CacheKey(id));
	}

	@Override
	public Task setTask(Task task) {
		return setTask(task, false);
	}

	/**
	 * Assigns a random UUID when the task has no id, so the returned task always carries the key
	 * it was stored under. With sendEventDetails the event is "TaskLockUnlock" and carries the
	 * lock state; otherwise it is a plain "TaskUpdated".
	 */
	@Override
	public Task setTask(Task task, boolean sendEventDetails) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setTask() : " + task);
		}
		if (StringUtil.isNotSet((task.getId()))) {
			task.setId(UUID.randomUUID().toString());
		}
		this.tasksCache.put(new CacheKey(task.getId()), task);
		if (sendEventDetails) {
			setTaskChanged(task.getId(), "TaskLockUnlock", task.getLocked());
		} else {
			setTaskChanged(task.getId(), "TaskUpdated");
		}
		return task;
	}

	@Override
	public void removeTask(Task task) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeTask() : " + task);
		}
		// Task and form bytes share the same id key, so both are removed together and no orphaned
		// form stays in tasksFormCache.
		this.tasksCache.remove(new CacheKey(task.getId()));
		this.tasksFormCache.remove(new CacheKey(task.getId()));
		setTaskChanged(task.getId(), "TaskRemoved");
	}

	@Override
	public Collection<String> getTaskUsersContext(Task task) {
		try {
			// A VelnonexException is logged and turned into an empty list, so callers never see
			// the failure.
			return task.getTaskUsersContext();
		} catch (VelnonexException e) {
			Tracer.error(e);
		}
		return Collections.emptyList();

	}

	private int getSizeForLogging(List<?> list) {
		// Returns -1 for a null list so the debug output tells a missing list apart from an empty
		// one.
		return (list != null) ? list.size() : -1;
	}

	@Override
	public Tasklist getTasks(List<Filter> filters, final List<Sorting> orderBy, int fromIndex, int count,
			final String language) {

		// A null or empty list becomes an empty AND group; DIN 5007 sorting is always off through
		// this overload.
		if (filters != null && !filters.isEmpty()) {
			return getTasks(new FilterGroup(FilterGroup.Operator.AND, filters), orderBy, fromIndex, count, language,
					false);
		} else {
			return getTasks(new FilterGroup(FilterGroup.Operator.AND, false), orderBy, fromIndex, count, language,
					false);
		}
	}

	public Tasklist getTasksLocal(FilterGroup filters, List<Sorting> orderBy, int fromIndex, int count,
			String lastHitTaskID, final String language, boolean isDIN5007Sort) {

		// A null filter group is replaced by an empty AND group, so the anonymous filter below can
		// call match without a null check.
		final FilterGroup filterInFilterGroup = filters == null
				? new FilterGroup(FilterGroup.Operator.AND, false) : filters;

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getTasksLocal(filters=" + filterInFilterGroup.size() + ", sorting="
					+ getSizeForLogging(orderBy) + ", count=" + count + ", lastHitTaskID=" + lastHitTaskID + ")");
		}

		List<Task> tasks = new LinkedList<Task>();
		CacheKeyValueFilter<Task> taskFilter = new CacheKeyValueFilter<Task>() {
			@Override
			public boolean accept(CacheKey cacheKey, Task task) {
				return filterInFilterGroup.match(task);
			}
		};
		CloseableIterable<Task> taskValuesIterable = null;
		if (this.tasksCache.getCacheManager().getClusterSize() <= 1) {
			taskValuesIterable = tasksCache.withFlags(Cache.Flag.CACHE_MODE_LOCAL, Cache.Flag.SKIP_CACHE_LOAD)
					.valuesIterable(taskFilter);
		} else {
			taskValuesIterable = this.tasksCache.withFlags(Cache.Flag.LOCAL_OWNER).valuesIterable(taskFilter);
		}
		// try-with-resources closes the cache iterator even when a filter match throws part way
		// through the scan.
		try (CloseableIterable<Task> taskIterable = taskValuesIterable) {
			Iterator<Task> iterator = taskIterable.iterator();
			while (iterator.hasNext()) {
				Task task = iterator.next();
				tasks.add(task);
			}
		}
		return getTaskWithSortingAndPaging(tasks, orderBy, fromIndex, count, lastHitTaskID, language, isDIN5007Sort);

	}

	private Tasklist getTaskWithSortingAndPaging(List<Task> tasks, List<Sorting> orderBy, int fromIndex, int count,
			String lastHitTaskID, String language, boolean isDIN5007Sort) {

		// The total is taken before the last-hit task is added and before paging, so Tasklist
		// reports every match rather than the page size.
		long total = tasks.size();

		// The last-hit task is appended so that, after sorting, its position marks where the next
		// page starts. If it already matched the filters it is now in the list twice, which
		// indexOfTask allows for.
		if (lastHitTaskID != null) {
			CacheKey key = new CacheKey(lastHitTaskID);
			Task lastHitTask = this.tasksCache.get(key);
			if (lastHitTask != null) {
				tasks.add(lastHitTask);
			}
		}

		if (orderBy != null && !orderBy.isEmpty()) {
			tasks = sort(tasks, orderBy, language, isDIN5007Sort);
		}

		tasks = getPagedTasks(fromIndex, count, lastHitTaskID, tasks);
		return new Tasklist(null, null, Long.valueOf(total), tasks);
	}

	/**
	 * A negative count means the whole list. A negative fromIndex means "continue after
	 * lastHitTaskID". Example: sorted ids [A,B,B,C,D], lastHitTaskID B, count 2: indexOfTask
	 * returns 2, so from is 3 and to is 5, giving [C,D]. When the id is null or absent,
	 * indexOfTask gives -1 and from becomes 0.
	 */
	private List<Task> getPagedTasks(int fromIndex, int count, String lastHitTaskID, List<Task> tasks) {
		int from = fromIndex;
		if (count < 0) {
			count = tasks.size();
		}
		if (from < 0) {
			from = (indexOfTask(lastHitTaskID, tasks) + 1);
			if (from < 0) {
				from = 0;
			}
		}

		// to is clamped to the list size. When from is at or past the end, to is not greater than
		// from and an empty page is returned.
		int to = from + count;
		if (to >= tasks.size()) {
			to = tasks.size();
		}

		final List<Task> result = new ArrayList<>(count);
		if (to > from) { // this should be the case
			result.addAll(tasks.subList(from, to));
		}
		tasks = result;
		return tasks;
	}

	/**
	 * Returns the index of the task with the given id, or -1 if it is not
	 * found. If the following task has the same id, the index of that
	 * following task is returned.
	 */
	private int indexOfTask(String taskID, List<Task> tasks) {

		int index = -1;
		int counter = 0;

		if (taskID != null) {

			Iterator<Task> taskIter = tasks.iterator();
			while (taskIter.hasNext()) {
				Task current = taskIter.next();
				if (taskID.equals(current.getId())) {
					// Reading the next element skips it. When it has the same id, counter moves
					// onto that duplicate. Example: ids [A,B,B,C] with B returns 2, while [A,B,C]
					// returns 1.
					if (taskIter.hasNext() && taskID.equals(taskIter.next().getId())) {
						++counter;
					}
					return counter;
				}
				++counter;
			}
			return index;
		}
		return index;
	}

	/**
	 * Sorts the given list in place and returns the same list; "de" is the language when none is
	 * given. Comparators are chained in the order of sortings, so the first sorting decides and
	 * later ones only break ties.
	 */
	public List<Task> sort(final List<Task> tasks, final List<Sorting> sortings, String language,
			boolean isDIN5007Sort) {

		if (language == null) {
			language = "de";
		}

		if (sortings != null) {
			long time = System.currentTimeMillis();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("sort() - tasks: " + tasks.size() + "  sortings: " + getSizeForLogging(sortings));
			}
			ComparatorChain comparatorChain = new ComparatorChain();
			for (Sorting sorting : sortings) {
				TaskComparator comparator = this.taskCompare.getComparator(getSortingName(sorting),
						sorting.isAscending(), language, isDIN5007Sort);
				if (comparator != null) {
					comparatorChain.addComparator(comparator);
				} else if (sorting instanceof AdditionalFieldSorting) {
					prepareTasksForDataType(tasks, (AdditionalFieldSorting) sorting, language);
					comparatorChain.addComparator(this.taskCompare.getDynamicComparator((AdditionalFieldSorting) sorting,
							language, isDIN5007Sort));
				} else {
					throw new RuntimeException("There is no comparator for '" + sorting.getFieldName() + "'");
				}
			}
			Collections.sort(tasks, comparatorChain);
			Tracer.log("Sorting time: " + (System.currentTimeMillis() - time) + " for " + tasks.size());
		}
		return tasks;
	}

	/**
	 * Stores a typed, comparable copy of one additional string field on each task. STRING fields
	 * need no conversion and return at once.
	 */
	private void prepareTasksForDataType(List<Task> tasks, AdditionalFieldSorting sorting, String language) {
		final AdditionalFieldVerifier.DataType dataType = sorting.getDataType();
		if (dataType == AdditionalFieldVerifier.DataType.STRING) {
			return;
		}

		/*
		 * optional attributes of the sorting that are needed for
		 * convertToDataType
		 */
		String locale = sorting.getLocale();
		String dateFormat = sorting.getDateFormat();

		String name = TaskCompare.getSortingName(sorting);
		// The field is looked up under a hash of sorting name and language, so a field stored for
		// another language is not found.
		Integer key = AdditionalStringField.generateHashCode(name, language);

		Object convertedField;
		for (Task task : tasks) {
			AdditionalStringField stringField = task.getStringField(key);
			if (stringField != null) {
				try {
					// A value that fails conversion is stored as null instead of aborting the
					// sort; tasks without the field get no entry at all.
					convertedField = AdditionalFieldVerifier.convertToDataType(stringField.getValue(), dataType, locale,
							dateFormat);
				} catch (VelnonexException e) {
					convertedField = null;
				}
				task.putComparableAdditionalFieldValue(key, (Comparable<?>) convertedField);
			}
		}
	}

	/**
	 * Duplicates are judged by Task equals and hashCode, and the list is refilled in HashSet
	 * iteration order, so its original order is lost.
	 */
	public void removeDoubleEntries(final List<Task> tasks) {
		Set<Task> tasksSet = new HashSet<>(tasks);
		Tracer.debug("removeDoubleEntries() - before: " + tasks.size() + "  after: " + tasksSet.size());
		tasks.clear();
		tasks.addAll(tasksSet);
	}

	@Override
	public Long getTaskCount(List<Filter> filters) {
		// -1 for both index and count selects every match; only the total is used.
		return getTasks(filters, null, -1, -1, null).getTotal();
	}

	@Override
	public Tasklist getTasks(FilterGroup filters, List<Sorting> orderBy, int fromIndex, int count,
			final String language, boolean isDIN5007Sort) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getCronJobTasks() - start: " + (fromIndex) + "  count: " + count + "  filters: "
					+ filters.size() + "  sortings: " + getSizeForLogging(orderBy) + " language: " + language);
		}
		// Only a DIST_SYNC tasks cache on a cluster of more than one member uses the cluster
		// executor; every other case scans locally with no last-hit id. Checked executor
		// exceptions are rethrown unchecked.
		if (CacheConfigurations.TASKS_DATA.getCacheMode() == CacheMode.DIST_SYNC
				&& this.tasksCache.getCacheManager().getClusterSize() > 1) {
			try {
				return this.taskClusterExecutor.getTasks(filters, orderBy, fromIndex, count, language, isDIN5007Sort);
			} catch (ExecutionException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		} else {
			return getTasksLocal(filters, orderBy, fromIndex, count, null, language, isDIN5007Sort);
		}
	}

	@Override
	public Long getTaskCount(FilterGroup filters) {
		return getTasks(filters, null, -1, -1, null, false).getTotal();
	}

	@Override
	public List<Unit> getDistinctUnits(String user, String tenant) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getDistinctUnits() - user: " + user);
		}

		List<Unit> userUnits = new LinkedList<Unit>();
		try {
			userUnits.addAll(ServerComponentRegistry.getInstance().getTaskGenerator().getPortalRoles(user, tenant));
			userUnits.addAll(ServerComponentRegistry.getInstance().getTaskGenerator().getUnitsFromOrganigram(user));
			userUnits.add(new Unit(user, Unit.Type.User));
		} catch (VelnonexException e) {
			throw new RuntimeException(e);
		}
		FilterGroup filters = new FilterGroup(FilterGroup.Operator.AND, false);
		countTasksForRoles(userUnits, filters);
		return userUnits;
	}

	@Override
	public List<Unit> getDistinctUnits(String user, Request unitsRequest) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getDistinctUnits() - user: " + user);
		}

		boolean isRootUser = false;
		Parameter parameter = unitsRequest.getResourceRef().getQueryAsForm().getFirst("portal");
		// A "portal" query parameter equal to "bpc" in any case excludes inactive tasks from the
		// counts.
		boolean removeInactiveTasks = ((parameter != null) && parameter.getValue().equalsIgnoreCase("bpc")) ? true
				: false;
		List<Unit> userUnits = new LinkedList<Unit>();

		FilterGroup baseParentFilter = new FilterGroup(FilterGroup.Operator.AND, false);

		try {
			ConcurrentMap<String, Object> reqAttributes = unitsRequest.getAttributes();
			// Roles placed on the request under "processUserRoles" come first in the unit list
			// when present.
			List<Unit> sessionRoles = (List<Unit>) reqAttributes.get("processUserRoles");
			if ((sessionRoles != null) && !sessionRoles.isEmpty()) {
				userUnits.addAll(sessionRoles);
			}
			userUnits.addAll(ServerComponentRegistry.getInstance().getTaskGenerator().getUnitsFromOrganigram(user));
			userUnits.add(new Unit(user, Unit.Type.User));

			// Check for Custom Units/Roles Filter and Column filter
			List<Object> obj = filterUnitsAndColumns(unitsRequest, baseParentFilter, user, userUnits);

			// filterUnitsAndColumns returns the filter group at index 0 and the possibly replaced
			// unit list at index 1.
			baseParentFilter = (FilterGroup) obj.get(0);
			userUnits = (List<Unit>) obj.get(1);
		} catch (VelnonexException | IOException e) {
			throw new RuntimeException(e);
		}
		MapProperty processServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");
		// Stays empty when no PortalServer configuration exists, so the type comparison below is
		// false instead of throwing.
		String portalServerType = "";
		if (processServerMap != null) {
			portalServerType = processServerMap.get(ServerConfiguration.PortalServerType).getStringValue();
		}

		User requestUser = unitsRequest.getClientInfo().getUser();
		// && binds tighter than ||: a request user named root in any case qualifies alone, while
		// the user argument must be exactly "root" and the server type must also match.
		if (((requestUser != null) && "root".equalsIgnoreCase(requestUser.getName()))
				|| "root".equals(user) && portalServerType.equals("Business Process Center")) {
			isRootUser = true;
		}

		countTasksForRoles(userUnits, baseParentFilter, removeInactiveTasks, isRootUser);

		return userUnits;
	}

	@Override
	public void getTaskData(String id, OutputStream out) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getTaskData() - id: " + id);
		}

		String isTaskReinitialized = "false";
		String moduleName = "";
		try {

			// Getting the process modulename from task model
			IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
			IBISPropertyHandler wfVariablesForTaskModule = taskGenerator.getWFVariablesForTaskModule(id);
			if (wfVariablesForTaskModule.containsProperty("ISModuleName")) {
				moduleName = wfVariablesForTaskModule.getProperty("ISModuleName");
			}

			if (!moduleName.isEmpty()) {
				IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
				IBISPropertyHandler propertyHandler = workflowEngine
						.getPropertyHandlerForModule(new GlobalModuleData(moduleName, moduleName));
				isTaskReinitialized = ServerComponentRegistry.getInstance().getTaskGenerator()
						.isTaskReinitialized(propertyHandler);
			}

		}

		catch (Exception e) {
			Tracer.debugf("Exception in getTaskData: %s ", e.getMessage());
		}

		try {

			byte[] taskForm = this.tasksFormCache.get(new CacheKey(id));
			// For a reinitialized module, the stored form is merged with the latest XSL input for
			// the task and re-encoded as UTF-8 before writing.
			if ("true".equals(isTaskReinitialized)) {

				if (taskForm == null) {
					Tracer.debug("getTaskData: No corresponding form found for id: " + id);
					out.close();
					return;
				}
				String taskFormData = new String(taskForm);
				String xslInput = ServerComponentRegistry.getInstance().getTaskGenerator()
						.getLatestTaskXslInput(id);

				String taskData = ServerComponentRegistry.getInstance().getTaskGenerator()
						.mergeTask(taskFormData, xslInput);

				taskForm = taskData.getBytes(StandardCharsets.UTF_8);

			}
			if (taskForm == null) {
				Tracer.debug("getTaskData: No corresponding form found for id: " + id);
				out.close();
				return;
			}

			out.write(taskForm);
			out.close();

		} catch (IOException e) {
			throw new VelnonexException("error in getTaskData()", e);
		}
	}

	@Override
	public void setTaskData(String id, InputStream in) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setTaskData() - id: " + id);
		}
		try {
			CacheFacadeUtil.writeInputStreamToByteArrayCache(id, in, this.tasksFormCache);
		} catch (IOException e) {
			throw new VelnonexException("error in setTaskData()", e);
		}
	}

	@Override
	public void shutdown() {
	}

	@Override
	public MapProperty getPortalUserForms(String user) {
		CacheKey key = CacheKey.cacheKey(user);
		return this.portalUserCache.get(key);
	}

	@Override
	public void putPortalUserForms(String user, MapProperty forms) {
		CacheKey key = CacheKey.cacheKey(user);
		this.portalUserCache.put(key, forms);
	}

	@Override
	public void removePortalUserForms(String user) {
		CacheKey key = CacheKey.cacheKey(user);
		this.portalUserCache.remove(key);
	}

	@Override
	public int countOfLoggedPortalUsers() {
		return this.portalUserCache.size();
	}

	@Override
	public MapProperty getPortalRole(String user) {
		CacheKey key = CacheKey.cacheKey(user);
		return this.portalRoleCache.get(key);
	}

	@Override
	public void putPortalRole(String user, MapProperty roles) {
		CacheKey key = CacheKey.cacheKey(user);
		this.portalRoleCache.put(key, roles);
	}

	@Override
	public void removePortalRole(String user) {
		CacheKey key = CacheKey.cacheKey(user);
		this.portalRoleCache.remove(key);
	}

	/**
	 * Each key of the task-list role map becomes a Role unit, followed by the user itself; counts
	 * are filled in by countTasksForRoles.
	 */
	public List<Unit> getProcessRoles(String user) {

		List<Unit> userUnits = new LinkedList<Unit>();
		for (Object key : ServerComponentRegistry.getInstance().getTaskGenerator().getTaskListRoles(user).keySet()) {
			userUnits.add(new Unit(key.toString(), Unit.Type.Role));
		}

		userUnits.add(new Unit(user, Unit.Type.User));
		FilterGroup filters = new FilterGroup(FilterGroup.Operator.AND, false);
		countTasksForRoles(userUnits, filters);
		return userUnits;
	}

	public void countTasksForRoles(List<Unit> userUnits, final FilterGroup filters) {
		countTasksForRoles(userUnits, filters, false, false);
	}

	/**
	 * Each task passing the filter is checked against the caller's units, and every matching
	 * unit's counter goes up by one. The task counts once toward the total if any unit matched.
	 * Example: task units [R1, U] with both held by the user: R1 +1, U +1, total +1.
	 */
	public void countTasksForRoles(List<Unit> userUnits, final FilterGroup filters, boolean removeInactiveTasks,
			boolean isRootUser) {

		CacheKeyValueFilter<Task> taskFilter = new CacheKeyValueFilter<Task>() {
			@Override
			public boolean accept(CacheKey cacheKey, Task task) {
				return filters.match(task);
			}
		};
		CloseableIterable<Task> taskValuesIterable = null;
		// Unlike getTasksLocal, a multi-member cluster here iterates the cache without owner
		// flags.
		if (this.tasksCache.getCacheManager().getClusterSize() <= 1) {
			taskValuesIterable = tasksCache.withFlags(Cache.Flag.CACHE_MODE_LOCAL, Cache.Flag.SKIP_CACHE_LOAD)
					.valuesIterable(taskFilter);
		} else {
			taskValuesIterable = this.tasksCache.valuesIterable(taskFilter);
		}

		long taskCounter = 0;
		try (CloseableIterable<Task> taskValues = taskValuesIterable) {
			Iterator<Task> iterator = taskValues.iterator();
			while (iterator.hasNext()) {
				Task task = iterator.next();
				boolean taskCounted = false;
				// Inactive tasks are skipped only when removeInactiveTasks is set.
				if (!task.isInactive() || !removeInactiveTasks) {
					for (Unit unit : task.getUnits()) {
						// The non-short-circuit |= makes every unit of the task get checked, so
						// each matching unit is incremented, not just the first.
						taskCounted |= isUnitAvailable(userUnits, unit, isRootUser);
					}
					if (taskCounted) {
						taskCounter++;
					}
				}

			}
			// The total is appended as a Unit with null name and type, always as the last element
			// of the caller's list.
			Unit allUnits = new Unit(null, null);
			allUnits.setCounter(taskCounter);
			userUnits.add(allUnits);
		}
	}

	/**
	 * Only the first entry that matches case-insensitively is incremented. For root users an
	 * unmatched unit is added as a new entry with its counter raised once, so later tasks with
	 * that unit find and increment it.
	 */
	private boolean isUnitAvailable(List<Unit> userUnits, Unit unit, boolean isRootUser) {
		boolean taskCounted = false;
		for (Unit unitInst : userUnits) {
			if (unitInst.equalsIgnoreCase(unit)) {
				unitInst.setCounter(unitInst.getCounter() + 1);
				taskCounted = true;
				break;
			}
		}
		if (isRootUser && !taskCounted) {
			Unit units = new Unit(unit.getName(), unit.getType());
			units.setCounter(units.getCounter() + 1);
			userUnits.add(units);
			taskCounted = true;
		}
		return taskCounted;
	}

	/**
	 * Parses the unit and column filters from the request body and adds them
	 * to the given filter group.
	 *
	 * @param request
	 *            (http request body)
	 * @param user
	 *            (ibis session user)
	 * @param units
	 *            units of the user
	 * @return list with the filter group as first and the (possibly reduced)
	 *         list of units as second element
	 */
	@Override
	public List<Object> filterUnitsAndColumns(Request request, FilterGroup filters, String user, List<Unit> units)
			throws IOException {
		List<Object> returnObj = new ArrayList<Object>();
		boolean flag = false;
		boolean isUnitTypePresent = false;
		InputStream inputStream = null;

		Representation rep = request.getEntity();
		if (rep != null) {
			inputStream = rep.getStream();
		}

		List<Unit> unitsInHeaderNew = new ArrayList<Unit>();
		String name, value, filterText;
		FilterGroup childFilter, baseFilter;
		String filtersArr[];
		if (inputStream != null) {
			byte[] inputMessageStrings = IOUtils.toByteArray(inputStream);
			filterText = new String(inputMessageStrings);
			// The first and last characters (the enclosing brackets) are dropped, then the text is
			// split on braces. Example: "[{Unit/@name=R1, Unit/@type=Role}, {Name=x}]" yields the
			// groups "Unit/@name=R1, Unit/@type=Role" and "Name=x"; the ", " separators and empty
			// pieces are skipped.
			filterText = filterText.substring(1, filterText.length() - 1);
			if (!filterText.isEmpty()) {
				final ArrayList<String> unitsList = (ArrayList<String>) units.stream().map(n -> n.getName())
						.collect(Collectors.toList());
				// Each brace group becomes an AND group of "like" filters, and the groups are
				// OR'ed together in baseFilter.
				baseFilter = new FilterGroup(FilterGroup.Operator.OR, false);
				filtersArr = filterText.split("[{}]");
				for (String filtersStr : filtersArr) {
					if (!", ".equals(filtersStr) && !filtersStr.isEmpty()) {
						childFilter = new FilterGroup(FilterGroup.Operator.AND, false);
						String singleFilter[] = filtersStr.split(",");
						Unit userUnit = new Unit("", Unit.Type.User);
						Unit roleUnit = new Unit("", Unit.Type.Role);
						for (int length = 0; length < singleFilter.length; length++) {

							String[] spliteq = singleFilter[length].split("=");

							name = spliteq.length > 0 ? spliteq[0].trim() : "";
							value = spliteq.length > 1 ? spliteq[1].trim() : "";

							// "#currentuser" becomes the session user and names both candidate
							// units.
							if ("#currentuser".equals(value)) {
								value = user;
								userUnit.setName(value);
								roleUnit.setName(value);
							} else if (name.startsWith("Unit/@name")) {
								// A unit name the user does not hold drops the whole group:
								// childFilter is set to null and the remaining pairs are skipped.
								if (!unitsList.contains(value)) {
									isUnitTypePresent = true;
									flag = true;
									childFilter = null;
									break;
								}
								if (user.equals(value)) {
									userUnit.setName(value);
								}
								roleUnit.setName(value);
								isUnitTypePresent = true;
							} else if (name.startsWith("Unit/@type")) {
								if ("Role".equalsIgnoreCase(value) && !roleUnit.getName().isEmpty()) {
									unitsInHeaderNew.add(roleUnit);
								} else if ("User".equalsIgnoreCase(value) && !userUnit.getName().isEmpty()) {
									unitsInHeaderNew.add(userUnit);
								}
								flag = true;
								isUnitTypePresent = true;
							} else if (!name.startsWith("Unit") && !taskHeader.contains(name)) {
								name = name + "Field";
							}
							Filter filter = new Filter(name, value);
							filter.setComparisonType(Filter.parseComparisonType("like"));
							childFilter.add(filter);
						}
						// Without an explicit type, each named candidate unit (role and user) is
						// added.
						if (!flag) {
							if (!roleUnit.getName().isEmpty()) {
								unitsInHeaderNew.add(roleUnit);
							}
							if (!userUnit.getName().isEmpty()) {
								unitsInHeaderNew.add(userUnit);
							}
						}
						if (childFilter != null) {
							baseFilter.add(childFilter);
						}
						flag = false;
					}
				}
				filters.add(baseFilter);
				// Once any group mentions units, the returned unit list holds only units named in
				// the filters. The filters argument is changed in place as well as returned.
				if (isUnitTypePresent) {
					units = unitsInHeaderNew;
				}
			}
		}
		returnObj.add(filters);
		returnObj.add(units);
		return returnObj;
	}

}
