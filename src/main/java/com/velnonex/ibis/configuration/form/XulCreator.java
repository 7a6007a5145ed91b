/*
 * Wires the XUL form designer together. The script panel's XmlTree model is shared with the
 * property sheet and the board, and a model listener rebuilds the board after each change. The
 * board reports selections and panel changes back through boardAction. The flags updatingBar and
 * selectingFromBoard stop these two-way links from echoing events back and forth. Callers load a
 * script with setScript, pass properties with setProperties before calling setSourcePanelEnabled,
 * and call save before the properties are read back.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.xslt.MapperPanelDependency;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Form designer of the task generator: the XUL form held in the input script is edited on the
 * {@link XulBoard} (components dragged from the {@link XulBar}, attributes in the
 * {@link XulPropertySheet}) while the script itself stays editable in the {@link XulXsltPanel}.
 * Board and script tree share one document; every change of the script tree rebuilds the board.
 */
public class XulCreator extends JPanel implements Destructible {

	private static final long serialVersionUID = 1L;

	/** repository folder holding one sub folder per widget (Widget.xml, Widget.xsl, Widget.jar) */
	private static final String WIDGETS_PATH = "/Global/System/Widgets/";
	/**
	 * File names looked up inside each widget folder: the XML describes the widget and the XSL
	 * holds its templates.
	 */
	private static final String WIDGET_XML = "Widget.xml";
	private static final String WIDGET_XSL = "Widget.xsl";

	/**
	 * Holds the XSLT script and its XmlTree. Sheet, board and listeners all reach the shared
	 * document through this panel.
	 */
	private final XulXsltPanel scriptPanel;
	/**
	 * Links the script panel to the source and result panels and to the debugger that transform
	 * runs.
	 */
	private final MapperPanelDependency dependency;
	private final XmlPanel templatePanel;
	private final XulBar xulBar;
	private final XulBoard xulBoard;
	private final XulPropertySheet propertySheet;
	private final IBISJTabbedPane sourceAndPropertiesTab;
	/**
	 * Loaded from XulXsltPanel.XUL_COMPONENTS and shared by bar, sheet and board.
	 * getWidgetTemplates adds widget descriptions to it in place, so all three see the registered
	 * widgets.
	 */
	private final Document xulDescription;

	/**
	 * Null until setProperties is called, so setSourcePanelEnabled must come after it.
	 */
	private IBISPropertyHandler properties;
	/**
	 * Starts true, matching the source tab, which is enabled when it is added, until
	 * setSourcePanelEnabled recomputes it.
	 */
	private boolean sourcePanelEnabled = true;
	/** widget type -> widget XSLT (templates and functions for the HTML preview) */
	private Map<String, Document> widgetTemplates;
	/** set while the bar is updated from the board, so the bar's events are not sent back */
	private boolean updatingBar = false;
	/** set while the script tree selection follows the board */
	private boolean selectingFromBoard = false;

	public XulCreator(UndoableEditSupport undoSupport) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder());

		scriptPanel = new XulXsltPanel();
		dependency = new MapperPanelDependency(scriptPanel, undoSupport);
		templatePanel = new XmlPanel(BasePanel.getLangString("Formelements"));

		// The description is loaded before bar, sheet and board are built, because each of them
		// takes it. The sheet must exist before the board, which receives it as an argument.
		xulDescription = XmlUtilUI.getDocumentUI(XulXsltPanel.class.getResourceAsStream(XulXsltPanel.XUL_COMPONENTS));
		xulBar = new XulBar(xulDescription);
		propertySheet = new XulPropertySheet(xulDescription, getScriptTree().getTreeModel());
		// The board gets the document as it stands now. A later document reaches it through
		// syncBoard, and boardAction carries its events the other way.
		xulBoard = new XulBoard(scriptPanel.getMapperComponent(), getScriptTree().getTreeModel(),
				getScriptDocument(), xulDescription, propertySheet, xulBar.getTheme(), this::boardAction);

		// Bar events drive the board. They are dropped while updatingBar is set, that is while
		// boardAction itself is changing the bar, so a board change is not echoed back to the
		// board.
		xulBar.addActionListener(event -> {
			if (updatingBar) {
				return;
			}
			// The event ID tells the kind of action. The action command carries the panel or theme
			// name.
			if (event.getID() == XulBar.ACTION_PANEL_SELECTED) {
				xulBoard.setPanel(event.getActionCommand());
			} else if (event.getID() == XulBar.ACTION_PANEL_ADDED) {
				xulBoard.addPanel(event.getActionCommand());
			} else if (event.getID() == XulBar.ACTION_THEME_CHANGED) {
				xulBoard.setTheme(event.getActionCommand());
			}
		});

		// The board follows every change of the script tree (property sheet, tree edits, undo,
		// a new document).
		getScriptTree().getTreeModel().addTreeModelListener(new TreeModelListener() {
			// All four kinds of model event trigger the same full sync, whichever part of the tree
			// changed.
			public void treeNodesChanged(TreeModelEvent e) { syncBoard(); }
			public void treeNodesInserted(TreeModelEvent e) { syncBoard(); }
			public void treeNodesRemoved(TreeModelEvent e) { syncBoard(); }
			public void treeStructureChanged(TreeModelEvent e) { syncBoard(); }
		});
		// A node selected in the script tree is selected on the board as well.
		getScriptTree().addTreeSelectionListener(event -> {
			// Only the lead path counts, and it is null when the selection is cleared.
			// selectingFromBoard skips selections the board started itself, which would otherwise
			// select the same component again.
			TreePath path = event.getNewLeadSelectionPath();
			if (!selectingFromBoard && path != null && path.getLastPathComponent() instanceof XmlProcessingTreeNode) {
				Node node = ((XmlProcessingTreeNode) path.getLastPathComponent()).getXmlNode();
				// Only elements of the document the board shows are passed on. Attributes, text
				// and nodes of any other document are ignored.
				if (node instanceof Element && node.getDocument() == xulBoard.getXulDocument()) {
					xulBoard.setSelectedComponent((Element) node);
				}
			}
		});

		// The source tab is later found by its component rather than by its index, so the order of
		// these tabs can change without breaking setSourcePanelEnabled.
		sourceAndPropertiesTab = IBISComponentFactory.createTabbedPane(JTabbedPane.BOTTOM).withName("SourceAndProperties");
		sourceAndPropertiesTab.add(BasePanel.getLangString("XulProperties"), propertySheet);
		sourceAndPropertiesTab.add(BasePanel.getLangString("XMLSourceWindow"), dependency.getSourcePanel());
		sourceAndPropertiesTab.add(BasePanel.getLangString("Formelements"), templatePanel);

		JPanel boardPanel = new JPanel(new BorderLayout());
		boardPanel.add(xulBar, BorderLayout.NORTH);
		boardPanel.add(xulBoard, BorderLayout.CENTER);

		// The result shares a tabbed pane with the script; the dependency brings it to the front
		// after a transformation.
		IBISJTabbedPane scriptAndResult = IBISComponentFactory.createTabbedPane(JTabbedPane.BOTTOM).withName("ScriptResult");
		scriptAndResult.add(BasePanel.getLangString("XSLTScript"), scriptPanel);
		scriptAndResult.add(BasePanel.getLangString("XsltResultOfMapping"), dependency.getResultPanel());

		// Extra width goes 30 % to the tabs and 70 % to the board, and extra height 60 % to the
		// design area. The one-touch arrows let either side collapse.
		IBISJSplitPane designSplit = IBISComponentFactory.createHorizontalSplitPane(
				sourceAndPropertiesTab, boardPanel).withName("XulDesignSplit");
		designSplit.setOneTouchExpandable(true);
		designSplit.setResizeWeight(0.3);
		designSplit.setBorder(BorderFactory.createEmptyBorder());
		IBISJSplitPane mainSplit = IBISComponentFactory.createVerticalSplitPane(
				designSplit, scriptAndResult).withName("XulMainSplit");
		mainSplit.setOneTouchExpandable(true);
		mainSplit.setResizeWeight(0.6);
		mainSplit.setBorder(BorderFactory.createEmptyBorder());
		add(mainSplit, BorderLayout.CENTER);
	}

	/**
	 * Looked up on every call rather than kept in a field.
	 */
	private XmlTree getScriptTree() {
		return scriptPanel.getMapperComponent().getXmlTree();
	}

	/** the document the script tree edits, which is the one the board shows */
	private Document getScriptDocument() {
		// The model holds a dom4j Branch, and its owning Document is returned. The result is null
		// while the model has no branch.
		Branch branch = getScriptTree().getTreeModel().getDocument();
		return branch == null ? null : branch.getDocument();
	}

	/**
	 * Dispatches board events by ID. Bar updates are wrapped in updatingBar so the bar listener
	 * ignores the events they fire.
	 */
	private void boardAction(ActionEvent event) {
		if (event.getID() == XulBoard.ACTION_TREE_SELECT) {
			// For this action the event source carries the component's _xulid string, not a
			// component.
			selectTreeNode((String) event.getSource());
		} else if (event.getID() == XulBoard.ACTION_PANEL_REMOVED) {
			updatingBar = true;
			xulBar.removePanel(event.getActionCommand());
			updatingBar = false;
		} else if (event.getID() == XulBoard.ACTION_PANEL_CHANGED) {
			updatingBar = true;
			xulBar.selectPanel(event.getActionCommand());
			updatingBar = false;
		} else if (event.getID() == XulBoard.ACTION_REBUILD) {
			// The bar's panel list is read again from the document, because the rebuild may have
			// added or removed panels.
			refreshPanels();
		}
	}

	/**
	 * If no element carries the id, or the model has no node for it, nothing is selected.
	 */
	private void selectTreeNode(String xulId) {
		Element element = (Element) xulBoard.getXulDocument().selectSingleNode("//*[@_xulid='" + xulId + "']");
		XmlTreeModel model = getScriptTree().getTreeModel();
		XmlTreeNode node = element == null ? null : model.getTreeNode(element);
		if (node != null) {
			// The flag is set around the selection so the tree selection listener does not send it
			// back to the board.
			selectingFromBoard = true;
			getScriptTree().selectAndScrollTo(new TreePath(node.getPath()));
			selectingFromBoard = false;
		}
	}

	/** Shows the panels of the form in the bar, the active one selected. */
	private void refreshPanels() {
		// There is no form to list panels from before a document has been loaded.
		Document xul = xulBoard.getXulDocument();
		if (xul == null) {
			return;
		}
		// LinkedHashSet keeps document order and drops repeats. For example, panels A, B, A give
		// A, B.
		Set<String> names = new LinkedHashSet<String>();
		// Only Panel elements under Form/Request inside an xsl:template are listed, each by the
		// text of its name attribute.
		for (Node name : xul.selectNodes("//xsl:template/Form/Request//Panel/@name")) {
			names.add(name.getText());
		}
		xulBar.setPanels(names, xulBoard.getForm().getActivePanelName());
	}

	/**
	 * Loads a new script document into the board, or rebuilds the board for the current one.
	 * Nothing happens while the board itself is changing the document.
	 */
	private void syncBoard() {
		Document script = getScriptDocument();
		// Skipped while the board itself is changing the document, which prevents re-entrant
		// rebuilds, and while there is no document or root element yet.
		if (xulBoard.isDataInChange() || script == null || script.getRootElement() == null) {
			return;
		}
		// Object identity decides. A new Document object goes to the board and the bar's panel
		// list is refreshed. For the same object the form is rebuilt only when the root has a
		// child named template.
		if (script != xulBoard.getXulDocument()) {
			xulBoard.setXulDocument(script);
			refreshPanels();
		} else if (script.getRootElement().element("template") != null) {
			xulBoard.buildForm();
		}
	}

	public void setScript(Document script) {
		// Widgets are registered before the board renders a form that uses them.
		getWidgetTemplates();
		// getWidgetTemplates is called above only for its side effect, registering widget classes
		// and descriptions on first use, so that it runs before the board can render.
		scriptPanel.setDocument(script);
		// Runs explicitly after the load. If model events already switched the board to this
		// document, the identity check makes this call only rebuild the form.
		syncBoard();
	}

	/**
	 * @return a copy of the script without the designer's internal ids
	 */
	public Document getCleanScript() {
		// The clone is what gets stripped, so the edited document keeps the ids the board needs to
		// match components with elements.
		Document script = (Document) scriptPanel.getDocument().clone();
		XulBoard.deepRemoveIdAttributes(script.getRootElement());
		return script;
	}

	/**
	 * Hands the module properties to the property sheet, which reads and writes the help
	 * predicates there.
	 */
	public void setProperties(IBISPropertyHandler properties) {
		// Kept for setSourcePanelEnabled, which reads xslt.ignoreInput from it.
		this.properties = properties;
		propertySheet.setProperties(properties);
	}

	/**
	 * Finishes a running edit of the property sheet and writes the help predicates back to the
	 * properties.
	 */
	public void save() {
		// A value still in an open cell editor is not yet in the sheet, so the edit is committed
		// first. Otherwise the last typed value would be missing from the saved predicates.
		if (propertySheet.getSheet().getTable().isEditing()) {
			propertySheet.getSheet().getTable().getCellEditor().stopCellEditing();
		}
		propertySheet.saveHelpPredicates();
	}

	/**
	 * The source message is offered only when the task does not ignore its input
	 * ("xslt.ignoreInput").
	 */
	public void setSourcePanelEnabled() {
		// Only the text true, in any case, disables the panel. A missing property counts as false.
		sourcePanelEnabled = !"true".equalsIgnoreCase(properties.getProperty("xslt.ignoreInput", "false"));
		// The tab is found by its component. If the disabled tab was the one showing, the property
		// sheet is brought to the front so no disabled tab stays selected.
		int index = sourceAndPropertiesTab.indexOfComponent(dependency.getSourcePanel());
		sourceAndPropertiesTab.setEnabledAt(index, sourcePanelEnabled);
		if (!sourcePanelEnabled && sourceAndPropertiesTab.getSelectedIndex() == index) {
			sourceAndPropertiesTab.setSelectedComponent(propertySheet);
		}
	}

	public boolean isSourcePanelEnabled() {
		return sourcePanelEnabled;
	}

	/**
	 * Runs the input script on the source message; the result panel receives the form.
	 *
	 * @param inBackground true: runs on a worker thread and returns at once; false: returns when
	 *          the transformation has ended
	 */
	public void transform(boolean inBackground, Frame parent) {
		if (inBackground) {
			dependency.getDebugger().transformUI(parent);
		} else {
			dependency.getDebugger().transform(parent);
		}
	}

	/**
	 * Widgets are read once from the repository: each folder under /Global/System/Widgets with a
	 * Widget.xml. Its class is registered with the {@link Form}, its attribute descriptions are
	 * added to the components description, and its Widget.xsl is kept under the widget type.
	 *
	 * @return widget type -> widget XSLT
	 */
	public Map<String, Document> getWidgetTemplates() {
		// Filled on the first call only. Later calls return the same map, even when the first
		// search failed and left it empty or partial.
		if (widgetTemplates == null) {
			widgetTemplates = new HashMap<String, Document>();
			Element descriptions = (Element) xulDescription.selectSingleNode("/wd:XulComponentDescription/wd:Descriptions");
			try {
				RepositoryClient rc = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
						CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
				// All objects named Widget.xml are searched for, and the filter below keeps only
				// those under WIDGETS_PATH.
				for (RepositoryObject object : rc.searchObject(WIDGET_XML, "")) {
					String folder = object.getParentPath();
					// Appending "/" to the folder makes whole folder names match. For example,
					// /Global/System/Widgets/Chart passes, while /Global/System/WidgetsOld does
					// not.
					if (!object.getPath().endsWith("/" + WIDGET_XML) || !(folder + "/").startsWith(WIDGETS_PATH)) {
						continue;
					}
					// Each widget has its own try, so one failing widget is reported and the rest
					// still load. The outer try covers creating the client and the search.
					try {
						String url = "inubitrepository://" + folder;
						WidgetComponentParser parser = new WidgetComponentParser(url, UrlUtil.getURL(url + "/" + WIDGET_XML));
						// A widget with no type is skipped whole: nothing is added to the
						// descriptions and nothing is registered.
						if (parser.getWidgetType() == null) {
							continue;
						}
						// Descriptions are added before the XSL is downloaded. If the download
						// fails, these descriptions stay but no template or class is registered
						// for the widget.
						for (Element element : parser.getWidgetElements()) {
							descriptions.add(element);
						}
						// Keyed by widget type, so a later widget of the same type replaces the
						// earlier XSLT in the map.
						widgetTemplates.put(parser.getWidgetType(), XmlUtil.getDocument(rc.downloadData(folder + "/" + WIDGET_XSL)));
						// Without its class the form shows the widget as a placeholder.
						Form.addWidgetClass(url, parser.getWidgetClass());
					} catch (Exception e) {
						// Reported to the user, after which the loop continues with the next
						// widget.
						InstantMessagingDialog.addToolsetException("Widget", e);
					}
				}
			} catch (Exception e) {
				InstantMessagingDialog.addToolsetException("Widget", e);
			}
		}
		return widgetTemplates;
	}

	public Map<String, Document> getXsdConversionProperties() {
		// Pass-through; the board holds these maps.
		return xulBoard.getXsdConversionProperties();
	}

	public void setXsdConversionProperties(Map<String, Document> properties) {
		xulBoard.setXsdConversionProperties(properties);
	}

	@Override
	public void destruct() {
		// free locked resources, such as xml document sources
		dependency.getSourcePanel().getXmlPanel().clear();
		// The panel's sources are cleared before the dependency is destructed.
		dependency.destruct();
	}

	public XulXsltPanel getScriptPanel() {
		return scriptPanel;
	}

	public XmlPanel getSourcePanel() {
		return dependency.getSourcePanel().getXmlPanel();
	}

	public XmlPanelWithVariables getSourcePanelWithVariables() {
		return dependency.getSourcePanel();
	}

	public XmlPanel getResultPanel() {
		return dependency.getResultPanel().getXmlPanel();
	}

	public XmlPanel getTemplatePanel() {
		return templatePanel;
	}

	public MapperPanelDependency getDependency() {
		return dependency;
	}

	public JTabbedPane getSourceAndPropertiesTab() {
		return sourceAndPropertiesTab;
	}

	public XulBar getXulBar() {
		return xulBar;
	}

	public XulBoard getXulBoard() {
		return xulBoard;
	}
}
