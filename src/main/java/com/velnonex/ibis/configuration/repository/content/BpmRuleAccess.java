package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rule access with one shared instance for an unset user and one instance per user name.
 */
public class BpmRuleAccess extends RepositoryValueObjectAccess<BpmRule> {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRuleAccess.class);
    
    /**
     * Restricts repository listings to objects of type RepositoryRule.
     */
    public static final RepositoryFilter REPOSITORY_FILTER = RepositoryFilter.createTypeFilter("RepositoryRule");

    /*
     * Singleton pattern for object instance
     */
    private static BpmRuleAccess mainInstance;

    private static final Map<String,BpmRuleAccess> instances = new ConcurrentHashMap<String, BpmRuleAccess>();

    private static Object syncObject = new Object();

    // Object used for synchronization in the method getInstance
    private static Object syncObject2 = new Object();
    
    
    protected BpmRuleAccess(String userName) {
        super(userName);
    }    

    
    /**
     * provides a general instance of this class
     * 
     * @return BpmRuleAccess
     *            an instance of BpmRuleAccess
     */
    public static synchronized BpmRuleAccess getInstance() {
        if(mainInstance == null) {
            mainInstance = new BpmRuleAccess(null);
        }
        return mainInstance;
    }

    /**
     * A user name that StringUtil.isNotSet reports as unset falls back to the shared instance.
     */
    public static BpmRuleAccess getInstance( String userName ) {
        if (StringUtil.isNotSet(userName)) {
            return getInstance();
        }
        BpmRuleAccess instance = instances.get(userName);
        // if there is no instance for this user, create a new one
        if (instance == null) {
            // The map is checked again inside the lock so two threads cannot both create and
            // register an instance for the same user. Registered instances are never removed.
            synchronized( syncObject2 ) {
                instance = instances.get(userName);
                if (instance == null) {
                    instance = new BpmRuleAccess(userName);
                    instances.put(userName, instance);
                }
            }
        }
        return instance;
    }
    
    /**
     * Non-rule objects fail with an VelnonexException. Rules are built through Factory with the
     * given tag and user.
     */
    @Override
    public BpmRule createValueObject( RepositoryObject repositoryObject , String tagName , String userName ) throws VelnonexException {
        if ( ! (repositoryObject instanceof RepositoryRule) ) {
            throw new VelnonexException( "Not a RepositoryRule: " + repositoryObject.getName() );
        }
        return BpmRule.Factory.newInstance( (RepositoryRule) repositoryObject, tagName, userName );
    }

    @Override
    public RepositoryFilter getRepositoryFilter() {
        return REPOSITORY_FILTER;
    }
    
    
    
}
