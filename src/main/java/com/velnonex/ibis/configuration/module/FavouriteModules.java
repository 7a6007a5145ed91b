/*
 * Tracks which modules are favourites and keeps their module data in a map whose key always
 * carries the version "head", filled from the favourite.xml file by loadModules. The getters for
 * local, server and special-user favourites take the module lists from LocalModules or
 * ServerModules and keep only entries marked as favourite. A lazily created singleton holds this
 * state; building it first loads the local and server modules and then registers for eight
 * observer subjects. eventOccurred reacts to deletes, publishes, moves, renames, updates and
 * additions by reloading the favourites tree from local files. Property handlers are read from
 * each module's properties file in the workspace.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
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
import java.util.HashMap;

import org.dom4j.Document;

public class FavouriteModules extends BaseModuleTree implements I_Modules, ObservationObserver
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(FavouriteModules.class);

	/** The singleton instance */
	private static volatile FavouriteModules instance = null;

	/**
	 * Favourite module data, keyed by the module name with the head version
	 */
	private final transient HashMap<ModuleKey, ModuleData> allModuleDataMap = new HashMap<>();

	/**
	 * Set once in init from the two singletons; the favourite getters read their module lists from
	 * these.
	 */
	private transient ServerModules serverModules;
	private transient LocalModules localModules;

	/**
	 * init runs before any registration, so local and server modules are loaded before an event
	 * can arrive; the favourites map stays empty until loadModules is called, because neither the
	 * constructor nor init calls it.
	 */
	public FavouriteModules()
	{
		init();

		// Register the events for the FavouriteModules class:
		ObservationManager.register("LOCAL_MODULE_DELETED", this);
		// Only subjects registered here reach eventOccurred, so each one must match a branch
		// there.
		ObservationManager.register("SERVER_MODULE_DELETED", this);
		ObservationManager.register("LOCAL_MODULES_PUBLISHED", this);
		ObservationManager.register("SERVER_MODULE_MOVED", this);
		ObservationManager.register("SERVER_MODULE_RENAMED", this);
		ObservationManager.register("MODULE_UPDATED", this);
		ObservationManager.register("MODULE_ADDED", this);
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);
	}

	private void init()
	{
		// Load the local and the server modules:
		localModules = LocalModules.getInstance();
		localModules.loadModules();

		serverModules = ServerModules.getInstance();
		serverModules.loadModules();

	}

	/**
	 * Gets the current instance
	 *
	 * @return the singleton instance
	 */
	public static FavouriteModules getInstance()
	{
		// Double-checked locking: the volatile field lets the inner check see an instance that
		// another thread has fully built, and the outer check skips the lock once it is set. After
		// TOOLSET_DESTRUCTOR clears the field, the next call builds a new instance, which loads
		// the modules and registers again.
		if (instance == null)
		{
			synchronized (FavouriteModules.class)
			{
				if (instance == null)
				{
					instance = new FavouriteModules();
				}
			}
		}
		return instance;
	}

	public ArrayList<ModuleData> getLocalFavouriteModules(ModuleDataSelector moduleDataSelector)
	{
		return getFavouriteModules(localModules.getModuleDatas(moduleDataSelector));
	}

	public ArrayList<ModuleData> getServerFavouriteModulesByUser(ModuleDataSelector moduleDataSelector)
	{
		return getFavouriteModules(serverModules.getUserModuleData(moduleDataSelector));
	}

	public ArrayList<ModuleData> getServerFavouriteModulesByUserGroup(ModuleDataSelector moduleDataSelector)
	{
		return getFavouriteModules(serverModules.getUserGroupModuleData(moduleDataSelector));
	}

	public ArrayList<ModuleData> getServerFavouriteModulesBySuperUserGroup(ModuleDataSelector moduleDataSelector)
	{
		return getFavouriteModules(serverModules.getSuperUserGroupModuleData(moduleDataSelector));
	}

	public ArrayList<ModuleData> getFavouriteModulesBySpecialUser(ArrayList<ModuleData> moduleDatas)
	{
		return getFavouriteModules(moduleDatas);
	}

	/**
	 * Returns a new list holding only the entries whose isFavourite is true, in input order, and
	 * an empty list (never null) for null input; for example [A fav, B, C fav] gives [A, C].
	 */
	private ArrayList<ModuleData> getFavouriteModules(ArrayList<ModuleData> moduleDatas)
	{
		ArrayList<ModuleData> moduleDataList = new ArrayList<ModuleData>();
		if (moduleDatas != null)
		{
			for (ModuleData moduleData : moduleDatas)
			{
				if (moduleData.isFavourite())
				{
					moduleDataList.add(moduleData);
				}
			}
		}

		return moduleDataList;
	}

	/**
	 * The key is normalised to head, so adding (Foo, "2") and then (Foo, "head") leaves one entry
	 * under (Foo, "head"), holding the data added last. Null data is ignored.
	 */
	public void addModuleData(ModuleData moduleData)
	{
		TRACER.debug("addModuleData(moduleData=...)");
		if (moduleData != null)
		{
			ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleData.getModuleKey());
			allModuleDataMap.put(localUsedModuleKey, moduleData);
		}
	}

	/**
	 * Drops the version, so all versions of a module share one map entry.
	 */
	private ModuleKey convertToLocalModuleKey(ModuleKey moduleKey)
	{
		return new ModuleKey(moduleKey.getModuleName(), "head");
	}

	/**
	 * Returns the favourite modules file in the user directory, moving an old one from the user temp directory if needed.
	 *
	 * @return the favourite modules file
	 */
	public File getFavouriteModulesFile()
	{
		// Uses the user directory. If the file is missing there but exists in the user temp
		// directory, it is copied over and the old file is deleted. A failed copy returns the old
		// file so favourites still load; a failed delete only logs a warning and the new copy is
		// used. If neither file exists, the new path is returned even though no file is there.
		File localFile = new File(WorkSpace.getDirectoryUser(), "favourite.xml");

		if (!localFile.exists())
		{
			File  oldLocalFile = new File(WorkSpace.getDirectoryUserTmp() + "favourite.xml");
			if (oldLocalFile.exists())
			{
				try
				{
					IBISFileHandler.copyFile(oldLocalFile, localFile);

					// Remove the old favourite.xml file
					try
					{
						Files.delete(oldLocalFile.toPath());
					}
					catch (IOException e)
					{
						TRACER.warn("Unable to delete : " + e.getMessage());
					}

				}
				catch (VelnonexException e)
				{
					TRACER.error("Could not copy the old favourite.xml to the new position.", e);
					return oldLocalFile;
				}
			}
		}
		
		return localFile;
	}

	/**
	 * Loads the available modules
	 */
	@Override
	public void loadModules()
	{
		TRACER.debug("loadfavouriteModules()");
		// Cleared first so entries that are no longer in the file do not survive a reload.
		allModuleDataMap.clear();

		// Read information about the favourite modules from the favourite.xml file
		final Document favouriteModulesDocument = XmlUtil.getDocument(getFavouriteModulesFile());

		// A null or empty list leaves the map empty.
		ArrayList<ModuleData> moduleDataList = ServerModules.extractModuleDataList(favouriteModulesDocument, null);
		if (moduleDataList != null && !moduleDataList.isEmpty())
		{
			for (ModuleData moduleData : moduleDataList)
			{
				addModuleData(moduleData);
			}
		}
	}

	public void removeModuleData(ModuleTreeNode moduleTreeNode)
	{
		TRACER.debug("removeModuleData(moduleTreeNode=...)");
		// Only nodes flagged as modules are handled; any other node is ignored.
		if (moduleTreeNode != null && moduleTreeNode.isModule())
		{
			removeModuleData(moduleTreeNode.getModuleData());
		}
	}

	@Override
	public void removeModuleData(ModuleData moduleData)
	{
		TRACER.debug("removeModuleData(moduleData=...)");
		if (moduleData != null)
		{
			removeModuleData(moduleData.getModuleKey());
		}
	}

	public void removeModuleData(ModuleKey moduleKey)
	{
		TRACER.debug("removeModuleData(moduleKey=" + moduleKey + ")");
		if (moduleKey != null)
		{
			// Removing any version of a module removes its single head entry; an unknown key
			// changes nothing.
			ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleKey);
			if (allModuleDataMap.containsKey(localUsedModuleKey))
			{
				allModuleDataMap.remove(localUsedModuleKey);
			}
		}
	}

	/**
	 * This method is the processing unit for events that occurred in the FavouriteModules class
	 */
	@Override
	public void eventOccurred(String subject, Object object)
	{
		// Each branch checks the payload's type and ignores a payload of any other type. Most
		// branches reload the favourites tree only when the module named in the event is already
		// shown in it.
		if ("LOCAL_MODULE_DELETED".equals(subject))
		{
			TRACER.debug("Processing Event: LOCAL_MODULE_DELETED_EVENT");

			if (object instanceof String)
			{
				if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(object.toString()) != null)
				{
					// 1. Reload modules in Favourites TreeView:
					ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
				}
			}
		}
		else if ("SERVER_MODULE_DELETED".equals(subject))
		{
			TRACER.debug("Processing Event: SERVER_MODULE_DELETED_EVENT");

			if (object instanceof ModuleDeletedEventData)
			{
				ModuleDeletedEventData deletedModule = (ModuleDeletedEventData) object;
				if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(deletedModule.getModuleName()) != null)
				{
					// 1. Reload modules in Favourites TreeView:
					ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
				}
			}
		}
		else if ("LOCAL_MODULES_PUBLISHED".equals(subject))
		{
			// Local modules have been published; reload the favourites tree if one of them is shown there.
			TRACER.debug("Processing Event: LOCAL_MODULES_PUBLISHED_EVENT");

			// The list may mix PublishModuleData and ModuleTreeNode items; each matching item
			// reloads the tree, so several published favourites cause several reloads.
			if (object instanceof ArrayList<?>)
			{
				for (Object publishedModuleObject : (ArrayList<?>) object)
				{
					if (publishedModuleObject instanceof PublishModuleData)
					{
						PublishModuleData publishedModule = (PublishModuleData) publishedModuleObject;
						if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(publishedModule.getModuleTreeNode().getModuleData().getModuleName()) != null)
						{
							// 1. Reload modules in Favourites TreeView:
							ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
						}
					}
					if (publishedModuleObject instanceof ModuleTreeNode)
					{
						ModuleTreeNode deletedModuleTreeNode = (ModuleTreeNode) publishedModuleObject;
						if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(deletedModuleTreeNode.getModuleData().getModuleName()) != null)
						{
							// 1. Reload modules in Favourites TreeView:
							ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
						}
					}
				}
			}
		}
		else if ("SERVER_MODULE_MOVED".equals(subject))
		{
			if (object instanceof ModuleMovedEventData)
			{
				ModuleMovedEventData moveModuleEventData = (ModuleMovedEventData) object;
				// The lookup uses the old name, and after the reload the tree is asked to show the
				// node by that same old name.
				if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(moveModuleEventData.getOldModuleData().getModuleName()) != null)
				{
					// 1. Reload modules in Favourites TreeView:
					ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
					// 2. Show the moved module
					BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().showTreeNode(moveModuleEventData.getOldModuleData().getModuleName());

				}
			}
		}
		else if ("SERVER_MODULE_RENAMED".equals(subject))
		{
			if (object instanceof ModuleRenamedEventData)
			{
				ModuleRenamedEventData renaamedModuleEventData = (ModuleRenamedEventData) object;
				if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(renaamedModuleEventData.getOldModuleData().getModuleName()) != null)
				{
					// 1. Reload modules in Favourites TreeView:
					ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
					// 2. Show the renamed module
					BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().showTreeNode(renaamedModuleEventData.getOldModuleData().getModuleName());

				}
			}
		}
        else if ("MODULE_UPDATED".equals(subject))
        {
            // Reloads either when the module is already in the favourites tree or when the
            // server's head data marks it as favourite, so a favourite that is not yet shown gets
            // added.
            if (object instanceof ModuleUpdatedEventData)
            {
                ModuleUpdatedEventData moduleUpdatedEventData = (ModuleUpdatedEventData) object;
                // If the module already exists in the tree or if it is a favourite module, we want to reload the module
                if (BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().findModuleTreeNode(moduleUpdatedEventData.getModuleName()) != null
                        || ServerModules.getInstance().getModuleData(moduleUpdatedEventData.getModuleName(), "head").isFavourite())
                {
                    // 1. Reload modules in Favourites TreeView:
                    ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
                    // 2. Show the updated module

                    BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().showTreeNode(moduleUpdatedEventData.getModuleName());
                }
            }
        }
		else if ("MODULE_ADDED".equals(subject))
		{
			if (object instanceof ModuleAddEventData)
			{
				ModuleAddEventData moduleAddEventData = (ModuleAddEventData) object;
				// Unlike the other branches, this one looks the module up in the server modules
				// tree and also requires the payload's data to be marked as favourite.
				if (BasePanel.getWorkflowPanel().getTwfServerModulesTreeForDragAndDrop().findModuleTreeNode(moduleAddEventData.getModuleData().getModuleName()) != null && moduleAddEventData.getModuleData().isFavourite())
				{
					// 1. Reload modules in Favourites TreeView:
					ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
					// 2. Show the added module
					BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().showTreeNode(moduleAddEventData.getModuleData().getModuleName());

				}
			}
		}
		else if ("TOOLSET_DESTRUCTOR".equals(subject))
		{
			// Reset the singleton when the toolset is destroyed
			instance = null;
		}
	}

	@Override
	public ModuleData getModuleData(I_WorkflowModule aModule)
	{
		ModuleData returnValue = null;

		if (aModule != null)
		{
			// Only the module's name is used; the key always points at the head entry.
			final ModuleKey moduleKey = new ModuleKey(aModule.getName(), "head");
			returnValue = getModuleData(moduleKey);
		}

		return returnValue;
	}

	@Override
	public ModuleData getModuleData(ModuleKey moduleKey)
	{
		ModuleData returnValue = null;
		if (moduleKey != null)
		{
			// Both paths end at the head entry, so (Foo, "2") is looked up as (Foo, "head").
			if (moduleKey.isHeadVersion())
			{
				returnValue = allModuleDataMap.get(moduleKey);
			}
			else
			{
				ModuleKey localModuleKey = convertToLocalModuleKey(moduleKey);
				returnValue = allModuleDataMap.get(localModuleKey);
			}
		}

		return returnValue;
	}

	public ModulePropertyHandler getModulePropertyHandler(ModuleData moduleData)
	{
		ModulePropertyHandler returnValue = null;
		if (moduleData != null)
		{
			returnValue = getModulePropertyHandler(moduleData.getModuleKey());
		}
		return returnValue;
	}

	@Override
	public ModulePropertyHandler getModulePropertyHandler(ModuleKey moduleKey)
	{
		ModulePropertyHandler returnValue = null;

		if (moduleKey != null)
		{
			// Presence in the map is only a gate; the handler itself is read from the properties
			// file by module name, so the key's version plays no part.
			ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleKey);
			// Only the head version is looked up; the given version is ignored
			if (allModuleDataMap.containsKey(localUsedModuleKey))
			{
				returnValue = getModulePropertyHandler(moduleKey.getModuleName());
			}
		}

		return returnValue;
	}

	public ModulePropertyHandler getModulePropertyHandler(String moduleName)
	{
		ModulePropertyHandler returnValue = null;
		// Returns null for an unset name, or when the file cannot be read, which includes a
		// missing file; otherwise a new handler is built from the file on each call.
		if (StringUtil.isSet(moduleName))
		{
			// Get properties for the current selected module
			final String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleName);
			final File modulePropertyFile = new File(moduleFileName);
			if (modulePropertyFile.canRead())
			{
				returnValue = new ModulePropertyHandler(moduleFileName);
			}
		}
		return returnValue;
	}

}
