/*
 * Shows an XSLT stylesheet as a Swing tree-table and turns drops from a source XML panel into
 * XPath expressions and new XSL commands. A dropped source node is mapped to a path through a
 * trace of the stylesheet. performPathMapping walks the script and pushes one
 * script-path/source-path pair per node into a DebugInfo. getContextPathForContextRootElement then
 * looks up the source path of the enclosing for-each, for-each-group or template, and
 * transformerXPathSearch makes the dropped node's path relative to it. The XPath assistant is
 * seeded the same way, plus the params and variables in scope at the selected row. Its result is
 * written back by insertXPathAssistantNamespacesAndParams, which needs getXPathAssistantDialog to
 * have run first, and sourcePanel must be set through setVariables before either path is used.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.dialogs.SelectModuleDialog;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.EditRepositoryFileWizard;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.FileContentWizardPanel;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.table.editor.ButtonsTableCellEditor;
import com.velnonex.ibis.configuration.ui.table.renderers.ButtonsTableCellRenderer;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.treetable.ColorTableCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeNode;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.dialogs.XSLTEditorNonModalDialog;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionTransferable;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionTransferableData;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableHelper;
import com.velnonex.ibis.configuration.xslt.DebugInfo;
import com.velnonex.ibis.configuration.xslt.XsltCommands;
import com.velnonex.ibis.configuration.xslt.XsltCommandsDialog;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanelWithToolbar;
import com.velnonex.ibis.configuration.xslt.XsltTraceProcessor;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.UntypedAtomicValueProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.BaseVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.BaseVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.xsltext.Formatter;
import com.velnonex.ibis.xsltext.ISFunctions;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultCDATA;

public class ISXslTreeTable extends ISXmlTreeTable {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ISXslTreeTable.class);
	
	/**
	 * Created on the first showCommandsDialog call and reused for every later one, so its position
	 * and last command carry over between openings.
	 */
	private XsltCommandsDialog commands;

	/**
	 * Popup shown when a source node is dropped on an element without an XPath attribute; each
	 * entry inserts a command that reads lastDroppedNode and dndModifier, so those must be set by
	 * the drop before the menu opens.
	 */
	private ISPopupMenu optionsMenu;
	/**
	 * Set by mapSourceOnTarget on every accepted node drop and read later by the options menu
	 * actions and by addParamForDropPrefixIfNeeded; it keeps the previous drop's node until the
	 * next drop replaces it.
	 */
	private XmlProcessingTreeNode lastDroppedNode;
	/**
	 * One editor shared by CDATA cells and cells whose text spans several lines; it opens a dialog
	 * rather than editing inline.
	 */
	private final DefaultCellEditor cDataOrMultiLineCellEditor;
	private ColorTableCellRenderer cDataOrMultiLineCellRenderer;
	private XPathTableCellRenderer xpathCellRenderer;
	private XPathTableCellEditor xPathCellEditor;
	/**
	 * Holds the assistant dialog between openings, but only in edit mode; setVisible(false)
	 * destroys and clears it because the dialog is built with destroy-on-close disabled.
	 */
	private XPathAssistantDialog xPathAssistant;
	private ButtonsTableCellRenderer importCellRenderer;
	private ButtonsTableCellEditor importCellEditor;
	private XSLTRepositoryObjectsPanel xsltRepositoryObjectsPanel;
	/**
	 * Pattern to check an expression to be a QName.
	 */
	private static final Pattern pattern = Pattern.compile("\\w+:\\w+");

	/**
	 * Base for generated prefixes in addNamespace, which tries "ns1", "ns2" and so on until one is
	 * free.
	 */
	private static final String NAMESPACE_PREFIX = "ns";

	/**
	 * True when the last node drop used action value 1, the copy action in
	 * java.awt.dnd.DnDConstants; it is passed on as the useUniquePath flag, so copy-drops produce
	 * indexed paths.
	 */
	private boolean dndModifier;
	/**
	 * Refreshed from the transferable at the start of each drop; a value beginning with "$" names
	 * a variable, so the produced path starts with it and a matching top-level param is added.
	 */
	private String dropPrefix = "";

	private static final String XSLT_ERROR = "XsltDnDError";
	private static final String MESSAGE_WARNING = "MessageDialogWarning";
	private static final String FOR_EACH_GROUP = "for-each-group";
	private static final String FOR_EACH = "for-each";
	private static final String VALUE_OF = "value-of";
	private static final String PARAM = "param";
	private static final String SELECT = "select";

	/**
	 * Maps a call-template name to the source path accumulated where the call was found; entries
	 * are only added or overwritten, so they persist across mapping runs of this table.
	 */
	transient HashMap<String, String> templateMap = new HashMap<>();
	/**
	 * Scratch state shared by getRelativeContextPath and the recursive findRelativeSrcPath; both
	 * this field and relativePath are reset at the start of getXPathAssistantDialog.
	 */
	transient String token = "";
	transient String relativePath = "";
	/**
	 * Variables collected for the last assistant preparation;
	 * insertXPathAssistantNamespacesAndParams reads it to know which names the script already
	 * defines, so it is null until getXPathAssistantDialog has run.
	 */
	private VariablesContainer scriptVarsFromLastXPathAssistantPreparation;

	/**
	 * Supplies the source XML and test variables for traces, the assistant and copied viewers;
	 * many methods dereference it without a null check, so setVariables must be called before
	 * drops or the assistant are used.
	 */
	public XmlPanelWithVariables sourcePanel;

	/**
	 * Builds the XSLT tree model for the document and continues through the renderer constructor
	 * to the table model.
	 */
	public ISXslTreeTable(final Document document) {
		this(new XsltTreeModel(document));
	}

	public ISXslTreeTable(final XsltTreeModel model) {
		this(new ISXslTreeAsRenderer(model));
	}

	public ISXslTreeTable(final ISXmlTreeAsRenderer treeAsRenderer) {
		super(new ISXslTreeTableModel(treeAsRenderer));
		// Cells holding the tree column are edited through the tree itself, so in-place renaming
		// of nodes uses the tree's own editor.
		setDefaultEditor(JTree.class, new ISTreeTableCellEditor(this, treeAsRenderer));
		
		// Places the commands dialog at the selected row's assign column, converted to screen
		// coordinates; the action is enabled only when a row is selected and its assign value is
		// not "=.".
		final Action commandsDialogAction = new AbstractAction(
				BasePanel.getLangString("XsltTreeTableCommands"),
				ImageServer.getInstance().getImageIcon("16x16/colored/taskgenerator-toolbar_xslt-command_16.png")) {
			public void actionPerformed(final ActionEvent e) {
				Point p = getCellRect(getSelectedRow(), 1, true).getLocation();
				SwingUtilities.convertPointToScreen(p, ISXslTreeTable.this);
				showCommandsDialog(
						(XmlProcessingTreeNode) getTree().getSelectionPath()
								.getLastPathComponent(), p);
			};

			@Override
			public boolean isEnabled() {
				// getSelectedRow returns -1 with no selection, and isCommandsDialogAvailable
				// rejects that, so actionPerformed never sees row -1 through this action.
				return isCommandsDialogAvailable(getSelectedRow());
			}
		};
		
		// Enabled only when column 0 of the selected row holds an XSL element with an XPath
		// attribute, which keeps the Alt+P binding from opening the assistant on other rows.
		final Action openXPathAssistantDialogAction = new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				openXPathAssistant();
			}

			@Override
			public boolean isEnabled() {
				return isXPathCell(getSelectedRow(), 0);
			}
		};
		
		// Alt+K is installed both as the popup item's accelerator and in the window-wide input
		// map, so it works whether focus sits in the tree popup context or anywhere in the window.
		final JMenuItem commandsMenuItem = getXmlTree().addEditPopupAction(commandsDialogAction);
		commandsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.ALT_DOWN_MASK));

		final KeyStroke commandsKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.ALT_DOWN_MASK);
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(commandsKeyStroke, "openCommands");
		getActionMap().put("openCommands", commandsDialogAction);
		
		final KeyStroke openXPathAssistantDialog = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK);
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(openXPathAssistantDialog, "openXPathAssistantDialog");
		getActionMap().put("openXPathAssistantDialog", openXPathAssistantDialogAction);

		// Toggles between fixed and automatic column widths; when switching to fixed, columns 0
		// and 2 each get half the width minus 11 pixels, e.g. a width of 800 gives 389 pixels
		// each.
		getXmlTree().addEditPopupAction(new AbstractAction(
				BasePanel.getLangString("XsltTreeTableAutoResize"), 
				ImageServer.getInstance().getImageIcon("16x16/colored/taskgenerator-toolbar_scrolltoggle_16.png")) {
					public void actionPerformed(final ActionEvent e) {
						if (getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
							setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
						}
						else {
							setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
							int colWidth = getWidth() / 2 - 11;
							getColumnModel().getColumn(2).setPreferredWidth(colWidth);
							getColumnModel().getColumn(0).setPreferredWidth(colWidth);
						}
					};
				}
		);

		// Escape typed in the tree's text field cancels the table's current editor as well, so no
		// half-finished table edit is left open.
		getXmlTree().getXmlTreeCellEditor().getTextField().registerKeyboardAction(
				e -> {
					TableCellEditor cellEditor = getCellEditor();
					if (cellEditor != null) {
						cellEditor.cancelCellEditing();
					}
				}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);

		// Left clicks in the assign column open the commands dialog in edit mode; other clicks in
		// the leftmost 13 pixels act as an icon button, which lands in column 0 because column
		// reordering is disabled below.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				int column = columnAtPoint(e.getPoint());
				if (isEditable() && column == 1 && SwingUtilities.isLeftMouseButton(e)) {
					//click in the assign column opens the commands dialog
					XmlTreeNode node = (XmlTreeNode) getTree().getPathForRow(
							rowAtPoint(e.getPoint())).getLastPathComponent();
					Point positionForDialog = e.getPoint();
					SwingUtilities.convertPointToScreen(positionForDialog,
							(Component) e.getSource());
					// Moves the dialog 365 pixels left and 330 up from the click so it opens
					// beside the row; only y is clamped here, and showCommandsDialog clamps both
					// axes to the screen.
					positionForDialog.x -= 365;
					positionForDialog.y -= 330;
					if (positionForDialog.y < 0) {
						positionForDialog.y = 0;
					}
					showCommandsDialog(node, positionForDialog);
				}
				else {
					// The selected row is used rather than the row under the point; the press that
					// precedes the click has normally already selected that row.
					int row = getSelectedRow();
					if (isXPathCell(row, column) && e.getPoint().getX() < 13) {
						openXPathAssistant();
					} else if (!isEditable() && isImportOrIncludeCell(row, column) && e.getPoint().getX() < 13) {
							//clicking on View icon at import/include url in view mode
							String scriptURL = ((Element) getXmlTree().getNodeAt(row).getXmlNode()).attributeValue("href");
							openXSLTEditOrViewDialog(scriptURL);
					}
				}
			}
		});

		// The options menu must exist before any drop, because mapSourceOnTarget shows it without
		// checking.
		createOptionsMenu();
		// Fixed column order keeps indexes 0, 1 and 2 meaning value, assign and tree, which the
		// click, drag and renderer code all rely on.
		getTableHeader().setReorderingAllowed(false);
		
		TextFieldWithMultiLineEditorPopup textFieldWithMultiLineEditorPopup = new TextFieldWithMultiLineEditorPopup();
		// The cell value is a dom4j Node; the text field shows its text while the multi-line
		// dialog is opened later with invokeLater, after the editor component has been installed
		// in the table.
		cDataOrMultiLineCellEditor = new DefaultCellEditor(textFieldWithMultiLineEditorPopup) {
			@Override
			public Component getTableCellEditorComponent(final JTable table, final Object value, 
					final boolean isSelected, final int row, final int column) {
				SwingUtilities.invokeLater(() -> ((TextFieldWithMultiLineEditorPopup) editorComponent).openEditorWindow((Node) value));
				return super.getTableCellEditorComponent(table, ((Node) value).getText(), isSelected, row,
						column);
			}
		};
		// Typing while a cell has focus passes focus to the editor component, so keystrokes reach
		// the text field directly.
		setSurrendersFocusOnKeystroke(true);

		// Must run after the default String renderer exists, since the special renderers copy its
		// colors and cast it to ColorTableCellRenderer.
		setSpecialCellRenderer();

		// Alt+Insert is forwarded to the tree and focus moves on; Enter on the last row is
		// consumed so the table's default Enter handling does not move the selection past the end.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent e) {
				final int keyCode = e.getKeyCode();
				if (e.getModifiers() == InputEvent.ALT_MASK) {
					//Alt+Insert is passed on to the tree and moves the focus on
					if (keyCode == KeyEvent.VK_INSERT) {
						treeRenderer.getTree().dispatchEvent(e);
						transferFocus();
						e.consume();
					}
				}
				else {
					if (keyCode == KeyEvent.VK_ENTER) {
						if (getSelectedRow() + 1 == getRowCount()) {
							e.consume();
						}
					}
				}
			}
		});

		// Registration is needed for tooltips to show at all; the import button renderers rely on
		// it.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	/**
	 * Rebuilds every special renderer and editor from the current default renderer's colors; it
	 * runs in the constructor and again from setSourceColors, so color changes reach these cells
	 * too.
	 */
	private void setSpecialCellRenderer() {
		final ColorTableCellRenderer dcr = (ColorTableCellRenderer) getDefaultRenderer(String.class);
		cDataOrMultiLineCellRenderer = new ColorTableCellRenderer(dcr.getForeground(), dcr.getBackground(), dcr.getSecondBackground()) {
			@Override
			public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, 
					final boolean hasFocus, final int row, final int column) {
				// The edit icon appears only in edit mode, marking the cell as one that opens the
				// multi-line dialog.
				Icon iconToDisplay = isEditable() ? ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_edit-multiline_mini_16.png") : null;
				setIcon(iconToDisplay);
				// Newlines and tabs become spaces so multi-line text fits in a single row, e.g.
				// "a\nb" shows as "a b".
				value = ((Node) value).getText().replace('\n', ' ').replace('\t', ' ');
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		};
		xpathCellRenderer = new XPathTableCellRenderer(getFont(), dcr.getForeground(), dcr.getBackground(), dcr.getSecondBackground());
		xPathCellEditor = new XPathTableCellEditor(this, getFont(), dcr.getForeground(), dcr.getBackground(), dcr.getSecondBackground());

		// Import/Include
		JComponent openRepositoryImportRenderer = createTableLineButton("16x16/colored/context-menu_repository-open_16.png");
		openRepositoryImportRenderer.setToolTipText(BasePanel.getLangString("XsltTreeTableChooseImportFromRepository"));
		JComponent openRepositoryImportButton = createTableLineButton("16x16/colored/context-menu_repository-open_16.png");
		// Opens the repository browser preselected on the current URL; on confirm writes the
		// repository URL into the cell and copies the imported stylesheet's params into this
		// script, on cancel just ends editing.
		openRepositoryImportButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				RepositoryFileBrowserDialog dialog = getRepositoryFileBrowserDialog();
				if (!dialog.isCanceled()) {
					((ButtonsTableCellEditor) getCellEditor()).setValue(RepositoryUtils.getRepositoryURL(dialog.getSelectedRepositoryObject()).toString());
					URL importURL = RepositoryUtils.getRepositoryURL(dialog.getSelectedRepositoryObject());
					addParamElementsFromImportedXsl(importURL);
				} else {
					getCellEditor().stopCellEditing();
				}
			}
		});
		JComponent openModuleImportRenderer = createTableLineButton(IconConstants.CONTEXT_MENU_OPEN_16);
		openModuleImportRenderer.setToolTipText(BasePanel.getLangString("XsltTreeTableChooseImportFromFile"));
		JComponent openModuleImportButton = createTableLineButton(IconConstants.CONTEXT_MENU_OPEN_16);
		// Lets the user pick an XSLT Converter module; the module URL is written into the cell
		// before the param import, so a MalformedURLException only skips adding params.
		openModuleImportButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				String existingURL = (String) getCellEditor().getCellEditorValue();
				final SelectModuleDialog dialog = new SelectXSLTModuleDialog(ISXslTreeTable.this, 
						UrlUtil.getModuleNameFromModuleURL(existingURL));
				dialog.setSize(new Dimension(500, 400));
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);
				if (!dialog.isCanceled()) {
					((ButtonsTableCellEditor) getCellEditor()).setValue(UrlUtil.getModuleURLString(dialog.getSelectedModuleName()));
					try {
						URL importURL = UrlUtil.getURL(UrlUtil.getModuleURLString(dialog.getSelectedModuleName()));
						addParamElementsFromImportedXsl(importURL);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				} else {
					getCellEditor().stopCellEditing();
				}
			}
		});
		JComponent editOrViewImportRenderer = createTableLineButton(IconConstants.CONTEXT_MENU_EDIT);
		editOrViewImportRenderer.setToolTipText(BasePanel.getLangString("XsltTreeTableOpenImportFile"));
		JComponent editOrViewImportButton = createTableLineButton(IconConstants.CONTEXT_MENU_EDIT);
		// Opens the referenced stylesheet for editing or viewing and then ends editing, so the
		// cell value is not changed by this button.
		editOrViewImportButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				String scriptURL = (String) getCellEditor().getCellEditorValue();
				openXSLTEditOrViewDialog(scriptURL);
				getCellEditor().stopCellEditing();
			}
		});
		// The renderer hides the repository and module buttons in view mode; the editor always
		// shows all three.
		importCellRenderer = new ImportButtonsTableCellRenderer(dcr.getForeground(), dcr.getBackground(), dcr.getSecondBackground(),
															openRepositoryImportRenderer, openModuleImportRenderer, editOrViewImportRenderer);
		importCellEditor = new ButtonsTableCellEditor(openRepositoryImportButton, openModuleImportButton, editOrViewImportButton);
	}

	/**
	 * Reads the current cell editor value, so it must be called while the import editor is active;
	 * a repository-scheme URL preselects that file in the browser.
	 */
	private RepositoryFileBrowserDialog getRepositoryFileBrowserDialog() {
		String existingURL = (String) getCellEditor().getCellEditorValue();
		RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, getXSLTRepositoryObjectsPanel(), false);
		if (VelnonexURLHandler.isRepositoryScheme(existingURL)) {
			dialog.setSelectedRepositoryURL(existingURL);
		}
		dialog.setVisible(true);
		return dialog;
	}

	private JComponent createTableLineButton(final String imagePath) {
		return new IBISJLabel(ImageServer.getInstance().getImageIcon(imagePath));
	}

	/**
	 * Stops any running edit first so the current text reaches the model before column 0 is read;
	 * in edit mode a confirmed dialog writes the XPath back and then adds the namespaces and
	 * params it needs.
	 */
	private void openXPathAssistant() {
		TableCellEditor cellEditor = getCellEditor();
		if (cellEditor != null) {
			cellEditor.stopCellEditing();
		}
		
		try {
			// longRunner(true) is paired with longRunner(false) in the finally block, so the busy
			// state ends even if preparing the dialog throws.
			IBISConfigurationSuite.longRunner(true, true);
			Object value = getValueAt(getSelectedRow(), 0);
			String xPath = value != null ? value.toString() : "";
			Map<String, String> scriptNamespaces = getNamespaces();
			XPathAssistantDialog xPathAssistantDialog = getXPathAssistantDialog(xPath, this, xPathAssistant, scriptNamespaces);
			xPathAssistantDialog.initAutoCompletion();
			if (isEditable()) {
				xPathAssistant = xPathAssistantDialog;
			}

			xPathAssistantDialog.saveAndShowFrame();
			if (!xPathAssistantDialog.isCanceled() && isEditable()) {
				setValueAt(xPathAssistantDialog.getXPath(), getSelectedRow(), 0);
				insertXPathAssistantNamespacesAndParams(xPathAssistantDialog);
			}
		} finally {
			IBISConfigurationSuite.longRunner(false, true);
		}
	}

	/**
	 * Prepares an assistant for the selected row: runs a trace, maps script paths to source paths,
	 * finds the context path and in-scope variables, merges the source panel's variables, then
	 * reuses or builds the dialog and sets it up.
	 */
	public XPathAssistantDialog getXPathAssistantDialog(final String xPath, final Component parentComponent,
			XPathAssistantDialog existingXPathAssistantInstance, final Map<String, String> scriptNamespaces) {
		List<Document> importedStylesheets = loadImportedAndIncludedStylesheets();

		// A compile-time exception is reported to the user but does not stop preparation; the
		// dialog opens with whatever context the partial trace yields.
		DebugInfo info = XsltTraceProcessor.getInstanceTraceMatch().getInfo(xmlTree.getXml(), sourcePanel);

		if (info.getCCException() != null) {
			IBISMessage.getInstance().showWarning(
					BasePanel.getLangString(XSLT_ERROR) + "\n\n" + info.getCCException().getMessage(),
					BasePanel.getLangString(MESSAGE_WARNING));
			TRACER.warn(info.getCCException().getMessage());
		}

		relativePath = "";
		token = "";

		// The context node comes from the selected row, so the row must still point at the command
		// whose XPath is being edited.
		Node contextNode = xmlTree.getNodeAt(getSelectedRow()).getXmlNode();
		// Must precede the context path lookup, because getContextPathForContextRootElement only
		// searches the pairs this call pushes into info.
		performPathMapping(info);

		Element rootContextElement = getContextRootElement(contextNode);
		String contextPath = getContextPath(info, getContextRootElement(contextNode), scriptNamespaces);
		// Inside a for-each or for-each-group that the trace did not reach, the context is rebuilt
		// from the select attributes of the enclosing commands instead.
		if (rootContextElement != null && StringUtil.isSet(rootContextElement.getName())
				&& (rootContextElement.getName().equals(FOR_EACH) || rootContextElement.getName().equals(FOR_EACH_GROUP))) {
			if (contextPath == null) {
				contextPath = getCrippedContextPath(contextNode.getParent());
			}
		}
		if (contextPath != null) {
			// The trace's namespace prefixes are swapped for the script's own prefixes, so the
			// path uses the prefixes the assistant will show.
			contextPath = XPathUtil.changePrefixes(contextPath, info.getNamespaces(), scriptNamespaces);
		}
		
		Document sourcePanelDocument = sourcePanel.getXmlPanel().getDocument();
		// A clone is handed to the dialog so nothing done in the assistant can change the source
		// panel's document.
		Document source = sourcePanelDocument != null ? (Document) sourcePanelDocument.clone() : null;
		contextPath = getRelativeContextPath(source, contextPath);
		
		scriptVarsFromLastXPathAssistantPreparation = getContextVariables(contextNode, info, scriptNamespaces, importedStylesheets);
		VariableDefinitions varDefs = new BaseVariableDefinitions();
		varDefs.putAll(scriptVarsFromLastXPathAssistantPreparation.getVariableDefinitions());
		IBISPropertyHandler varValues = new IBISPropertyHandler();
		varValues.setProperties(scriptVarsFromLastXPathAssistantPreparation.getVariableValues());
		List<SchemaWrapper> schemas = new ArrayList<>();
		if (sourcePanel.isVariablesAvailable()) {		
			VariableDefinitions srcPanelVarDefs = sourcePanel.getVariableInstanceTable().getVariableDefinitions();
			IBISPropertyHandler srcPanelVarValues = sourcePanel.getVariableInstanceTable().getVariables();
			// Source panel variables are added only when the script context does not define the
			// name, so script definitions take precedence; a value is replaced by removing and
			// then setting it.
			for (VariableDefinition srcPanelVarDef : srcPanelVarDefs.getVariableDefinitionsList()) {
				if (!varDefs.containsVariableDefinition(srcPanelVarDef.getName())) {
					varDefs.put(srcPanelVarDef);
					if (srcPanelVarValues != null && srcPanelVarValues.containsProperty(srcPanelVarDef.getName())) {
						varValues.removeProperty(srcPanelVarDef.getName());
						varValues.setProperty(srcPanelVarValues.get(srcPanelVarDef.getName()));
					}
				}
			}
			schemas.addAll(sourcePanel.getVariableInstanceTable().getSchemas());
		}
		
		// Copied so the script's namespace map stays untouched; the "isxp" URI is swapped for the
		// dialog, and insertXPathAssistantNamespacesAndParams swaps it back.
		Map<String, String> adaptedNamespaces = new HashMap<>(scriptNamespaces);
		if (adaptedNamespaces.containsKey("isxp")) {
			// adapt namespace
			adaptedNamespaces.put("isxp", "http://velnonex.com/xpath/");
		}

		XPathAssistantDialog xPathAssistant;
		// A dialog is reused only in edit mode; in view mode a fresh view-mode dialog is built
		// each time and is not kept in the field.
		if (existingXPathAssistantInstance != null && isEditable()) {
			// re-use dialog
			existingXPathAssistantInstance.setVariables(varDefs, varValues, schemas, adaptedNamespaces);
			xPathAssistant = existingXPathAssistantInstance;
		}
		else {
			XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
			dialogBuilder.setShowContextField(true);
			dialogBuilder.setXsltMode(true);
	 		dialogBuilder.setVariables(varDefs).setVariableValues(varValues).setSchemas(schemas);
	 		dialogBuilder.setViewModeDialog(!isEditable());
			xPathAssistant = dialogBuilder.build(parentComponent, true);
			xPathAssistant.pack();
			xPathAssistant.setLocationRelativeTo(xPathAssistant.getOwner());
			// Closing must not destroy the dialog, because an editable table keeps and reuses it;
			// setVisible(false) disposes of it explicitly.
			xPathAssistant.setDisableDestroyOnClose(true);
		}

		if (source != null && source.getRootElement() != null) {
			xPathAssistant.setSrcDocument(source);
		}
		xPathAssistant.setContextPath(contextPath);
		xPathAssistant.setNamespaces(adaptedNamespaces);
		xPathAssistant.setXPath(xPath);
		// XSLT "3.0" maps to XPath "3.1"; other versions pass through as they are, e.g. "2.0"
		// stays "2.0" and a missing version yields "1.0".
		xPathAssistant.setXPathVersion(getXsltVersion().equals("3.0") ? "3.1" : getXsltVersion());
		xPathAssistant.setSelfDefinedXSLTFunctionNames(getAllStylesheetFunctionNames(importedStylesheets));

		return xPathAssistant;
	}

	/**
	 * If the context path selects nothing in the source, it is prefixed with the path of the
	 * ancestors of the element named by its first step. For contextPath "/order/item" in a source
	 * rooted at "envelope", token is "order", relativePath becomes "/envelope" and the result is
	 * "/envelope/order/item".
	 */
	private String getRelativeContextPath(Document source, String contextPath) {
		if (contextPath != null && source != null) {
			NodeInfo sourceDocNode = null;
			try {
				// The source is serialized and reparsed into a Saxon tree so findRelativeSrcPath
				// can compare display names, prefixes included.
				sourceDocNode = new Configuration()
												.buildDocumentTree(new StreamSource(new StringReader(source.asXML())))
												.getRootNode();
			} catch (XPathException e) {
				TRACER.error("Exception in xpath Assistant Context path: " + e);
			}
			
			if (sourceDocNode != null) {
				StringTokenizer tokenizer = new StringTokenizer(contextPath, "/");
				if (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
				}
				// relativePath stays empty when no element matches the token, so the path is then
				// returned unchanged even if it selects nothing.
				for (NodeInfo node : sourceDocNode.children()) {
					findRelativeSrcPath(node, "");
				}
			}
			
			Node sourceNode = XmlUtil.selectFromPath(source, contextPath);
			if (sourceNode == null) {
				contextPath = relativePath + contextPath;
			}			
		}
		return contextPath;
	}
	
	/**
	 * Depth-first search where xpath holds the path of the node's ancestors; a match records that
	 * path and stops descending that branch, but the walk goes on, so the last match in document
	 * order wins.
	 */
	private void findRelativeSrcPath(NodeInfo node, String xpath) {
		if (token.equals(node.getDisplayName())) {
			relativePath = xpath;
			return;
		}
		String xp = xpath + "/" + node.getDisplayName();
		
		if (node.hasChildNodes()) {
			for (NodeInfo childNode : node.children()) {
				findRelativeSrcPath(childNode, xp);
			}
		}
	}

	/**
	 * Call this after using the XPathAssistant dialog to continue validity
	 * of XSLT script.
	 */
	public void insertXPathAssistantNamespacesAndParams(XPathAssistantDialog xPathAssistant) {
		Map<String, String> dialogNamespaces = xPathAssistant.getNamespaces();
		if (dialogNamespaces.containsKey("isxp")) {
			// adapt namespace back to the Java class name
			dialogNamespaces.put("isxp", "java:" + ISFunctions.class.getName());
		}
		insertAddedNamespaces(getNamespaces(), dialogNamespaces);
		insertAddedParams(xPathAssistant.getXPath(),
								scriptVarsFromLastXPathAssistantPreparation.getVariableDefinitions(),
								xPathAssistant.getVariableDefinitions(),
								xPathAssistant.getVariableValues());
	}

	/**
	 * Only top-level imports and includes are read, imports before includes, with each href
	 * resolved without a base; a stylesheet that fails to load is logged at debug level and
	 * skipped.
	 */
	private List<Document> loadImportedAndIncludedStylesheets() {
		Document script = xmlTree.getXml();
		if (script == null || script.getRootElement() == null) {
			return Collections.emptyList();
		}
		QName xslImportQName = new QName("import", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));
		List<Element> importAndIncludeElements = new ArrayList<>(script.getRootElement().elements(xslImportQName));
		QName xslIncludeQName = new QName("include", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));
		importAndIncludeElements.addAll(script.getRootElement().elements(xslIncludeQName));
		if (importAndIncludeElements.isEmpty()) {
			return Collections.emptyList();
		}

		List<Document> importOrIncludeDocuments = new ArrayList<>();
		for (Element element : importAndIncludeElements) {
			String href = element.attributeValue("href");
			if (StringUtil.isSet(href)) {
				Document importOrIncludeDocument = null;
				try {
					URI importURI = UrlUtil.getLocationURI(null, href);
					importOrIncludeDocument = XmlUtil.getDocument(importURI.toURL().openStream());
				} catch (Exception e) {
					TRACER.debug("error loading imported/included stylesheet '" + href + "': " + e.getMessage());
				}
				if (importOrIncludeDocument != null) {
					importOrIncludeDocuments.add(importOrIncludeDocument);
				}
			}
		}
		return importOrIncludeDocuments;
	}

	/**
	 * Collects function names from the script and its loaded imports so the assistant can offer
	 * them for completion; an empty script gives an empty set.
	 */
	private Set<javax.xml.namespace.QName> getAllStylesheetFunctionNames(final List<Document> importedStylesheets) {
		Document script = xmlTree.getXml();
		if (script == null || script.getRootElement() == null) {
			return Collections.emptySet();
		}
		Set<javax.xml.namespace.QName> functionNames = new HashSet<>();
		functionNames.addAll(getStylesheetFunctionNames(script));
		for (Document importedStylesheet : importedStylesheets) {
			functionNames.addAll(getStylesheetFunctionNames(importedStylesheet));
		}
		return functionNames;
	}

	/**
	 * Only top-level xsl:function elements with a non-empty name count; each name's prefix is
	 * resolved with the namespaces in scope on that function element.
	 */
	private Set<javax.xml.namespace.QName> getStylesheetFunctionNames(final Document script) {
		if (script == null || script.getRootElement() == null) {
			return Collections.emptySet();
		}
		Set<javax.xml.namespace.QName> functionNames = new HashSet<>();
		QName xslFunctionQName = new QName("function", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));
		List<Element> functionElements = script.getRootElement().elements(xslFunctionQName);
		if (functionElements.isEmpty()) {
			return Collections.emptySet();
		}
		for (Element functionElement : functionElements) {
			String name = functionElement.attributeValue("name");
			if (StringUtil.isSet(name)) {
				functionNames.add(XmlUtil.getQName(name, XmlUtil.getNamespaces(functionElement)));
			}
		}
		return functionNames;
	}

	/**
	 * Pairs variable definitions with their values so one call can return both.
	 */
	private static class VariablesContainer {
		private final VariableDefinitions variableDefinitions;
		private final IBISPropertyHandler variableValues;

		public VariablesContainer(final VariableDefinitions variableDefinitions,
								final IBISPropertyHandler variableValues) {
			this.variableDefinitions = variableDefinitions;
			this.variableValues = variableValues;
		}

		public VariableDefinitions getVariableDefinitions() {
			return variableDefinitions;
		}

		public IBISPropertyHandler getVariableValues() {
			return variableValues;
		}
	}

	/**
	 * Collects the xsl:param and xsl:variable elements visible at the context node and gives each
	 * a definition and a test value. At every ancestor level, only siblings before the current
	 * node count; imported stylesheets contribute their top-level ones. For an attribute context,
	 * current and parent node are both its owner element, so every param or variable child of that
	 * element is included.
	 */
	private VariablesContainer getContextVariables(final Node contextNode,
										final DebugInfo debugInfo,
										final Map<String, String> scriptNamespaces,
										final List<Document> importedStylesheets) {
		VariableDefinitions varDefs = new BaseVariableDefinitions();
		IBISPropertyHandler varValues = new IBISPropertyHandler();

		Document sourceDoc = sourcePanel.getXmlPanel().getDocument();
		// An empty document stands in when the source panel has none, so the XPath evaluations
		// below still have a document.
		if (sourceDoc == null || sourceDoc.getRootElement() == null) {
			sourceDoc = DocumentHelper.createDocument();
		}

		Element currentNode;
		if (contextNode.getNodeType() == Node.ELEMENT_NODE) {
			currentNode = (Element) contextNode;
		}
		else {
			currentNode = contextNode.getParent();
		}
		Element parentNode = contextNode.getParent();
		if (parentNode != null && parentNode.getNodeType() != Node.ELEMENT_NODE) {
			parentNode = parentNode.getParent();
		}

		QName xslParamQName = new QName("param", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));
		QName xslVariableQName = new QName("variable", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));

		// Each level is reversed with addFirst and appended, then the whole list is read
		// backwards. Imported sheets come first, then the stylesheet's top level, then inner
		// levels, each in document order. With top-level param p and a template holding param a
		// then variable b, the order is p, a, b.
		List<Element> globalReverseOrderVarElements = new ArrayList<>();
		while (parentNode != null) {
			Deque<Element> reverseOrderVarElements = new ArrayDeque<>(parentNode.nodeCount());
			Iterator<Element> iterator = parentNode.elementIterator();
			while (iterator.hasNext()) {
				Element childElement = iterator.next();
				if (childElement == currentNode) {
					break;
				}
				if (childElement.getQName().equals(xslParamQName)
						|| childElement.getQName().equals(xslVariableQName)) {
					reverseOrderVarElements.addFirst(childElement);
				}
			}
			globalReverseOrderVarElements.addAll(reverseOrderVarElements);

			currentNode = parentNode;
			parentNode = parentNode.getParent();
		}

		for (Document importedStylesheet : importedStylesheets) {
			if (importedStylesheet != null && importedStylesheet.getRootElement() != null) {
				Deque<Element> reverseOrderVarElements = new ArrayDeque<>();
				Iterator<Element> iterator = importedStylesheet.getRootElement().elementIterator();
				while (iterator.hasNext()) {
					Element childElement = iterator.next();
					if (childElement.getQName().equals(xslParamQName)
							|| childElement.getQName().equals(xslVariableQName)) {
						reverseOrderVarElements.addFirst(childElement);
					}
				}
				globalReverseOrderVarElements.addAll(reverseOrderVarElements);
			}
		}

		//If SourcePanel is available, check whether the variable is contained there
		VariableDefinitions srcPanelVarDefs = sourcePanel.isVariablesAvailable() ? sourcePanel.getVariableInstanceTable().getVariableDefinitions() : null;
		IBISPropertyHandler srcPanelVarValues = sourcePanel.isVariablesAvailable() ? sourcePanel.getVariableInstanceTable().getVariables() : null;

		QName xslValueOfQName = new QName("value-of", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));

		String varElementContextPath = null;
		Element varElementContextRootElement = null;
		//iterate in reverse order, i.e. from 'distant' to 'close' parents/siblings, in order to process
		// previous definitions when used subsequently in source xpath
		for (int i = globalReverseOrderVarElements.size() - 1; i > -1; i--) {
			Element varElement = globalReverseOrderVarElements.get(i);
			String variableName = varElement.attributeValue("name");
			String variableComment = varElement.attributeValue("comment");

			// A top-level param whose name has both a definition and a value in the source panel
			// takes those and skips evaluation, so test values typed by the user win over the
			// script's defaults.
			if (isTopLevelParamElement(varElement)
					&& srcPanelVarDefs != null && srcPanelVarValues != null) {
				VariableDefinition srcPanelVarDef = srcPanelVarDefs.getVariableDefinition(variableName);
				IBISProperty srcPanelVarValue = srcPanelVarValues.get(variableName);
				if (srcPanelVarDef != null && srcPanelVarValue != null) {
					varDefs.put(srcPanelVarDef);
					varValues.removeProperty(srcPanelVarDef.getName());
					varValues.setProperty(srcPanelVarValue);
					continue;
				}
			}

			// The context path is recomputed only when the context root differs from the previous
			// variable's, so consecutive variables in the same template or for-each share one
			// lookup.
			if (varElementContextRootElement != getContextRootElement(varElement)) {
				varElementContextRootElement = getContextRootElement(varElement);
				varElementContextPath = getContextPathForContextRootElement(debugInfo, varElementContextRootElement, scriptNamespaces);
				if (varElementContextPath != null) {
					varElementContextPath = XPathUtil.changePrefixes(varElementContextPath, debugInfo.getNamespaces(), scriptNamespaces);
				}
			}

			String stringValue = "";
			org.dom4j.Document documentValue = null;

			String varElementXPath = null;
			// A select attribute wins; without one, the select of an xsl:value-of child is used.
			if (varElement.attribute(SELECT) != null) {
				varElementXPath = varElement.attributeValue(SELECT);
			}
			else {
				Element xslValueSubElement = varElement.element(xslValueOfQName);
				if (xslValueSubElement != null && xslValueSubElement.attribute(SELECT) != null) {
					varElementXPath = xslValueSubElement.attributeValue(SELECT);
				}
			}

			if (varElementXPath != null) {
				//evaluate XPath against variable source and store value (we'll need it for other variables)
				try {
					XPathResult xPathResult = new XPathResult(sourceDoc,
																scriptNamespaces,
																varElementXPath,
																varValues,
																getXsltVersion(),
																varElementContextPath);
					// A one-item list is unwrapped so, for example, a select that returns a single
					// element is stored as a document value rather than a list.
					if (xPathResult.isList()) {
						List<XPathResult> resultObjects = xPathResult.getListValuesAsResultObjects();
						if (resultObjects.size() == 1) {
							//handle case where one item is returned, otherwise continue with list
							xPathResult = resultObjects.get(0);
						}
					}

					// Documents are cloned and elements copied into new documents, so the stored
					// values are independent of the source document; every other result kind is
					// kept as a string.
					if (xPathResult.isDocument()) {
						documentValue = (org.dom4j.Document) xPathResult.getDocumentValue().clone();
					}
					else if (xPathResult.isElement()) {
						documentValue = DocumentHelper.createDocument(xPathResult.getElementValue().createCopy());
					}
					else if (xPathResult.isAttribute()) {
						stringValue = xPathResult.getStringValue();
					}
					else {
						stringValue = xPathResult.getStringValue();
					}
				} catch (VelnonexException e) {
					TRACER.debug("exception while evaluating 'select' xpath '" + varElementXPath + "'"
									+ (StringUtil.isSet(varElementContextPath) ? " context " + varElementContextPath : "")
									+ ": " + e.getMessage());
				}
			}
			else {
				// Without an XPath, a first child element outside the XSL namespace becomes the
				// document value; if that child is an XSL element no value is taken, and with no
				// child elements the trimmed text is used.
				List<Element> valueElements = varElement.elements();
				if (!valueElements.isEmpty()) {
					if (!valueElements.get(0).getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform")) {
						documentValue = DocumentHelper.createDocument(valueElements.get(0).createCopy());
					}
				}
				else {
					stringValue = varElement.getTextTrim();
				}
			}

			// Document values and as="element()" or "element()?" become any-element variables.
			// Otherwise the type is untypedAtomic, unless the as value is a prefix:name QName in
			// the XML Schema namespace. For example, as="xs:integer" with xs bound to that
			// namespace and value "42" gives an xs:integer property.
			String asAttribute = varElement.attributeValue("as");
			SchemaType variableType;
			if (documentValue != null) {
				variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_IS_ANYELEMENT);
				varValues.setProperty(new XMLDocumentProperty(variableName, documentValue));
			}
			else if ("element()".equals(asAttribute) || "element()?".equals(asAttribute)) {
				variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_IS_ANYELEMENT);
				varValues.setProperty(new XMLDocumentProperty(variableName));
			}
			else {
				variableType = SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_UNTYPEDATOMIC);
				IBISProperty varValueProperty = null;

				Matcher matcher = null;
				if (asAttribute != null) {
					matcher = pattern.matcher(asAttribute);
				}
				if (asAttribute != null && matcher.matches()) {
					javax.xml.namespace.QName asAttributeQName = XmlUtil.getQName(asAttribute, scriptNamespaces);
					if ("http://www.w3.org/2001/XMLSchema".equals(asAttributeQName.getNamespaceURI())) {
						variableType.setTypeName(asAttributeQName);
						varValueProperty = PropertyFactory.createProperty(asAttributeQName);
						varValueProperty.setName(variableName);
						try {
							varValueProperty.setValue(stringValue);
						}
						catch (Exception ex) {
							//can ignore - we'll create a string
						}
					}
				}
				if (varValueProperty == null) {
					varValueProperty = new UntypedAtomicValueProperty(variableName, stringValue != null ? stringValue : "");
				}
				varValues.setProperty(varValueProperty);
			}
			// Every collected element ends in a definition carrying its comment attribute, even
			// when its value could not be worked out.
			varDefs.put(new BaseVariableDefinition(variableName, variableType, variableComment));
		}

		return new VariablesContainer(varDefs, varValues);
	}

	/**
	 * Declares on the root each dialog prefix the script lacks; prefixes whose URI equals the bare
	 * class name of Misc, Formatter or ISFunctions are also excluded from result prefixes.
	 * existingNamespaces is updated as prefixes are added.
	 */
	private void insertAddedNamespaces(
			final Map<String, String> existingNamespaces,
			final Map<String, String> newNamespaces) {
		Element rootElement = xmlTree.getXml().getRootElement();
		for (String prefix : newNamespaces.keySet()) {
			if (!existingNamespaces.containsKey(prefix)) {
				String uri = newNamespaces.get(prefix);
				if (Misc.class.getName().equals(uri)
						|| Formatter.class.getName().equals(uri)
						|| ISFunctions.class.getName().equals(uri)) {
					addToExcludeResultPrefixes(prefix);
				}
				xmlTree.getTreeModel().addXmlNodeAtEnd(new Namespace(prefix, uri), rootElement);
				existingNamespaces.put(prefix, uri);
			}
		}
	}

	/**
	 * "#all" already excludes everything and is left as it is; otherwise the prefix is appended
	 * with a space, e.g. "xs" plus "f" gives "xs f".
	 */
	private void addToExcludeResultPrefixes(final String prefix) {
		String attributeValue = xmlTree.getXml().getRootElement().attributeValue("exclude-result-prefixes");
		if ("#all".equals(attributeValue)){
			return;
		}
		if (StringUtil.isNotSet(attributeValue)) {
			attributeValue = prefix;
		} else {
			attributeValue = attributeValue + " " + prefix;
		}
		xmlTree.getTreeModel().changeOrAddAttribute(xmlTree.getXml().getRootElement(),
				"exclude-result-prefixes", attributeValue);
	}

	/**
	 * Adds a top-level param for each $name in the final XPath that the script context did not
	 * define but the dialog knows. Its value is a document root copy or a string, falling back to
	 * the definition's example value; unknown names are skipped.
	 */
	private void insertAddedParams(final String xPath,
									final VariableDefinitions currentXslVarDefs,
									final VariableDefinitions allVarDefs,
									final IBISPropertyHandler allVarValues) {
		Set<String> variableNamesInXPath = VariableHelper.variableNamesInXPath(xPath);
		for (String variableName : variableNamesInXPath) {
			if (!currentXslVarDefs.containsVariableDefinition(variableName)) {
				VariableDefinition varDef = allVarDefs.getVariableDefinition(variableName);
				if (varDef != null) { //can be null for unknown variables
					String stringValue = null;
					Element elementValue = null;
					IBISProperty varValueProperty = allVarValues.get(variableName);
					if (varValueProperty != null) {
						if (varValueProperty instanceof XMLDocumentProperty) {
							elementValue = ((XMLDocumentProperty) varValueProperty).documentValue().getRootElement().createCopy();
						} else {
							stringValue = varValueProperty.getStringValue();
						}
					} else {
						stringValue = VariableUtil.getExampleValue(varDef, null, null).getStringValue();
					}
					addParamElement(varDef.getName(),varDef.getVariableType().getTypeName(), stringValue, elementValue);
				}
			}
		}
	}

	public void setVariables(final XmlPanelWithVariables sourcePanel){
		this.sourcePanel = sourcePanel;
	}

	/**
	 * Read-only field used as the cell editor component; editing happens in an XmlPanelDialog that
	 * is created once and reused for later cells.
	 */
	class TextFieldWithMultiLineEditorPopup extends JTextField {
		XmlPanelDialog dialog;

		public TextFieldWithMultiLineEditorPopup() {
			setBorder(null);
			setEditable(false);
		}

		/**
		 * Check the location of the Cell to set the popup of the new Window in the correct position.
		 * @param node The node whose text is edited.
		 */
		public void openEditorWindow(final Node node) {
			// The dialog appears 40 pixels above the field's converted location, as wide as the
			// field and 300 pixels tall.
			setSelectionEnd(0);
			Point location = getLocation();
			SwingUtilities.convertPoint(this, location, ISXslTreeTable.this);
			SwingUtilities.convertPointToScreen(location, ISXslTreeTable.this);
			//shift the dialog up a little
			location = new Point(location.x, location.y - 40);
			Dimension size = new Dimension(getWidth(), 300);
			// The field is disabled while the dialog is up and re-enabled after it closes, whether
			// or not the edit was canceled.
			setEnabled(false);
			if (dialog == null) {
				dialog = new XmlPanelDialog(location, size, node.getText(), false, false);
				dialog.setTitle(BasePanel.getLangString("XmlTreeMultilineEdit"));
			}
			else {
				dialog.setLocation(location);
				dialog.setText(node.getText());
			}
			// JavaScript highlighting applies to text inside a "Script" element with no language
			// attribute or a trimmed, case-insensitive "javascript" one, or to attributes named
			// "event" or starting with "on"; && binds tighter than ||, giving these two
			// alternatives.
			if (node.getParent().getName().equals("Script") && (node.getParent().attribute("language") == null
					|| node.getParent().attribute("language").getValue().trim().equalsIgnoreCase("javascript")) ||
				node instanceof DefaultAttribute &&
				(node.getName().startsWith("on") || node.getName().equals("event"))) {
				dialog.setSyntaxEditingStyle("text/javascript");
			}
			dialog.setVisible(true);
			// A confirmed edit goes through the tree model so it can be undone and the node is
			// marked edited; the table editor is then canceled so the field's stale text is not
			// written back.
			if (!dialog.isCanceled()) {
				String text = dialog.getText();
				XmlTreeNode xmlTreeNode = xmlTree.getTreeModel().getTreeNode(node);
				xmlTree.getTreeModel().changeTextOfNode(xmlTreeNode, text);
				xmlTree.getTreeModel().addNodeAgeEdited(xmlTreeNode);
			}
			setEnabled(true);
			if (getCellEditor() != null) {
				ComponentUtils.requestFocusForComponentAndParentWindow(ISXslTreeTable.this);
				getCellEditor().cancelCellEditing();
			}
		}
	}

	/**
	 * Returns is the given cell contains a CDATA of the dom4j-implementation.
	 */
	private boolean isCDATA(final int row, final int col) {
		// The exact class is compared, so only dom4j's DefaultCDATA matches and subclasses do not.
		Object value = getValueAt(row, col);
		return value != null && value.getClass() == DefaultCDATA.class;
	}

	/**
	 * Returns if a given cell contains a multi line text.
	 * @param row The row of the cell.
	 * @param col The column of the cell.
	 *
	 * @return
	 * True if the given cell contains a String with the new-line character.
	 */
	private boolean isMultiLineText(final int row, final int col) {
		Object value = getValueAt(row, col);
		return value instanceof Node && ISXslTreeTableModel.isMultiLineText(((Node) value).getText());
	}

	/**
	 * Returns the {@link TableCellRenderer} for the given cell.
	 * @param row The row of the cell.
	 * @param col The column of the cell.
	 *
	 * @return
	 * The renderer.
	 */
	public TableCellRenderer getCellRenderer(final int row, final int col) {
		// CDATA is checked first, then the column-0 XPath and import cells, and multi-line text
		// last, so an XPath cell with line breaks still gets the XPath renderer.
		if (isCDATA(row, col)) {
			return cDataOrMultiLineCellRenderer;
		}
		if (isXPathCell(row, col)) {
			return xpathCellRenderer;
		}
		if (isImportOrIncludeCell(row, col)) {
			return importCellRenderer;
		}
		if (isMultiLineText(row, col)) {
			return cDataOrMultiLineCellRenderer;
		}
		return super.getCellRenderer(row, col);
	}

	/**
	 * Uses the same order as getCellRenderer, so each cell's editor matches how it is drawn.
	 */
	public TableCellEditor getCellEditor(final int row, final int col) {
		if (isCDATA(row, col)) {
			return cDataOrMultiLineCellEditor;
		}
		if (isXPathCell(row, col)) {
			return xPathCellEditor;
		}
		if (isImportOrIncludeCell(row, col)) {
			return importCellEditor;
		}
		if (isMultiLineText(row, col)) {
			return cDataOrMultiLineCellEditor;
		}
		return super.getCellEditor(row, col);
	}
	
	/**
	 * Row -1 and rows whose assign value is "=." have no commands dialog.
	 */
	private boolean isCommandsDialogAvailable(final int row) {
		return row >= 0 && !"=.".equals(getModel().getValueAt(row, 1));
	}

	/**
	 * Shows a dialog that allows choosing a new XSLT command. Works also if a
	 * current command is given and shows a dialog where the current command can
	 * be repaired or replaced by another command.
	 * 
	 * @param treeNode
	 *            The node with the actual command
	 * @param p
	 *            The mouse / keyboard position to place the dialog
	 */
	private void showCommandsDialog(final XmlProcessingTreeNode treeNode, final Point p) {
		// The owner frame is the window ancestor if it is a JFrame, otherwise the suite's parent
		// frame, and may be null when neither exists.
		if (commands == null) {
			Window window = SwingUtilities.getWindowAncestor(this);
			JFrame frame;
			if (window instanceof JFrame) {
				frame = (JFrame) window;
			}
			else {
				frame = BasePanel.myIBISConfigurationSuite != null ? 
						BasePanel.myIBISConfigurationSuite.getParentFrame() : null;
			}
			commands = new XsltCommandsDialog(frame, this);
		}
		
		Node command = treeNode.getXmlNode();
		boolean disabled = !isCommandsDialogAvailable(getSelectedRow());
		// Only element nodes of enabled rows open the dialog; the point is then moved so the
		// dialog fits on screen, e.g. on a 1920-wide screen a 400-wide dialog at x 1700 moves to x
		// 1520.
		if (command != null && command.getNodeType() == Node.ELEMENT_NODE
				&& !disabled) {
			//correct Location if dialog opens outside the visible screen 
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (p.x + commands.getWidth() > screenSize.getWidth()) {
				p.x = (int) screenSize.getWidth() - commands.getWidth();
			}
			if (p.y + commands.getHeight() > screenSize.getHeight()) {
				p.y = (int) screenSize.getHeight() - commands.getHeight();
			}
			if (p.x < 0) {
				p.x = 0;
			}
			if (p.y < 0) {
				p.y = 0;
			}
			commands.setLocation(p);
			commands.setCommand((Element) command, getXsltVersion());
			// A null command means nothing was chosen. Before or after inserts the new command as
			// a sibling of the selected node without a drop; otherwise the current node is
			// replaced in the model.
			commands.saveAndShowFrame();
			Element newCommand = commands.getCommand();
			if (newCommand != null) {
				if (commands.isBefore() || commands.isAfter()) {
					insertCommand(xmlTree.getSelectedNode(), newCommand.getName(), newCommand, null, 
							commands.isBefore(), false);
				}
				else {
					// replace current cursor node
					((XsltTreeModel) xmlTree.getModel())
							.exchangeXmlNode(treeNode, newCommand, true);
				}
			}
		}
	}

	/**
	 * True only in column 0 and only for XSL-namespace elements that XsltUtil counts as carrying
	 * an XPath attribute.
	 */
	private boolean isXPathCell(final int row, final int col) {
		if (col != 0) {
			return false;
		}
		Node node = getXmlTree().getNodeAt(row).getXmlNode();
		return node != null && node.getNodeType() == Node.ELEMENT_NODE
				&& XsltUtil.isXslNamespace(node)
				&& XsltUtil.isXPathElement((Element) node);
	}
	
	private boolean isImportOrIncludeCell(final int row, final int col) {
		if (col != 0) {
			return false;
		}
		Node node = getXmlTree().getNodeAt(row).getXmlNode();
		return node != null && node.getNodeType() == Node.ELEMENT_NODE
				&& XsltUtil.isXslNamespace(node)
				&& (node.getName().equals("import") || node.getName().equals("include"));
	}

	/**
	 * Returns the XSLT version as a String. If there's no version available 
	 * in the XSLT script, version 1.0 is returned.
	 * 
	 * @return The XSLT version or 1.0.
	 */
	private String getXsltVersion() {
		// Other code compares the result with the literals "1.0" and "3.0", so the attribute text
		// is returned untrimmed.
		String version = xmlTree.getTreeModel().getDocument().valueOf("/xsl:stylesheet/@version");
		if (StringUtil.isNotSet(version)) {
			version = "1.0";
		}
		return version;
	}

	/**
	 * Returns the actually defined namespaces of the XSLT script.
	 * 
	 * @return The namespaces of the script.
	 */
	public Map<String, String> getNamespaces() {
		// A fresh prefix-to-URI map is built on each call, so callers may change it; a prefix
		// declared more than once keeps its last URI.
		Map<String, String> namespace = new HashMap<>();
		for (Namespace ns : getXmlTree().getTreeModel().getDeclaredNamespaces()) {
			namespace.put(ns.getPrefix(), ns.getURI());
		}
		return namespace;
	}

	//--------------------------------------------------------------------------
	/**
	 * Set a suitable CellRenderer for the assign column.
	 */
	protected void setAssignColumnCellRenderer() {
		// The cell text is rendered as null so only an icon shows. "." ">." and "=." use the
		// disabled null, arrow and equal icons, "=" and ">" the enabled equal and arrow icons, and
		// any other value the enabled null icon.
		ColorTableCellRenderer defaultCellRenderer = (ColorTableCellRenderer) getDefaultRenderer(String.class);
		assignColumn.setCellRenderer(new ColorTableCellRenderer(defaultCellRenderer.getForeground(),
				defaultCellRenderer.getBackground(), defaultCellRenderer.getSecondBackground()) {
			private final ImageIcon arrowEnabled = ImageServer.getInstance().getImageIcon(
					"20x15/colored/taskgenerator-toolbar_xslt-assign-arrow_true_20x15.png");
			private final ImageIcon arrowDisabled = ImageServer.getInstance().getImageIcon(
					"20x15/colored/taskgenerator-toolbar_xslt-assign-arrow_false_20x15.png");
			private final ImageIcon equalEnabled = ImageServer.getInstance().getImageIcon(
					"20x15/colored/taskgenerator-toolbar_xslt-assign-equal_true_20x15.png");
			private final ImageIcon equalDisabled = ImageServer.getInstance().getImageIcon(
					"20x15/colored/taskgenerator-toolbar_xslt-assign-equal_false_20x15.png");
			private final ImageIcon nullEnabled = ImageServer.getInstance().getImageIcon(
					"20x15/colored/taskgenerator-toolbar_xslt-assign-null_true_20x15.png");
			private final ImageIcon nullDisabled = ImageServer.getInstance().getImageIcon(
					"20x15/colored/taskgenerator-toolbar_xslt-assign-null_false_20x15.png");

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
					final boolean hasFocus, final int row, final int column) {
				super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
				if (".".equals(value)) {
					setIcon(nullDisabled);
				}
				else if (">.".equals(value)) {
					setIcon(arrowDisabled);
				}
				else if ("=.".equals(value)) {
					setIcon(equalDisabled);
				}
				else if ("=".equals(value)) {
					setIcon(equalEnabled);
				}
				else if (">".equals(value)) {
					setIcon(arrowEnabled);
				}
				else {
					setIcon(nullEnabled);
				}
				return this;
			}
		});
	}

	/**
	 * Create the options menu. Must be called once before the menu is used.
	 */
	private void createOptionsMenu() {
		// Each entry inserts its command at the selected node with placement taken from the
		// command description, uses lastDroppedNode for the XPath and dndModifier for unique
		// paths.
		optionsMenu = new ISPopupMenu();
		optionsMenu.add(new AbstractAction(BasePanel.getLangString("XsltTreeTableValueOf")) {
			public void actionPerformed(final ActionEvent e) {
				insertCommand(xmlTree.getSelectedNode(), VALUE_OF, null, lastDroppedNode, null, dndModifier);
			}
		});
		optionsMenu.add(new AbstractAction(BasePanel.getLangString("XsltTreeTableForEach")) {
			public void actionPerformed(final ActionEvent e) {
				insertCommand(xmlTree.getSelectedNode(), FOR_EACH, null, lastDroppedNode, null, dndModifier);
			}
		});
		optionsMenu.add(new AbstractAction(BasePanel.getLangString("XsltTreeTableCopyOf")) {
			public void actionPerformed(final ActionEvent e) {
				insertCommand(xmlTree.getSelectedNode(), "copy-of", null, lastDroppedNode, null, dndModifier);
			}
		});
		optionsMenu.add(new JSeparator());
		optionsMenu.add(new AbstractAction(BasePanel.getLangString("XsltTreeTableIf")) {
			public void actionPerformed(final ActionEvent e) {
				insertCommand(xmlTree.getSelectedNode(), "if", null, lastDroppedNode, null, dndModifier);
			}
		});
		optionsMenu.add(new AbstractAction(BasePanel.getLangString("XsltTreeTableChoose")) {
			public void actionPerformed(final ActionEvent e) {
				insertCommand(xmlTree.getSelectedNode(), "choose", null, lastDroppedNode, null, dndModifier);
			}
		});
	}

	/**
	 * Sets the source colors.
	 * @param foreground The colors.
	 * @param background The colors.
	 * @param secondBackground The colors.
	 */
	public void setSourceColors(final Color foreground, final Color background, final Color secondBackground) {
		ColorTableCellRenderer cr = (ColorTableCellRenderer) getDefaultRenderer(String.class);
		cr.setSecondBackground(secondBackground);
		cr.setForeground(foreground);
		cr.setBackground(background);
		setSpecialCellRenderer();
	}

	/**
	 * Sets the targetColors. 
	 * @param foreground The colors.
	 * @param background The colors.
	 * @param secondBackground The colors.
	 */
	public void setTargetColors(final Color foreground, final Color background, final Color secondBackground) {
		XmlTreeCellRenderer renderer = (XmlTreeCellRenderer) getTree().getCellRenderer();
		renderer.setColors(foreground, background, secondBackground);
	}

	/**
	 * Column 2 drags go to the superclass. Elsewhere, while hovering is enabled, each new row
	 * under the pointer is selected and scrolled 20 pixels; with the table scrolled by 200 (getY
	 * -200), a pointer at y 210 is within 20 of the top, so it scrolls up to y 190.
	 */
	public void dragOver(final DropTargetDragEvent e) {
		Point point = e.getLocation();
		if (columnAtPoint(point) == 2) {
			super.dragOver(e);
		}
		else {
			if (xmlTree._doHover) {
				int row = rowAtPoint(point);
				if ((row > -1) && (row != lastRow1)) {
					lastRow1 = row;
					if (Math.abs(getY()) + 20 > point.y) {
						scrollRectToVisible(new Rectangle(point.x, point.y - 20, 0, 0));
					}
					else {
						scrollRectToVisible(new Rectangle(point.x, point.y + 20, 0, 0));
					}
					xmlTree.setSelectionPath(xmlTree.getPathForRow(row));
					revalidate();
				}
			}
		}
	}
	
	/**
	 * Searches for an XPath expression.
	 * @param source The source node for the XPath Search.
	 * @param target The parent of the node, into which the found expression is inserted.
	 */
	public void mapSourceOnTarget(final XmlProcessingTreeNode source, final Node target, 
			final Point location, final boolean unique, final boolean name) {
		// Drops from the script itself are ignored. An XPath element gets the computed path in
		// column 0, another element opens the options menu, and an attribute gets an attribute
		// value template; other targets do nothing.
		XmlProcessingTreeNode targetTreeNode = getXmlTree().getTreeModel().getTreeNode(target);
		if (source.getXmlNode().getDocument() == xmlTree.getXml()) {
			// It is not possible to drop something on itself.
			return;
		}
		XmlProcessingTreeNode dataNode = lastDroppedNode = source;
		Element xmlElement = target.getNodeType() == Node.ELEMENT_NODE ? (Element) target
				: null;
		
		if (xmlElement != null && XsltUtil.isXPathElement(xmlElement)) {
			addParamForDropPrefixIfNeeded();
			Attribute pathAttribute = ((XsltTreeModel) xmlTree.getModel()).getXPathAttribute(xmlElement, true);
			String oldText = pathAttribute.getText();
			// The attribute holds "*" while the trace inside transformerXPathSearch runs, then
			// gets its old text back before the new value goes through setValueAt, so the edit is
			// recorded once.
			pathAttribute.setText("*");
			String value = transformerXPathSearch(dataNode.getXmlNode(), xmlElement, unique);
			pathAttribute.setText(oldText);
			int row = xmlTree.getRowForPath(new TreePath(targetTreeNode.getPath()));
			if (name) {
				// With the name flag, e.g. "item/id" becomes "name(item/id)".
				value = "name(" + value + ")";
			}
			setValueAt(value, row, 0);
		} else if (xmlElement != null) {
			optionsMenu.show(this, location.x, location.y);
		}
		else if (target.getNodeType() == Node.ATTRIBUTE_NODE){
			addParamForDropPrefixIfNeeded();
			String value = transformerXPathSearch(dataNode.getXmlNode(), target, unique);
			if (name) {
				value = "name(" + value + ")";
			}
			// Attribute values take the path in braces, e.g. "{order/id}", so it is evaluated as
			// an attribute value template.
			value = "{" + value + "}";
			int row = xmlTree.getRowForPath(new TreePath(targetTreeNode.getPath()));
			setValueAt(value, row, 0);
		}
	}

	/**
	 * The busy indicator and an undoable transaction are opened here and closed in finally, so a
	 * whole drop is one undo step. Only column 0 is handled here; other columns go to the
	 * superclass.
	 */
	public void drop(final DropTargetDropEvent dtde) {
		IBISConfigurationSuite.longRunner(true, true);
		xmlTree.getTreeModel().startUndoableTransaction();
		dropPrefix = XmlNodeTransferable.getPrefix(dtde.getTransferable());
		try {
			Point location = dtde.getLocation();
			int column = columnAtPoint(location);
			if (column == 0) {
				int row = rowAtPoint(location);
				XsltTreeNode selectedNode = (XsltTreeNode) xmlTree.getSelectedNode();
				if (dtde.getTransferable().isDataFlavorSupported(
						XmlNodeTransferable.getSerializedDataFlavor())) {
					try {
						XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) dtde
								.getTransferable().getTransferData(
										XmlNodeTransferable
												.getSerializedDataFlavor());
						// Drop action 1 is the copy action, which makes the mapped paths unique.
						dndModifier = dtde.getDropAction() == 1;
						mapSourceOnTarget(treeNode, selectedNode.getXmlNode(),
								location, dndModifier, false);
						dtde.acceptDrop(dtde.getDropAction());
					}
					catch (UnsupportedFlavorException e) {
						TRACER.debug("UnsupportedFlavorException: " + e);
						dtde.rejectDrop();
					}
					catch (IOException e) {
						TRACER.debug("IOException: " + e);
						dtde.rejectDrop();
					}
				}
				else if (dtde.getTransferable().isDataFlavorSupported(
						VariableDefinitionTransferable.getSerializedDataFlavor())) {
					try {

						VariableDefinitionTransferableData variableDefinitionTransferableData = (VariableDefinitionTransferableData) dtde
								.getTransferable().getTransferData(
										VariableDefinitionTransferable
												.getSerializedDataFlavor());
						VariableDefinition variableDefinition = variableDefinitionTransferableData
								.getVariable();
						Element xmlElement = selectedNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE ? (Element) selectedNode.getXmlNode()
								: null;
						((XsltTreeModel) xmlTree.getModel()).getXPathAttribute(xmlElement, true);

						// With no target element or the stylesheet root, only an attribute target
						// gets "{xpath}"; XSL elements with select or test get the variable path;
						// other elements receive a new copy-of or value-of as first child.
						if (xmlElement == null
								|| (XsltUtil.isXslNamespace(xmlElement) && xmlElement
										.getName().equals("stylesheet"))) {
								if (selectedNode.getXmlNode().getNodeType() == Node.ATTRIBUTE_NODE) {
									setValueAt("{" + variableDefinitionTransferableData.getVariableXPath() + "}",row, column);
								}
						}
						else if ("http://www.w3.org/1999/XSL/Transform".equals(xmlElement.getNamespaceURI())
								&& (xmlElement.attributeValue(SELECT) != null || xmlElement
										.attributeValue("test") != null)) {
							setValueAt(variableDefinitionTransferableData.getVariableXPath(), row, column);
						} else {
							Element elementToAdd;
							if (variableDefinitionTransferableData.hasComplexContent()) {
								elementToAdd = DocumentHelper.createElement(new QName("copy-of", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform")));
							} else {
								elementToAdd = DocumentHelper.createElement(new QName("value-of", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform")));

							}
							elementToAdd.addAttribute(SELECT, variableDefinitionTransferableData.getVariableXPath());
							xmlTree.getTreeModel().addXmlNode(elementToAdd, xmlElement, 0);
							xmlTree.expand(selectedNode);
						}
						// The param's value comes from the transferred value, else from sample
						// content (a placeholder element for any-element types), else from the
						// definition's example value.
						String stringValue = null;
						Element elementValue = null;
						if (variableDefinitionTransferableData.getVariableValue() != null) {
							IBISProperty variableValue = variableDefinitionTransferableData.getVariableValue();
							if (variableValue instanceof XMLDocumentProperty) {
								elementValue = ((XMLDocumentProperty) variableValue).documentValue().getRootElement().createCopy();
							} else {
								stringValue = variableValue.getDisplayValue();
							}
						} else if (variableDefinitionTransferableData.hasComplexContent()) {
							if (XsdConstants.QNAME_IS_ANYELEMENT.equals(variableDefinition.getVariableType().getTypeName())) {
								elementValue = DocumentHelper.createElement("exampleElement");
							}
							else {
								elementValue = variableDefinitionTransferableData.getSampleContent();
							}
						} else {
							stringValue = VariableUtil.getExampleValue(variableDefinition, null, null).getStringValue();
						}
						addParamElement(variableDefinition.getName(), variableDefinition.getVariableType().getTypeName(),
										stringValue, elementValue);
						dtde.acceptDrop(dtde.getDropAction());
					}
					catch (UnsupportedFlavorException e) {
						TRACER.debug("UnsupportedFlavorException: " + e);
						dtde.rejectDrop();
					}
					catch (IOException e) {
						TRACER.debug("IOException: " + e);
						dtde.rejectDrop();
					}

				}

			}
			else {
				super.drop(dtde);
			}
		}
		finally {
			xmlTree.getTreeModel().stopUndoableTransaction();
			IBISConfigurationSuite.longRunner(false, true);
		}
	}

	/**
	 * A drop prefix like "$order" adds a param named "order" with no type, whose value copies the
	 * root of the dropped node's document.
	 */
	private void addParamForDropPrefixIfNeeded(){
		if (lastDroppedNode != null && dropPrefix != null && dropPrefix.startsWith("$")) {
			String variableName = dropPrefix.substring(1);
			Element elementValue = lastDroppedNode.getXmlNode().getDocument() != null ? lastDroppedNode.getXmlNode().getDocument().getRootElement().createCopy() : null;
			addParamElement(variableName, null, null, elementValue);
		}
	}

	/**
	 * Does nothing when a top-level param with that name exists; otherwise the new param is
	 * inserted right after an output child of the root, or first when there is none.
	 */
	public void addParamElement(final String variableName, final javax.xml.namespace.QName variableType, 
								final String stringValue, final Element elementValue) {
        Document xsltScript = xmlTree.getXml();
        // The name goes inside a single-quoted predicate, so the lookup matches the exact name.
        XPath paramSelectingXPath = xsltScript.createXPath("/xsl:stylesheet/xsl:param[@name='" + variableName + "']");
        paramSelectingXPath.setNamespaceURIs(Collections.singletonMap("xsl", "http://www.w3.org/1999/XSL/Transform"));
		if (paramSelectingXPath.selectNodes(xsltScript).isEmpty()) {
			int idx = 0;
			Element output = xsltScript.getRootElement().element("output");
			if (output != null) {
				TreeNode outputTreeNode = xmlTree.getTreeModel().getTreeNode(output);
				idx = xmlTree.getTreeModel().getIndexOfChild(outputTreeNode.getParent(), outputTreeNode) + 1;
			}
			Element paramElement = DocumentHelper.createElement(new QName(PARAM, new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform")));
			paramElement.addAttribute("name", variableName);
			boolean needToAddXsdPrefix = false;
			// In XSLT 1.0 no "as" attribute is written. Otherwise element values get "element()";
			// string values get "xs:" plus the local name when the type is an XML Schema type
			// other than string that Saxon reports as a primitive built-in atomic type with a
			// fingerprint other than 531.
			if (elementValue != null) {
				if (!getXsltVersion().equals("1.0")) {
					paramElement.addAttribute("as", "element()");
				}
			}
			else if (stringValue != null && !getXsltVersion().equals("1.0")) {
				javax.xml.namespace.QName variableTypeToUse = variableType;
				// xs:int is written as xs:integer before the Saxon type check.
				if (XsdConstants.QNAME_XSD_INT.equals(variableTypeToUse)) {
					variableTypeToUse = XsdConstants.QNAME_XSD_INTEGER;
				}
				if (variableTypeToUse != null && "http://www.w3.org/2001/XMLSchema".equals(variableTypeToUse.getNamespaceURI())
						&& !XsdConstants.QNAME_XSD_STRING.equals(variableTypeToUse)) {
					ItemType builtInItemType = net.sf.saxon.type.Type.getBuiltInItemType(variableTypeToUse.getNamespaceURI(),
																			variableTypeToUse.getLocalPart());
					if (builtInItemType instanceof BuiltInAtomicType
							&& ((BuiltInAtomicType)builtInItemType).isPrimitiveType()
							&& ((BuiltInAtomicType)builtInItemType).getFingerprint() != 531) {
						if (xsltScript.getRootElement().getNamespaceForPrefix("xs") == null) {
							needToAddXsdPrefix = true;
						}
						paramElement.addAttribute("as", "xs:" + variableTypeToUse.getLocalPart());
					}
				}
			}
			xmlTree.getTreeModel().addXmlNode(paramElement, xsltScript.getRootElement(), idx);
			// The xs prefix is declared on the root and excluded from result prefixes only when
			// the root had no binding for it.
			if (needToAddXsdPrefix) {
				Namespace xsdNamespace = new Namespace("xs", "http://www.w3.org/2001/XMLSchema");
				getXmlTree().getTreeModel().addXmlNodeAtEnd(xsdNamespace,xsltScript.getRootElement());
				addToExcludeResultPrefixes("xs");
			}
		}
	}

	/**
	 * Loads the imported stylesheet and everything it imports or includes, merges their params
	 * with the imported document last so its own params win over nested ones, and adds the missing
	 * ones; load failures are logged at debug level.
	 */
	private void addParamElementsFromImportedXsl(final URL importURL) {
		try {
			Document importIncludeDocument = XmlUtil.getDocument(importURL.openStream());
			List<Document> documentList = XsltUtil.getAllImportedAndIncludedStylesheets(importIncludeDocument, null);
			documentList.add(importIncludeDocument);
			Map<String, Element> paramElementsMap = new HashMap<>();
			for (Document includeImportDocument : documentList) {
				paramElementsMap.putAll(XsltUtil.getParamElementsMap(includeImportDocument));
			}
			addParamElements(paramElementsMap);
		}
		catch (VelnonexException | IOException e1) {
			TRACER.debug("error adding param elements for import '" + importURL + "'");
		}
	}

	/**
	 * Names already present are skipped; each copy is inserted at the same position after output,
	 * so params added in one call appear in reverse of the map's iteration order.
	 */
	public void addParamElements(final Map<String, Element> paramElementsMap) {
		Document xsltScript = xmlTree.getXml();
		Set<String> existingParamNames = XsltUtil.getParamElementsMap(xsltScript).keySet();
		for (Map.Entry<String, Element> paramElementEntry : paramElementsMap.entrySet()) {
			if (!existingParamNames.contains(paramElementEntry.getKey())) {
				int idx = 0;
				Element outputElement = xsltScript.getRootElement().element("output");
				if (outputElement != null) {
					TreeNode outputTreeNode = xmlTree.getTreeModel().getTreeNode(outputElement);
					idx = xmlTree.getTreeModel().getIndexOfChild(outputTreeNode.getParent(), outputTreeNode) + 1;
				}
				xmlTree.getTreeModel().addXmlNode(paramElementEntry.getValue().createCopy(), xsltScript.getRootElement(), idx);
			}
		}
	}

	/**
	 * Check whether the given element is a top-level param element
	 * (i.e. /xsl:stylesheet/xsl:param).
	 */
	private boolean isTopLevelParamElement(final Element element) {
		if (element.getName().equals(PARAM)
				&& element.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform")) {
			Element parent = element.getParent();
			return parent != null
					&& parent.getName().equals("stylesheet")
					&& parent.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform");
		}
		return false;
	}

	/**
	 * Starts at the parent, so the node itself never counts; returns the nearest XSL for-each,
	 * for-each-group or template ancestor, or null if none.
	 */
	private Element getContextRootElement(final Node element) {
		Element parent = element.getParent();
		while (parent != null) {
			if (parent.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform")) {
				if (parent.getName().equals(FOR_EACH)
						|| parent.getName().equals(FOR_EACH_GROUP)
						|| parent.getName().equals("template")) {
					return parent;
				}
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Transformer XPath search. It searches the source node backwards towards 
	 * the top of the xml-tree. In the script the command toward its 
	 * parent are analyzed. For any source source the backwards path searched in 
	 * the script tree according to the trace info. The first match becomes the 
	 * context of the xPath expression to be generated.
	 * 
	 * @param droppedNode The node dropped on the command
	 * @param command The command on which the droppedNode was dropped
	 * @param useUniquePath Whether unique paths are used
	 * @return An xpath expression for inclusion in the script command
	 */
	String transformerXPathSearch(final Node droppedNode, final Node command, final boolean useUniquePath) {
		Document sourceDocument = droppedNode.getDocument();
		Document scriptDocument = command.getDocument();
		Element commandElement = command instanceof Element ? (Element) command
				: command.getParent();
		// The default namespace is dropped because an empty prefix cannot be written in a path
		// step; the inverted map is used to reuse existing prefixes by URI.
		Map<String, String> scriptNamespaces = XmlUtil.getNamespaces(commandElement);
		scriptNamespaces.remove("");
		Map<String, String> scriptNamespacesWithUriKey = XmlUtil
				.getInverseMap(scriptNamespaces);
		// adds new namespaces to the root element
		addNamespacesToScript(droppedNode, scriptDocument.getRootElement(),
				scriptNamespacesWithUriKey);
		DebugInfo info = XsltTraceProcessor.getInstanceTraceMatch().getInfo(
				xmlTree.getXml(), sourcePanel);
		// Either trace failure beeps, warns and falls back to getCrippedXPath, which derives the
		// path from the select attributes of the enclosing commands.
		if (info.getException() != null) {
			Toolkit.getDefaultToolkit().beep();
			IBISMessage.getInstance().showWarning(
					BasePanel.getLangString("XsltDnDError") + "\n\n"
							+ info.getException().getMessageAndLocation(),
					BasePanel.getLangString("MessageDialogWarning"));
			return getCrippedXPath(droppedNode, command);
		}
		if (info.getCCException() != null) {
			Toolkit.getDefaultToolkit().beep();
			IBISMessage.getInstance().showWarning(
					BasePanel.getLangString(XSLT_ERROR) + "\n\n" + info.getCCException().getMessage(),
					BasePanel.getLangString(MESSAGE_WARNING));
			TRACER.warn(info.getCCException().getMessage());
			return getCrippedXPath(droppedNode, command);
		}

		NamespaceAware nsa = new NamespaceAware();
		nsa.addNamespacesByUriPrefix(scriptNamespacesWithUriKey);

		String dropedXPath = nsa.getChangedPathToRoot(droppedNode, false);
		Element rootContextElement = getContextRootElement(command);
		performPathMapping(info);

		String foundContextPath = getContextPath(info, rootContextElement, scriptNamespaces);
		if (rootContextElement != null && (rootContextElement.getName().equals(FOR_EACH) 
			|| rootContextElement.getName().equals(FOR_EACH_GROUP)) && foundContextPath == null) {
			return getCrippedXPath(droppedNode, command);
		}
		// With a context source path, the dropped path is made relative: dropped "/order/item/id"
		// under context "/order" gives "item/id", and equal paths give ".".
		if (foundContextPath != null) {
			dropedXPath = nsa.getChangedPathToRoot(droppedNode, useUniquePath);
			boolean dropedXPathStripped = false;
			Node sourceNode = XmlUtil.selectFromPath(sourceDocument, foundContextPath);
			if (sourceNode != null) {
				String sourcePath = nsa.getChangedPathToRoot(sourceNode, useUniquePath);
				if (dropedXPath.equals(sourcePath)) {
					dropedXPath = ".";
				} else {
					if (dropedXPath.startsWith(sourcePath.endsWith("/") ? sourcePath : sourcePath + "/")) {
						int index = sourcePath.length();
						if (!sourcePath.endsWith("/")) {
							index++;
						}
						if (index <= dropedXPath.length()) { 
							dropedXPath = dropedXPath.substring(index);
							dropedXPathStripped = true;
						}
					}
				}
			}				
			// When nothing was stripped and a "$doc" prefix exists, the first step is replaced by
			// it, e.g. "/order/item" becomes "$doc/item".
			if (!dropedXPathStripped && dropPrefix != null && dropPrefix.startsWith("$")) {
				dropedXPath = dropPrefix + cutVariablePreFixOnXPath(dropedXPath);
			}
			else if (sourceNode == null && StringUtil.isSet(dropedXPath) && StringUtil.isSet(foundContextPath)) {
				int contextPathIdx = dropedXPath.indexOf(foundContextPath);
				if (contextPathIdx != -1) {
					dropedXPath = dropedXPath.substring(contextPathIdx + foundContextPath.length());
					if (dropedXPath.startsWith("/")) {
						dropedXPath = dropedXPath.substring(1);
					}
				}
			}
		}
		return dropedXPath;
	}

	/**
	 * Source and script mapping transformation to map source source to stylesheet xml.
	 * 
	 * @param info
	 */
	private void performPathMapping(final DebugInfo info) {
		NodeInfo docNode = null;
		try {
			String xmlDoc = xmlTree.getNodeAt(0).getXmlNode().asXML();
			docNode = new Configuration()
									.buildDocumentTree(new StreamSource(new StringReader(xmlDoc)))
									.getRootNode();

		} catch (XPathException e) {
			TRACER.error("performPathMapping: Exception while mapping context src path to stylesheet xml : " + e);
		}
		if (docNode != null) {
			for (NodeInfo node : docNode.children()) {
				getScriptSrcPathMapping(info, node, "");
			}
		}
	}

	/**
	 * Accumulates the source path along for-each select and template match attributes;
	 * apply-templates is recognized but adds nothing, as attr stays empty for it. A template
	 * without match uses the path recorded at an earlier call-template of the same name. Pairs are
	 * pushed after the children, so inner nodes come first.
	 */
	private void getScriptSrcPathMapping(final DebugInfo info, final NodeInfo node, String iterate) {
		String displayName = node.getDisplayName();
		String attr = "";
		String templateName = "";
		if (displayName.contains(FOR_EACH)) {
			attr = node.getAttributeValue("", SELECT);
		} else if (displayName.contains("xsl:template")) {
			attr = node.getAttributeValue("", "match");
			templateName = node.getAttributeValue("", "name");
			if (StringUtil.isSet(templateMap.get(templateName)) && attr == null) {
				attr = templateMap.get(templateName);
			}
		} else if (displayName.contains("xsl:call-template")) {
			templateMap.put(node.getAttributeValue("", "name"), iterate);
		}

		if ((displayName.contains("xsl:" + FOR_EACH) || displayName.contains("xsl:apply-templates") || 
				displayName.contains("xsl:template")) && StringUtil.isSet(attr)) {
			// Joining rules: "" plus "/" gives "/", then "/" plus "/order" gives "/order", and
			// "/order" plus "item" gives "/order/item".
			if (iterate.equals("/") && attr.startsWith("/")) {
				iterate = attr;
			}
			else if (!iterate.endsWith("/") && !attr.startsWith("/")){
				iterate = iterate + "/" + attr;  
			}else {
				iterate += attr;
			}
		}
		if (node.hasChildNodes()) {
			for (NodeInfo childNode : node.children()) {
				getScriptSrcPathMapping(info, childNode, iterate);
			}
		}
		info.push(displayName, Navigator.getPath(node), iterate);
	}

	private String getContextPath(final DebugInfo info, final Element command, final Map<String, String> scriptNamespaces) {
		return getContextPathForContextRootElement(info, command, scriptNamespaces);
	}

	/**
	 * @param contextRootElement can be null
	 */
	private String getContextPathForContextRootElement(final DebugInfo info,
			final Element contextRootElement, final Map<String, String> scriptNamespaces) {
		String foundPath = null;
		if (contextRootElement != null) {
			String scriptElementPath = contextRootElement.getUniquePath();
			for (DebugInfo.Paths paths : info.getPathsStack()) {
				try {
					List<Node> nodeList = XPathUtil.evaluateXPathAsNodeList(xmlTree.getXml(), scriptNamespaces, paths.script);
					if (!nodeList.isEmpty()) {
						Node selectedSingleNode = nodeList.get(0);
						String uniquePath = selectedSingleNode.getUniquePath();
						if (uniquePath.equals(scriptElementPath)) {
							foundPath = paths.source;
							break;
						}
					}
				} catch (VelnonexException e) {
					TRACER.debug("getContextPathForContextRootElement: " + e.getShortMessage());
				}
			}
		}
		return foundPath;
	}

	/**
	 * Cuts the first step of an XPath off (to remove the prefix).
	 * 
	 * @param xpath
	 *            The XPath
	 * @return The XPath without its first step, starting with '/'
	 */
	private String cutVariablePreFixOnXPath(final String xpath) {
		StringBuilder result = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(xpath, "/");
		int i = 0;
		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextElement().toString();
			if (i > 0) {
				result.append('/').append(next);
			}
			i++;
		}
		return result.toString();
	}

	/**
	 * Adds the namespaces to the Script.
	 * 
	 * @param sourceNode The source node to map on.
	 * @param styleSheet The document, where the namespaces are added.
	 * @param scriptNamespacesWithUriKey The namespaces, uri as key.
	 */
	private void addNamespacesToScript(
			final Node sourceNode, 
			final Element styleSheet,
			final Map<String, String> scriptNamespacesWithUriKey) {
		
		Namespace ns;
		Node node = sourceNode;
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				ns = ((Element) node).getNamespace();
			}
			else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				ns = ((Attribute) node).getNamespace();
			}
			else {
				ns = null;
			}
			if (ns != null && ! ns.getURI().isEmpty()) {
				addNamespace(ns, styleSheet, scriptNamespacesWithUriKey);
			}
			node = node.getParent();
		}
	}

	/**
	 * A URI already mapped needs nothing. Otherwise the source prefix is kept unless the root
	 * already binds it or it is empty; then "ns1", "ns2" and so on are tried. A default-namespace
	 * source with ns1 taken gets "ns2", and the map is updated so later ancestors reuse it.
	 */
	private void addNamespace(
			final Namespace sourceNS, final Element styleSheet, 
			final Map<String, String> scriptNamespacesWithUriKey) {

		XmlTreeModel treeModel = getXmlTree().getTreeModel();
		String prefix = sourceNS.getPrefix();
		int namespaceCounter = 1;
		String scriptPrefix = scriptNamespacesWithUriKey.get(sourceNS.getURI());
		if (scriptPrefix == null) {
			Element prefixElement = (Element) styleSheet.getDocument().selectSingleNode(
					"*[namespace::*[name()='" + prefix + "']]");
			while (prefixElement != null || prefix.isEmpty()) {
				prefix = NAMESPACE_PREFIX + namespaceCounter++;
				prefixElement = (Element) styleSheet.getDocument().selectSingleNode(
						"*[namespace::*[name()='" + prefix + "']]");
			}
			Namespace scriptNs = new Namespace(prefix, sourceNS.getURI());
			scriptNamespacesWithUriKey.put(scriptNs.getURI(), scriptNs.getPrefix());
			treeModel.addXmlNodeAtEnd(scriptNs, styleSheet);
		}
	}

	/**
	 * In cases where no "for-each" can be found the drop node
	 * is adapted to create a useful xPath expression.
	 * 
	 */
	private String getCrippedContextPath(final Node command) {
		StringBuilder xpathstr = new StringBuilder();
		Element parent = command.getParent();
		while (parent != null) {
			Attribute upperXPath = XsltUtil.getXPathAttribute(parent);
			if (upperXPath != null && upperXPath.getText() != null && 
					! upperXPath.getName().equals("test")) {
				String upperXPathString = upperXPath.getText();

				if (!upperXPathString.endsWith("/")) {
					xpathstr.insert(0, "/");
					xpathstr.insert(0, upperXPathString);
				} else {
					xpathstr.insert(0, upperXPathString);
				}
			}
			parent = parent.getParent();		
		}
		return xpathstr.toString();
	}
	
	/**
	 * In cases where no "for-each" can be found the drop node
	 * is adapted to create a useful xPath expression.
	 * 
	 * @param dropedNode The node to be mapped
	 * @param command The command on which the drop happened
	 * @return An automatically generated xPath expression
	 */
	private String getCrippedXPath(final Node dropedNode, final Node command) {
		Node anker = dropedNode.getDocument();
		Stack<String> stack = new Stack<>();
		Element parent = command.getParent();
		while (parent != null) {
			Attribute upperXPath = XsltUtil.getXPathAttribute(parent);
			if (upperXPath != null && upperXPath.getText() != null &&
					!upperXPath.getName().equals("test")) {
				String upperXPathString = upperXPath.getText();
				stack.push(upperXPathString);
			}
			parent = parent.getParent();
		}
		while (!stack.isEmpty() && anker != null) {
			String xPath = stack.pop();
			anker = anker.selectSingleNode(xPath);
		}
		//calculate xpath for anker node
		String pathUntilNow;
		if (anker != null) {
			pathUntilNow = anker.getPath();
		} else {
			pathUntilNow = "";
		}
		String dropedXPath = dropedNode.getPath();
		if (dropedXPath.equals(pathUntilNow)) {
			dropedXPath = ".";
		} else {
			int index = pathUntilNow.length();
			if (!pathUntilNow.endsWith("/")) {
				index++;
			}
			if (dropedXPath.startsWith(pathUntilNow.endsWith("/") ? pathUntilNow : pathUntilNow + "/")) {
				dropedXPath = dropedXPath.substring(index);
				return dropedXPath;
			}
		}
		return dropedXPath;
	}

	/**
	 *
	 * If no Command is given, one is created newly.
	 * If changeDefaultToBefore is !=null then this boolean controls if the command should
	 * be inserted before or after the dataNode. If it's null the default of the
	 * command description is chosen.
	 *
	 */
	private void insertCommand(
			final XmlProcessingTreeNode dataNode, 
			final String commandName, 
			Element command, 
			final XmlProcessingTreeNode dropedNode, 
			Boolean changeDefaultToBefore, 
			final Boolean unique) {
		
		// Without a given command one is created from the description, and without a placement
		// flag the description's default is used.
		Element description = XsltCommands.description(commandName);
		if (command == null) {
			command = XsltCommands.create(description);
		}
		if (changeDefaultToBefore == null) {
			changeDefaultToBefore = XsltCommands.isBefore(description);
		}
		XmlProcessingTreeNode inserted = ((ISXslTreeTableModel) getModel())
				.insertCommand(dataNode, command, changeDefaultToBefore);
		xmlTree.selectAndScrollTo(new TreePath(inserted.getPath()));
		xmlTree.expand(inserted);

		if (dropedNode != null) {
			addParamForDropPrefixIfNeeded();
			Element e = (Element) inserted.getXmlNode();
			Attribute xPathAttribute;
			if (e.getName().equals("choose")) {
				xPathAttribute = ((XsltTreeModel) xmlTree.getModel()).getXPathAttribute(e.element("when"), true);
			}
			else {
				xPathAttribute = ((XsltTreeModel) xmlTree.getModel()).getXPathAttribute(e, true);
			}
			if (xPathAttribute != null) {
				// The new command gets "." first, so the trace run by transformerXPathSearch sees
				// a non-empty expression on it before the real path replaces it; for choose, the
				// attribute of its when child is used.
				xPathAttribute.setText(".");
				xPathAttribute.setText(transformerXPathSearch(
						dropedNode.getXmlNode(), command, unique));
			}
		}
	}

	/**
	 * The tree model and table model share one undo support, so edits from either go into the same
	 * history.
	 */
	public void setUndoSupport(final UndoableEditSupport undoableEditSupport) {
		getXmlTree().getTreeModel().setUndoSupport(undoableEditSupport);
		((ISXslTreeTableModel) getModel()).setUndoSupport(undoableEditSupport);
	}

	/**
	 * Returns if the MappingTable can view the given 
	 * {@link com.velnonex.ibis.configuration.utils.xmltree.MimeTypes}.
	 * XSLT scripts and XML files are viewable.
	 */
	public boolean isViewable(final MimeTypes mimeTypes) {
		return mimeTypes.containsMimeType("application/xslt+xml") || mimeTypes.containsMimeType("text/xml");
	}

	/**
	 * Undo and redo key strokes on the table should not start a cell edit.
	 */
	@Override
	public boolean editCellAt(final int row, final int column, final EventObject e) {
		// Ctrl must be the only modifier; Ctrl+Z or Ctrl+Y then reach the undo bindings instead of
		// opening an editor.
		if (e instanceof KeyEvent) {
			KeyEvent keyEvent = (KeyEvent) e;
			if (keyEvent.getModifiers() == InputEvent.CTRL_MASK
					&& (keyEvent.getKeyCode() == KeyEvent.VK_Z || keyEvent.getKeyCode() == KeyEvent.VK_Y)) {
				return false;
			}
		}
		return super.editCellAt(row, column, e);
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// The kept assistant was built not to destroy itself on close, so hiding the table
		// disposes of it here.
		if (visible == false && xPathAssistant != null) {
			xPathAssistant.destroyDialog();
			xPathAssistant = null;
		}
	}

	/**
	 * Created on first use and reused by every repository browser opened from this table.
	 */
	private XSLTRepositoryObjectsPanel getXSLTRepositoryObjectsPanel() {
		if (xsltRepositoryObjectsPanel == null) {
			xsltRepositoryObjectsPanel = new XSLTRepositoryObjectsPanel(false);
		}
		return xsltRepositoryObjectsPanel;
	}

	/**
	 * Empty or malformed URLs do nothing. A writable repository file opens in an edit wizard.
	 * Anything else is read with the default charset into a read-only viewer, and read failures of
	 * module URLs get a message chosen from the module's properties.
	 */
	protected void openXSLTEditOrViewDialog(final String scriptURLString) {
		if (StringUtil.isNotSet(scriptURLString)) {
			return;
		}
		URL scriptURL;
		try {
			scriptURL = new URL(scriptURLString);
		} catch (MalformedURLException e1) {
			return;
		}
		if (VelnonexURLHandler.isRepositoryScheme(scriptURLString)) {
			final String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(scriptURLString);
			RepositoryObject repositoryObject;
			boolean repositoryFileIsWritable;
			try {
				repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObjectByPath(repositoryFilePath, null);
				repositoryFileIsWritable = GenericRepositoryAccess.getInstance().isWritable(repositoryFilePath);
			} catch (VelnonexException e) {
				IBISMessage.getInstance().showError(this, e);
				return;
			}
			if (repositoryFileIsWritable) {
				EditRepositoryFileWizard repositoryFileWizard = new EditRepositoryFileWizard(repositoryObject) {
					protected FileContentWizardPanel createFileContentWizardPanel(final RepositoryObject repObj) {
						return new FileContentWizardPanel(repObj) {
							protected void prepareXsltMapperPanelWithToolbar(final XsltMapperPanelWithToolbar xsltEditorPanelContainer) {
								super.prepareXsltMapperPanelWithToolbar(xsltEditorPanelContainer);
								// The wizard's mapper gets this table's source XML and variables,
								// so editing the imported stylesheet starts with the same test
								// data.
								setSourcePanelDataOnAnotherPanel(xsltEditorPanelContainer.getMapperPanel().getSourcePanel());
							}
						};
					}
				};
				repositoryFileWizard.showAsDialog();
				return;
			}
		}
		String xslString = null;
		try {
			xslString = IOUtils.toString(scriptURL.openStream(), Charset.defaultCharset());
		} catch (IOException e) {
			if (VelnonexURLHandler.isModuleScheme(scriptURLString)) {
				final String moduleName = UrlUtil.getModuleNameFromModuleURL(scriptURLString);
				final ModulePropertyHandler properties = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(moduleName, null));
				if (properties == null) {
					IBISMessage.getInstance().showError(this, BasePanel.getLangString("ModuleNotFound", moduleName));
				} else if (!properties.containsProperty("xslt.transformer")) {
					IBISMessage.getInstance().showError(this, BasePanel.getLangString("XsltMapper.ModuleIsNoXSLTConverter", moduleName));
				} else if (!properties.containsProperty("xslt.stylesheet")) {
					IBISMessage.getInstance().showError(this, BasePanel.getLangString("XsltMapper.XSLTModuleHasExternalStylesheet", moduleName));
				} else {
					IBISMessage.getInstance().showError(this, BasePanel.getLangString("url.loader.error"));
				}
			} else {
				IBISMessage.getInstance().showError(this, BasePanel.getLangString("url.loader.error"));
			}
		}
		if (xslString != null) {
			XSLTEditorNonModalDialog viewerDialog = new XSLTEditorNonModalDialog(this, null);
			viewerDialog.setReadOnly();
			viewerDialog.getMapperPanel().getScriptPanel().setTitle(scriptURLString);
			viewerDialog.getMapperPanel().getScriptPanel().setText(xslString);

			setSourcePanelDataOnAnotherPanel(viewerDialog.getMapperPanel().getSourcePanel());

			viewerDialog.setVisible(true);
		}
	}

	/**
	 * Source text is copied only when it holds more than an XML prolog or whitespace; variables
	 * are copied only when the source panel has them.
	 */
	private void setSourcePanelDataOnAnotherPanel(final XmlPanelWithVariables otherPanel) {
		String srcPanelText = sourcePanel.getXmlPanel().getText();
		//only copy the source xml if it contains more than an xml prolog or whitespace
		if (StringUtil.isSet(srcPanelText) && !XmlUtil.stringContainsJustXMLPrologOrWhitespace(srcPanelText)) {
			otherPanel.getXmlPanel().setText(srcPanelText);
		}
		if (sourcePanel.isVariablesAvailable()) {
			VariableDefinitions srcPanelVarDefs = sourcePanel.getVariableInstanceTable().getVariableDefinitions();
			IBISPropertyHandler srcPanelVarValues = sourcePanel.getVariableInstanceTable().getVariables();
			otherPanel.getVariableInstanceTable().initialize(srcPanelVarDefs, srcPanelVarValues, false);
		}
	}

	/**
	 * Limits the module picker to modules of the "XSLT Converter" plugin whose type is unset or
	 * "technical", compared case-insensitively.
	 */
	private static class SelectXSLTModuleDialog extends SelectModuleDialog {
		public SelectXSLTModuleDialog(final Component parent, final String moduleName) {
			super(parent, getPluginSelector(), getModuleDataSelector(), moduleName);
		}

		private static PluginSelector getPluginSelector() {
			return pluginName -> "XSLT Converter".equals(pluginName);
		}

		private static ModuleDataSelector getModuleDataSelector() {
			return moduleData -> {
				String moduleType = moduleData.getType();
				return (StringUtil.isNotSet(moduleType) || "technical".equalsIgnoreCase(moduleType))
						&& moduleData.isPlugin("XSLT Converter");
			};
		}

		/**
		 * A module without properties fails validation with an error. A module without an
		 * "xslt.stylesheet" property shows an error but is still accepted.
		 */
		@Override
		protected boolean validateDialog() {
			boolean validateDialog = super.validateDialog();
			if (!validateDialog) {
				return false;
			}
			ModuleKey moduleKey = getModulesTree().getSelectedNode().getModuleData().getModuleKey();
			ModulePropertyHandler properties = ServerModules.getInstance().getModulePropertyHandler(moduleKey);
			if (properties == null) {
				IBISMessage.getInstance().showError(this, BasePanel.getLangString("ModuleNotFound", moduleKey.getModuleName()));
				return false;
			}
			if (!properties.containsProperty("xslt.stylesheet")) {
				IBISMessage.getInstance().showError(this, BasePanel.getLangString("XsltMapper.XSLTModuleHasExternalStylesheet", moduleKey.getModuleName()));
			}
			return true;
		}
	}

	/**
	 * Limits the repository tree to files with the extensions xsl and xslt.
	 */
	public static class XSLTRepositoryObjectsPanel extends StandardRepositoryObjectsPanel {
		private final RepositoryFilter filter = RepositoryFilter.createFileExtensionFilters(new String[]{"xsl", "xslt"});

		public XSLTRepositoryObjectsPanel(final boolean detailPanelVisible) {
			super(detailPanelVisible);
		}

		@Override
		public RepositoryFilter getTreeFilter() {
			return filter;
		}

		@Override
		public String getTitle() {
			return "eXtensible Style Language";
		}
	}

	/**
	 * In view mode the repository and module buttons are hidden before painting, leaving only the
	 * edit-or-view button, which is not kept in a field because it stays visible.
	 */
	private class ImportButtonsTableCellRenderer extends ButtonsTableCellRenderer {

		private final JComponent openRepositoryImportButton;
		private final JComponent openModuleImportButton;

		public ImportButtonsTableCellRenderer(final Color foreground, final Color background, final Color secondBackground,
									final JComponent openRepositoryImportButton, final JComponent openModuleImportButton,
									final JComponent editOrViewImportButton) {
			super(foreground, background, secondBackground, openRepositoryImportButton, openModuleImportButton, editOrViewImportButton);
			this.openRepositoryImportButton = openRepositoryImportButton;
			this.openModuleImportButton = openModuleImportButton;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
										final boolean hasFocus, final int row, final int column) {
			openRepositoryImportButton.setVisible(isEditable());
			openModuleImportButton.setVisible(isEditable());
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

}
