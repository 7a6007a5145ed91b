/*
 * Decides which stored tasks a REST caller may see, then loads a paged task list or a single task
 * under those limits. The caller is first turned into a list of units (users, roles or org units)
 * from the role cache, the query form, the JSON body, a header or the task generator. fill then
 * combines those units with the tenant, an owner id and every query parameter ending in Filter,
 * Sorting or FilterComparison into one AND filter group and an ordered list of sortings.
 * getTasklist hands these to the storage layer for paging, while getTask loads one task by id and
 * returns it only if it matches the group.
 */
package com.velnonex.ibis.server.rest.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.task.AdditionalFieldSorting;
import com.velnonex.ibis.server.task.Sorting;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.server.task.filter.AdditionalFieldVerifier;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.server.task.filter.ITaskFilter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.security.User;
import org.restlet.util.NamedValue;

/**
 * Base for task restlets. It holds the storage access given at construction and is not changed
 * afterwards, so every request a subclass serves reads and queries the same TaskAccess.
 */
public class AbstractTaskRestlet extends AbstractVelnonexRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractTaskRestlet.class);
  
  /**
   * Access to the Task Storage Layer; subclasses reach it through getTaskAccess().
   */
  private final TaskAccess access;
  
  public AbstractTaskRestlet(TaskAccess access) {
    this.access = access;
  }
  
  /**
   * fills the list of Units from the cached portal roles of the user. If the
   * cache does not contain the user's roles, the request is given to fillUnits().
   * 
   * @param request the HTTP request object
   * @param userContext the currently logged in user
   * @param tenant the client name who is logged in (if feature is enabled)
   * @return a list of Units
   * @throws VelnonexException
   */
  protected List<Unit> fillUnitsFromCache(Request request, ProcessUserContext userContext, String tenant) throws VelnonexException {
    List<Unit> units = new ArrayList<Unit>();
    String user = userContext.getUserName();

    if (user == null) {
      return units;
    }
    // The cached portal role map is looked up by user name. The entry stored under that same name
    // is expected to hold a List of Unit; the cast is unchecked.
    MapProperty portalRoleMap = access.getPortalRole(user);
    // A cached list is used only when it is present and non-empty. A missing map, a missing entry
    // or an empty list all fall through to fillUnits, so the cache alone never produces an empty
    // result.
    if (portalRoleMap != null && !portalRoleMap.getMapValue().isEmpty() && portalRoleMap.getMapValue().get(user) != null) {
      units.addAll((List<Unit>) portalRoleMap.getMapValue().get(user).getValue());
      if (!units.isEmpty()) {
        return units;
      }
    }
    return fillUnits(request, userContext, tenant);
  } 
  
  /**
   * fills the list of Units with Task-Units.
   * 
   * @param request The HTTP request object
   * @param userContext the currently logged in user
   * @param tenant The client name, if the multitenancy feature is enabled
   * @return a List of Units
   * @throws VelnonexException
   */
  protected List<Unit> fillUnits(Request request, ProcessUserContext userContext, String tenant) throws VelnonexException  {
    List<Unit> units = new ArrayList<Unit>();
    String user = userContext.getUserName();
    String authToken = request.getHeaders().getFirstValue("X-AUTH-TOKEN", true);
    
    Form form = request.getResourceRef().getQueryAsForm();
    // External authorization is accepted only when the query says authorization=external and the
    // authenticated principal has exactly this fixed name. Units then come only from the form, and
    // no server-side role lookup is done.
    if ("external".equals(form.getFirstValue("authorization")) && "velnonexISPortalUser@@@intern".equals(request.getChallengeResponse().getPrincipal().getName())) {
      units = fillUnitsFromForm(form);
    } else if (isUserOrAuthTokenPresent(user,authToken)) {
      fetchUnits(request,tenant,units,user);
      units.addAll(ServerComponentRegistry.getInstance().getTaskGenerator().getUnitsFromOrganigram(user));
      if (user != null) {
        units.add(new Unit(user, Unit.Type.User));
      }
      // Runs even when only a token is present and user is null; a null result adds nothing.
      String unitName = ServerComponentRegistry.getInstance().getTaskGenerator().getUserByNameOrIdCall(user);
      if (unitName != null) {
        units.add(new Unit(unitName, Unit.Type.User));
      }
    }
    return units;
  }  
  
  private void fetchUnits(Request request, String tenant, List<Unit> units, String user) throws VelnonexException  {
    List<Unit> processUserUnits;
    processUserUnits = getProcessUserUnits(request, tenant, user);
    units.addAll(processUserUnits);
  }

  private boolean isUserOrAuthTokenPresent(String user, String authToken) {
    return user != null || StringUtil.isSet(authToken);
  }

  private List<Unit> getProcessUserUnits(Request request, String tenant, String user) throws VelnonexException {
    List<Unit> processUserUnits = new ArrayList<>();

    // Roles come from the task generator unless the process-user server type is ProcessUserBPC or
    // ProcessUserKeyCloak and the request is not from the process-engine user. In that case they
    // are read from the request attribute processUserRoles, which must then hold a Collection of
    // Unit.
    if (checkForProcessEngineUser(request) || !(ServerConfiguration.getProcessUserServerType().equals("ProcessUserBPC") || ServerConfiguration.getProcessUserServerType().equals("ProcessUserKeyCloak"))) {
      processUserUnits.addAll(ServerComponentRegistry.getInstance().getTaskGenerator().getPortalRoles(user, tenant));
    } else {
      ConcurrentMap<String, Object> reqAttributes = request.getAttributes();
      processUserUnits.addAll((Collection<Unit>) reqAttributes.get("processUserRoles"));
    }
    return processUserUnits;
  }  
  
  /**
   * Each repeated role, unit and user value becomes one unit, in that order. For example,
   * ?role=a&role=b&user=x gives Role a, Role b, User x.
   */
  private List<Unit> fillUnitsFromForm(Form form) {
    List<Unit> units = new ArrayList<Unit>();
    for (String role : form.getValuesArray("role")) {
      units.add(new Unit(role, Unit.Type.Role));
    }
    for (String role : form.getValuesArray("unit")) {
      units.add(new Unit(role, Unit.Type.Unit));
    }
    for (String role : form.getValuesArray("user")) {
      units.add(new Unit(role, Unit.Type.User));
    }
    return units;
  }  
  
  /**
   * A task counts as free when it has no lock holder or when the lock holder is this user. user
   * must not be null, because equals is called on it.
   */
  protected boolean isTaskFree(String user, Task task) {
    return (StringUtil.isNotSet(task.getLocked()) || user.equals(task.getLocked()));
  }

  protected Tasklist getTasklist(TaskAccess access, Request request)
      throws VelnonexException, IOException {
    
    ProcessUserContext userContext = this.getUserContext(request);
    
    String user = userContext.getUserName();
    String tenant = userContext.getTenantName();
    List<Unit> units = fillUnits(request, userContext, tenant);

    // Handling base filters piped from portal
    FilterGroup parentFilter = new FilterGroup(FilterGroup.Operator.AND, false);
    // The storage layer returns a two-element list: at index 0 the base FilterGroup piped from the
    // portal, and at index 1 the units left after that base filter.
    List<Object> results = access.filterUnitsAndColumns(request, parentFilter, user, units);
    parentFilter = (FilterGroup) results.get(0);
    List<Unit> unitsFromBaseFilter = (List<Unit>) results.get(1);

    // When no units survive, one role with an empty name is added. The units group built later
    // then stays non-empty and still restricts the query instead of being skipped by fill.
    if (unitsFromBaseFilter.isEmpty()) {
      Unit emptyUnit = new Unit("", Unit.Type.Role);
      unitsFromBaseFilter.add(emptyUnit);
    }
    units = unitsFromBaseFilter;
    
    Form form = request.getResourceRef().getQueryAsForm();

    // start and count default to -1 when absent. A non-numeric value throws NumberFormatException.
    // The language defaults to "de".
    int start = Integer.parseInt(form.getFirstValue("start", "-1"));
    int count = Integer.parseInt(form.getFirstValue("count", "-1"));
    String language = form.getFirstValue("lang", "de");
    boolean isDIN5007Sort = Boolean.parseBoolean(form.getFirstValue("enableDIN5007Sort", "false"));

    // Both checks below may replace user with null after a successful root login. That value
    // drives fill and is returned inside the Tasklist.
    user = getParamUser(form,user);
    String encryptedUser = getEncryptedUser(request,user);

    FilterGroup superGroup = new FilterGroup(FilterGroup.Operator.AND, false);
    List<Sorting> sortings = new ArrayList<Sorting>();

	Tasklist tasklist = null;

    // In standalone portal mode the units are replaced by the user plus the roles from the JSON
    // body. An empty result yields an empty Tasklist with total 0, and parentFilter is not
    // applied. In every other mode parentFilter is ANDed in after fill has added its groups.
    if(form != null && form.getFirstValue("portal") != null && form.getFirstValue("portal").equals("standalone")) {
        
        units = extractRolesFromBody(request, encryptedUser);
        
        if(units.isEmpty()) {
            return new Tasklist(Long.valueOf(0L), new ArrayList<Task>());
        }
    
        fill(request, superGroup, sortings, units, encryptedUser, language, tenant);
        
    } else {
        fill(request, superGroup, sortings, units, encryptedUser, language, tenant);
        
	    superGroup.add(parentFilter);
    }
    
    // The storage query returns one page plus the total. The result is rewrapped with the
    // effective user, the language and the units that were used.
    tasklist = access.getTasks(superGroup, sortings, start, count, language, isDIN5007Sort);
    
    return new Tasklist(encryptedUser, language, Long.valueOf(tasklist.getTotal()), tasklist.getTasks(), units);
  }

  /**
   * If the query has a root value, a root login is attempted with it. On success the user becomes
   * null; a VelnonexException leaves user unchanged and is only traced at debug level.
   */
  private String getParamUser(Form form, String user) {
      String rootPswd = form.getFirstValue("root");
      if (rootPswd != null) {
          try {
              IBISUserEngine.getInstance().loginUserFast("root", rootPswd);
              user = null;
          } catch (VelnonexException ex) {
              if(Tracer.isDebugEnabled()) Tracer.debug("Exception Ignored : ", ex);
          }
      }
      return user;
  }
  
  /**
   * The encrypted-key header is deciphered and split at the first '=' into name and password. Only
   * the name root triggers a login, which nulls user on success. Any exception, including a
   * missing '=' that makes userPwd[1] fail, is swallowed and user is returned unchanged.
   */
  protected String getEncryptedUser(Request request, String user) {
      NamedValue<?> encryptedKey = request.getHeaders().getFirst("encrypted-key");
      String encryptedUserPwd = encryptedKey != null ? encryptedKey.getValue().toString() : null;
      if (encryptedUserPwd != null) {
          try {
              String decryptedUserPwd = PropertyHelper.decipherPassword(encryptedUserPwd);
              String[] userPwd = decryptedUserPwd.split("=",2);

              if (userPwd[0].equals("root")) {
                  IBISUserEngine.getInstance().loginUserFast("root", userPwd[1]);
                  user = null;
              }
          } catch (Exception ex) {
              if(Tracer.isDebugEnabled()) Tracer.debug("Exception Ignored : ", ex);
          }
      }
      return user;
  }

  /**
   * Adds to superGroup, in order: the units group, the tenant group, the owner-id group and then
   * the query filters. Sortings become executeUser, popup, the query sortings, and finally id.
   */
  protected void fill(Request request, FilterGroup superGroup,
      List<Sorting> sorting, List<Unit> units, String user, String language, String tenant)
      throws VelnonexException {

    MapProperty processServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");

    // Stays empty when no PortalServer property exists, so the Business Process Center comparison
    // below is then false.
    String portalServerType = "";

    if (processServerMap != null) {

      portalServerType = processServerMap
          .get(ServerConfiguration.PortalServerType)
          .getStringValue();
    }

    User requestUser = request.getClientInfo().getUser();

    // The empty branches mean no unit restriction is added when the client is root (any case), or
    // when user is exactly root on a Business Process Center portal. Otherwise the units group is
    // added only if there is a user or an auth token.
    if ((requestUser != null) && ("root".equalsIgnoreCase(requestUser.getName()))) {
    } else if (("root".equals(user)) && (portalServerType.equals("Business Process Center"))) {
    } else {
      String authToken = request.getHeaders().getFirstValue("X-AUTH-TOKEN", true);
      if ((user != null) || (StringUtil.isSet(authToken))) {
          FilterGroup unitsGroup = createFilterGroupFromUnits(units);
          if (!unitsGroup.isEmpty()) {
              superGroup.add(unitsGroup);
          }
      }
    }
    
    Form form = request.getResourceRef().getQueryAsForm();

    FilterGroup tenantGroup = createFilterGroupForTenant(tenant);
    if (!tenantGroup.isEmpty()) {
      superGroup.add(tenantGroup);
    }
    
    FilterGroup ownerIdGroup = createFilterGroupForOwnerId(request);
    if (!ownerIdGroup.isEmpty()) {
        superGroup.add(ownerIdGroup);
    }
    
    // These fixed keys come ahead of every sorting taken from the query, so they dominate the
    // order.
    sorting.add(new Sorting("executeUser", false));
    sorting.add(new Sorting("popup", false));

    fillSortAndFilter(superGroup, sorting, language, form);
  }

  /**
   * Query filters share one group whose operator comes from filterLink. The group is added to
   * superGroup only when at least one filter was created.
   */
  private void fillSortAndFilter( FilterGroup superGroup, List<Sorting> sorting, String language, Form form)
      throws VelnonexException {
    String key;
    Set<Entry<String, String>> entries;
    Map<String, String> parameters = form.getValuesMap();

    FilterGroup filters = getFilterGroup(parameters);

    entries = parameters.entrySet();
    String name, value, dataTypeParameter;
    for (Entry<String, String> entry : entries) {
      key = entry.getKey();
      value = entry.getValue();
      // fill Filter
      if (key.endsWith("Filter")) {
        name = key.substring(0, key.indexOf("Filter"));
        String filterDataType = parameters.get(name + "FilterType");
        dataTypeParameter = filterDataType != null ? filterDataType : parameters.get(name + "Type");
        ITaskFilter filter = getFilter(parameters, entry, key, name, dataTypeParameter);
        filters.add(filter);
      }

      // fill Sorting
      if (key.endsWith("Sorting")) {
        fillSorting(sorting, language, parameters, filters, key, value);
      }

      // Only the value ">0" creates a separate filter here, on the name before FilterComparison.
      // Other comparison values take effect only through getFilter when a matching nameFilter key
      // exists.
      if (key.endsWith("FilterComparison")) {
        if (value.equals(">0")) {
          name = key.substring(0, key.indexOf("FilterComparison"));
          Filter filter = new Filter(name, "foo");
          filter.setComparisonType(Filter.parseComparisonType(value));
          filters.add(filter);
        }
      }
    }

    // add remaining filters
    if(!filters.isEmpty()) {
      superGroup.add(filters);
    }

    // last sorting is always by id
    sorting.add(new Sorting("id", false));
  }

  /**
   * The name is the text before "Sorting". The data type comes from nameSortType, or else from
   * nameType. Only the exact value "ascending" sorts upward; any other value sorts downward. For
   * example, dueSorting=ascending gives Sorting("due", true).
   */
  private void fillSorting(List<Sorting> sorting, String language, Map<String, String> parameters,
      FilterGroup filters, String key, String value) {
    Sorting sort;
    String name;
    String sortDataTypeLiteral, dateFormat;
    String dataTypeLiteral;
    AdditionalFieldVerifier.DataType dataType;
    String locale;
    name = key.substring(0, key.indexOf("Sorting"));
    sortDataTypeLiteral = parameters.get(name + "SortType");
    dataTypeLiteral = sortDataTypeLiteral != null ? sortDataTypeLiteral : parameters.get(name + "Type");
    dataType = AdditionalFieldVerifier.parseDataType(dataTypeLiteral);
    locale = parameters.get(name + "Locale");
    dateFormat = parameters.get(name + "DateFormat");
    // Names ending in Field become additional-field sortings, which carry the data type, locale
    // and date format. Those options stay null when absent, unlike getFilter, which uses empty
    // strings.
    if(name.endsWith("Field")) {
      sort = new AdditionalFieldSorting(name, value.equals("ascending"), dataType, locale, dateFormat);
    } else {
      sort = new Sorting(name, value.equals("ascending"));
    }
    sorting.add(sort);

    // add language filter when sorting by name or description
    boolean isName = name.equals("Name");
    boolean isDescription = name.equals("Description");
    // Sorting by Name or Description also adds a filter requiring that element's xml:lang to equal
    // the request language. If filterLink is or, this filter is ORed with the other query filters.
    if (isName || isDescription) {
      filters.add(new Filter(name + "/@xml:lang", language));
    }
  }

  private FilterGroup getFilterGroup(Map<String, String> parameters) {
    FilterGroup.Operator operator;
    
    String filterLink = parameters.get("filterLink");
    
    // The match on "or" ignores case. Any other value, or none, gives AND.
    if(filterLink != null && filterLink.equalsIgnoreCase("or")) {
      operator = FilterGroup.Operator.OR;
    } else {
      operator = FilterGroup.Operator.AND;
    }
    
    return new FilterGroup(operator, false);
  }

  /**
   * Locale and date format default to empty strings, and the raw value is converted to the parsed
   * data type. If nameFilterTo is present, a range is built and any Comparison or CaseSensitive
   * option is ignored.
   */
  private ITaskFilter getFilter(Map<String, String> parameters, Entry<String, String> entry, String key,
      String name, String dataTypeParameter) throws VelnonexException {
    String value;
    Comparable<?> convertedValue;
    String locale = getOption(parameters, name + "Locale");
    String dateFormat = getOption(parameters, name + "DateFormat");
    AdditionalFieldVerifier.DataType dataType = AdditionalFieldVerifier.parseDataType(dataTypeParameter);
    value = entry.getValue();
    convertedValue = AdditionalFieldVerifier.convertToDataType(value, dataType, locale, dateFormat);
    Filter filter = new Filter(name, convertedValue);
    filter.setLocale(locale);
    filter.setDateFormat(dateFormat);
    filter.setDataType(dataType);
    String paramToValue = parameters.get(key+"To");
    if(paramToValue != null) {
      Comparable<?> toValue = AdditionalFieldVerifier.convertToDataType(paramToValue, dataType, locale, dateFormat);
      return createRangeFilter(filter, toValue);
    } else {
      String comparison = parameters.get(key + "Comparison");
      if(comparison != null) {
        filter.setComparisonType(Filter.parseComparisonType(comparison));
      }
      String caseSensitive = parameters.get(key + "CaseSensitive");
      if(caseSensitive != null) {
        filter.setIsCaseSensitive(Boolean.parseBoolean(caseSensitive));
      }
    }
    
    return filter;
  }

  /**
   * creation and expiration use a strict lower bound; other fields include it. The upper bound is
   * always exclusive. For example, priorityFilter=2&priorityFilterTo=5 matches 2 <= priority < 5,
   * while creation with the same bounds matches 2 < creation < 5.
   */
  private ITaskFilter createRangeFilter(Filter filter, Comparable<?> toValue) {
    FilterGroup range = new FilterGroup(FilterGroup.Operator.AND, false);
    if (filter.getName().equalsIgnoreCase("creation")|| filter.getName().equalsIgnoreCase("expiration")) {
      filter.setComparisonType(Filter.Comparison.GREATER);
    }
    else{
      filter.setComparisonType(Filter.Comparison.GREATER_EQUAL);
    }
    range.add(filter);
    Filter toFilter = new Filter(filter.getName(), toValue);
    toFilter.setLocale(filter.getLocale());
    toFilter.setDateFormat(filter.getDateFormat());
    toFilter.setDataType(filter.getDataType());
    toFilter.setComparisonType(Filter.Comparison.LESSER);
    range.add(toFilter);
    return range;
  }

  private String getOption(Map<String, String> parameters, String key) {
    String option = parameters.get(key);
    if(option == null) {
      option = "";
    }
    return option;
  }

  /**
   * Each unit becomes a filter whose name is its type's string in upper case and whose value is
   * the unit name. The filters are ORed, so a task matching any one unit passes. An empty list
   * gives an empty group, which callers skip.
   */
  protected FilterGroup createFilterGroupFromUnits(List<Unit> units) {
    FilterGroup superGroup = new FilterGroup(FilterGroup.Operator.OR, false);
    
    for (Unit unit : units) {
      superGroup.add(new Filter(unit.getType().toString().toUpperCase(), unit.getName()));
    }
    
    return superGroup;
  }

  protected FilterGroup createFilterGroupForOwnerId(Request request) {
    FilterGroup ownerIdGroup = new FilterGroup(FilterGroup.Operator.OR, false);
    
    Form form = request.getResourceRef().getQueryAsForm();
    String ownerId = form.getFirstValue("ownerId");
    
    // Given an ownerId, a task passes if it has that owner or no owner at all. Without the
    // parameter the group is empty and is not added.
    if (ownerId != null) {
        ownerIdGroup.add(new Filter("ownerId", ownerId));
        ownerIdGroup.add(new Filter("ownerId", null));
    }
    
    return ownerIdGroup;
  }
  
  protected FilterGroup createFilterGroupForTenant(String tenant) {
    FilterGroup tenantGroup = new FilterGroup(FilterGroup.Operator.OR, false);
    
    // The tenant restriction applies only when the multitenancy property is on and a tenant name
    // is set.
    if (ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy) && StringUtil.isSet(tenant)) {
      tenantGroup.add(new Filter("client",tenant));
    }
    
    return tenantGroup;
  }

  /**
   * The user from the context is used unchanged here; no root login is checked. The sortings
   * filled by fill are discarded, because only the filter group is needed.
   */
  protected Task getTask(Request request, String id, boolean useRolesCache)
      throws VelnonexException, IOException {
    Form form = request.getResourceRef().getQueryAsForm();
    String language = form.getFirstValue("lang", "de");
    
    ProcessUserContext userContext = this.getUserContext(request);
    String user = userContext.getUserName();
    String tenant = userContext.getTenantName();
      
    FilterGroup superGroup = new FilterGroup(FilterGroup.Operator.AND, false);
    
    List<Unit> units = new ArrayList<Unit>();
    
    if(form != null && form.getFirstValue("portal") != null && form.getFirstValue("portal").equals("standalone")) {
        
        // The submit path keeps only header roles that fillUnits also grants. Other standalone
        // paths use the body roles as they are. An empty result returns null before any task is
        // loaded.
        if(request.getResourceRef().getPath().startsWith("/ibis/rest/task/submit")){
            units = keepGrantedUnits(extractRolesFromHeader(request), fillUnits(request, userContext, tenant));
        } else {
            units = extractRolesFromBody(request, user);
        }
        
        if(units == null || units.isEmpty()) {
          return null;
        }
        
    } else if (useRolesCache) {
        units = fillUnitsFromCache(request, userContext, tenant);
    } else {
        units = fillUnits(request, userContext, tenant);
    }
    
    fill(request, superGroup, new ArrayList<Sorting>(), units, user, language, tenant);

    Task task = access.getTask(id);
    // A task outside the caller's filters returns null, the same as a missing id, so callers
    // cannot tell the two apart.
    if (task != null && superGroup.match(task)) {
      return task;
    }
    
    return null;
  }

  /**
   * Reads the roles array from the JSON body. If user is set, it is added first as a user unit,
   * followed by one role unit per entry. An empty body yields an empty list, and malformed JSON
   * throws JsonProcessingException.
   */
  private static List<Unit> extractRolesFromBody(Request request, String user) throws JsonProcessingException {
    List<Unit> units = new ArrayList<>();
    ObjectMapper objectMapper = new ObjectMapper();
    String stringEntity = request.getEntityAsText();
    
    if (StringUtil.isSet(stringEntity)) {
        JsonNode jsonNode = objectMapper.readTree(stringEntity);
        JsonNode rolesNode = jsonNode.get("roles");
        String[] roles = objectMapper.convertValue(rolesNode, String[].class);
        if (StringUtil.isSet(user)) {
          units.add(new Unit(user, Unit.Type.User));
        }
        
        for(int i=0;i<roles.length;i++) {
          units.add(new Unit(roles[i], Unit.Type.Role));
        }
    }
    
    return units;
  }
  
  private static List<Unit> extractRolesFromHeader(Request request) {
    List<Unit> units = new ArrayList<>();
    String stringEntity = request.getHeaders().getFirstValue("processroles");
    
    if (StringUtil.isSet(stringEntity)) {
        // The header is split on commas without trimming, so "a, b" yields the roles "a" and " b".
        String[] roles = stringEntity.split(",");
        
        for(int i=0;i<roles.length;i++) {
          units.add(new Unit(roles[i], Unit.Type.Role));
        }
    }
    
    return units;
  }

  /**
   * Keeps each claimed unit that has a granted unit with the same type and name. The claimed order
   * and any duplicates are kept, and the inner break avoids adding a claimed unit twice when
   * several granted units match.
   */
  private List<Unit> keepGrantedUnits(List<Unit> claimed, List<Unit> granted) {
    List<Unit> kept = new ArrayList<Unit>();
    for (Unit unit : claimed) {
      for (Unit grantedUnit : granted) {
        if (grantedUnit.getType() == unit.getType() && Objects.equals(grantedUnit.getName(), unit.getName())) {
          kept.add(unit);
          break;
        }
      }
    }
    return kept;
  }

	protected TaskAccess getTaskAccess() {
		return this.access;
	}

}
