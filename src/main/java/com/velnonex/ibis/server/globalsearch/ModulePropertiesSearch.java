/*
 * Searches the properties of modules visible to the user and the user's groups and reports each
 * property whose name or value the matcher accepts. doSearch walks the entities in
 * userAndUserGroups and loads the properties of their modules, skipping Report Generator ones. It
 * passes each name/value pair to checkForProperties, which drops value matches on password-like
 * names. populateModuleProperties builds each result, masking password values and replacing the
 * values of listed properties with a fixed marker. All results go into one list, so a module
 * reached through several entities is searched and reported once per entity.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.ModulePropertiesResult;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class process the search for module properties.
 */
public class ModulePropertiesSearch extends AbstractGlobalSearch {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ModulePropertiesSearch.class);

    /**
     * Matched as a case-insensitive substring, so names such as dbPassword or smtp.PASSWORD count
     * as password properties.
     */
    private static final String PASSWORD_PROPERTY_NAME = "Password";

    /**
     * Protected, so instances come from the factory in this package or from subclasses; texts and
     * type go to the base class.
     */
    protected ModulePropertiesSearch(String[] searchTexts, short searchType) {
        super(searchTexts, searchType);
    }

    /**
     * This method loops the user and usergroup to get the module associated with it.
     * 
     */
    @Override
    public List<GlobalSearchResult> doSearch() {

        Tracer.debugf(" Start global search for module properties for user : %s and Additional Group: %s", user, switchUserGroup);

        List<GlobalSearchResult> modulePropertiesResultList = new ArrayList<GlobalSearchResult>();

        // Rebuilt on each search; it only changes how matching values are shown, not whether a
        // property matches.
        Set<String> filterSet = getFilterPropertyValues();

        // userAndUserGroups must be set before doSearch runs, as the helper does when it creates
        // this object.
        for (String userEntity : userAndUserGroups) {

            Set<GlobalModuleData> modulesForUser = getModulesForUser(userEntity);

            for (GlobalModuleData globalModuleData : modulesForUser) {

                // Report Generator modules are skipped entirely, so their properties never appear
                // in results.
                if (!"Report Generator".equals(globalModuleData.getPluginName())) {

                    IBISPropertyHandler propertyHandler = mdf
                        .getModulePropertiesForVersion(globalModuleData);

                    // A null handler is tolerated; that module then adds nothing.
                    searchForModuleProperties(propertyHandler, filterSet, globalModuleData,
                        modulePropertiesResultList);
                }
            }
        }

        Tracer.debugf(" End global search for module properties for user : %s and Additional Group: %s", user, switchUserGroup);

        return modulePropertiesResultList;
    }

    /**
     * iterate over the property of module and fetch the property.
     */
    private void searchForModuleProperties(IBISPropertyHandler propertyHandler,
        Set<String> filterSet, GlobalModuleData globalModuleData, List<GlobalSearchResult> modulePropertiesResultList) {

        if (null != propertyHandler) {

            Iterator<Map.Entry<Object, Object>> propertyEntries = propertyHandler.toProperties()
                .entrySet().iterator();

            Iterator<Map.Entry<Object, Object>> it = propertyEntries;

            while (it.hasNext()) {

                Map.Entry<Object, Object> propertyEntry = it.next();

                // Keys and values are compared in their toString forms.
                String propertyName = propertyEntry.getKey().toString();

                String propertyValue = propertyEntry.getValue().toString();

                checkForProperties(filterSet, globalModuleData, modulePropertiesResultList,
                    propertyValue, propertyName);
            }
        }
    }

    private void checkForProperties(Set<String> filterSet, GlobalModuleData globalModuleData,
        List<GlobalSearchResult> modulePropertiesResultList, String propertyValue,
        String propertyName) {

        // Properties whose value StringUtil.isSet rejects are skipped even when the name would
        // match.
        if (StringUtil.isSet(propertyValue)) {

            boolean propertyNameMatched = globalSearchMatcher.match(propertyName);

            boolean propertyValueMatched = globalSearchMatcher.match(propertyValue);

            if (propertyNameMatched || propertyValueMatched) {

                // Take db.Password=secret: if the matcher accepts the value, the property is
                // skipped and the value is not disclosed. If the matcher accepts only the name,
                // the property is reported and its value is masked later. So a password-like
                // property appears only on a name-only match.
                if (propertyNameMatched && propertyValueMatched
                    && StringUtils.containsIgnoreCase(propertyName, PASSWORD_PROPERTY_NAME)) {
                    return;
                }
                if (propertyValueMatched
                    && StringUtils.containsIgnoreCase(propertyName, PASSWORD_PROPERTY_NAME)) {

                    return;
                }

                // Filter names are compared exactly, so only the listed property names get the
                // marker value.
                boolean isFilter = filterSet.contains(propertyName);

                ModulePropertiesResult modulePropertiesResult = populateModuleProperties(
                    globalModuleData, propertyName, propertyValue, isFilter);

                modulePropertiesResultList.add(modulePropertiesResult);

            }
        }
    }

    /**
     * This method return empty List.
     */
    @Override
    public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID,
        String switchUserGroup) throws VelnonexException {

        // Module properties are searched only through doSearch; this repository variant yields
        // nothing.
        return Collections.emptyList();
    }

    @Override
    public String getGlobalSearchArea() {

        // Matches the area text that makes the factory choose this class.
        return "Module Properties";
    }

    private Set<String> getFilterPropertyValues() {

        Set<String> filterSet = new HashSet<String>();

        filterSet.add("data.rule.repository.path");
        filterSet.add("data.ruleFile");
        filterSet.add("data.ruleFile.qualifier");
        filterSet.add("data.schema.rd.short");
        filterSet.add("data.schema.vb.short");
        filterSet.add("data.schema.rd.long");
        filterSet.add("data.schema.vb.long");
        filterSet.add("autoDetectionMapping");
        filterSet.add("smime.certificate.data");
        filterSet.add("smime.keystore.data");
        filterSet.add("xsl.input");
        filterSet.add("xsl.output");
        filterSet.add("xslt.params");
        filterSet.add("xslt.source");
        filterSet.add("xslt.sourceVariables");
        filterSet.add("xslt.stylesheet");
        filterSet.add("xslt.target");
        filterSet.add("xslt.sourceVariablesURL");

        return filterSet;
    }

    private ModulePropertiesResult populateModuleProperties(GlobalModuleData globalModuleData,
        String propertyName, String propertyValue, boolean isFilter) {

        ModulePropertiesResult modulePropertiesResult = new ModulePropertiesResult();
        modulePropertiesResult.setName(propertyName);
        modulePropertiesResult.setModuleName(
            globalModuleData.getModuleNameObject().getName());

        // Filter properties get a fixed marker in place of their value, which takes precedence
        // over masking. Other password-like names get the value formatted by
        // getPasswordFormatForTrace, and all remaining properties keep the raw value.
        if (!isFilter) {

            if (StringUtils.containsIgnoreCase(propertyName, PASSWORD_PROPERTY_NAME)) {
                propertyValue = StringUtil.getPasswordFormatForTrace(propertyValue);
            }
        } else {
            propertyValue = "@@@ToLargeFileLanguageDelimitter###";
        }
        modulePropertiesResult.setModulePropertyValue(propertyValue);
        // Type is the module's plugin name and owner is the user recorded on the module data.
        modulePropertiesResult.setType(globalModuleData.getPluginName());
        modulePropertiesResult.setOwner(globalModuleData.getUser());

        return modulePropertiesResult;
    }
}
