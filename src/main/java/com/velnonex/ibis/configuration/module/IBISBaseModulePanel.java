/*
 * Base for module editor panels: static helpers move a module's XML properties file between the
 * local workspace and the server, and instance methods build the standard toolbars. A download
 * fetches the object through a client, parses it and writes it to the workspace properties path
 * for that module name. An upload reads that file, reorders its properties and sends the bytes in
 * the server encoding. Server object names join "<name>.xml" and the current client UID with
 * "###"; downloads also add a version suffix taken from the tree node. Every button action is
 * handed to the module editor panel.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.actions.LocalModulePublishAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.properties.PropertiesTableModel;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;

public abstract class IBISBaseModulePanel extends BasePanel
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISBaseModulePanel.class);

	/**
	 * Created on first use by getPublishModuleAction and then reused by this panel.
	 */
	private AbstractToolsetAction publishLocalModuleAction;

	public static String downloadModuleProperties(ModuleTreeNode moduleTreeNode)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("downloadXMLModuleFile(moduleTreeNode=" + moduleTreeNode + ")");
		}

		// Uses the blocking client instance.
		return downloadModuleProperties(IBISClient.getBlockingInstance(), moduleTreeNode);
	}

	public static String downloadModuleProperties(I_IBISClientInterface client, ModuleTreeNode moduleTreeNode)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("downloadXMLModuleFile(client=..., moduleTreeNode=" + moduleTreeNode + ")");
		}

		// A null client logs and returns null; any failure while fetching, parsing or writing is
		// logged and also gives null, so callers must check the result. moduleTreeNode must not be
		// null.
		if (client != null)
		{
			String moduleName = moduleTreeNode.getModuleData().getModuleName();
			try
			{
				String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleName);
				// The node's version suffix picks the version on the server, and its user group
				// picks the object type.
				String objectName = moduleName + ".xml" + ModuleHelper.getVersionSuffix(moduleTreeNode);
				String objectType = ModuleHelper.getObjectType4Properties(moduleTreeNode.getUserGroup());
				Document doc = XmlUtil.getDocument(new StringReader(client.getObject(CurrentUser.getName(), objectName + "###" + CurrentUser.getClientUID(), objectType)));
				IBISFileHandler.writeXMLToFile(doc, moduleFileName, true);
				return moduleFileName;
			}
			catch (Exception e)
			{
				TRACER.error("Could not download the module properties for the module '" + moduleName + "'!", e);
			}
		}
		else
		{
			TRACER.error("No Communication client given!");
		}
		return null;
	}

	/**
	 * Writes the module configuration for a copy of the given moduleNode.
	 *
	 * @param moduleNode
	 *            object is copied
	 * @param newModuleName
	 *            the name for the copy module
	 * @return true if copy, else false
	 */
	public static boolean copyModuleProperties(ModuleTreeNode moduleNode, String newModuleName)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("copyModuleProperties(moduleNode=" + moduleNode + ", newModuleName=" + newModuleName + ")");
		}

		try
		{
			IBISFileHandler.copyFile(WorkSpace.getModulePropertiesFilePath(moduleNode.getModuleData().getModuleName()), WorkSpace.getModulePropertiesFilePath(newModuleName));
		}
		catch (Exception ex)
		{
			TRACER.error("Could not copy the modules xml config file.", ex);
			return false;
		}
		return true;
	}

	public static void deleteLocalModuleProperties(ModuleTreeNode moduleTreeNode)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("deleteLocalModuleProperties(moduleTreeNode=" + moduleTreeNode + ")");
		}
		// The result of the delete is not reported.
		IBISFileHandler.deleteFile(WorkSpace.getModulePropertiesFilePath(moduleTreeNode.getModuleData().getModuleName()));
	}

	public static boolean uploadModuleProperties(ModuleTreeNode moduleTreeNode, String userGroup)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("uploadModuleProperties(moduleTreeNode=" + moduleTreeNode + ", userGroup=" + userGroup + ")");
		}

		// The local file is parsed and pretty-serialised before the string overload uploads it.
		// The stream is closed in finally on both paths, and a read or parse failure only logs and
		// returns false.
		String moduleName = moduleTreeNode.getModuleData().getModuleName();
		FileInputStream fileInputStream = null;
		try
		{
			// 1. Load XML Document of selected module.
			String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleName);
			fileInputStream = new FileInputStream(moduleFileName);
			String moduleProperties = XmlUtil.serializePretty(XmlUtil.getDocument(fileInputStream));

			// 2. Upload the properties to the server
			return uploadModuleProperties(moduleName, moduleProperties, userGroup);
		}
		catch (Exception ex)
		{
			TRACER.error("Could not upload the module properties for the module '" + moduleName + "'.", ex);
		}
		finally
		{
			FileUtil.close(fileInputStream);
		}
		return false;
	}

	public static boolean uploadModuleProperties(String moduleName, String moduleProperties, String userGroup)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("uploadModuleProperties(moduleName=" + moduleName + ", moduleProperties=" + moduleProperties + ", userGroup=" + userGroup + ")");
		}

		final I_IBISClientInterface client = IBISClient.getBlockingInstance();

		if (client != null)
		{
			try
			{
				String sortedModuleProperties = getSortedPropertyString(moduleProperties);
				// Encodes with the server's configured encoding.
				byte[] modulePropertiesAsBytes = sortedModuleProperties.getBytes(ServerConfiguration.getServerEncoding());

				ByteArrayInputStream inStream = new ByteArrayInputStream(modulePropertiesAsBytes);

				// The name has no version suffix, unlike the download. On failure an error message
				// naming the module is shown as well as logged.
				client.uploadFileUncompressed(CurrentUser.getName(), moduleName + ".xml###" + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Properties(userGroup), inStream);
				return true;
			}
			catch (Exception ex)
			{
				TRACER.error("Could not upload the module properties for the module '" + moduleName + "'.", ex);
				IBISMessage.getInstance().showErrorByKey("InternalErrorPublishModule", new String[] { moduleName }, ex);
			}
		}
		return false;
	}

	/**
	 * Parses the properties, sorts their names alphabetically, then writes the filter's properties
	 * first in filter order and the rest alphabetically. The filter depends on whether
	 * InputConnector and OutputConnector are both true (each defaults to false). For example names
	 * [b, a, X] with filter [X] are written as X, a, b.
	 */
	private static String getSortedPropertyString(String moduleProperties) throws Exception
	{
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.read(new ByteArrayInputStream(moduleProperties.getBytes(ServerConfiguration.getServerEncoding())));

		List<String> propertyNames = ph.getPropertyNames();
		Collections.sort(propertyNames);

		IBISPropertyHandler ph_sorted = new IBISPropertyHandler();

		List<String> isProperties = PropertiesTableModel.createPropertyFilter(ph.getBoolProperty("InputConnector", false) && ph.getBoolProperty("OutputConnector", false));
		for (String isProperty : isProperties)
		{
			if (propertyNames.contains(isProperty))
			{
				ph_sorted.setProperty(ph.get(isProperty));
				// Removing the name keeps a filter property from being written again in the
				// alphabetical pass.
				propertyNames.remove(isProperty);
			}
		}

		for (String propertyName : propertyNames)
		{
			ph_sorted.setProperty(ph.get(propertyName));
		}

		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("getSortedPropertyString() sorted moduleProperties=" + moduleProperties);
		}

		return ph_sorted.saveToString();
	}

	protected void addStandardToolBarItems(ActionListener listener, IBISJToolBar toolBar)
	{
		addStandardToolBarItems(listener, toolBar, false);
	}

	/**
	 * Buttons appear in call order; the module editor leaves out the help button.
	 */
	protected void addStandardToolBarItems(ActionListener listener, IBISJToolBar toolBar, boolean isModuleEditor)
	{
		// Add the time and memory info button
		addTimeAndMemoryInfoToolBar(toolBar);

		// Add save button
		addSaveToolBar(listener, toolBar, true);

		addRefreshToolBar(listener, toolBar);
		if (!isModuleEditor)
		{
			addHelpToolBar(toolBar);
		}
		addGlobalSearchToolBar(toolBar);
		addNotificationAndBurgerMenuToolBar(toolBar);
	}

	protected void addStandardServerSideToolBarItems(ActionListener listener, IBISJToolBar toolBar)
	{
		addStandardToolBarItems(listener, toolBar, false);
	}

	protected void addStandardLocalToolBarItems(IBISJToolBar toolBar)
	{
		// The hook runs only when the toolbar really adds the button, but the key binding is
		// registered either way.
		toolBar.addOrNotActionButton(getPublishModuleAction(), "PublishModule").ifPresent(button -> buttonWithActionAddToToolbar(button, getPublishModuleAction()));
		KeyStrokeBinder binder = new KeyStrokeBinder();
		binder.registerKeyBinding(this, 1, getPublishModuleAction());
	}

	/**
	 * Hook for subclasses, called when the publish button has been added to the toolbar.
	 */
	protected void buttonWithActionAddToToolbar(RolloverButton returnValueIn, AbstractToolsetAction publishLocalModuleAction)
	{

	}

	/**
	 * The module editor panel and its local module tree must already exist when this first runs.
	 */
	private AbstractToolsetAction getPublishModuleAction()
	{
		if (publishLocalModuleAction == null)
		{
			publishLocalModuleAction = new LocalModulePublishAction(BasePanel.getModuleEditorPanel().getLocalModuleTree());
		}

		return publishLocalModuleAction;
	}

	/**
	 * Handles all button actions for the {@link ModuleEditorPanel}
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("actionPerformed(event=" + event + ")");
		}

		// Every event is handed to the module editor panel, whichever panel received it.
		getModuleEditorPanel().actionPerformed(event);
	}
}
