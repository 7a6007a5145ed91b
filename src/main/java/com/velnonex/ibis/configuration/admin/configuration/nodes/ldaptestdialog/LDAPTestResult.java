/*
 * Holds the property map returned by an LDAP test together with its test type, and turns the error
 * entries in that map into localized messages. Error lookups read a sub-map under "mappingError"
 * or "queryError" that holds an "errorCode" string and optional "errorParameters". Each getter
 * falls back when the map is null: no type, the default message for that error kind, or an empty
 * identifier list.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.processUser.ErrorCodes;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LDAPTestResult {

    private MapProperty mapProperty;
    private LDAPTestResultDialog.LDAPTestType testType;
    
    public LDAPTestResult(MapProperty resultProperty, LDAPTestResultDialog.LDAPTestType testType) {
       mapProperty = resultProperty; 
       this.testType = testType;
    }

    public MapProperty getMapProperty() {
        return mapProperty;
    }
    
    /**
     * Returns null while no map is set, even though a type was given, so
     * LDAPTestResultPanel.setLDAPTestResult routes such a result to neither tab.
     */
    public LDAPTestResultDialog.LDAPTestType getResultType() {
        if (mapProperty == null) {
            return null;
        }
        return testType;
    }
    
    public String getMappingErrorMessage() {
        return getErrorMessageByErrorCode("mappingError", ErrorCodes.LdapErrorCode.Mapping);
    }

    public String getQueryErrorMessage() {
        return getErrorMessageByErrorCode("queryError", ErrorCodes.LdapErrorCode.Query);
    }

    /**
     * Returns null when the map has no entry under errorToCheck, which means no error of that
     * kind; a missing map, or a sub-map without "errorCode", gives the default code's message
     * instead.
     */
    private String getErrorMessageByErrorCode(String errorToCheck, ErrorCodes.LdapErrorCode defaultCode) {
        if (mapProperty == null){
            return defaultCode.toI18nString();
        }
        
        if (mapProperty.get(errorToCheck) != null) {
            MapProperty errorProperty = (MapProperty)mapProperty.get(errorToCheck);
            StringProperty errorCodeProperty = (StringProperty) errorProperty.get("errorCode");
            if (errorCodeProperty != null) {
                ErrorCodes.LdapErrorCode errorCode = ErrorCodes.LdapErrorCode.valueOf(errorCodeProperty.getStringValue());
                
                StringListProperty params = ((StringListProperty) errorProperty.get("errorParameters"));
                List<String> newParams = new ArrayList<String>(); 
                // For a MandatoryField error only the first parameter is examined; if it names one
                // of the six listed attribute mappings, such as the user email mapping, it is
                // replaced by its localized label in single quotes and any further parameters are
                // dropped.
                if (ErrorCodes.LdapErrorCode.MandatoryField.equals(errorCode) && params != null && params.size() > 0) {
                        String name = params.get(0);
                        if (ServerConfiguration.ProcessUserLDAPAttrMapRoleID.getName().equals(name) ||
                                        ServerConfiguration.ProcessUserLDAPAttrMapUserID.getName().equals(name) ||
                                        ServerConfiguration.ProcessUserLDAPAttrMapUserEmail.getName().equals(name) ||
                                        ServerConfiguration.ProcessUserLDAPAttrMapUserFirstName.getName().equals(name) ||
                                        ServerConfiguration.ProcessUserLDAPAttrMapUserLastName.getName().equals(name) ||
                                        ServerConfiguration.ProcessUserLDAPAttrMapUserToRole.getName().equals(name)) {
                            
                            newParams.add("'" + BasePanel.getLangString(name) + "'");
                        }
                }
                
                // When no substitution happened, the stored parameters pass through unchanged;
                // with no stored parameters the message gets an empty list.
                if (newParams.isEmpty() && params != null) {
                    newParams.addAll(params);
                }
                
                return errorCode.toI18nString(newParams);
            } else {
                return defaultCode.toI18nString();
            }
        } else {
            return null;
        }
    }

    public void setMapProperty(MapProperty mapProperty) {
        this.mapProperty = mapProperty;
    }

    public List<String> getResultIdentifierList() {
        if (mapProperty == null) {
            return new LinkedList<String>();
        }
        
        return mapProperty.getPropertyNames();
    }
}
