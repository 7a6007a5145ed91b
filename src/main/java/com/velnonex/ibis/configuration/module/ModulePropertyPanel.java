/*
 * Read-only view of one module's properties for the module editor: an info pane with the plugin,
 * message types, last update and comment sits above an XML tree of the module's properties. A
 * caller sets the current node first, and protected modules are refused there, then calls a
 * refresh method. The properties text is read from the user temp directory when the local module
 * tree tab is selected, and otherwise, or when that read gives nothing, from the server client.
 * The text is parsed as XML with any Password property masked, or is shown as plain text when
 * parsing fails. The Refresh toolbar action goes to the workflow panel; every other action goes to
 * the base panel.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.plugins.csv.AdapterEditorPanel;
import com.velnonex.ibis.plugins.csv.core.CsvXmlPropertyConverter;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import org.dom4j.Document;
import org.dom4j.Element;

public class ModulePropertyPanel extends IBISBaseModulePanel implements I_IBISClientPluginInterface
{
	private static final IBISTracer TRACER = IBISTracer
			.getTracer(ModulePropertyPanel.class);

	/**
	 * Node whose properties are shown; null when nothing is selected or when
	 * setCurrentModuleTreeNode refused the selection.
	 */
	private ModuleTreeNode currentModuleTreeNode = null;
	/**
	 * Name of the shown module, empty after a clear; it is set only by the refresh methods, not
	 * when the node is set.
	 */
	private String myModuleNameString = "";
	/**
	 * Its title carries the module name; it is assigned inside the border construction in the
	 * constructor.
	 */
	private final GradientTitledBorder titleBorder;
	/**
	 * These info fields are created by createInfoPane, not here, so the clear and refresh methods
	 * depend on the constructor having run it.
	 */
	private IBISJTextField myModuleInputMessageType;
	private IBISJTextField myModuleOutputMessageType;
	private MultilineLabel myModuleComment;
	private IBISJTextField myModuleLastUpdate;
	private IBISJTextField myModulePlugin;
	/**
	 * Read-only XML tree of the properties; it is also given plain text when the properties are
	 * not valid XML.
	 */
	private final XmlPanel myPropertiesPanel;

	public ModulePropertyPanel()
	{
		TRACER.debug("ModulePropertyPanel()");
		setLayout(new BorderLayout(5, 10));
		setBackground(Colors.backgroundColor);
		// The outer empty border adds a 5 pixel margin; the inner pair puts the gradient title,
		// also kept in titleBorder, over a 5 pixel top gap.
		setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), new CompoundBorder(
				titleBorder = new GradientTitledBorder(""), BorderFactory.createEmptyBorder(
						5, 0, 0, 0))));
		myPropertiesPanel = new XmlPanel("");
		// Editing, opening and schema-template items are all switched off so the panel only
		// displays, and values are shown as tree rows.
		myPropertiesPanel.setEditable(false);
		myPropertiesPanel.setEditableItemEnable(false);
		myPropertiesPanel.setOpenItemEnable(false);
		myPropertiesPanel.setGenerateSchemaTemplateItemEnable(false);
		myPropertiesPanel.getTreeComponent().getTreeModel().setValuesAsRows(true);
		// createInfoPane must run here, before any clear or refresh, because it creates the text
		// fields those methods write to.
		add(createInfoPane(), BorderLayout.NORTH);
		add(myPropertiesPanel, BorderLayout.CENTER);
	}

	@Override
	public String getPluginName()
	{
		return getLangString("Properties");
	}

	@Override
	public String getImageName()
	{
		return "";
	}
	

	@Override
	public boolean isModuleEditorPlugin()
	{
		return true;
	}

	@Override
	public void initialize()
	{
		TRACER.debug("initialize()");
	}

	/**
	 * Returns the name stored by the last refresh, so it can lag behind the node after
	 * setCurrentModuleTreeNode until refresh is called.
	 */
	public String getCurrentModuleName()
	{
		return myModuleNameString;
	}

	public XmlPanel getMyPropertiesPanel()
	{
		return myPropertiesPanel;
	}

	public void clearModuleProperties()
	{
		TRACER.debug("clearModuleProperties()");
		// The node is dropped as well, so later refresh calls keep clearing until a new node is
		// set.
		currentModuleTreeNode = null;
		myModuleNameString = "";
		myModuleInputMessageType.setText("");
		myModuleOutputMessageType.setText("");
		myModulePlugin.setText("");
		myModuleComment.setText("");
		myModuleLastUpdate.setText("");
		myPropertiesPanel.clear();
		titleBorder.setTitle("");
		revalidate();
		repaint();
	}

	public ModuleTreeNode getCurrentModuleTreeNode()
	{
		return currentModuleTreeNode;
	}

	public void setCurrentModuleTreeNode(ModuleTreeNode selectedNode)
	{
		// Cleared first so a refused selection never leaves the previous node behind; a null,
		// non-module or protected node leaves it null.
		currentModuleTreeNode = null;
		if (canShowModuleProperties(selectedNode))
		{
			currentModuleTreeNode = selectedNode;
		}
	}

	private boolean canShowModuleProperties(ModuleTreeNode selectedNode)
	{
		boolean result = false;
		if (selectedNode != null)
		{
			// Tag nodes pass the module test because they override isModule, and their protected
			// flag comes from the parent's module data.
			result = selectedNode.isModule() && !selectedNode.getModuleData().isProtected();
		}
		return result;
	}

	public String getModulePropertiesString()
	{
		// Without a module node the result is null; a local read is tried only while the local
		// module tree tab is selected.
		if ((currentModuleTreeNode != null) && currentModuleTreeNode.isModule())
		{
			String modulePropertiesString = null;
			// try local paths first
			if (getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected())
			{
				modulePropertiesString = getModulePropertiesFromLocal(currentModuleTreeNode);
			}
			// nothing found locally - using remote server!
			if (modulePropertiesString == null)
			{
				try
				{
					modulePropertiesString = getModulePropertiesFromServer(
							currentModuleTreeNode);
				}
				catch (Exception ex)
				{
					TRACER.error("download of module properties failed!", ex);
				}
			}
			return modulePropertiesString;
		}
		return null;
	}

	public static ModulePropertyHandler initServerSideModulePropertyHandler(
			String modulePropertiesString, I_IBISModuleEditorPlugin moduleEditorPlugin)
	{
		// check for new module properties file structure
		ModulePropertyHandler modulePropertyHandler;
		// A set string is parsed into a handler; an unset one gives an empty handler instead.
		if (StringUtil.isSet(modulePropertiesString))
		{
			modulePropertyHandler = new ModulePropertyHandler(new StringReader(
					modulePropertiesString));
		}
		else
			//create an empty list of properties
			modulePropertyHandler = new ModulePropertyHandler();

		// An empty handler seen by an adapter editor is treated as the older XML layout and
		// rebuilt from the raw string by the CSV converter.
		if (modulePropertyHandler.isEmpty() && moduleEditorPlugin instanceof AdapterEditorPanel)
		{
			// probably outdated properties - convert...
			return CsvXmlPropertyConverter.convertOldXmlPropertyStructure(modulePropertiesString);
		}

		return modulePropertyHandler;
	}

	public void refreshModuleProperties()
	{
		// Fetches the text through getModulePropertiesString, which may go to the server, before
		// showing it.
		refreshModuleProperties(getModulePropertiesString());
	}

	public void refreshModuleProperties(String modulePropertiesString)
	{
		TRACER.debug("refreshModuleProperties()");

		if ((currentModuleTreeNode != null) && currentModuleTreeNode.isModule())
		{
			// The module name is stored before the fields and tree are filled; a missing or
			// non-module node clears the whole panel instead.
			myModuleNameString = currentModuleTreeNode.getModuleData().getModuleName();
			refreshModuleFieldsContent();
			fillPropertiesPanel(modulePropertiesString);
			revalidate();
			repaint();
		}
		else
		{
			clearModuleProperties();
		}
	}

	public void refreshModuleProperties(ModulePropertyHandler modulePropertyHandler)
	{
		TRACER.debug("refreshModuleProperties()");

		if ((currentModuleTreeNode != null) && currentModuleTreeNode.isModule())
		{
			myModuleNameString = currentModuleTreeNode.getModuleData().getModuleName();
			refreshModuleFieldsContent();
			// Same steps as the string variant, but a null or empty handler clears the tree.
			fillPropertiesPanel(modulePropertyHandler);
			revalidate();
			repaint();
		}
		else
		{
			clearModuleProperties();
		}
	}

	private void refreshModuleFieldsContent()
	{
		if ((currentModuleTreeNode != null) && currentModuleTreeNode.isModule())
		{
			ModuleData moduleData = currentModuleTreeNode.getModuleData();

			titleBorder.setTitle(moduleData.getModuleName());
			myModuleInputMessageType.setText(moduleData.getInputMessageType());
			myModuleOutputMessageType.setText(moduleData.getOutputMessageType());
			myModulePlugin.setText(moduleData.getPluginName());
			myModuleComment.setText(moduleData.getComment());
			// The caret is put back at the start so the comment is shown from its first line.
			myModuleComment.setCaretPosition(0);
			myModuleLastUpdate.setText(moduleData.getLastUpdate());
		}
	}

	private static String getModulePropertiesFromLocal(ModuleTreeNode selectedNode)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("getModulePropertiesFromLocal(selectedNode=" + selectedNode + ")");
		}
		// The file name is the module name plus .xml and is appended straight to the user temp
		// directory path, so module Orders reads Orders.xml there.
		String fileName = getRequestedModulePropertiesFileName(selectedNode);
		try
		{
			// return the content of the properties file
			return IBISFileHandler.readFileAsStringUTF8(
					WorkSpace.getDirectoryUserTmp() + fileName);
		}
		catch (Exception ex)
		{
			// usually this means that this file does not exist
			TRACER.info("Could not read the local module properties file:" + fileName, ex);
			// Any read failure is logged at info level and turned into null, which sends the
			// caller on to the server.
			return null;
		}
	}

	private static String getModulePropertiesFromServer(ModuleTreeNode selectedNode)
			throws VelnonexException
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("getModulePropertiesFromServer(selectedNode=" + selectedNode + ")");
		}

		// check communication
		I_IBISClientInterface client = IBISClient.getInstance();
		// With no client the result is null, and the panel then shows an empty tree.
		if (client == null)
		{
			return null;
		}
		ModuleData moduleData = selectedNode.getModuleData();
		String userGroup = selectedNode.getUserGroup();
		// The requested object is this file name, an optional version suffix, then ### and the
		// current user's client UID; the object type is chosen from the node's user group.
		String objectName = getRequestedModulePropertiesFileName(selectedNode);
		// request module version for version and tag selected nodes
		if ((selectedNode instanceof ModuleVersionTreeNode)
				|| (selectedNode instanceof ModuleTagTreeNode))
		{
			// Version and tag nodes ask for one version, so version 3 of Orders gives
			// Orders.xml.@@@.3 before the UID is added.
			objectName += ".@@@." + moduleData.getVersion();
		}

		// request the properties from the server
		return client.getObject(CurrentUser.getName(),
				objectName + "###" + CurrentUser.getClientUID(),
				ModuleHelper.getObjectType4Properties(userGroup));
	}

	private static String getRequestedModulePropertiesFileName(ModuleTreeNode selectedNode)
	{
		// get module name to locate properties file
		ModuleData moduleData = selectedNode.getModuleData();
		String moduleName = moduleData.getModuleName();

		// name of the properties file
		return moduleName + ".xml";
	}

	private void fillPropertiesPanel(String modulePropertiesString)
	{
		// An unset string clears the tree; a set one is parsed as XML, and a parse failure falls
		// back to showing the raw text.
		if (StringUtil.isSet(modulePropertiesString))
		{
			try
			{
				fillPropertiesPanel(
						XmlUtil.getDocument(new StringReader(modulePropertiesString)), null);
			}
			catch (Exception ex)
			{
				TRACER.info(
						"fillPropertiesPanel() Could not parse string as xml, using plain text!");
				fillPropertiesPanel(null, modulePropertiesString);
			}
		}
		else
		{
			fillPropertiesPanel(null, null);
		}
	}

	private void fillPropertiesPanel(ModulePropertyHandler modulePropertyHandler)
	{
		// A null or empty handler clears the tree rather than showing an empty document.
		if (modulePropertyHandler != null && !modulePropertyHandler.isEmpty())
			fillPropertiesPanel(modulePropertyHandler.getDocument(), null);
		else
			fillPropertiesPanel(null, null);
	}

	private void fillPropertiesPanel(Document propertyDoc, String fallbackString)
	{
		if (propertyDoc != null)
		{
			//special case - hide password
			Element pwd = (Element)propertyDoc.getRootElement().selectSingleNode("Property[@name=\"Password\"]");
			// Only the first Property child of the root whose name attribute is exactly Password
			// is matched, and its text is replaced in the document passed in before display.
			if (pwd != null)
			{
				pwd.setText("**********");
			}

			myPropertiesPanel.setDocument(propertyDoc);
			// Row 0 is the root, so expanding it shows the properties straight away.
			myPropertiesPanel.getTreeComponent().expandRow(0);
		}
		else if (fallbackString != null)
		{
			myPropertiesPanel.setText(fallbackString);
		}
		else
		{
			myPropertiesPanel.clear();
		}

		// hide properties, if module is protected
		myPropertiesPanel.setVisible(currentModuleTreeNode == null || !currentModuleTreeNode
				.isModule() || !currentModuleTreeNode.getModuleData().isProtected());
	}

	@Override
	public void initializeToolBar(IBISJToolBar toolBar)
	{
		// Adds the standard server-side toolbar items, passing this panel.
		addStandardServerSideToolBarItems(this, toolBar);
	}

	@Override
	public void restoreWorkSpace()
	{
		//not used
		TRACER.debug("restoreWorkSpace()");
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		TRACER.debug("actionPerformed(event=" + event + ")");
		// Actions are told apart by the source text of the event; only Refresh is handled here.
		String sourceText = getSourceText(event);

		// refresh is delegated to the workflow panel
		if ("Refresh".equals(sourceText))
		{
			getWorkflowPanel().actionPerformed(event);
		}
		else
		{
			TRACER.debug("actionPerformed not here implemented, call base class");
			super.actionPerformed(event);
		}
	}

	private JComponent createInfoPane()
	{
		// Module Input Message Type:
		myModuleInputMessageType = IBISComponentFactory.createTextField().withName("ModuleInputMessageType");
		// All info fields are read-only; the column counts of 12 and 18 set the preferred widths
		// of the input type and last update fields.
		myModuleInputMessageType.setEditable(false);
		myModuleInputMessageType.setColumns(12);

		// Module Output Message Type:
		myModuleOutputMessageType = IBISComponentFactory.createTextField().withName("ModuleOutputMessageType");
		myModuleOutputMessageType.setEditable(false);
		// Module Comment
		myModuleComment = new MultilineLabel();
		myModuleComment.setRows(3);

		// Module Last Updated:
		myModuleLastUpdate = IBISComponentFactory.createTextField().withName("ModuleLastUpdate");
		myModuleLastUpdate.setEditable(false);
		myModuleLastUpdate.setColumns(18);

		// Module Plugin
		myModulePlugin = IBISComponentFactory.createTextField().withName("ModulePlugin");
		myModulePlugin.setEditable(false);

		// pack them in one panel contained in two constrained panels
		DialogPanel leftPanel = new DialogPanel();
		leftPanel.setOpaque(false);
		leftPanel.addAsRow("ModulePropPanelPluginName", myModulePlugin);
		leftPanel.addAsRow("ModulePropPanelInputMsgType", myModuleInputMessageType);
		leftPanel.addAsRow("ModulePropPanelOutputMsgType", myModuleOutputMessageType);

		DialogPanel rightPanel = new DialogPanel();
		rightPanel.setOpaque(false);
		rightPanel.addAsRow("ModulePropPanelLastUpdate", myModuleLastUpdate);
		rightPanel.addAsRow("ModulePropPanelComment", ScrollPaneFactory.createScrollPane(
				myModuleComment));

		JPanel propertiesPane = new JPanel(new GridLayout(1, 2, 10, 5));
		propertiesPane.setOpaque(false);
		propertiesPane.add(leftPanel);
		propertiesPane.add(rightPanel);

		return propertiesPane;
	}

	@Override
	public String getComponentName()
	{
		return "ModulePropertyEditor";
	}
}
