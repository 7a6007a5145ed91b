/*
 * Runs a server-side deploy of BPC jars and wars on a worker thread. It calls the client's
 * getObject with the current user name, the selected module string and the command
 * "deployBPCJarsAndWars". The result is not used, and a VelnonexException is traced and then shown
 * to the user as an error.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Worker class for updating BPC Module instances with jars and wars.
 * 
 */
public class BPCUpdateDeployJarsAndWarsWorker extends IBISWorkerThread {

	/**
	 * Passed to the server unchanged as the getObject argument; this class does not parse it.
	 */
	private final String selectedModulesToDeploy; 

	/**
	 * Constructor for this class.
	 * 
	 * @param selectedModulesToDeploy
	 */
	public BPCUpdateDeployJarsAndWarsWorker(String selectedModulesToDeploy) {
		this.selectedModulesToDeploy = selectedModulesToDeploy;		
	}
	
	@Override
	public void run() {
		
		IBISTracer tracer = IBISTracer.getTracer(BPCUpdateDeployJarsAndWarsWorker.class);
		
		try {
			I_IBISClientInterface client = IBISClient.getInstance();
			client.getObject(CurrentUser.getName(), selectedModulesToDeploy, "deployBPCJarsAndWars");
		} catch (VelnonexException e) {
			tracer.error(e.getMessage());
			IBISMessage.getInstance().showError(e);
		}
	}

}
