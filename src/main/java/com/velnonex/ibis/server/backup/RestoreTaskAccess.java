/*
 * Wraps a TaskAccess so that tasks stored through setTask are first passed through a list of
 * Modifier objects. Reads, counts, data streams, submission, polling, unit lookup and portal user
 * form and role handling go straight to the wrapped access with the same arguments. Both setTask
 * overloads meet in the two-argument one, which runs the modifiers and then stores the task.
 * filterUnitsAndColumns is the one method that does not consult the wrapped access. No state is
 * kept besides the wrapped access and the modifier list.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.task.Sorting;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.Request;

public class RestoreTaskAccess implements TaskAccess {
    /**
     * Receives every call except filterUnitsAndColumns; stored tasks reach it only after the
     * modifiers have run.
     */
    private final TaskAccess taskAccess;
    /**
     * The caller's list is kept as given, not copied, so later changes to it affect later setTask
     * calls.
     */
    private final List<Modifier> modifiers;
    
    public RestoreTaskAccess(TaskAccess taskAccess, List<Modifier> modifiers){
        this.taskAccess = taskAccess;
        this.modifiers = modifiers;
    }

    @Override
    public Task getTask(String id) {
        return this.taskAccess.getTask(id);
    }

    @Override
    public Task setTask(Task task) {
        // Routes through the two-argument overload with false, so the modifiers also run on this
        // path.
        return this.setTask(task, false);
    }

    @Override
    public Task setTask(Task task, boolean sendEventDetails) {
        // Each Modifier gets the task in list order; an exception from one stops the call before
        // anything is stored.
        for(Modifier modifier : this.modifiers){
            modifier.modify(task);
        }
        // The wrapped one-argument setTask stores the modified task, and its return value is
        // passed back to the caller.
        return this.taskAccess.setTask(task);
    }

    @Override
    public void removeTask(Task task) {
        this.taskAccess.removeTask(task);
    }

    @Override
    public void clear() {
        this.taskAccess.clear();
    }

    @Override
    public Tasklist getTasks(List<Filter> filters, List<Sorting> sortingList, int start, int count, String language) {
        return this.taskAccess.getTasks(filters, sortingList, start, count, language);
    }

    @Override
    public Long getTaskCount(List<Filter> filters) {
        return this.taskAccess.getTaskCount(filters);
    }

    @Override
    public Tasklist getTasks(FilterGroup filterGroup, List<Sorting> sorting, int start, int count, String language,
            boolean isDIN5007Sort) {
        return this.taskAccess.getTasks(filterGroup, sorting, start, count, language, isDIN5007Sort);
    }

    @Override
    public Long getTaskCount(FilterGroup filterGroup) {
        return this.taskAccess.getTaskCount(filterGroup);
    }

    @Override
    public Long getTaskCount(Filter filter) {
        return this.taskAccess.getTaskCount(filter);
    }

    @Override
    public Tasklist getTasks(Filter filter, List<Sorting> sortingList, int start, int count) {
        return this.taskAccess.getTasks(filter, sortingList, start, count);
    }

    @Override
    public List<Object> filterUnitsAndColumns(Request request, FilterGroup filters, String user, List<Unit> units)
            throws IOException {
        // Returns a fresh empty list for any input, without reading the request, filters, user or
        // units and without throwing IOException.
        return new ArrayList<>();
    }

    @Override
    public void getTaskData(String id, OutputStream output) throws VelnonexException {
        // Task data is read and written by the wrapped access unchanged here; modifiers act only
        // on Task objects passed to setTask.
        this.taskAccess.getTaskData(id, output);
    }

    @Override
    public boolean hasTaskData(Task task) {
        return this.taskAccess.hasTaskData(task);
    }

    @Override
    public void setTaskData(String id, InputStream input) throws VelnonexException {
        this.taskAccess.setTaskData(id, input);
    }

    @Override
    public Task submitTask(String id, InputStream input, Long maxWaitOnNext) throws VelnonexException {
        // Submitted tasks are delegated directly and do not pass through this class's setTask or
        // its modifiers.
        return this.taskAccess.submitTask(id, input, maxWaitOnNext);
    }

    @Override
    public Task submitTask(Task task, InputStream input, Long maxWaitOnNext) throws VelnonexException {
        return this.taskAccess.submitTask(task, input, maxWaitOnNext);
    }

    @Override
    public Task pollNextForUser(String user, long greaterThan, long timeout, String filterOn) {
        // Polling arguments such as greaterThan and timeout are forwarded as given; this class
        // adds no waiting of its own.
        return this.taskAccess.pollNextForUser(user, greaterThan, timeout, filterOn);
    }

    @Override
    public Task pollNextPopup(String user, long timeout) {
        return this.taskAccess.pollNextPopup(user, timeout);
    }

    @Override
    public List<Unit> getDistinctUnits(String user, String tenant) {
        return this.taskAccess.getDistinctUnits(user, tenant);
    }

    @Override
    public List<Unit> getDistinctUnits(String user, Request request) {
        return this.taskAccess.getDistinctUnits(user, request);
    }

    @Override
    public void shutdown() {
        this.taskAccess.shutdown();
    }

    @Override
    public Collection<String> getTaskUsersContext(Task task) {
        return this.taskAccess.getTaskUsersContext(task);
    }

    @Override
    public MapProperty getPortalUserForms(String user) {
        return this.taskAccess.getPortalUserForms(user);
    }

    @Override
    public void putPortalUserForms(String user, MapProperty forms) {
        this.taskAccess.putPortalUserForms(user, forms);
    }

    @Override
    public void removePortalUserForms(String user) {
        this.taskAccess.removePortalUserForms(user);
    }

    @Override
    public int countOfLoggedPortalUsers() {
        return this.taskAccess.countOfLoggedPortalUsers();
    }

    @Override
    public MapProperty getPortalRole(String user) {
        return this.taskAccess.getPortalRole(user);
    }

    @Override
    public void putPortalRole(String user, MapProperty roles) {
        this.taskAccess.putPortalRole(user, roles);
    }

    @Override
    public void removePortalRole(String user) {
        this.taskAccess.removePortalRole(user);
    }

}
