/*
 * Declares a contract for a user-configuration test and a role-configuration test, each taking a
 * property handler and a client key and returning a MapProperty. It also declares the string keys
 * these tests use for input and for results.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

public interface IProcessUserClient {


    /**
     * As interface members, these constants are implicitly public, static and final, so
     * implementers and callers share one value per key.
     */
    public final static String TEST_CONFIGURATION_PREFIX = "TestConfiguration@@@";

    public final static String TEST_USER_CONFIGURATION = "testLDAPUserConfiguration";
    public final static String TEST_ROLE_CONFIGURATION = "testLDAPRoleConfiguration";
    public final static String CLIENT_KEY = "clientLDAPKey";

    public final static String RESULT_USER_TEST = "resultUserTest";
    public final static String RESULT_ROLE_TEST = "resultRoleTest";


    public final static String ERROR_QUERY = "queryError";
    public final static String ERROR_MAPPING = "mappingError";
    public final static String ERROR_CODE = "errorCode";
    public final static String ERROR_PARAMETERS = "errorParameters";


    /**
     * Failures surface as VelnonexException, not as an entry in the returned map.
     */
    public MapProperty testUserConfiguration(IBISPropertyHandler props, String clientKey) throws VelnonexException;
    /**
     * Takes the same arguments as testUserConfiguration and may also throw VelnonexException.
     */
    public MapProperty testRoleConfiguration(IBISPropertyHandler props, String clientKey) throws VelnonexException;


}
