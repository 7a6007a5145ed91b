/*
 * Locks one named module for the logged-in user and returns the module as XML, running as a
 * cluster lock task. call puts the workflow engine into a field that the helpers read, then
 * decodes the writer's bytes with the server encoding. lockModule loads the module and refuses it
 * if another user holds it. When allowed, it records the login user as checkout user and saves
 * that through the module updater. Only then does it write the module as XML, so the returned text
 * shows the checkout state just set.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Collections;
import java.util.Hashtable;

public class LockModuleCallable extends AbstractClusterLockCallable<String> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LockModuleCallable.class);

	/**
	 * Passed to the module updater as the object type of the save made when the checkout user is
	 * set.
	 */
	public static final String OBJECT_TYPE_BLOCK_MODULE = "Edit_Module";

	private final String suParentUserName;
	
	private final ModelChangeContext context;

	private final String moduleName;
	
	private IBISWorkflowEngine workflowEngine;

	/**
	 * constructor
	 *
	 * @param  suParentUserName         The suParentUserName value
	 * @param  context                The context value
	 * @param  moduleName                The moduleName value
	 *
	 */
	public LockModuleCallable(String suParentUserName, ModelChangeContext context, String moduleName) {

		super();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("LockModuleCallable:");
		}

		this.suParentUserName = suParentUserName;
		this.context = context;
		this.moduleName = moduleName;

	}
	
	/**
	 * call
	 *
	 * @exception  Exception  
	 */
	@Override
	protected String call() throws Exception {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("LockModuleCallable.call:begin");
		}

		// Must run before lockModule, because getModuleData and setCheckoutUserOnModule read this
		// field.
		workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

		String serializedModule = new String(lockModule(suParentUserName, context, moduleName), ServerConfiguration.getServerEncoding());

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("LockModuleCallable.call:end");
		}
		
		return serializedModule;
		
	}

	/**
	 * lockModule
	 *
	 * @param   moduleName
	 * @return
	 * @exception  VelnonexException
	 */
	private byte[] lockModule(String suParentUserName, ModelChangeContext context, String moduleName) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("lockModule(" + context + ", moduleName=" + moduleName + ")");
		}
		
		GlobalModuleData moduleData = getModuleData(moduleName, context);

		AbstractServerBlockedDetector blockDetector = new ServerModuleBlockedDetector(moduleData);

		// Throws before anything is changed when the module is blocked by a user other than the
		// login user.
		blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());

		// Skipped only when the module is already checked out by this user (a different user has
		// already thrown) and the configuration does not ask to block on checkout.
		if (shouldSetCheckoutUser(blockDetector)) {
				
			setCheckoutUserOnModule(suParentUserName, context, moduleData);
			
		}

		IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();

		// Written after the checkout change, so the returned XML carries the new checkout user.
		return ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections.singleton(moduleData));

	}

	/**
	 * getModuleData
	 *
	 * @param   moduleName
	 * @param   context
	 * @return
	 * @exception  VelnonexException
	 */
	private GlobalModuleData getModuleData(String moduleName, ModelChangeContext context) throws VelnonexException {

		GlobalModuleData moduleData = workflowEngine.getModuleData(moduleName);

		if (moduleData != null) {
				
			return moduleData;
			
		} else {
			
			// A name the engine does not know ends the call with an error keyed
			// MissingModuleWithName.
			throw new VelnonexException("MissingModuleWithName", moduleName);
			
		}
		
	}

	/**
	 * putInNewModuleDataTable
	 *
	 * @param   moduleData
	 * @return
	 */
	private Hashtable<String, GlobalModuleData> putInNewModuleDataTable(GlobalModuleData moduleData) {

		Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();

		// The key is the module name in lower case; for example, "OrderCheck" is stored under
		// "ordercheck".
		moduleTable.put(moduleData.getModuleName().toLowerCase(), moduleData);

		return moduleTable;
		
	}

	/**
	 * shouldSetCheckoutUser
	 *
	 * @param   blockDetector
	 * @return
	 */
	private boolean shouldSetCheckoutUser(AbstractServerBlockedDetector blockDetector) {
		
		// Example: a module that is not checked out gives true whatever the setting; a checked-out
		// one gives the value of isBlockDiagramOnCheckout.
		return !blockDetector.isCheckedOut() || ServerConfiguration.isBlockDiagramOnCheckout();
		
	}
	
	/**
	 * setCheckoutUserOnModule
	 *
	 * @param   suParentUserName
	 * @param   context
	 * @param   moduleData
	 * @exception  VelnonexException
	 */
	private void setCheckoutUserOnModule(String suParentUserName, ModelChangeContext context, GlobalModuleData moduleData) throws VelnonexException {

		String loginUser = context.getLoginUser();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setCheckoutUserOnModule: new checkoutUser " + loginUser);
		}

		// Set on the module data before the update, so the saved copy holds the new checkout user.
		moduleData.setCheckoutUser(loginUser);

		//check if the module belongs to a user group or a user
		//we need the user corresponding to the module, not the user currently logged in
		String moduleUser = moduleData.getUser();
		// The owner is taken from the module, not from the login user, so the save goes to the
		// module's own user or user group.
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(moduleUser);
		ModuleUpdater moduleUpdater = new ModuleUpdater();

		// The one-entry table first goes through the engine's copy step, and the result is saved
		// without deleting other modules, tagged with OBJECT_TYPE_BLOCK_MODULE.
		moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, workflowEngine.copyModuleTableBeforeUpdateModules(putInNewModuleDataTable(moduleData), userEntity, context), true, false, false, context, true, OBJECT_TYPE_BLOCK_MODULE);

	}
	
}
