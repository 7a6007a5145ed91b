package com.velnonex.ibis.server;

import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Helper class to access the data facades on the server side.
 *
 */
public class DataFacadeAccessorServer {

    /**
	 * Tracer
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	
    private IBISRuntime ks;

    /**
     * Shutdown velnonex server instance
     */
    public void shutdown() {
		if (ks != null) {
			Tracer.info("Shutting down kick-started velnonex server, closing AAC caches...");
			ks.shutdown();
		}
	}
    
    /**
     * Starts the velnonex server and asserts that no other cluster node is running.
     */
	public void startupOnSingleNode() throws VelnonexException, InterruptedException {
		startup();

		// wait 2 seconds before checking for other cluster nodes
		Thread.sleep(2000);
		assertNoNodeOfClusterIsRunning();
    }

	protected void startup() throws VelnonexException {
		// Assigned before init, so shutdown() can reach a partly started runtime.
		ks = new IBISRuntime(null);
		ks.init();

        // Set up java.naming.factory.initial to org.apache.naming.java.javaURLContextFactory manually
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        // Set up java.naming.factory.url.pkgs to org.apache.naming to ensure javaURLContextFactory can be found
        System.setProperty("java.naming.factory.url.pkgs", "org.apache.naming");

        // register DataSource to JNDI
        try {
            // Subcontexts are created one level at a time. Calling this twice in one JVM fails
            // because the names already exist, and it surfaces as VelnonexException.
            Context initCtx =
            new InitialContext();
            initCtx.createSubcontext("java:");
            initCtx.createSubcontext("java:/comp");
            initCtx.createSubcontext("java:/comp/env");
            initCtx.createSubcontext("java:/comp/env/jdbc");
            Context envCtx = (Context)initCtx.lookup("java:/comp/env");
            envCtx.bind("jdbc/IBISDB", new IBISDataSource());
            envCtx.bind("jdbc/IBISJCRDB", new IBISDataSource());
            // Started only after both data sources are bound, so startup can look them up.
            ks.startup(false);
        }
        catch (NamingException ex) {
            throw new VelnonexException("Error while registering ibis data source per JNDI", ex);
        }
	}

    /**
     * This method tests whether other nodes of the cluster are currently running.
     *
     * @throws VelnonexException in case there are other nodes running.
     */
    protected void assertNoNodeOfClusterIsRunning() throws VelnonexException {
    	DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
    	if (dataFacade instanceof CacheBasedDataFacade) {
    		// Only a cache-based facade is checked. Any other facade passes without a check.
    		int currentRunningNodes = ((CacheBasedDataFacade)dataFacade).getCacheManager().getClusterSize();
    		if (currentRunningNodes != 1) {
    			throw new VelnonexException("There are still other nodes of this cluster running. " +
    					"Please shutdown all cluster nodes before restore!");
    		}
    	}
    }
    
    public NodeConfiguration getNodeConfiguration(){
    	if(ks!=null){
    		return ks.getNodeConfiguration();
    	}else{
    		// getNodeConfiguration() needs startup() to have run first.
    		throw new IllegalStateException("Server not started yet. startup() has to be called first.");
    	}
    }
}
