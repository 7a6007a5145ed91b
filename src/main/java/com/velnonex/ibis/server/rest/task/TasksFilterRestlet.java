/*
 * Serves POST requests that ask for a filtered, sorted, paged task list described by an XML body.
 * handle sends POST to post and maps failures to response statuses. post checks that the body is
 * non-empty, parses it and validates it against the bundled schema, then resolves tenant, user and
 * units from the request. getTasklistPost merges the tenant, owner, unit and request filters into
 * one AND group and adds tie-breaking sort fields before asking the task access layer for the
 * page. The result is rewrapped with the user, language and units and written back as XML.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.task.Sorting;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.infinispan.util.concurrent.TimeoutException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.xml.sax.InputSource;

/**
 * Restlet to post tasklist filter requests.
 *
 */
public class TasksFilterRestlet extends AbstractTaskRestlet {
	
	/**
	 * getResourceAsStream resolves this name relative to this class's package, so the schema must
	 * sit beside the class on the classpath.
	 */
	private static final String SCHEMA_FILE = "tasklist_filter_request.xsd";
	private static final IBISTracer TRACER = IBISTracer.getTracer(TasksFilterRestlet.class);

	
	public TasksFilterRestlet(TaskAccess access) {
		super(access);
	}
	
	@Override
	public void handle(Request request, Response response) {
		TRACER.debug("handle()");		
		try {
			// determine method
			Method method =  request.getMethod();
			// Any method other than POST gets 404 and never reaches post.
			if(!Method.POST.equals(method)){				
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
			else{
				// post
				post(request, response);
			}
		} catch (TimeoutException e) {
			// This is the Infinispan timeout, which is answered with 408 and its message. Because
			// it is caught first, it skips the cause-chain scan below.
			response.setStatus(Status.CLIENT_ERROR_REQUEST_TIMEOUT, e.getMessage());
		} catch(Throwable e) {
			TRACER.error(e);

			// look for a timeout anywhere in the cause chain
			Throwable e2 = e;
			// Walks the cause chain so that a java.util.concurrent timeout wrapped inside another
			// exception still yields 504. The message sent is the outermost exception's, not the
			// timeout's.
			while(e2 != null) {
				if(e2 instanceof java.util.concurrent.TimeoutException) {
					response.setStatus(Status.SERVER_ERROR_GATEWAY_TIMEOUT, e.getMessage());
					return;
				}
				e2 = e2.getCause();
			}

			// When no timeout is found, the error page uses whatever status the response already
			// holds at this point.
			showCustomErrorMessage(response, e, response.getStatus().getCode());
		}

	}

	protected void post(Request request, Response response) throws VelnonexException, IOException {
		Document document;
		Representation body = request.getEntity();

		// BufferedInputStream supplies the mark/reset support that isBodyEmpty needs to peek at
		// one byte without losing it for the parser.
		try (InputStream stream = new BufferedInputStream(body.getStream())) {
			if (isBodyEmpty(stream)) {
				response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The http message body must be set!"));
				return;
			}
			document = getDocument(stream);
		}

		// The parsed document is checked, not the raw body, which is why validation runs after the
		// stream is closed.
		boolean isValid = validate(document);

		if(!isValid) {
			response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The http message body is not valid with respect to the request schema!"));
			return;
		}
		String tenant = getTenant(request);
		ProcessUserContext userContext = getUserContext(request);
		// user is null after a successful root login, which later leaves the unit restriction out
		// of the filter.
		String user = getUser(request, userContext);

		// Units are resolved before the filters are built because getTasklistPost turns them into
		// the unit filter group and the response lists them.
		List<Unit> units = fillUnits(request, userContext, tenant);

		// read filters from body
		TasklistRequestParser requestParser = new TasklistRequestParser(document.getRootElement());
		Tasklist	filteredTasklist = getTasklistPost(requestParser, request, units, tenant, user);

		String language = requestParser.readLang();
		// A fresh Tasklist carries the caller's user, the requested language and the unit list.
		// Only the total and the tasks are taken from the query result.
		Tasklist tasklist = new Tasklist(user, language, Long.valueOf(filteredTasklist.getTotal()), filteredTasklist.getTasks(), units);

		// The client info may carry no user, hence the null check. The basic-auth name and the
		// root query value are both handed to the XML writer.
		String basicAuthUser = request.getClientInfo().getUser() != null ? request.getClientInfo().getUser().getName() : null;
		String rootRequestParamValue = request.getResourceRef().getQueryAsForm().getFirstValue("root");

		setEncodedResponse(response, tasklist.toInputStream(basicAuthUser, rootRequestParamValue), MediaType.TEXT_XML);
	}

	/**
	 * Checks if the http message body is set 
	 */
	private boolean isBodyEmpty(final InputStream stream) throws IOException {
		// mark(1) allows exactly one byte to be read and then reset.
		stream.mark(1);
		try {
			// A first read of -1 means the stream is already at its end, so the body has no
			// content.
			if(stream.read() == -1) {
				return true;
			}
			else {
				stream.reset();
				return false;
			}
		}
		catch(IOException ignored) {
			// A read failure is treated as an empty body, so the caller answers 400 instead of
			// propagating the IOException.
			TRACER.debug("Error while reading stream");
			return true;
		}
		finally {
			stream.reset();
		}
	}
	
	private boolean validate(Document document) throws VelnonexException {
		// Validator messages go into this buffer, which is discarded; only the boolean result
		// reaches the caller.
		OutputStream outputStream = new FastByteArrayOutputStream();
		InputStream schemaAsStream = TasksFilterRestlet.class.getResourceAsStream(SCHEMA_FILE);
		InputSource schemaSource = new InputSource(schemaAsStream);
		return Validator.validate(document, outputStream, schemaSource);
	}

	/**
	 * create an aggregated Tasklist using POST-Filters
	 * @param parser 
	 * @param request 
	 * @param units 
	 * @param tenant
	 * @param user 
	 * 
	 * @return <code>Tasklist</code>
	 * @throws VelnonexException 
	 */
	private Tasklist getTasklistPost(TasklistRequestParser parser, Request request, List<Unit> units, String tenant, String user) throws VelnonexException {
		// start and count pass straight to getTasks for paging. language feeds both the
		// sort-dependent filters and the query.
		int start = parser.readStart();
		int count = parser.readCount();
		String language = parser.readLang();

			FilterGroup requestGroup = parser.readFilters();
			// Every part is ANDed, so a task must satisfy tenant, owner, units and the client's
			// filters together. Empty groups are skipped so they add no vacuous clause.
			FilterGroup superGroup = new FilterGroup(FilterGroup.Operator.AND, false);
			FilterGroup tenantGroup = createFilterGroupForTenant(tenant);
			
			if (!tenantGroup.isEmpty()) {
				superGroup.add(tenantGroup);
			}

			FilterGroup ownerIdGroup = createFilterGroupForOwnerId(request);
			if (!ownerIdGroup.isEmpty()) {
				superGroup.add(ownerIdGroup);
			}

			// A null user comes from a root login in getUser, so in that case the unit group is
			// left out.
			if(user != null) {
				FilterGroup unitsGroup = createFilterGroupFromUnits(units);
				if (!unitsGroup.isEmpty()) {
					superGroup.add(unitsGroup);
				}
			}
			// The client's own filters are optional; a missing or empty filter element adds
			// nothing.
			if(requestGroup != null && !requestGroup.isEmpty()) {
				superGroup.add(requestGroup);
			}

			List<Sorting> sorting = parser.readSorting(); 

			// Sorting by NAME or DESCRIPTION adds a filter on the matching language field. For
			// example, sorting by NAME with language de adds namesLanguage=de.
			for (Sorting sort : sorting) {
				if (sort.getFieldName().equals("NAME")) {
					superGroup.add(new Filter("namesLanguage", language));
				} else if (sort.getFieldName().equals("DESCRIPTION")) {
					superGroup.add(new Filter("descriptionsLanguage", language));
				}
			}

			// the fields executeUser, popup and id are always appended to the sorting list
			sorting.add(new Sorting("executeUser", false));
			// executeUser, popup and id always come after every client-chosen field, so they only
			// order tasks that tie on those fields.
			sorting.add(new Sorting("popup", false));
			sorting.add(new Sorting("id", false));
			// The group's language is set here and also passed to getTasks, and both use the same
			// request value.
			superGroup.setLanguage(language);
			return getTaskAccess().getTasks(superGroup, sorting, start, count, language, false);
	}

	/**
	 * get the filtered user
	 * @param request
	 * @param userContext
	 * @return the encrypted user, or <code>null</code> after a successful root login
	 */
	private String getUser(Request request, ProcessUserContext userContext) {
		// The root query parameter is used as the root password. A successful fast login returns
		// null, so the caller applies no unit filter. A failed login is logged at debug level and
		// falls back to the context user.
		final Form form = request.getResourceRef().getQueryAsForm();
		String user = userContext.getUserName();
		
		final String rootPwd = form.getFirstValue("root");
		if(rootPwd != null){
			try {
				IBISUserEngine.getInstance().loginUserFast("root", rootPwd);
				return null;
			} catch (VelnonexException ignored) {
				TRACER.debug("Error occurred during authentication");
			}
		}
		// Reached both when no root value was given and when the root login failed.
		return getEncryptedUser(request, user);
	}
	
	
	private String getTenant(Request request){
		// Fetches its own user context from the request; post calls getUserContext separately for
		// the user name.
		ProcessUserContext userContext = getUserContext(request); 
		return userContext.getTenantName();
	}

}
