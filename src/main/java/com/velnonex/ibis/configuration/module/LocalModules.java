package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;

/**
 * contains methods to access all module data from the local module.xml file.
 */
public class LocalModules implements I_Modules, ObservationObserver {

	/**
	 * Tracer used by this class.
	 */
	private final static IBISTracer TRACER = IBISTracer.getTracer(LocalModules.class);

	/**
	 * singelton instance of this class.
	 */
	private static volatile LocalModules instance = null;

	/**
	 * contains all ModuleData from the local module.xml file.
	 */
	private final HashMap<ModuleKey, ModuleData> allModuleDataMap = new HashMap<ModuleKey, ModuleData>();

	/**
	 * constructor of the class. This method registers all needed observers.
	 */
	private LocalModules() {

		// these subjects must match the strings tested in eventOccurred. An event with any other
		// subject is ignored.
		ObservationManager.register("LOCAL_MODULE_DELETED", this);
		ObservationManager.register("SERVER_MODULE_DELETED", this);
		ObservationManager.register("LOCAL_MODULES_PUBLISHED", this);
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);
	}

	/**
	 * Returns the singelton instance of this class.
	 * @return the instance of this class
	 */
	public static LocalModules getInstance() {

		// volatile plus a second null check inside the lock means only one thread builds the
		// instance. That matters because the constructor registers observers, and a second
		// instance would receive every event too.
		if(instance == null) {
			synchronized (LocalModules.class) {
				if(instance == null) {
					instance = new LocalModules();
				}
			}
		}

		return instance;
	}

	/**
	 * converts the ModuleKey to a module key that can be used for a local module by setting the version to "head".
	 * @param moduleKey to convert.
	 * @return the corresponding module key for a local module.
	 */
	private ModuleKey convertToLocalModuleKey(ModuleKey moduleKey) {

		// any version collapses to "head", so the map keeps at most one entry per module name. For
		// example, ("foo", "1.2") and ("foo", "head") address the same entry.
		return new ModuleKey(moduleKey.getModuleName(), "head");
	}

	/**
	 * returns the file containing all reusable modules in the user dir.
	 * moves the old file in the tmp directory to the new location if necessary
	 * @return the modules file.
	 */
	public File getLocalModulesFile() {

		File localFile = new File(WorkSpace.getDirectoryUser(), "module.xml");

		if (!localFile.exists()) {

			// the file is only migrated from the tmp directory when the new location has no
			// module.xml yet.
			File oldLocalFile = new File(WorkSpace.getDirectoryUserTmp() + "module.xml");

			if (oldLocalFile.exists()) {
				try {
					IBISFileHandler.copyFile(oldLocalFile, localFile);

					try {
						// the copy has already succeeded here, so a failed delete is only logged.
						// Later calls find the new file and never copy again.
						Files.delete(oldLocalFile.toPath());
					} catch (IOException e) {
						TRACER.warn("Unable to delete :"+e.getMessage());
					}
				} catch (VelnonexException e) {
					TRACER.error("Could not copy the old module.xml to the new position.", e);

					// if the copy fails, the old file is returned so the caller still reads the
					// existing module list.
					return oldLocalFile;
				}
			}
		}

		return localFile;
	}

	/**
	 * {@inheritDoc}
	 *
	 * This class loads the local modules <code>module.xml</code> file.
	 */
	@Override
	public void loadModules() {

		TRACER.debug("loadLocalModules()");

		// cleared first so modules no longer in the file disappear. If the file yields no list,
		// the map stays empty.
		allModuleDataMap.clear();

		Document localModulesDocument = XmlUtil.getDocument(getLocalModulesFile());

		ArrayList<ModuleData> moduleDataList = ServerModules.extractModuleDataList(localModulesDocument, null);

		if ((moduleDataList != null) && (!moduleDataList.isEmpty())) {
			Iterator<ModuleData> moduleDataListIte = moduleDataList.iterator();

			while (moduleDataListIte.hasNext()) {
				ModuleData moduleData = moduleDataListIte.next();
				// entries are keyed by name with version "head", so a later entry with the same
				// name replaces an earlier one.
				addModuleData(moduleData);
			}
		}
	}

	/**
	 * returns the corresponding ModuleData instance for the I_WorkflowModule instance.
	 * @param workflowModule contains the information whose corresponding module data shall be returned.
	 * @return the corresponding ModuleData instance.
	 */
	@Override
	public ModuleData getModuleData(I_WorkflowModule workflowModule) {

		if(workflowModule != null) {

			ModuleKey moduleKey = new ModuleKey(workflowModule.getName(), "head");
			return getModuleData(moduleKey);
		}

		return null;
	}


	/**
	 * returns the corresponding ModuleData instance for the ModuleKey.
	 * @param moduleKey contains the information whose corresponding module data shall be returned.
	 * @return the corresponding ModuleData instance.
	 */
	@Override
	public ModuleData getModuleData(ModuleKey moduleKey) {

		if(moduleKey != null) {

			if (moduleKey.isHeadVersion()) {
				// a head key already has the stored form and is used as is.
				return allModuleDataMap.get(moduleKey);
			} else {
				ModuleKey localModuleKey = convertToLocalModuleKey(moduleKey);
				return allModuleDataMap.get(localModuleKey);
			}
		}

		return null;
	}

	/**
	 * returns a collection of ModuleData instances that are selected by a ModuleDataSelector instance.
	 * @param moduleDataSelector selects and only selected ModuleData instances will be contained in the returned list.
	 * @return the collection of ModuleData instances selected by moduleDataSelector.
	 */
	public ArrayList<ModuleData> getModuleDatas(ModuleDataSelector moduleDataSelector) {

		ArrayList<ModuleData> result = new ArrayList<ModuleData>();

		Collection<ModuleData> moduleDataList = allModuleDataMap.values();

		Iterator<ModuleData> moduleDataListIte = moduleDataList.iterator();

		while (moduleDataListIte.hasNext()) {
			ModuleData moduleData = moduleDataListIte.next();

			// a null selector accepts every module.
			if((moduleDataSelector == null) || (moduleDataSelector.accepts(moduleData))) {

				result.add(moduleData);
			}
		}

		return result;
	}

	/**
	 * adds a new ModuleData instance to the list of local modules data instances.
	 * @param moduleData to add.
	 */
	public void addModuleData(ModuleData moduleData) {

		if(moduleData != null) {
			TRACER.debug("addModuleData(moduleData= " + moduleData.getModuleName() + ")");

			ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleData.getModuleKey());

			allModuleDataMap.put(localUsedModuleKey, moduleData);
		}
	}

	/**
	 * removes a ModuleData instance from the list of local modules data instances.
	 * @param moduleTreeNode to remove.
	 */
	public void removeModuleData(ModuleTreeNode moduleTreeNode) {

		TRACER.debug("removeModuleData(moduleTreeNode=...)");

		if(moduleTreeNode != null) {

			// only module nodes are removed; other node kinds are ignored.
			if (moduleTreeNode.isModule()) {

				this.removeModuleData(moduleTreeNode.getModuleData());
			}
		}
	}

	/**
	 * removes a ModuleData instance from the list of local modules data instances.
	 * @param moduleData to remove.
	 */
	@Override
	public void removeModuleData(ModuleData moduleData) {

		if(moduleData != null) {
			TRACER.debug("removeModuleData(moduleData= " + moduleData.getModuleName() + ")");

			this.removeModuleData(moduleData.getModuleKey());
		}
	}

	/**
	 * removes a ModuleData instance from the list of local modules data instances, which is described by the ModuleKey instance.
	 * @param moduleKey describes the ModuleData instance to remove.
	 */
	public void removeModuleData(ModuleKey moduleKey) {

		TRACER.debug("removeModuleData(moduleKey=" + moduleKey + ")");

		if(moduleKey != null) {

			ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleKey);

			if (allModuleDataMap.containsKey(localUsedModuleKey)) {

				allModuleDataMap.remove(localUsedModuleKey);
			}
		}
	}

	/**
	 * returns the ModulePropertyHandler instance for a module corresponding
	 * to the ModuleData instance.
	 * @param moduleData describes the module whose ModulePropertyHandler instance shall be returned.
	 * @return the ModulePropertyHandler instance or null if none could be found.
	 */
	public ModulePropertyHandler getModulePropertyHandler(ModuleData moduleData) {

		ModulePropertyHandler result = null;

		if(moduleData != null) {

			result = getModulePropertyHandler(moduleData.getModuleKey());
		}

		return result;
	}

	/**
	 * returns the ModulePropertyHandler instance for a module corresponding
	 * to the ModuleKey instance.
	 * @param moduleKey describes the module whose ModulePropertyHandler instance shall be returned.
	 * @return the ModulePropertyHandler instance or null if none could be found.
	 */
	@Override
	public ModulePropertyHandler getModulePropertyHandler(ModuleKey moduleKey) {

		ModulePropertyHandler result = null;

		if(moduleKey != null) {

			ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleKey);

			// a handler is only returned for modules present in the local map, whatever version
			// the key carries.
			if (allModuleDataMap.containsKey(localUsedModuleKey)) {

				// the handler is looked up by name alone and also needs a readable properties
				// file, otherwise null is returned.
				result = getModulePropertyHandler(moduleKey.getModuleName());
			}
		}

		return result;
	}

	/**
	 * returns the ModulePropertyHandler instance for a module corresponding
	 * to the module name.
	 * @param moduleName represents the module whose ModulePropertyHandler instance shall be returned.
	 * @return the ModulePropertyHandler instance or null if none could be found.
	 */
	public ModulePropertyHandler getModulePropertyHandler(String moduleName) {

		ModulePropertyHandler result = null;

		if(StringUtil.isSet(moduleName)) {

			String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleName);

			File modulePropertyFile = new File(moduleFileName);
			if(modulePropertyFile.canRead()) {
				result = new ModulePropertyHandler(moduleFileName);
			}
		}

		return result;
	}

	/**
	 * dispatches on the event subject. Unknown subjects and payloads of an unexpected type are
	 * ignored without error.
	 */
	@Override
	public void eventOccurred(String subject, Object object) {

		if("LOCAL_MODULE_DELETED".equals(subject)) {
			TRACER.debug("Processing Event: LOCAL_MODULE_DELETED_EVENT");

			if(object instanceof String) {

				// this payload is the bare module name.
				this.removeModuleData(new ModuleKey((String) object, "head"));
			}
		}

		if("SERVER_MODULE_DELETED".equals(subject)) {
			TRACER.debug("Processing Event: SERVER_MODULE_DELETED_EVENT");

			if(object instanceof ModuleDeletedEventData) {

				ModuleDeletedEventData moduleDeletedEventData = (ModuleDeletedEventData) object;

				ModuleKey moduleKey = new ModuleKey(moduleDeletedEventData.getModuleName(), "head");

				ModuleData moduleData = getModuleData(moduleKey);

				if(moduleData != null) {

					// a server-side delete keeps the local entry and marks it as "new" again.
					moduleData.setStatus("new");
				}
			}
		}

		if("LOCAL_MODULES_PUBLISHED".equals(subject)) {
			TRACER.debug("Processing Event: LOCAL_MODULES_PUBLISHED_EVENT");

			if(object instanceof ArrayList) {

				Iterator publishedModulesDataListIte = ((ArrayList)object).iterator();

				while (publishedModulesDataListIte.hasNext()) {
					Object publishedModuleObject = publishedModulesDataListIte.next();

					// the published list may mix PublishModuleData and ModuleTreeNode items. Both
					// kinds remove the matching local entry, and other item types are skipped.
					if(publishedModuleObject instanceof PublishModuleData) {

						PublishModuleData publishedModule = (PublishModuleData) publishedModuleObject;

						this.removeModuleData(publishedModule.getModuleTreeNode());
					}

					if(publishedModuleObject instanceof ModuleTreeNode) {

						ModuleTreeNode deletedModuleTreeNode = (ModuleTreeNode) publishedModuleObject;

						this.removeModuleData(deletedModuleTreeNode);
					}
				}
			}
		}

		if ("TOOLSET_DESTRUCTOR".equals(subject)) {
			// drops the singleton, so the next getInstance call builds a fresh instance that
			// registers itself again and starts with an empty map.
			instance = null;
		}
	}
}
