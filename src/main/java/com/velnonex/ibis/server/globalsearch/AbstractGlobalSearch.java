/*
 * Base for one area of the global search. The constructor turns the search type into a matcher
 * over the search texts and fetches the model data facade from the server component registry, and
 * subclasses use that matcher in doSearch to filter the workflows and modules of the caller's user
 * and groups. Callers fill the user, group and client fields through setters after construction,
 * and setUserAndUserGroups must come before any call to getWorkflowsForUser, which iterates that
 * set. getGlobalSearchArea names the area a subclass covers.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.matcher.AbstractGlobalSearchMatcher;
import com.velnonex.ibis.server.globalsearch.result.matcher.GlobalSearchANDOperationMatcher;
import com.velnonex.ibis.server.globalsearch.result.matcher.GlobalSearchDefaultOperationMatcher;
import com.velnonex.ibis.server.globalsearch.result.matcher.GlobalSearchExactOperationMatcher;
import com.velnonex.ibis.server.globalsearch.result.matcher.GlobalSearchNOTOperationMatcher;
import com.velnonex.ibis.server.globalsearch.result.matcher.GlobalSearchOROperationMatcher;
import com.velnonex.ibis.server.globalsearch.result.matcher.GlobalSearchWildCardOperationMatcher;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class AbstractGlobalSearch {

    protected final String[] searchTexts;
    /**
     * Chooses the matcher in initMatcher: values 1 to 5 pick a specific operation and any other
     * value picks the default one.
     */
    protected final short searchType;
    protected final AbstractGlobalSearchMatcher globalSearchMatcher;
    /**
     * These fields are set through setters after construction; in the subclasses here, user and
     * switchUserGroup appear only in trace output.
     */
    protected String user;
    protected String suParentUserName;
    protected String switchUserGroup;
    protected ClientUID clientUID;
    protected ModelDataFacade mdf;
    protected Set<String> userAndUserGroups;

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Search with global search keyword
     */
    protected AbstractGlobalSearch(final String[] searchText, final short searchType) {
        // searchTexts and searchType are assigned before initMatcher runs because it reads both
        // fields.
        this.searchTexts = searchText;
        this.searchType = searchType;
        this.globalSearchMatcher = initMatcher();
        mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    }

    public void setSuParentUserName(String suParentUserName) {
        this.suParentUserName = suParentUserName;
    }

    public void setSwitchUserGroup(String switchUserGroup) {
        this.switchUserGroup = switchUserGroup;
    }

    /**
     * @param clientUID
     *            {@link ClientUID}
     */
    public void setClientUID(ClientUID clientUID) {
        this.clientUID = clientUID;
    }

    /**
     * Perform search on designer, content, monitoring
     */
    public abstract List<? extends GlobalSearchResult> doSearch() throws VelnonexException;

    /**
     * Perform search on repository
     */
    public abstract List<Object> doSearchRepo(String suParentUserName, String userEntity,
                                              ClientUID clientUID, String switchUserGroup) throws VelnonexException;

    public abstract String getGlobalSearchArea();

    /**
     * Gathers the workflows for every user or group name in userAndUserGroups into one Vector. A
     * workflow returned for more than one name is added once per name, since a Vector keeps
     * duplicates.
     */
    public Vector<WorkflowData> getWorkflowsForUser() {
        Vector<WorkflowData> searchResults = new Vector<>();
        for (String userEntity : userAndUserGroups) {
            ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
                    .getModelDataFacade();
            Set<WorkflowData> tempResult = modelDataFacade.getWorkflowsForUser(userEntity);
            if (!tempResult.isEmpty()) {
                searchResults.addAll(tempResult);
            }
        }
        return searchResults;
    }

    /**
     * gives all modules belonging to the given user or group
     */
    public Set<GlobalModuleData> getModulesForUser(String userEntity) {
        // Uses the facade fetched in the constructor, whereas getWorkflowsForUser looks it up from
        // the registry again for each name.
        return mdf.getModulesForUser(userEntity);
    }

    public void setUserAndUserGroups(Set<String> userAndUserGroups) {
        this.userAndUserGroups = userAndUserGroups;
    }

    private AbstractGlobalSearchMatcher initMatcher() {
        AbstractGlobalSearchMatcher searchMatcher;
        // Maps the search type to a matcher: 1 OR, 2 AND, 3 NOT, 4 wildcard, 5 exact. Any other
        // value, for example 0 or 9, falls through to the default matcher.
        switch (searchType) {
            case (short) 1:
                searchMatcher = new GlobalSearchOROperationMatcher(searchTexts);
                break;
            case (short) 2:
                searchMatcher = new GlobalSearchANDOperationMatcher(searchTexts);
                break;
            case (short) 3:
                searchMatcher = new GlobalSearchNOTOperationMatcher(searchTexts);
                break;
            case (short) 4:
                searchMatcher = new GlobalSearchWildCardOperationMatcher(searchTexts);
                break;
            case (short) 5:
                searchMatcher = new GlobalSearchExactOperationMatcher(searchTexts);
                break;
            default:
                searchMatcher = new GlobalSearchDefaultOperationMatcher(searchTexts);
                break;
        }
        return searchMatcher;
    }
}
