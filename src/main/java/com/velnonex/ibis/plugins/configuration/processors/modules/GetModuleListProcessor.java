/*
 * Answers a module-list request by building a server object name and type from the request's
 * UserGroupName and TagName and the inherited complete flag, then fetching a list of strings
 * through getObjectListFromServer. One entry is picked from that list, or all entries are merged,
 * and the chosen string is parsed into a Document that is added to the response. A complete
 * request from a user whose role equals "System Administrator" (any letter case) gets every entry
 * merged by IBISModuleXMLWriter. Every other request gets a single entry, chosen by the number of
 * entries and by whether a group name was given.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.utils.WorkflowModuleUtil;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * Processor responsible for running the {@link #OPERATION_GET_MODULE_LIST} operation.
 * 
 */
public class GetModuleListProcessor extends AbstractISConfigurationProcessor {

    /** Type of the operation performed by this processor. */
    public static final String OPERATION_GET_MODULE_LIST = "getModuleList";

    /** Type of the object to retrieve from the server for the list of all modules. */
    public static final String MODULE_LIST_CONSTANT = "module_list";

    /** {@inheritDoc} */
    @Override
    protected void doProcess() throws Exception {
        Document moduleXml = getModuleXml();
        getResponse().addResponseContent( moduleXml );
    }

    /** {@inheritDoc} */
    @Override
    protected String getOperationName() {
        return OPERATION_GET_MODULE_LIST;
    }

    private Document getModuleXml() throws VelnonexException {
        String moduleListAsString = getModuleListAsString();
        return getDocument( moduleListAsString );
    }

    private String getModuleListAsString() throws VelnonexException {
        List<String> moduleVector = getModuleList();


        // The condition short-circuits. When the request is not complete, no user lookup happens.
        // The null check keeps getRole from being called on a missing user; the user is looked up
        // a second time only to read the role.
        if( isComplete() && IBISUserEngine.getInstance().getUser( getLoginUserName()) != null && "System Administrator".equalsIgnoreCase( IBISUserEngine.getInstance().getUser( getLoginUserName() ).getRole() )) {
            IBISModuleXMLWriter xmlWriter = new IBISModuleXMLWriter();
            try {
                // The merged W3C result is turned back into a string so both branches return the
                // same form, ready for getDocument. A TransformerException is rethrown as a
                // VelnonexException carrying only its message.
                return XmlW3CUtil.convertToString( xmlWriter.mergeAllModulesandModuleGroups( moduleVector ) );
            } catch( TransformerException e ) {
                throw new VelnonexException( e.getMessage() );
            }
        }
        else
        {
            // With two or more entries, a blank group name picks index 0 and a group name such as
            // "Team" picks index 1. A single entry is returned whatever the group name is. An
            // empty list makes get(0) throw IndexOutOfBoundsException.
            if( moduleVector.size() > 1 ) {
                if( StringUtils.isBlank( getUserGroupName() ) ) {
                    return moduleVector.get( 0 );
                } else {
                    return moduleVector.get( 1 );
                }
            } else {
                return moduleVector.get( 0 );
            }
        }
    }

    private List<String> getModuleList() throws VelnonexException {
        String objectName = getModuleListObjectName();
        String objectType = getModuleListObjectType();
        return getObjectListFromServer( objectName, objectType );
    }

    /**
     * The prefix is "module_list_configPlugin" when a group name is given and "module_list"
     * otherwise. A non-complete request also gets the tag suffix, placed before the complete
     * suffix. Both suffix formats come from WorkflowModuleUtil.
     */
    String getModuleListObjectType() {
        if( isComplete() ) {
            if( StringUtils.isNotBlank( getUserGroupName() ) ) {
                return "module_list_configPlugin" + getCompleteValueWithPrefixForGetObjectListCall();
            } else {
                return MODULE_LIST_CONSTANT + getCompleteValueWithPrefixForGetObjectListCall();
            }
        }
        else {
            if( StringUtils.isNotBlank( getUserGroupName() ) ) {
                return "module_list_configPlugin" + getTagNameWithPrefixForGetObjectListCall() +
                    getCompleteValueWithPrefixForGetObjectListCall();
            }
            else {
                return MODULE_LIST_CONSTANT + getTagNameWithPrefixForGetObjectListCall() +
                    getCompleteValueWithPrefixForGetObjectListCall();
            }
        }
    }

    private String getTagNameWithPrefixForGetObjectListCall() {
        return WorkflowModuleUtil.getTagNameWithPrefixForGetObjectListCall( getTagName() );
    }

    private String getCompleteValueWithPrefixForGetObjectListCall() {
        return WorkflowModuleUtil.getCompleteValueWithPrefixForGetObjectListCall( isComplete() );
    }

    /**
     * The group name doubles as the object name, so a group request fetches that group's list;
     * without a group name the constant "module_list" is used.
     */
    String getModuleListObjectName() {
        if( StringUtils.isNotBlank( getUserGroupName() ) ) {
            return getUserGroupName();
        } else {
            return MODULE_LIST_CONSTANT;
        }
    }

    /**
     * Returns the UserGroupName as it is provided in the request.
     * 
     * @return the UserGroupName.
     */
    String getUserGroupName () {
        return getTextFromChildElement( "UserGroupName" );
    }

    /**
     * Returns the TagName as it is provided in the request.
     * 
     * @return the TagName.
     */
    String getTagName() {
        return getTextFromChildElement( "TagName" );
    }
}
