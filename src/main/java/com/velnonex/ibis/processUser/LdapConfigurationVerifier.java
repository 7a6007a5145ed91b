/*
 * Runs a test of an LDAP-backed process user setup and returns the outcome as a serialized
 * property document. The constructor takes a request name of the form
 * "TestConfiguration@@@<command>" plus optional XML configuration text. getTestResults then builds
 * a process user system from that configuration's "clientLDAPKey", tests its connection and
 * dispatches to the user test or the role test. Both tests fill one MapProperty. On an external
 * failure they attach either an empty "queryError" map or a "mappingError" map, so once the
 * connection test passes the caller gets a document rather than an exception.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

/**
 * Tests an LDAP process user configuration and reports the results as a property document.
 */
public class LdapConfigurationVerifier {
	private static final IBISTracer Tracer = IBISTracer.getTracer(LdapConfigurationVerifier.class);
	private final static String BASE_REQUEST = "TestConfiguration@@@";
	private final static String TEST_USER_REQUEST = "testLDAPUserConfiguration";
	private final static String TEST_ROLE_REQUEST = "testLDAPRoleConfiguration";
	private final static String RESULT_USER_TEST = "resultUserTest";
	private final static String RESULT_ROLE_TEST = "resultRoleTest";
	private final String command;
	private final IBISPropertyHandler configuration = new IBISPropertyHandler();

	public LdapConfigurationVerifier(String objectName, String objectType) throws VelnonexException {
        if (objectName.indexOf(BASE_REQUEST) != 0) {
            throw new IllegalArgumentException("Parameter 'objectName' is wrong");
        }
        
        command = objectName.substring(BASE_REQUEST.length(), objectName.length());
        
        // An empty objectType leaves the handler with no properties read. Non-empty text must
        // parse as XML, or the parse call throws.
        if (!objectType.isEmpty()) {
            configuration.read(XmlUtil.parseTextAsDocumentThrowing(objectType));
        }
	}

	/**
	 * Exceptions from creating the interface or from the connection test reach the caller; only
	 * failures inside the two test methods become result properties. The connection is tested
	 * before the command is checked, so an unknown command still causes a connection attempt
	 * first.
	 */
	public String getTestResults() throws VelnonexException, VelnonexExternalException {
        ProcessUserSystemInterface processUserSystem = ProcessUserSystemFactory.getInstance().newInterface(
                configuration.getProperty("clientLDAPKey"));
        processUserSystem.testProcessUserSystemConnection();

        if(command.equals(TEST_USER_REQUEST)) {
        	return testUserConfiguration(processUserSystem);
        } else if(command.equals(TEST_ROLE_REQUEST)) {
        	return testRoleConfiguration(processUserSystem);
        } else {
        	throw new IllegalStateException("LdapConfigurationVerifier: Unknown command");
        }
	}
	
	
	
	/**
	 * Only the first user returned is examined. Properties are added as each step succeeds, so if
	 * the role lookup fails after mapping, the document holds the user fields plus the error
	 * entry.
	 */
	protected String testUserConfiguration(ProcessUserSystemInterface processUserSystem) {
        MapProperty resultMap = new MapProperty(RESULT_USER_TEST);
        try {
            List<User> userList = processUserSystem.getUserList();
            if (userList.isEmpty()) {
                // This exception has a message but no cause, so the catch below routes it to
                // createErrorProperties. The result is errorCode NoUsersFound with an empty
                // errorParameters list.
                throw new LdapExternalException(ErrorCodes.LdapErrorCode.NoUsersFound, "No users found");
            }

            User user = userList.get(0);
            IBISProperty[] mapping = mapUser(user);
            resultMap.setProperties(mapping);
            List<String> allRolesForUser = processUserSystem.getAllRolesForUser(user.getId());
            resultMap.setProperty(new StringListProperty(
                    ServerConfiguration.ProcessUserLDAPAttrMapUserToRole.getName(), 
                    allRolesForUser.toArray(new String[allRolesForUser.size()])));
            
        } catch (VelnonexExternalException ex) {
            Tracer.warn(ex.getMessage(), ex);
            
            Throwable cause = ex.getCause();
            // A NamingException cause is reported as an empty "queryError" map; its details go
            // only to the warning trace.
            if (cause instanceof NamingException) {
                resultMap.setProperty(new MapProperty("queryError"));
            } else {
                resultMap.setProperty(createErrorProperties(ex));
            }
        
        }
        
        return PropertyHelper.toDocumentString(resultMap);
	}

    /**
     * Builds the fixed list of user attributes, keyed by the server configuration's attribute map
     * names. A null birthday or sex becomes an empty string; other values are passed as the user
     * returns them. The active flag is the negation of isInactive.
     */
    private IBISProperty[] mapUser(User user) {
        List<IBISProperty> properties = new ArrayList<IBISProperty>();
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserEmail.getName(), user.getEmail()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserFirstName.getName(), user.getFirstName()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserID.getName(), user.getId()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserLastName.getName(), user.getLastName()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserMiddleName.getName(), user.getMiddleName()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserTitle.getName(), user.getTitle()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserBirthDay.getName(), user.getBirthday() == null ? "" : user.getBirthday().toString()));
        
        properties.add(new StringProperty(
                ServerConfiguration.ProcessUserLDAPAttrMapUserSex.getName(), user.getSex() == null ? "" : user.getSex().value()));
        
        properties.add(new BooleanProperty(
        		ServerConfiguration.ProcessUserLDAPAttrMapUserActive.getName(), !user.isInactive()));

        return properties.toArray(new IBISProperty[properties.size()]);
    }
	
    /**
     * Mirrors the user test. Only the first role is examined, and its ID is stored before members
     * are fetched, so a member lookup failure leaves that ID in the result next to the error
     * entry. Members are reduced to their IDs.
     */
    protected String testRoleConfiguration(ProcessUserSystemInterface processUserSystem) {
        MapProperty resultMap = new MapProperty(RESULT_ROLE_TEST);
        try {
            List<String> allRoles = processUserSystem.getAllRoles();
            if (allRoles.isEmpty()) {
                throw new LdapExternalException(ErrorCodes.LdapErrorCode.NoRolesFound, "No roles found");
            }
            String role = allRoles.get(0);
            resultMap.setProperty(new StringProperty(ServerConfiguration.ProcessUserLDAPAttrMapRoleID.getName(), role));
            List<User> allUsersForRole = processUserSystem.getAllUsersForRole(role);
            List<String> userIds = new ArrayList<String>();
            for (User user : allUsersForRole) {
                userIds.add(user.getId());
            }
            resultMap.setProperty(new StringListProperty(
                    ServerConfiguration.ProcessUserLDAPAttrMapRoleMember.getName(), 
                    userIds.toArray(new String[userIds.size()])));
        } catch (VelnonexExternalException ex) {
            Tracer.warn(ex.getMessage(), ex);
            
            Throwable cause = ex.getCause();
            if (cause instanceof NamingException) {
                resultMap.setProperty(new MapProperty("queryError"));
            } else {
                resultMap.setProperty(createErrorProperties(ex));
            }
        }
        
        return PropertyHelper.toDocumentString(resultMap);
    }
	
    /**
     * Only LdapExternalException adds detail; any other external exception yields an empty
     * "mappingError" map. For a code with parameters "a" and "b", the map holds errorCode set to
     * the enum constant's name and errorParameters ["a","b"].
     */
    private MapProperty createErrorProperties(VelnonexExternalException ex) {
        MapProperty errorProperty = new MapProperty("mappingError");
        if (ex instanceof LdapExternalException) {
            LdapExternalException leex = (LdapExternalException) ex;
            StringProperty errorCode = new StringProperty("errorCode", leex.getErrorCode().name());
            errorProperty.setProperty(errorCode);
            StringListProperty params = new StringListProperty("errorParameters");
            params.addAll(Arrays.asList(leex.getParameters()));
            errorProperty.setProperty(params);
        }
        return errorProperty;
    }
}
