/*
 * Runs on the cluster lock as a callable and copies a module under a new name. It copies the
 * module data and, when the names differ, its properties. System Connector copies are deactivated,
 * and a Web Application Connector copy gets a new login. The copy is then merged through the
 * workflow engine and stored with ModuleUpdater without deleting other modules.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.util.Hashtable;

public class CopyModuleCallable extends AbstractClusterLockCallable<Void> {
	
	private final static IBISTracer Tracer = IBISTracer.getTracer(CopyModuleCallable.class);
	
	private final String suParentUserName;
	private final ModelChangeContext context;
	
	private final ModuleName oldModuleName;
	private final ModuleName copyModuleName;
	/**
	 * Set only in call(), so copyModule must not run before call() has fetched the engine.
	 */
	private IBISWorkflowEngine workflowEngine;

	public CopyModuleCallable(final String suParentUserName, final ModelChangeContext context, 
			                                  final ModuleName oldModuleName, final ModuleName copyModuleName) {
		if(Tracer.isDebugEnabled()) Tracer.debug("CopyModuleCallable:");
		this.suParentUserName = suParentUserName;
		this.context = context;
		this.oldModuleName = oldModuleName;
		this.copyModuleName = copyModuleName;
	}
	
	@Override
	protected Void call() throws Exception {
		if(Tracer.isDebugEnabled()) Tracer.debug("CopyModuleCallable.call:begin");
		
		workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
		
		copyModule(suParentUserName, context, oldModuleName, copyModuleName);
		
		if(Tracer.isDebugEnabled()) Tracer.debug("CopyModuleCallable.call:end");
		
		return null;
	}
	
	private void copyModule(final String suParentUserName, 
			final ModelChangeContext context, 
			final ModuleName oldModuleName, 
			final ModuleName copyModuleName) throws VelnonexException {
		
		Tracer.debugf("copyModule(oldModuleName=%s, newModuleName=%s, %s)", 
				              oldModuleName.getName(), copyModuleName.getName(), context);
		// Outside the try block, so a lock failure is not wrapped in VelnonexException.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		try {
			GlobalModuleData oldModuleData = workflowEngine.getModuleData(oldModuleName.getName());
			final String user = oldModuleData.getUser();
			// Used only for debug tracing.
			final boolean isUserModule = IBISUserEngine.getInstance().isUser(user);
			
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("isUserModule=" + isUserModule);
			}
			final String pluginName = oldModuleData.getPluginName();
			// A null group throws NullPointerException at the equals calls below, which the catch
			// wraps into a VelnonexException.
			String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);
			
			Hashtable<String, GlobalModuleData> copyNewModuleTable = new Hashtable<>();
			GlobalModuleData copyModuleData = oldModuleData.copy();
			// For example, a module whose plugin group is "System Connector" is stored inactive;
			// any other group stays active.
			copyModuleData.setIsActive(!pluginGroup.equals("System Connector"));
			copyModuleData.setModuleName(copyModuleName.getName());
			copyModuleData.setFavourite(false); //copied modules are not marked as favourites
			ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
			
			// When both names are equal, nothing is copied, and the System Connector branch below
			// edits the existing module's own properties.
			if(! oldModuleName.equals(copyModuleName)) {
				IBISPropertyHandler ph = mdf.getModuleProperties(oldModuleName);
				if(ph != null) {
					mdf.setModuleProperties(copyModuleName, ph.copy());
				}
			}
			
			if(pluginGroup.equals("System Connector")) {
				// Reads the properties just stored for the copy. If the source had no properties,
				// this is null and the branch does nothing.
				IBISPropertyHandler pHandler = mdf.getModuleProperties(copyModuleName);
				if(pHandler != null) {
					pHandler.setProperty("IsActive", false);
					//the Web Application Connector copy gets a new unique login
					if(pluginName.equalsIgnoreCase("Web Application Connector"))  {
						pHandler.setProperty("Login", Misc.guid());
					}
					mdf.setModuleProperties(copyModuleName, pHandler);
				}
			}			
									
			// Keyed by lower-cased name, matching how module names are looked up.
			copyNewModuleTable.put(copyModuleName.getNameLowerCase(), copyModuleData);
			
			// Resolves the owner, which may be a user group, so the copy is stored under the same
			// owner as the source.
			IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(
					                           user); //here we get the correct groupname if the module belongs to a group
			
			Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine.copyModuleTableBeforeUpdateModules(
					copyNewModuleTable, userEntity, context);
			
			ModuleUpdater moduleUpdater = new ModuleUpdater();
			moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, moduleDataHashtable, 
					true, true, true, context, true, null);

		} catch (Exception ex) {
			Tracer.error("Exception caught in copyModule ...", ex);
			// Every failure is rethrown with an empty message key and the original exception as
			// its cause.
			throw new VelnonexException("", ex);
		}			
	}

				
}
