/*
 * Builds and drives a Swing editor for EDI rule documents. It shows an editable target tree, an
 * optional source (template) tree that can be dragged from but not dropped onto, and a
 * card-switched properties area showing the fields of the selected rule node. Rule documents from
 * the file chooser, the new-rule wizard or a server download pass through setDocument. setDocument
 * strips qualifiers, checks the root name, license and layout, fills in a missing standard and
 * layout from the file name, optionally validates against a repository schema, and reloads the
 * matching tree. Menu items, popups and toolbar buttons send their command strings to
 * actionPerformed, which dispatches to tree edits, clipboard, file, export and validation actions.
 * Validation checks qualifier integrity and then runs schema validation in a worker dialog, and
 * the static publish-folder fields switch failure reporting from dialogs to entries in a shared
 * list.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.module.IBISBaseModulePanel;
import com.velnonex.ibis.configuration.ruleeditor.validation.RuleFileValidator;
import com.velnonex.ibis.configuration.ruleeditor.validation.ValidatorWorkerThread;
import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.schema.W3CXMLSchemaWizard;
import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template.ExportRule2TemplateWizard;
import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.RuleEditorWizard;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.utils.edi.EDIRuleFile;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapterClient;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.QualifierIntegrityValidator;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class is the main component for rule development and editing
 *
 *
 */
public class RuleEditorPanel extends IBISBaseModulePanel
    implements I_IBISClientPluginInterface, I_SupportsHelp {

  private static final long serialVersionUID = 1L;

  /**
   * Name handed to the target RuleTree constructor in initializeTargetTree; the source tree is
   * built with its own literal name instead.
   */
  static public final String TREE_NAME_TARGET_RULE_TREE = "Target";

  /**
   * Document slot selectors passed to openFile, loadDocument, setDocument, reloadTree and
   * downloadRule; setDocument returns false and reloadTree only logs for any value other than
   * these two.
   */
  public final static int SOURCE_DOC = 0;

  public final static int TARGET_DOC = 1;

  /**
   * View types handed to setViewType on both trees by changeTreeView(int). The radio items are
   * wired so TreeViewOpt1 selects ID_VIEW, TreeViewOpt2 selects XMLTAG_VIEW and TreeViewOpt3
   * selects STANDARD_VIEW, so the option order differs from the numeric order of these constants.
   */
  public final static int STANDARD_VIEW = 0;

  public final static int ID_VIEW = 1;

  public final static int XMLTAG_VIEW = 2;

  // the loaded documents
  protected Document sourceDocument = null;

  /**
   * Assigned only by setDocument after all its checks pass, and cleared by resetTargetPanel or
   * when removeElement empties the target tree; setDocument reads it to decide whether a newly
   * loaded source document must match the target layout.
   */
  protected Document targetDocument = null;

  /** holds the original qualifier */
  protected Document qualifierDocument = null;

  // help display
  protected PropertiesPanel hPanel = null;

  /**
   * Card keys under which initPropertiesPanel registers each scrolled properties panel in
   * propPanel's CardLayout; showProperties switches cards by these keys, and the help card is
   * shown for a null selection or a node without a name.
   */
  protected static final String H_PANEL = "Help panel";

  // msg properties
  protected PropertiesPanel mPanel = null;

  protected static final String M_PANEL = "Message panel";

  // segment properties
  protected PropertiesPanel sPanel = null;

  protected static final String S_PANEL = "Segment panel";

  // segment group properties
  private PropertiesPanel sgPanel = null;

  private static final String SG_PANEL = "Segment group panel";

  // composite properties
  private PropertiesPanel cePanel = null;

  private static final String CE_PANEL = "Composite element panel";

  // elements properties
  protected PropertiesPanel ePanel = null;

  protected static final String E_PANEL = "Element panel";

  // sub-element panel
  private PropertiesPanel sbPanel = null;

  private static final String SB_PANEL = "SubElement panel";

  // the properties panel
  protected IBISJPanel propPanel = new IBISJPanel();

  /**
   * Foreground, plain background and alternate background colors passed to the RuleTree
   * constructors, so the source tree renders in dark red with a pale red alternate background and
   * the target tree in dark green with a pale green one.
   */
  private static final Color SOURCE_TREE_COLOR = new Color(110, 0, 0);

  private static final Color SOURCE_SECOND_BACKGROUND = new Color(255, 240, 240);

  public final static Color TARGET_TREE_COLOR = new Color(0, 90, 60);

  public final static Color TARGET_SECOND_BACKGROUND = new Color(240, 255, 240);

  /**
   * Image paths resolved through the image server each time a menu item, popup entry or toolbar
   * button is built; several point at shared icon constants, the rest are literal paths.
   */
  private static final String ICON_DELETE = IconConstants.CONTEXT_MENU_DELETE_16;

  private static final String ICON_OPEN = IconConstants.CONTEXT_MENU_OPEN_16;

  private static final String ICON_NEW = IconConstants.CONTEXT_MENU_NEW;

  protected static final String ICON_MOVE_UP = IconConstants.CONTEXT_MENU_TOOLS_ARROW_UP;

  protected static final String ICON_MOVE_DOWN = IconConstants.CONTEXT_MENU_TOOLS_ARROW_DOWN;

  private static final String ICON_PROMOTE = IconConstants.CONTEXT_MENU_TOOLS_ARROW_LEFT;

  private static final String ICON_DEMOTE = IconConstants.CONTEXT_MENU_TOOLS_ARROW_RIGHT;

  protected static final String ICON_MENU_EXPAND = "16x16/colored/context-menu_expand_16.png";

  protected static final String ICON_MENU_COLLAPSE = "16x16/colored/context-menu_collapse_16.png";

  protected static final String ICON_PASTE = "16x16/colored/context-menu_mini-paste_16.png";

  protected static final String ICON_CUT = "16x16/colored/context-menu_mini-cut_16.png";

  protected static final String ICON_REMOVE = IconConstants.CONTEXT_MENU_DELETE_16;

  protected static final String ICON_COPY = "16x16/colored/context-menu_mini-copy_16.png";

  protected static final String ICON_MENU_EXPORT_TO_TEMPLATE = "16x16/colored/fc_xml_16.png";

  private static final String ICON_MENU_EXPORT_TO_SCHEMA = "16x16/colored/fc_xsd_16.png";

  // commands
  private static final String CMD_EXPORT_TO_TEMPLATE = "REExportTemplate";

  /**
   * Action command strings carried by the menu items and toolbar buttons built in this panel;
   * actionPerformed compares the event's source text against them to choose what to do.
   */
  private static final String CMD_EXPORT_TO_SCHEMA = "REGenerateSchema";

  /**
   * Handled in actionPerformed exactly like the template export command, so both run
   * generateTemplate; this panel never builds an item for it itself.
   */
  protected static final String CMD_EXPORT_TO_FLAT_TEMPLATE = "REExportFlatTemplate";

  // source tree operation cmds
  private static final String CMD_CLEAR_TREE = "RETreeClear";

  /**
   * Shared by the source and target import items; actionPerformed tells them apart only by whether
   * the item's component name equals IDENTIFIER_TREE_SOURCE.
   */
  private static final String CMD_IMPORT_FROM_SERVER = "REFromServer";

  /**
   * Command of the check box that shows or hides the source tree; actionPerformed copies its state
   * into showTemplateTree and rearranges the split panes.
   */
  protected static final String CMD_SHOW_TEMPLATE_TREE = "RETreeTmpl";

  /**
   * Toggles validateBeforeUpload from a check box state in actionPerformed; no item for it is
   * built in this class.
   */
  private static final String CMD_UPLOAD_VALIDATE = "REUploadValidate";

  // context commands
  private static final String CMD_ADD_EDI_SEGMENT = "REAddS";

  /**
   * Add commands are issued from both the target popup and the EDI toolbar, and actionPerformed
   * ignores them unless the target tree has a selected node.
   */
  private static final String CMD_ADD_EDI_GROUP = "REAddSG";

  private static final String CMD_ADD_EDI_COMPOSITE = "REAddCE";

  private static final String CMD_ADD_EDI_ELEMENT = "REAddE";

  private static final String CMD_ADD_XML_ELEMENT = "REAddSE";

  private static final String CMD_MOVE_UP = "REMoveUp";

  private static final String CMD_MOVE_DOWN = "REMoveDown";

  private static final String CMD_PROMOTE = "REPromote";

  private static final String CMD_DEMOTE = "REDemote";

  private static final String CMD_VALIDATE = "REValidate";

  /**
   * Component name put on source-tree menu items; for Open, import-from-server and clear-tree,
   * actionPerformed routes the command to the source tree only when the item carries this name,
   * and everything else goes to the target tree.
   */
  private static final String IDENTIFIER_TREE_SOURCE = "source";

  /**
   * Schema file names chosen by getSchemaFileName from a rule's layout and standard, then turned
   * into repository paths under RULE_SCHEMA_REPOSITORY_DIR.
   */
  private static final String SCHEMA_FILE_HWED = "rule_hwed.xsd";

  private static final String SCHEMA_FILE_HWED_HL7 = "rule_hwed_hl7.xsd";

  private static final String SCHEMA_FILE_HWFPE = "rule_hwfpe.xsd";

  private static final String SCHEMA_FILE_HWFPE_GDV = "rule_hwfpe_gdv.xsd";

  private static final String SCHEMA_FILE_MSWED = "rule_mswed.xsd";

  private static final String SCHEMA_FILE_FLATFILE = "flatfile.xsd";

  /**
   * Repository folder joined with a schema file name in createRepositorySchemaPath; spaces in it
   * are replaced with %20 before the location is resolved.
   */
  private static final String RULE_SCHEMA_REPOSITORY_DIR = "/Global/System/Schemas/EDI";

  /**
   * Command of the item placed in the target panel's New menu; it opens the RuleEditorWizard
   * through newRule.
   */
  private static final String CMD_NEW_RULE = "RENewRule";

  /**
   * Keys of the two cards in cardLayoutPanel: the information card holds just a message label, and
   * the rule card holds the trees and properties panels.
   */
  private static final String CARD_INFORMATION = "card_information";

  private static final String CARD_EDI_RULE = "card_edirule";

  /**
   * Shared by every instance. While publishRuleFileFolder is true, failed validations append an
   * entry built from false and currentRuleDocument here instead of showing a dialog, and
   * currentRuleDocumentNotYetSet keeps a name from being added twice.
   */
  public static final List<EDIRuleFile> RULE_DOC_WITH_RESULT = new ArrayList<>();

  /**
   * Static switch read by validateQualifierAndRuleDocument, displayRuleError and addFilesToPublish
   * to suppress dialogs and record failures instead; disablePublishRuleFolder turns it back off.
   */
  public static boolean publishRuleFileFolder = false;

  /**
   * Name of the rule being processed in publish-folder mode, used as the key when recording a
   * failed result in RULE_DOC_WITH_RESULT.
   */
  public static String currentRuleDocument = null;

  /** Description of the XML file filter used when rule files are saved. */
  public static final String FILE_EXTENSION_XML_DESCRIPTION = "XML (*.xml)";


  private final Logger logger = LoggerFactory.getLogger(RuleEditorPanel.class);

  /**
   * Fixed at construction. It is passed to every PropertiesPanel and to the new-rule wizard, and
   * loadDocument compares it with 1 to decide whether it validates the document itself before
   * calling setDocument.
   */
  private final int type;

  /**
   * Holds copies of the elements taken by copy. paste inserts a further copy of each entry, so the
   * same clipboard can be pasted several times without sharing nodes between tree positions.
   */
  private final List<Element> clipBoard = new ArrayList<>();

  /**
   * Clone taken when a node is shown; saveProperties hands it with currentTargetXmlNode to the
   * undoable edit, which reports whether anything changed.
   */
  private Node originalTargetXmlNode = null;

  /**
   * Live XML node whose values the properties panel shows and writes back; showProperties sets it
   * from both trees, not only the target tree.
   */
  private Node currentTargetXmlNode = null;

  /**
   * Tree node of the shown XML node, given to the undoable edit so undo and redo can update the
   * right node in the target model.
   */
  private XmlTreeNode currentTargetTreeNode = null;

  /**
   * mainSplitPane holds either the target tree panel alone or treesSplitPane (source plus target)
   * on its left, with propPanel on its right; setSourceTreeEnable switches between the two
   * arrangements.
   */
  private final IBISJSplitPane mainSplitPane = new IBISJSplitPane(JSplitPane.HORIZONTAL_SPLIT);

  private final IBISJSplitPane treesSplitPane = new IBISJSplitPane(JSplitPane.HORIZONTAL_SPLIT);

  /**
   * Popup shown on a right click in the source tree; it is only shown when the source tree is
   * editable.
   */
  private ISPopupMenu popupSourceXml = null;

  /** defines if new or opened xml files are validated when uploaded */
  protected boolean validateBeforeUpload = true;

  /**
   * tree views * the tree components *
   */
  protected RuleTree sourceTree = null;

  /**
   * Target tree the user edits; the add, move, promote, demote and paste commands act on it, and
   * its selection listener saves edited properties before the selection moves.
   */
  protected RuleTree targetTree = null;

  /**
   * Kept in a field so the model listener can detach it while re-selecting a changed node, which
   * skips the save step that a normal selection change would run.
   */
  private TreeSelectionListener targetTreeSelectionListener = null;

  private RuleTreePanel sourceTreePanel = null;

  protected RuleTreePanel targetTreePanel = null;

  /**
   * File name of the target rule, shown on the target panel; an empty or unset name is replaced by
   * a generated one when the target panel gains focus.
   */
  protected String targetFileName = "";

  private String sourceFileName = "";

  /**
   * Created lazily by getUndoManager; Undo and Redo commands go through it.
   */
  private UndoManager myUndoManager = null;

  /**
   * Initial states of the three view radio items; changeTreeView(int) keeps exactly one of them
   * true so a rebuilt view menu matches the current view.
   */
  private boolean treeViewOpt1 = true;

  private boolean treeViewOpt2 = false;

  private boolean treeViewOpt3 = false;

  /**
   * Initial states of the display check boxes; actionPerformed stores each new state here and
   * pushes it to the renderer property name, required, loop or type on both trees.
   */
  private boolean displayDes = false;

  private boolean displayCon = false;

  private boolean displayRep = false;

  private boolean displayLen = false;

  /**
   * Read while building the rule card to choose the split layout, set from the template-tree check
   * box, and forced to true by showSourceTree when a layout check fails.
   */
  protected boolean showTemplateTree = false;

  /**
   * Read by isPublishActive and changed only through enablePublish.
   */
  private boolean isPublishActive = true;

  private IBISWrappingLabel lblEmptyPanel;

  /**
   * Starts empty, so isInformationCardShown is false and actionPerformed handles commands itself
   * until showInformationCard is called.
   */
  private String currentCardName = "";



  /**
   * Check box for the template tree, created in addTargetTreePanelOptions; showRuleTemplateTree
   * enables or disables it and unchecks it when disabling.
   */
  protected JCheckBoxMenuItem ckbShowTemplateTree;



  
  /**
   * Holds the item most recently built by createOpenSourceFromServerMenuItem; setEnabled toggles
   * only that one item.
   */
  private IBISJMenuItem importFromServer;

  /**
   * Local toolbar placed above the cards; initializeToolBar clears and refills it each time it
   * runs.
   */
  private IBISJToolBar toolbar;
  /**
   * Holds the information card and the rule card; showCard switches between them.
   */
  private CardLayoutPanel cardLayoutPanel;
  
  /**
   * Resource bundle for this class; every visible label, title and message text is looked up
   * through it with the getBundleString helpers.
   */
  private final ResourceManager bundle;

  /**
   * Creates the panel for the given type
   **/
  public RuleEditorPanel(int type) {
    // Only records the type and loads the bundle; no component exists until initialize calls
    // lazyConstructor, so every other method depends on that call.
    logger.debug("RuleEditorPanel()");
    this.type = type;
    bundle = ResourceManager.getInstance(RuleEditorPanel.class, "bundle");
  }

  /**
   * Fixed key handed to the help system for this module.
   */
  @Override
  public String getHelpIdentifier() {
    return "Configuration.RuleEditor";
  }

  public int getType() {
    return type;
  }

  public RuleTreePanel getTargetTreePanel() {
    return targetTreePanel;
  }

  public RuleTree getTargetTree() {
    return targetTree;
  }

  /**
   * Builds all components through lazyConstructor; the trees, panels, menus and toolbars used by
   * every other method are created here.
   */
  @Override
  public void initialize() {
    if (logger.isDebugEnabled()) {
      logger.debug("initialize()");
    }
    lazyConstructor();
  }

  /**
   * Only logs; nothing of the previous workspace is restored.
   */
  @Override
  public void restoreWorkSpace() {
    if (logger.isDebugEnabled()) {
      logger.debug("restoreWorkSpace()");
    }
  }

  // ===========================================================
  // getter - setter
  // ===========================================================
  @Override
  public UndoManager getUndoManager() {
    // Created on first use with a limit of 20, so once more edits are recorded the oldest ones are
    // trimmed and can no longer be undone.
    if (myUndoManager == null) {
      myUndoManager = new UndoManager();
      myUndoManager.setLimit(20);
    }
    return myUndoManager;
  }

  /**
   * Package-private read of the flag set by enablePublish.
   */
  boolean isPublishActive() {
    return isPublishActive;
  }

  public void enablePublish(boolean enable) {
    isPublishActive = enable;
  }

  /**
   * The following method is called in order to delay the construction of GUI components.
   */
  protected void lazyConstructor() {
    // create card with information
    // create card with rule
    setLayout(new BorderLayout());

    // Both cards are built up front; the rule card creates the trees, properties panels and popup
    // menus, so this must run before anything touches them.
    cardLayoutPanel = new CardLayoutPanel();
    cardLayoutPanel.addCard(createInformationPanel(), CARD_INFORMATION);
    cardLayoutPanel.addCard(createRuleEditorPanel(), CARD_EDI_RULE);

    // local toolbar placed above the cards
    toolbar = IBISComponentFactory.createToolBar().withName("Toolbar");
    // The local toolbar is added empty here; initializeToolBar fills it with the standard local
    // items and the EDI buttons.
    toolbar.setMargin(new Insets(5, 5, 5, 5));
    toolbar.setFloatable(false);
    toolbar.setBorderPainted(false);


    add(toolbar, BorderLayout.NORTH);
    add(cardLayoutPanel, BorderLayout.CENTER);
  }

  private Component createInformationPanel() {
    IBISJPanel panel = new IBISJPanel(new BorderLayout());
    // The label is the only content of the information card; showInformationCard sets its text.
    lblEmptyPanel = new IBISWrappingLabel("");
    lblEmptyPanel.setFont(lblEmptyPanel.getFont().deriveFont(16.0f));
    lblEmptyPanel.setForeground(Color.gray);
    lblEmptyPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    // Sets the background of this editor panel, not of the card panel created here.
    setBackground(Color.white);
    panel.add(lblEmptyPanel, BorderLayout.CENTER);
    return panel;
  }

  /**
   * The text is prefixed with two tabs. While this card is shown, actionPerformed forwards every
   * command to the superclass, and the MenuButton items on the module toolbar are disabled.
   */
  public void showInformationCard(String infoText) {
    lblEmptyPanel.setText("\t\t" + infoText);
    currentCardName = CARD_INFORMATION;
    showCard(this.currentCardName);
    setToolBarRuleViewMenuEnabled(false);
  }

  /**
   * Only MenuButton children of the module toolbar returned by getCurrentToolBar are toggled;
   * other buttons and the local toolbar keep their state, and nothing happens when no toolbar is
   * set.
   */
  private void setToolBarRuleViewMenuEnabled(boolean enabled) {
    if (this.getCurrentToolBar() != null) {
      for (int i = 0; i < this.getCurrentToolBar().getComponentCount(); i++) {
        Component comp = this.getCurrentToolBar().getComponent(i);
        if (comp instanceof MenuButton) {
          comp.setEnabled(enabled);
        }
      }
    }
  }

  private void showCard(String cardName) {
    cardLayoutPanel.showCard(cardName);
  }

  /**
   * Compares the name stored by showInformationCard or showEDIRuleCard, not the card actually
   * visible in cardLayoutPanel.
   */
  private boolean isInformationCardShown() {
    return currentCardName.equals(CARD_INFORMATION);
  }

  private Component createRuleEditorPanel() {
    IBISJPanel panel = new IBISJPanel(new BorderLayout());
    // Exceptions while building the popup or the trees are only logged; the steps after this block
    // use sourceTree and targetTree directly and need them to exist.
    try {
      popupSourceXml = new ISPopupMenu();
      addSourcePopupMenuItems(popupSourceXml);
      initializeSourceTree();
      initializeTargetTree();
    } catch (Exception e) {
      logger.error("Failed to create rule editor panel", e);
    }
    // The properties panels are tied to targetTree as their control tree, so they are built after
    // the trees.
    initPropertiesPanel();

    // Expands the root rows and selects the target root, so its properties card is chosen through
    // the selection listener.
    sourceTree.expandRow(0);
    targetTree.expandRow(0);
    targetTree.setSelectionRow(0);

    // The tree panels wrap the trees created above and must exist before the split panes and popup
    // menus are assembled.
    addSourceTreePanel();
    addTargetTreePanel();

    treesSplitPane.setDividerSize(10);
    treesSplitPane.setDividerLocation(150);

    mainSplitPane.setDividerSize(10);

    // showTemplateTree is false unless a subclass changes it before this runs, so by default only
    // the target tree panel sits left of the properties.
    if (showTemplateTree) {
      treesSplitPane.add(sourceTreePanel, JSplitPane.LEFT);
      treesSplitPane.add(targetTreePanel, JSplitPane.RIGHT);
      mainSplitPane.add(treesSplitPane, JSplitPane.LEFT);
      mainSplitPane.setDividerLocation(500);
    } else {
      mainSplitPane.add(targetTreePanel, JSplitPane.LEFT);
      mainSplitPane.setDividerLocation(300);
    }
    // add to panel
    mainSplitPane.add(propPanel, JSplitPane.RIGHT);
    panel.add(mainSplitPane, BorderLayout.CENTER);

    // Popup menus are added last because they are attached to the tree panels created above.
    addSourceRoleTreePanelToolbarPopups();
    addTargetRoleTreePanelToolbarPopups();

    // Starts in ID_VIEW, matching the default of treeViewOpt1 and its radio item.
    changeTreeView(ID_VIEW);
    return panel;
  }

  /**
   * Re-enables the MenuButton items that showInformationCard disabled.
   */
  public void showEDIRuleCard() {
    currentCardName = CARD_EDI_RULE;
    showCard(this.currentCardName);
    setToolBarRuleViewMenuEnabled(true);
  }

  /**
   * helper method which place tree in an scrollpane
   **/
  private void addTargetTreePanel() {

    // The panel's tree component accepts drops but does not start drags, while
    // initializeTargetTree enables both on the tree itself.
    targetTreePanel = new RuleTreePanel(this, targetTree, "", "tree");

    // set tree model in distinct mode and row settings
    targetTreePanel.getTreeComponent().getTreeModel().setDistinct(false);
    targetTreePanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
    targetTreePanel.getTreeComponent().getTreeModel().setAttributesAsRows(false);

    targetTreePanel.getTreeComponent().setDrag(false);
    targetTreePanel.getTreeComponent().setDrop(true);

    // Handles right clicks only. A click on empty space clears the selection and shows no popup. A
    // click on a row that is not selected selects it alone, while a click on an already selected
    // row keeps the multi-selection and makes that row the anchor and lead. The popup appears only
    // when the tree is editable.
    targetTreePanel.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent evt) {
        if (SwingUtilities.isRightMouseButton(evt)) {
          // Get the coordinates of the mouse click.
          Point clickPoint = evt.getPoint();
          // getPathForLocation is a convenience method that
          // takes mouse coordinates and returns a TreePath.
          TreePath path = targetTree.getPathForLocation(clickPoint.x, clickPoint.y);
          // If the click does not occur on a cell that is
          // currently selected, change the selection to
          // the cell underneath the cursor.
          if (path == null) {
            targetTree.clearSelection();
          } else {
            if (!targetTree.isPathSelected(path)) {
              targetTree.setSelectionPath(path);
            } else {
              targetTree.setAnchorSelectionPath(path);
              targetTree.setLeadSelectionPath(path);
            }
            if (targetTree.isEditable()) {
              showTargetTreePopupMenu(evt);
            }
          }
        }
      }
    });

    // view_change comes from the panel's text/tree toggle. In text view the root's properties are
    // shown directly; in tree view the root row is reselected, which goes through the selection
    // listener. The save command opens the save dialog only while the panel has no location URI.
    targetTreePanel.addActionListener(evt -> {
      String cmd = evt.getActionCommand();
      if (cmd.equals("view_change")) // only text or tree view
      {
        if (!targetTreePanel.hasFocus()) {
          targetTreePanel.requestFocus();
        }
        // it is a XmlPanel
        Object view = ((XmlPanel) evt.getSource()).getView();
        if (view instanceof String && targetTree.getXml().getRootElement() != null) {
          if (view.equals("text")) {
            // select the root node
            showProperties(targetTree.getPathForRow(0).getPathComponent(0), targetTree);
          } else if (view.equals("tree")) {
            targetTree.expandRow(0);
            targetTree.setSelectionRow(0);
          }
        }
      }

      // user selected save
      if (cmd.equals("save") && targetTreePanel.getLocationURI() == null) {
        saveFile(targetTree, targetFileName, targetDocument);
      }
    });

    // Clears the source selection, so commands that check the target selection first act on the
    // tree the user is in. If no target name is set and a rule is loaded, a generated name is
    // filled in, for example after removeElement reset it.
    targetTreePanel.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(FocusEvent evt) {
        if (sourceTree != null) {
          sourceTree.setSelectionRow(-1);
        }
        // ensure to show the current rule file name
        if (StringUtil.isNotSet(targetFileName) && targetTree.getXml().getRootElement() != null) {
          setTargetFileName(createFileName(targetTree.getXml().getRootElement()));
        }
      }
    });
    // Starts without a file name; setTargetFileName fills it in after a load or save.
    targetTreePanel.setFileName(null);

    // Both tree panels and trees share this panel's undo support, so their edits end up in the
    // same undo history.
    targetTreePanel.setUndoSupport(getUndoSupport());
  }

  private void initializeTargetTree() {
    // Selection listener of the target tree. It grabs focus when a new path is selected, writes
    // the properties panel into the previously shown node, then shows the new node.
    targetTreeSelectionListener = new TreeSelectionListener() {

      @Override
      public void valueChanged(TreeSelectionEvent tse) {
        if (!targetTree.hasFocus() && tse.getNewLeadSelectionPath() != null) {
          targetTree.requestFocus();
        }
        // If saveProperties rejects the entered values, the old selection is restored with this
        // listener detached so it is not re-entered, and the user stays on the node with the
        // rejected input.
        if (!saveProperties(originalTargetXmlNode, currentTargetXmlNode)) {
          // restore the previous selection without notifying this listener
          targetTree.removeTreeSelectionListener(this);
          targetTree.setSelectionPath(tse.getOldLeadSelectionPath());
          targetTree.addTreeSelectionListener(this);
        } else {
          Object selection = targetTree.getLastSelectedPathComponent();
          if (selection != null) {
            showProperties(selection, targetTree);
          }
        }
      }
    };

    // Only treeNodesChanged reacts. It selects and scrolls to the changed node and shows its
    // properties with the selection listener detached, so no save runs while the change is
    // displayed. Insertions, removals and structure changes are ignored here.
    TreeModelListener targetTreeModelListener = new TreeModelListener() {

      @Override
      public void treeNodesChanged(TreeModelEvent e) {
        TreePath treePath = e.getTreePath();
        if (treePath != null) {
          treePath.getPathCount();
          targetTree.removeTreeSelectionListener(targetTreeSelectionListener);
          targetTree.selectAndScrollTo(treePath);
          Object treeNode = treePath.getLastPathComponent();
          showProperties(treeNode, targetTree);
          targetTree.addTreeSelectionListener(targetTreeSelectionListener);
        }
      }

      @Override
      public void treeNodesInserted(TreeModelEvent e) {
      }

      @Override
      public void treeNodesRemoved(TreeModelEvent e) {
      }

      @Override
      public void treeStructureChanged(TreeModelEvent e) {
      }
    };
    // The tree is created after both listeners exist so they can be attached right away.
    targetTree = new RuleTree(TREE_NAME_TARGET_RULE_TREE, null, TARGET_TREE_COLOR, Color.white,
        TARGET_SECOND_BACKGROUND);

    // Drag and drop are both on, so nodes can be rearranged inside the target tree and dropped in
    // from the source tree.
    targetTree.setDrag(true);
    targetTree.setDrop(true);
    targetTree.addTreeSelectionListener(targetTreeSelectionListener);
    targetTree.getModel().addTreeModelListener(targetTreeModelListener);
    targetTree.setUndoSupport(getUndoSupport());
  }

  private void initializeSourceTree() {
    sourceTree = new RuleTree("Source", null, SOURCE_TREE_COLOR, Color.white, SOURCE_SECOND_BACKGROUND);

    // Unlike the target listener, this one does not save properties first; it only shows the
    // selected source node, which showProperties then treats as the current node.
    sourceTree.addTreeSelectionListener(tse -> {
      if (tse.getNewLeadSelectionPath() != null) {
        if (!sourceTree.hasFocus()) {
          sourceTree.requestFocus();
        }
        showProperties(sourceTree.getLastSelectedPathComponent(), sourceTree);
      }
    });

    // The source tree can be dragged from but is not a drop target.
    sourceTree.setDrag(true);
    sourceTree.setDrop(false);
  }

  /**
   * helper method which place tree in an scrollpane
   **/
  private void addSourceTreePanel() {
    sourceTreePanel = new RuleTreePanel(this, sourceTree, "", "tree");
    // The New menu is removed because new rules are only created on the target side.
    sourceTreePanel.removePopup(sourceTreePanel.getNewMenu());
    // set tree model in distinct mode and row settings
    sourceTreePanel.getTreeComponent().getTreeModel().setDistinct(false);
    sourceTreePanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
    sourceTreePanel.getTreeComponent().getTreeModel().setAttributesAsRows(false);
    sourceTreePanel.getTreeComponent().setDrag(true);

    sourceTreePanel.addMouseListener(new java.awt.event.MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent evt) {
        // handle only right button
        if (!SwingUtilities.isRightMouseButton(evt)) {
          return;
        }
        // select any where
        sourceTree.setSelectionRow(sourceTree.getRowForLocation(evt.getX(), evt.getY()));
        sourceTreeMousePressed(evt);
      }
    });

    // Same view and save handling as the target panel, but for the source tree, using
    // sourceFileName and sourceDocument.
    sourceTreePanel.addActionListener(evt -> {
      if (logger.isDebugEnabled()) {
        logger.debug("source - op lia !");
      }
      if (evt.getActionCommand().equals("view_change")) { // only text
        // or tree
        // view
        if (!sourceTreePanel.hasFocus()) {
          sourceTreePanel.requestFocus();
        }
        // it is a XmlPanel
        Object view = ((XmlPanel) evt.getSource()).getView();
        if (view instanceof String && sourceTree.getXml().getRootElement() != null) {
          if (view.equals("text")) {
            // select the root node
            showProperties(sourceTree.getPathForRow(0).getPathComponent(0), sourceTree);
          } else if (view.equals("tree")) {
            sourceTree.expandRow(0);
            sourceTree.setSelectionRow(0);
          }
        }
      }
      // user selected save
      if (evt.getActionCommand().equals("save") && sourceTreePanel.getLocationURI() == null) {
        saveFile(sourceTree, sourceFileName, sourceDocument);
      }
    });

    // Clears the target selection, so removeElement and copy, which check the target selection
    // first, fall through to the source tree while it has focus.
    sourceTreePanel.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(FocusEvent evt) {
        // clear the selection on the target tree
        if (targetTree != null) {
          targetTree.setSelectionRow(-1);
        }
      }
    });
    // Starts with the plain title; loading a source document appends its name.
    setSourceTreeTitle("");

    sourceTreePanel.setUndoSupport(getUndoSupport());
  }

  /**
   * @param fileName
   */
  private void setSourceTreeTitle(String fileName) {
    // The title is the bundle text alone for an empty name, otherwise that text followed by ": "
    // and the name, for example the resolved title plus ": orders.xml".
    if (fileName.isEmpty()) {
      sourceTreePanel.setTitle(getBundleString("RuleEditorPanel.SupportTree.Title"));
    } else {
      sourceTreePanel.setTitle(getBundleString("RuleEditorPanel.SupportTree.Title") + ": " + fileName);
    }
  }

  /**
   * Shows or hides the source tree next to the target tree
   */
  public void setSourceTreeEnable(boolean enable) {
    // Moves targetTreePanel between mainSplitPane and treesSplitPane, since a Swing component has
    // only one parent. Divider positions are reset to 150 and 500 when both trees show, and to 300
    // for the target alone, matching createRuleEditorPanel.
    if (enable) {
      mainSplitPane.remove(targetTreePanel);
      treesSplitPane.setDividerLocation(150);
      treesSplitPane.add(sourceTreePanel, JSplitPane.LEFT);
      treesSplitPane.add(targetTreePanel, JSplitPane.RIGHT);
      mainSplitPane.add(treesSplitPane, JSplitPane.LEFT);
      mainSplitPane.setDividerLocation(500);
    } else {
      // Both tree panels are removed from treesSplitPane before the target panel is placed
      // directly in mainSplitPane.
      mainSplitPane.remove(treesSplitPane);
      treesSplitPane.remove(sourceTreePanel);
      treesSplitPane.remove(targetTreePanel);
      mainSplitPane.add(targetTreePanel, JSplitPane.LEFT);
      mainSplitPane.setDividerLocation(300);
    }
  }

  /**
   * Adds popup items of all required actions to the tree panel toolbar
   */
  private void addSourceRoleTreePanelToolbarPopups() {
    // /////////////////////////////////////////
    // source tree options
    // /////////////////////////////////////////
    addSourceTreePanelOptions();
  }

  /**
   * Allows subclasses to add a special clear tree menu item
   */
  public void addClearTreeMenuItemToSource() {
    // Naming the item routes the clear-tree command to resetSourcePanel in actionPerformed.
    JMenuItem clearTreeItem = createClearTreeMenuItem();
    clearTreeItem.setName(IDENTIFIER_TREE_SOURCE);
    addMenuItemToSource(clearTreeItem);
  }

  /**
   * Method to add menu items to the same place on the source tree
   *
   * @param menuItem the menu item to add
   */
  public void addMenuItemToSource(JMenuItem menuItem) {
    // A null item is ignored, so factory methods that subclasses override may return null to leave
    // the menu entry out.
    if (menuItem == null) {
      return;
    }
    sourceTreePanel.addPopup(menuItem);
  }

  /**
   * Adds popup items of all required actions to the tree panel toolbar
   */
  private void addTargetRoleTreePanelToolbarPopups() {
    // /////////////////////////////////////////
    // target tree options
    // /////////////////////////////////////////
    addTargetTreePanelOptions();
  }

  /**
   * Set enablement of the 'Show template tree' menu item
   *
   * @param showTemplateTree
   */
  public void showRuleTemplateTree(boolean showTemplateTree) {
    // Unchecking with setSelected fires no action event, so showTemplateTree and the split layout
    // stay as they are until the user acts.
    ckbShowTemplateTree.setEnabled(showTemplateTree);
    if (!showTemplateTree) {
      ckbShowTemplateTree.setSelected(false);
    }
  }

  /** Allows subclass to override this feature */
  protected JMenuItem createOpenSourceFromServerMenuItem() {
    // Also stores the item in importFromServer, so setEnabled can reach it.
    ImageIcon importFromServerIcon = ImageServer.getInstance().getImageIcon(ICON_OPEN);
    importFromServer = ISMenu.createCommandMenuItem(this, CMD_IMPORT_FROM_SERVER, importFromServerIcon);
    return importFromServer;
  }

  /**
   * Adds a Validate entry to the target menu; actionPerformed runs validateRuleTree and reports
   * success only when it passes.
   */
  public void addValidateMenuItemToTarget() {
    JMenuItem validateItem = ISMenu.createCommandMenuItem(this, CMD_VALIDATE);
    addMenuItemToTarget(validateItem);
  }

  /**
   * Server popups
   */
  public void addTargetTreePanelOptions() {
    // Builds the target menu in this order: New, clear tree and separator, import from server,
    // publish hook, export items between separators, the rule view submenu, and finally the
    // template-tree check box.
    addNewMenuItemToTarget();
    addClearTreeMenuItemToTarget();
    JMenuItem openSrcFromServerMenuItem = createOpenSourceFromServerMenuItem();
    if (openSrcFromServerMenuItem != null) {
      addMenuItemToTarget(openSrcFromServerMenuItem);
    }
    addPublishOnServerMenuItemToTarget();
    addSeparatorToTarget();
    addExportSubMenuToTarget();
    addSeparatorToTarget();
    extendViewMenu(targetTreePanel);

    // The check box starts in the current showTemplateTree state, so it matches the layout chosen
    // in createRuleEditorPanel.
    ckbShowTemplateTree = ISMenu.createCommandMenuItemWithCheckBox(this, CMD_SHOW_TEMPLATE_TREE);
    ckbShowTemplateTree.setName("MenuItem:" + CMD_SHOW_TEMPLATE_TREE);
    ckbShowTemplateTree.setState(showTemplateTree);
    targetTreePanel.addPopup(ckbShowTemplateTree);
  }

  /**
   * Adds options to the source tree
   */
  public void addSourceTreePanelOptions() {
    // Source menu: separator, import item named for the source tree, separator, clear item; the
    // name decides which tree actionPerformed loads into or clears.
    addSeparatorToSource();
    JMenuItem importFromServerItem = createOpenSourceFromServerMenuItem();
    if (importFromServerItem != null) {
      importFromServerItem.setName(IDENTIFIER_TREE_SOURCE);
      addMenuItemToSource(importFromServerItem);
    }
    addSeparatorToSource();
    addClearTreeMenuItemToSource();
  }

  /**
   * Method to add menu items to the same place on the target tree
   *
   * @param menuItem the menu item to add
   */
  public void addMenuItemToTarget(JMenuItem menuItem) {
    // Same null guard as for the source menu, letting overridden factories drop entries.
    if (menuItem == null) {
      return;
    }
    targetTreePanel.addPopup(menuItem);
  }

  /**
   * Allows subclasses of this panel to add a publish option. The default
   * behaviour is to do nothing; but subclasses might call the target tree panels addPopup() method.
   *
   */
  public void addPublishOnServerMenuItemToTarget() {
    // default implementation do nothing
  }

  /**
   * Allows subclasses to add a special clear tree menu item
   */
  public void addClearTreeMenuItemToTarget() {
    // This item has no name, so actionPerformed sends its clear command to resetTargetPanel.
    JMenuItem clearTreeItem = createClearTreeMenuItem();
    addMenuItemToTarget(clearTreeItem);
    addSeparatorToTarget();
  }

  protected void addSeparatorToTarget() {
    targetTreePanel.addSeparator();
  }

  protected void addSeparatorToSource() {
    sourceTreePanel.addSeparator();
  }

  /**
   * Create a clear tree menu commad item
   */
  private JMenuItem createClearTreeMenuItem() {
    ImageIcon clearTreeIcon = ImageServer.getInstance().getImageIcon(ICON_DELETE);
    return ISMenu.createCommandMenuItem(this, CMD_CLEAR_TREE, clearTreeIcon);
  }

  /**
   * Allows subclasses to extend the export menu items. The default implementation inserts the to
   * Template and Schema menu commands only.
   *
   */
  public void addExportSubMenuToTarget() {
    // Export "template" menu item
    JMenuItem export2Template = createExportToTemplateMenuItem();
    // The export items are added only when their factories return one; subclasses can override the
    // factories to return null.
    if (export2Template != null) {
      addMenuItemToTarget(export2Template);
    }
    // Export "schema" menu item
    JMenuItem export2Schema = createExportToSchemaMenuItem();
    if (export2Schema != null) {
      addMenuItemToTarget(export2Schema);
    }
  }

  // ================================================================================
  // Extending panel
  // ================================================================================
  public JMenuItem createExportToSchemaMenuItem() {
    // Built with this panel as listener, so the schema command reaches actionPerformed and
    // generateW3CXMLSchema.
    ImageIcon export2SchemaIcon = ImageServer.getInstance().getImageIcon(ICON_MENU_EXPORT_TO_SCHEMA);
    return ISMenu.createCommandMenuItem(this, CMD_EXPORT_TO_SCHEMA, export2SchemaIcon);
  }

  public JMenuItem createExportToTemplateMenuItem() {
    ImageIcon export2TemplateIcon = ImageServer.getInstance().getImageIcon(ICON_MENU_EXPORT_TO_TEMPLATE);
    return ISMenu.createCommandMenuItem(this, CMD_EXPORT_TO_TEMPLATE, export2TemplateIcon);
  }

  /**
   * Adds the 'new rule' menu item to the new menu of the target tree
   */
  public void addNewMenuItemToTarget() {
    // Goes into the panel's New menu instead of the top-level popup.
    ImageIcon newIcon = ImageServer.getInstance().getImageIcon(ICON_NEW);
    JMenuItem newItem = ISMenu.createCommandMenuItem(this, CMD_NEW_RULE, newIcon);
    targetTreePanel.getNewMenu().add(newItem);
  }

  /**
   * Allows subclass to hide the 'new' menu item on target tree
   */
  public void hideNewMenuItemOnTarget() {
    // Removes the whole New menu from the target popup, not just the new-rule item.
    targetTreePanel.removePopup(targetTreePanel.getNewMenu());
  }

  @Override
  public String getPluginName() {
    return "EDI Rule Editor";
  }

  @Override
  public String getImageName() {
    return null;
  }

  @Override
  public boolean isModuleEditorPlugin() {
    return true;
  }

  /**
   * Extend the view menu item to view multiple type information on nodes like segment name and name - this item
   * should be defined in this panel
   *
   */
  protected void extendViewMenu(RuleTreePanel panel) {
    // The radio items take their states from the treeViewOpt flags and are grouped so only one is
    // selected at a time. The check boxes map to renderer properties in actionPerformed: Des to
    // name, Con to required, Rep to loop and Len to type.
    JRadioButtonMenuItem btnOpt1 = createRadioButtonMenuItem("TreeViewOpt1", treeViewOpt1);
    JRadioButtonMenuItem btnOpt2 = createRadioButtonMenuItem("TreeViewOpt2", treeViewOpt2);
    JRadioButtonMenuItem btnOpt3 = createRadioButtonMenuItem("TreeViewOpt3", treeViewOpt3);
    ComponentUtils.group(btnOpt1, btnOpt2, btnOpt3);

    JCheckBoxMenuItem ckbDes = createCheckBoxMenuItem("REDisplayDes", displayDes);
    JCheckBoxMenuItem ckbCon = createCheckBoxMenuItem("REDisplayCon", displayCon);
    JCheckBoxMenuItem ckbRep = createCheckBoxMenuItem("REDisplayRep", displayRep);
    JCheckBoxMenuItem ckbLen = createCheckBoxMenuItem("REDisplayLen", displayLen);

    ISMenu menu = new ISMenu(getBundleString("RuleEditorPanel.RuleView"));
    menu.add(btnOpt1);
    menu.add(btnOpt2);
    menu.add(btnOpt3);
    menu.addSeparator();
    menu.add(ckbDes);
    menu.add(ckbCon);
    menu.add(ckbRep);
    menu.add(ckbLen);

    panel.addPopup(menu);
  }

  private JCheckBoxMenuItem createCheckBoxMenuItem(String actionCommand, boolean selected) {
    // The label is the bundle text for the command key. The name given here is then replaced by
    // the "MenuItem: " form. This panel is the listener, so a toggle reaches actionPerformed,
    // which reads getState from the event source.
    IBISJCheckBoxMenuItem checkbox = IBISComponentFactory
        .createCheckBoxMenuItem(getBundleString(actionCommand), selected).withName(actionCommand);
    checkbox.setName("MenuItem: " + actionCommand);
    checkbox.setActionCommand(actionCommand);
    checkbox.addActionListener(this);
    return checkbox;
  }

  private JRadioButtonMenuItem createRadioButtonMenuItem(String actionCommand, boolean selected) {
    IBISJRadioButtonMenuItem button = IBISComponentFactory
        .createRadioButtonMenuItem(getBundleString(actionCommand), selected).withName(actionCommand);
    button.setName("MenuItem: " + actionCommand);
    button.setActionCommand(actionCommand);
    button.addActionListener(this);
    return button;
  }

  // ================================================================================
  // Toolbar handling
  // ================================================================================
  /**
   * Initializing the tool bar with the default actions
   *
   * @param toolBar the toolbar to initialize
   */
  @Override
  public void initializeToolBar(final IBISJToolBar toolBar) {

    // Standard items go onto the module toolbar passed in. The local toolbar field is cleared and
    // refilled on each call, so repeated calls do not duplicate buttons; it must already exist
    // from lazyConstructor.
    if (logger.isDebugEnabled()) {
      logger.debug("RuleEditorPanel.initializeToolBar()");
    }

    addStandardToolBarItems(this, toolBar);

    toolbar.removeAll();
    addStandardLocalToolBarItems(toolbar);
    addEDISpecialToolBar(this, toolbar);
  }

  /**
   * Allows subclasses to add the EDI related tool bar elements
   *
   * @param listener
   * @param toolBar
   */
  public void addEDISpecialToolBar(ActionListener listener, JToolBar toolBar) {
    IBISToolBarHelper toolBarHelper = IBISToolBarHelper.getInstance();
    // A leading separator is added only when the bar already holds items, so an empty bar does not
    // start with one.
    if (toolBar.getComponentCount() > 0) {
      toolBar.addSeparator();
    }
    // The toolbar buttons reuse the command strings of the target popup, so both paths run through
    // the same branches of actionPerformed.
    toolBar.add(toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_segment.png",
        getBundleString("RuleEditorPanel.Tree.AddSegment"), CMD_ADD_EDI_SEGMENT, listener, true));
    toolBar.add(
        toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_segment-group.png",
            getBundleString("RuleEditorPanel.Tree.AddSegmentGroup"), CMD_ADD_EDI_GROUP, listener, true));
    toolBar.add(toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_composite-element.png",
        getBundleString("RuleEditorPanel.Tree.AddCompositeElement"), CMD_ADD_EDI_COMPOSITE, listener, true));
    toolBar.add(toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_element.png",
        getBundleString("RuleEditorPanel.Tree.AddElement"), CMD_ADD_EDI_ELEMENT, listener, true));
    toolBar.add(toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_subelement.png",
        getBundleString("RuleEditorPanel.Tree.AddSubElement"), CMD_ADD_XML_ELEMENT, listener, true));
    toolBar.addSeparator();
    toolBar.add(toolBarHelper.getToolBarButtonNoCache(IconConstants.RULE_ARROW_UP,
        getBundleString("RuleEditorPanel.Tree.MoveUp"), CMD_MOVE_UP, listener, true));
    toolBar.add(toolBarHelper.getToolBarButtonNoCache(IconConstants.RULE_ARROW_DOWN,
        getBundleString("RuleEditorPanel.Tree.MoveDown"), CMD_MOVE_DOWN, listener, true));
    toolBar.add(toolBarHelper.getToolBarButtonNoCache(IconConstants.RULE_ARROW_LEFT,
        getBundleString("RuleEditorPanel.Tree.Promote"), CMD_PROMOTE, listener, true));
    toolBar.add(toolBarHelper.getToolBarButtonNoCache(IconConstants.RULE_ARROW_RIGHT,
        getBundleString("RuleEditorPanel.Tree.Demote"), CMD_DEMOTE, listener, true));
  }

  protected void initPropertiesPanel() {
    // Each panel comes from an overridable init method, is tied to targetTree and added as a
    // scrolled card. The reset methods call this again after propPanel.removeAll, replacing every
    // panel instance. showProperties later switches the element panel to whichever tree is active.
    propPanel.setLayout(new CardLayout());
    // help
    initHelpPanel();
    propPanel.add(wrap(hPanel), H_PANEL);

    // msg
    initMessagePropPanel();
    mPanel.setControlTree(targetTree);
    propPanel.add(wrap(mPanel), M_PANEL);

    // segment
    initSegmentPropPanel();
    sPanel.setControlTree(targetTree);
    propPanel.add(wrap(sPanel), S_PANEL);

    // segment group
    initSegmentGroupPropPanel();
    sgPanel.setControlTree(targetTree);
    propPanel.add(wrap(sgPanel), SG_PANEL);

    // composite
    initCompositeElementPropPanel();
    cePanel.setControlTree(targetTree);
    propPanel.add(wrap(cePanel), CE_PANEL);

    // element
    initElementPropPanel();
    ePanel.setControlTree(targetTree);
    propPanel.add(wrap(ePanel), E_PANEL);

    // sub-element
    initSubElementPropPanel();
    sbPanel.setControlTree(targetTree);
    propPanel.add(wrap(sbPanel), SB_PANEL);

  }

  /**
   * Placing the panel at NORTH keeps it at its preferred height inside the scroll pane instead of
   * stretching it to the viewport.
   */
  protected static JScrollPane wrap(Component component) {
    IBISJPanel wrapper = new IBISJPanel(new BorderLayout());
    wrapper.setBackground(Colors.backgroundColor);
    wrapper.add(component, BorderLayout.NORTH);
    return ScrollPaneFactory.createStrippedScrollPane(wrapper);
  }

  /**
   * The help card is the fallback view for a null selection or a node without a name.
   */
  protected void initHelpPanel() {
    // Help_Panel
    hPanel = new PropertiesPanel("", getType());
    // The help panel uses its own layout and, unlike the others, gets no control tree.
    hPanel.initHelpLayout();
  }

  protected void initMessagePropPanel() {
    // Message Props
    mPanel = new PropertiesPanel(getBundleString("RuleEditorPanel.Properties.Title.Message"), getType());
    mPanel.initMessageLayout();
  }

  protected void initSegmentPropPanel() {
    // Segment properties
    sPanel = new PropertiesPanel(getBundleString("RuleEditorPanel.Properties.Title.Segment"), getType());
    sPanel.initSegmentLayout();
  }

  protected void initSegmentGroupPropPanel() {
    // Segment group properties
    sgPanel = new PropertiesPanel(getBundleString("RuleEditorPanel.Properties.Title.SegmentGroup"), getType());
    sgPanel.initSegmentGroupLayout();
  }

  protected void initCompositeElementPropPanel() {
    // Composite Element properties
    cePanel = new PropertiesPanel(getBundleString("RuleEditorPanel.Properties.Title.CompositeElement"), getType());
    cePanel.initCompositeElementLayout();
  }

  protected void initElementPropPanel() {
    // Element properties
    ePanel = new PropertiesPanel(getBundleString("RuleEditorPanel.Properties.Title.Element"), getType());
    ePanel.initElementLayout();
  }

  protected void initSubElementPropPanel() {
    // SubElement properties
    sbPanel = new PropertiesPanel(getBundleString("RuleEditorPanel.Properties.Title.SubElement"), getType());
    sbPanel.initSubElementLayout();
  }

  /**
   * Source popup
   */
  protected void addSourcePopupMenuItems(ISPopupMenu addToPopupMenu) {
    // The source popup offers only Copy; actionPerformed handles it like the target Copy command.
    addToPopupMenu.addCommandMenuItem(this, "Copy",
        ImageServer.getInstance().getImageIcon(ICON_COPY));
  }

  /**
   * Show the properties content of a selected object on the properties panel.
   *
   * @param selection the selected treenode
   */
  protected void showProperties(Object selection) {
    // With no tree, the element panel keeps whatever control tree it already has.
    showProperties(selection, null);
  }

  /**
   * Show the properties content of a selected object on the properties panel.
   *
   * @param selection the selected treenode
   * @param tree the active tree that should be handled
   */
  protected void showProperties(Object selection, RuleTree tree) {
    if (logger.isDebugEnabled()) {
      logger.debug("RuleEditorPanel.showProperties(): selection=" + selection + " tree: " + tree);
    }
    // A null selection shows the help card and leaves the current node fields unchanged.
    if (selection == null) {
      CardLayout cl = (CardLayout) propPanel.getLayout();
      cl.show(propPanel, H_PANEL);
      return;
    }

    // Only XmlTreeNode selections replace the current node. The clone becomes the baseline that
    // saveProperties hands to the undoable edit when the selection moves away.
    if (selection instanceof XmlTreeNode) {
      currentTargetTreeNode = (XmlTreeNode) selection;
      currentTargetXmlNode = ((XmlTreeNode) selection).getXmlNode();
      originalTargetXmlNode = (Node) currentTargetXmlNode.clone();
    }

    // For a selection that is not an XmlTreeNode, the node recorded by the previous call is shown
    // again.
    String name = currentTargetXmlNode.getName();
    CardLayout cl = (CardLayout) propPanel.getLayout();

    // Message and Flatfile roots share the message card. A name outside the handled set is logged
    // and leaves the previous card visible, while a node without a name falls back to the help
    // card.
    if (name != null) {
      switch (name) {
        // source type: EDIFACT ==> Message, flatfile => Flatfile
        case "Message", "Flatfile" -> {
          mPanel.setValues((Element) currentTargetXmlNode);
          cl.show(propPanel, M_PANEL);
        }
        case "Segment" -> {
          sPanel.setValues((Element) currentTargetXmlNode);
          cl.show(propPanel, S_PANEL);
        }
        case "SegmentGroup" -> {
          sgPanel.setValues((Element) currentTargetXmlNode);
          cl.show(propPanel, SG_PANEL);
        }
        // Only the element panel is re-tied to the active tree, so its control tree follows
        // whichever tree the node came from.
        case "Element" -> {
          if (tree != null) {
            ePanel.setControlTree(tree);
          }
          ePanel.updateLayout(4);
          ePanel.setValues((Element) currentTargetXmlNode);
          cl.show(propPanel, E_PANEL);
        }
        case "CompositeElement" -> {
          cePanel.updateLayout(5);
          cePanel.setValues((Element) currentTargetXmlNode);
          cl.show(propPanel, CE_PANEL);
        }
        case "SubElement" -> {
          sbPanel.setValues((Element) currentTargetXmlNode);
          cl.show(propPanel, SB_PANEL);
        }
        default -> {
          if (logger.isInfoEnabled()) {
            logger.info("Unsupported rule element: " + name);
          }
        }
      }
    } else {
      cl.show(propPanel, H_PANEL);
    }

  }

  /**
   * Save the property content into the xmlnodes
   *
   * @param originalNode the node before the modification
   * @param modifiedNode the node to save the values into
   */
  private boolean saveProperties(Node originalNode, Node modifiedNode) {
    // The undoable edit is posted only when both nodes exist and it reports a modification. Undo
    // and redo then act on the node in the target tree model.
    if (originalNode != null && modifiedNode != null) {
      NodeModificationUndoableEdit nodeModification = new NodeModificationUndoableEdit(targetTree.getTreeModel(),
          currentTargetTreeNode, originalNode, modifiedNode);
      if (nodeModification.isModified()) {
        getUndoSupport().postEdit(nodeModification);
      }
    }

    // Values are saved with validation off. A false result from a panel makes the target selection
    // listener restore the old selection; null nodes and unhandled names give true.
    boolean result = true;
    if (modifiedNode != null) {
      String name = modifiedNode.getName();
      if (name != null) {
        boolean validate = false;
        switch (name) {
          case "Message", "Flatfile" -> result = mPanel.saveValues((Element) modifiedNode, validate);
          case "Segment" -> result = sPanel.saveValues((Element) modifiedNode, validate);
          case "SegmentGroup" -> result = sgPanel.saveValues((Element) modifiedNode, validate);
          case "Element" -> result = ePanel.saveValues((Element) modifiedNode, validate);
          case "CompositeElement" -> result = cePanel.saveValues((Element) modifiedNode, validate);
          case "SubElement" -> result = sbPanel.saveValues((Element) modifiedNode, validate);
          default -> {
            if (logger.isDebugEnabled()) {
              logger.debug("Unsupported rule element: " + name);
            }
          }
        }
      }
    }

    // Repaints in every case so changed labels show in the tree.
    targetTree.repaint();
    return result;
  }

  // ================================================================================
  // file handling of trees
  // ================================================================================
  public String getTargetFileName() {
    return targetFileName;
  }

  /**
   * Updates both the field and the name shown on the target panel.
   */
  public void setTargetFileName(String name) {
    targetFileName = name;
    targetTreePanel.setFileName(name);
  }

  public void setSourceFileName(String name) {
    sourceFileName = name;
    sourceTreePanel.setFileName(name);
  }

  /**
   * Called only from the source panel's mouse listener after a right click; the popup is offered
   * only when the source tree is editable.
   */
  private void sourceTreeMousePressed(MouseEvent evt) {
    // check for the context sensitive popup for the tree elements
    if (SwingUtilities.isRightMouseButton(evt)) {
      if (sourceTree.isEditable()) {
        popupSourceXml.show(evt.getComponent(), evt.getX(), evt.getY());
      }
    }
  }

  /**
   * Operations for the target tree
   *
   */
  protected void showTargetTreePopupMenu(MouseEvent evt) {
    // enable the menu items according to selected element type
    boolean isMessageSelected = targetTree.isMessageNodeSelected();
    boolean isSegmentSelected = targetTree.isSegmentNodeSelected();
    boolean isSegmentGroupSelected = targetTree.isSegmentGroupNodeSelected();
    boolean isCompositeSelected = targetTree.isCompositeNodeSelected();
    boolean isElementSelected = targetTree.isElementNodeSelected();
    boolean isHL7Rule = targetTree.isHL7Rule();
    // A fresh popup is built on every right click, so the add items follow the current selection.
    // Segments and groups go under a message or group, composites under a segment, elements under
    // a composite or segment, and XML sub-elements only under an element of an HL7 rule.
    ISPopupMenu popup = new ISPopupMenu();
    // move menu
    ImageIcon iconMoveUp = ImageServer.getInstance().getImageIcon(ICON_MOVE_UP);
    ImageIcon iconMoveDown = ImageServer.getInstance().getImageIcon(ICON_MOVE_DOWN);
    ImageIcon iconPromote = ImageServer.getInstance().getImageIcon(ICON_PROMOTE);
    ImageIcon iconDemote = ImageServer.getInstance().getImageIcon(ICON_DEMOTE);
    ImageIcon iconExpand = ImageServer.getInstance().getImageIcon(ICON_MENU_EXPAND);
    ImageIcon iconCollapse = ImageServer.getInstance().getImageIcon(ICON_MENU_COLLAPSE);
    // The key strokes shown are Alt plus an arrow key for moving, promoting and demoting.
    popup.addCommandMenuItem(this, CMD_MOVE_UP, iconMoveUp,
        KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));
    popup.addCommandMenuItem(this, CMD_MOVE_DOWN, iconMoveDown,
        KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
    popup.addCommandMenuItem(this, CMD_PROMOTE, iconPromote,
        KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK));
    popup.addCommandMenuItem(this, CMD_DEMOTE, iconDemote,
        KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
    popup.addCommandMenuItem(this, "XmlTreeExpand", iconExpand,
        KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK));
    popup.addCommandMenuItem(this, "XmlTreeCollapse", iconCollapse,
        KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK));

    // add menu
    popup.addSeparator();
    ImageIcon iconSegment = ImageServer.getInstance().getImageIcon("16x16/xml_add_segment.png");
    ImageIcon iconSegmentGroup = ImageServer.getInstance().getImageIcon("16x16/xml_add_segment-group.png");
    ImageIcon iconComposite = ImageServer.getInstance().getImageIcon("16x16/xml_add_composite-element.png");
    ImageIcon iconElement = ImageServer.getInstance().getImageIcon("16x16/xml_add_element.png");
    ImageIcon iconXmlElement = ImageServer.getInstance().getImageIcon("16x16/xml_add_subelement.png");

    // The boolean passed with each add command comes from the selection flags computed above.
    popup.addCommandMenuItem(this, CMD_ADD_EDI_SEGMENT, iconSegment, (isMessageSelected || isSegmentGroupSelected));
    popup.addCommandMenuItem(this, CMD_ADD_EDI_GROUP, iconSegmentGroup,
        (isMessageSelected || isSegmentGroupSelected));
    popup.addCommandMenuItem(this, CMD_ADD_EDI_COMPOSITE, iconComposite, isSegmentSelected);
    popup.addCommandMenuItem(this, CMD_ADD_EDI_ELEMENT, iconElement,
        (isCompositeSelected || isSegmentSelected));
    // Sub-elements need both an element selection and an HL7 rule.
    popup.addCommandMenuItem(this, CMD_ADD_XML_ELEMENT, iconXmlElement, (isElementSelected && isHL7Rule));
    // clipboard menu
    popup.addSeparator();
    ImageIcon iconCut = ImageServer.getInstance().getImageIcon(ICON_CUT);
    ImageIcon iconCopy = ImageServer.getInstance().getImageIcon(ICON_COPY);
    ImageIcon pasteIcon = ImageServer.getInstance().getImageIcon(ICON_PASTE);
    // Cut, Copy and Paste are added with no selection condition; paste itself does nothing when
    // the clipboard is empty or nothing is selected.
    popup.addCommandMenuItem(this, "Cut", iconCut);
    popup.addCommandMenuItem(this, "Copy", iconCopy);
    popup.addCommandMenuItem(this, "Paste", pasteIcon);
    // remove menu
    popup.addSeparator();
    ImageIcon iconRemove = ImageServer.getInstance().getImageIcon(ICON_REMOVE);
    // Delete without modifiers is the shown key stroke for Remove.
    popup.addCommandMenuItem(this, "Remove", iconRemove,
        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

    popup.show(evt.getComponent(), evt.getX(), evt.getY());
  }

  /**
   * Main listener for command related actions
   *
   * If sub classes overwrite this method the should call super if they do not process the command otherwise remaining
   * default action commands will not be handled.
   *
   * @param event the action event
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // Commands are matched one by one and the first match wins; a command not matched here goes to
    // the superclass, so overrides in subclasses must call super for commands they do not handle.
    if (logger.isDebugEnabled()) {
      logger.debug("RuleEditorPanel.actionPerformed(e=" + event + ")");
    }

    // While the information card is shown, every command, including editor commands, goes to the
    // superclass.
    if (isInformationCardShown()) {
      super.actionPerformed(event);
      return;
    }

    // The source text is what every branch below compares against the command strings.
    String sr = getSourceText(event);
    if (logger.isDebugEnabled()) {
      logger.debug("sr: " + sr);
    }

    // SaveAs, unlike the panel's own save command, opens the save dialog even when a location URI
    // is set.
    if (CMD_NEW_RULE.equals(sr)) {
      newRule();
    }

    else if ("SaveAs".equals(sr)) {
      saveFile(targetTree, targetFileName, targetDocument);
    }

    else if ("Cut".equals(sr)) {
      cut();
    }

    else if ("Copy".equals(sr)) {
      // Copy stays in the rule trees unless the module editor has a module selected, in which case
      // the superclass handles it.
      if (!BasePanel.getModuleEditorPanel().isModuleSelected()) {
        copy();
      } else {
        super.actionPerformed(event);
      }
    }

    else if ("Paste".equals(sr)) {
      paste();
    }

    else if ("Remove".equals(sr)) {
      removeElement();
    }

    else if ("XmlTreeExpand".equals(sr)) {
      targetTree.expand(targetTree.getSelectedNode());
    }

    else if ("XmlTreeCollapse".equals(sr)) {
      targetTree.collapse(targetTree.getSelectedNode());
    }

    else if ("Open".equals(sr)) {
      Object source = event.getSource();
      // The source tree is chosen only for a menu item carrying the source name; any other event
      // source opens into the target tree.
      if (source instanceof JMenuItem && IDENTIFIER_TREE_SOURCE.equals(((JMenuItem) source).getName())) {
        openFile(SOURCE_DOC);
      } else {
        openFile(TARGET_DOC);
      }
    }

    else if (CMD_IMPORT_FROM_SERVER.equals(sr)) {
      // The event source is cast to JMenuItem, so this command is expected to come from a menu
      // item.
      if (IDENTIFIER_TREE_SOURCE.equals(((JMenuItem) event.getSource()).getName())) {
        downloadRule(SOURCE_DOC);
      } else {
        downloadRule(TARGET_DOC);
      }
    }

    else if (CMD_EXPORT_TO_TEMPLATE.equals(sr) || CMD_EXPORT_TO_FLAT_TEMPLATE.equals(sr)) {
      // Both template export commands open the same wizard.
      generateTemplate();
    }

    else if (CMD_EXPORT_TO_SCHEMA.equals(sr)) {
      generateW3CXMLSchema();
    }

    else if (CMD_ADD_EDI_SEGMENT.equals(sr)) {
      // The add commands pass null to the tree methods and run only when a target node is
      // selected.
      if (targetTree.getSelectedNode() != null) {
        targetTree.addSegment(null);
      }
    }

    else if (CMD_ADD_EDI_GROUP.equals(sr)) {
      if (targetTree.getSelectedNode() != null) {
        targetTree.addSegmentGroup(null);
      }
    }

    else if (CMD_ADD_EDI_ELEMENT.equals(sr)) {
      if (targetTree.getSelectedNode() != null) {
        targetTree.addElement(null);
      }
    }

    else if (CMD_ADD_EDI_COMPOSITE.equals(sr)) {
      if (targetTree.getSelectedNode() != null) {
        targetTree.addCompositeElement(null);
      }
    }

    else if (CMD_ADD_XML_ELEMENT.equals(sr)) {
      if (targetTree.getSelectedNode() != null) {
        targetTree.addSubElement(null);
      }
    }

    else if (CMD_MOVE_DOWN.equals(sr)) {
      if (targetTree.getSelectedNode() != null) {
        moveDown();
      }
    }

    else if (CMD_MOVE_UP.equals(sr)) {
      if (targetTree.getSelectedNode() != null) {
        moveUp();
      }
    }

    else if (CMD_DEMOTE.equals(sr)) {
      // Promote and demote are delegated without a selection check, unlike move up and move down.
      demote();
    }

    else if (CMD_PROMOTE.equals(sr)) {
      promote();
    }

    else if ("TreeViewOpt1".equals(sr)) {
      // View options 1, 2 and 3 map to ID, XML tag and standard view respectively.
      changeTreeView(ID_VIEW);
    }

    else if ("TreeViewOpt2".equals(sr)) {
      changeTreeView(XMLTAG_VIEW);
    }

    else if ("TreeViewOpt3".equals(sr)) {
      changeTreeView(STANDARD_VIEW);
    }

    else if ("REDisplayDes".equals(sr)) {
      // Each display check box stores its state and sets one renderer property on both trees.
      displayDes = ((JCheckBoxMenuItem) event.getSource()).getState();
      changeTreeView("name", displayDes);
    }

    else if ("REDisplayCon".equals(sr)) {
      displayCon = ((JCheckBoxMenuItem) event.getSource()).getState();
      changeTreeView("required", displayCon);
    }

    else if ("REDisplayRep".equals(sr)) {
      displayRep = ((JCheckBoxMenuItem) event.getSource()).getState();
      changeTreeView("loop", displayRep);
    }

    else if ("REDisplayLen".equals(sr)) {
      displayLen = ((JCheckBoxMenuItem) event.getSource()).getState();
      changeTreeView("type", displayLen);
    }

    else if (CMD_UPLOAD_VALIDATE.equals(sr)) {
      // Read from the check box state; openFile and setDocument do not consult this flag.
      validateBeforeUpload = ((JCheckBoxMenuItem) event.getSource()).getState();
    }

    else if (CMD_SHOW_TEMPLATE_TREE.equals(sr)) {
      // Shows or hides the source tree at once by rearranging the split panes.
      showTemplateTree = ((JCheckBoxMenuItem) event.getSource()).getState();
      setSourceTreeEnable(showTemplateTree);
    }


    else if ("Undo".equals(sr)) {
      // Undo and Redo go through the shared manager, then the undo/redo controls are refreshed and
      // the panel repainted.
      getUndoManager().undo();
      refreshUndoRedo();
      repaint();
    } else if ("Redo".equals(sr)) {
      getUndoManager().redo();
      refreshUndoRedo();
      repaint();
    } else if (CMD_CLEAR_TREE.equals(sr)) {
      int result = IBISMessage.getInstance().showQuestion(this,
          getBundleString("RuleEditorPanel.Tree.Warning.Clear"),
          getBundleString("RuleEditorPanel.Tree.Warning.Clear.Title"));

      // Any answer other than yes leaves the tree untouched.
      if (result != JOptionPane.YES_OPTION) { // not yes
        return;
      }

      // Which tree is cleared depends only on the menu item's name: the source name clears the
      // source, anything else the target.
      if (IDENTIFIER_TREE_SOURCE.equals(((JMenuItem) event.getSource()).getName())) {
        resetSourcePanel();
      } else {
        resetTargetPanel();
      }
    } else if (CMD_VALIDATE.equals(sr)) {
      // Failures are reported inside validateRuleTree, so only success needs a message here.
      boolean isValid = validateRuleTree(targetTree);
      if (isValid) {
        IBISMessage.getInstance().showInformation(this,
            getBundleString("RuleEditorPanel.Validation.Success", getTargetFileName()));
      }
    } else {
      // Commands this panel does not handle, such as the standard module commands, go to the
      // superclass.
      super.actionPerformed(event);
    }
  }

  private void resetSourcePanel() {
    // Clears the document and tree, then rebuilds every properties card, which discards values
    // still shown for a node of the cleared tree. The target tree itself is not touched.
    sourceDocument = null;
    sourceTree.removeData();
    propPanel.removeAll();
    initPropertiesPanel();
    propPanel.setBackground(Colors.backgroundColor);
    propPanel.repaint();
    setSourceTreeTitle("");
    sourceTreePanel.repaint();
    sourceTreePanel.setFileName("");
  }

  private void resetTargetPanel() {
    // Same reset for the target tree; the source tree keeps its document.
    targetDocument = null;
    targetTree.removeData();
    propPanel.removeAll();
    initPropertiesPanel();
    propPanel.setBackground(Colors.backgroundColor);
    propPanel.repaint();
    targetTreePanel.setFileName("");
    targetTreePanel.repaint();
  }

  /**
   * Open a file chooser dialog and load the selected file on the given tree.
   *
   */
  private void openFile(int docTarget) {
    if (logger.isInfoEnabled()) {
      logger.info("openFile(): docTarget=" + docTarget);
    }

    // The chooser is filtered to XML files and reused for every round of the loop.
    IBISFileChooser fileChooser = new IBISFileChooser(getBundleString("RuleEditorPanel.Tree.OpenRuleFile"));
    fileChooser.setFileFilter(new XmlFileFilter());
    // The dialog is shown again while loadDocument rejects a chosen file, for example on a layout
    // mismatch or when the user declines an invalid file. Cancelling, choosing something that is
    // not a regular file, or a read error ends the loop.
    boolean loop;
    do {
      loop = false;
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        File file = fileChooser.getSelectedFile();
        if (file.isFile()) {
          try {
            Document doc = XmlUtil.getDocumentThrowing(file);
            // ask again if the document could not be loaded
            loop = !loadDocument(doc, docTarget, file.getName());
          } catch (VelnonexException e) {
            // A file that cannot be read or parsed shows the error once and ends the loop.
            IBISMessage.getInstance().showError(this, e);
            loop = false;
          }
        }
      }
    } while (loop);
  }

  public boolean loadDocument(Document doc, int docTarget, String documentName) {
    // A null document gets a warning and false, which makes openFile ask for another file.
    if (doc == null) {
      IBISMessage.getInstance().showWarning(this,
          getBundleString("RuleEditorPanel.Tree.Warning.ValidFile"),
          getBundleString("RuleEditorPanel.Tree.Warning.ValidFile.Title"));
      return false;
    }
    boolean loaded;
    // The qualifier document is taken from the rule before setDocument strips the qualifiers out
    // of it.
    Document qDoc = EDIUtils.getQualifierDocumentFromRule(doc);
    // The generated name, not the real file name, is what setDocument uses for the flat-file check
    // and for guessing standard and layout.
    String filename = createFileName(doc.getRootElement());
    // With type 1 the document is checked against the schema for its layout and standard, and the
    // user may continue with an invalid file. It is then loaded with validation off. For other
    // types setDocument validates and rejects invalid documents without asking.
    if (type == 1) {
      // check layout and validate
      // get layout
      Element root = doc.getRootElement();
      String standard = root.attributeValue("standard");
      String layout = root.attributeValue("layout");

      if (layout != null) {
        if (noValidateRuleDocument(doc, getRepositorySchemaPath(layout, standard))) {
          // let the user decide what is to do
          if (IBISMessage.getInstance().showWarningQuestion(this,
              getBundleString("RuleEditorPanel.Tree.Warning.LoadInvalidFile")) != JOptionPane.YES_OPTION) {
            return false;
          }
        }
      }
      loaded = setDocument(doc, docTarget, filename, qDoc, false);

    } else {
      loaded = setDocument(doc, docTarget, filename, qDoc, true);
    }

    // On success the real file name is shown, and the location URI is cleared so the next save
    // command opens the dialog.
    if (loaded) {
      if (docTarget == TARGET_DOC) {
        setTargetFileName(documentName);
        targetTreePanel.setLocationURI(null);
      } else {
        if (docTarget == SOURCE_DOC) {
          setSourceFileName(documentName);
          sourceTreePanel.setLocationURI(null);
        }
        setSourceTreeTitle(documentName);
      }
    }

    return loaded;
  }

  /**
   * Open a file chooser dialog and save the selected file to the given trees underlying document.
   */
  private void saveFile(RuleTree tree, String _fileName, Document document) {
    logger.debug("RuleEditorPanel.saveFile(): {}", document);
    // Nothing happens when the tree has no document.
    Branch ruleDocument = tree.getTreeModel().getDocument();
    if (ruleDocument == null) {
      return;
    }

    IBISFileChooser fileChooser = new IBISFileChooser(getBundleString("RuleEditorPanel.Tree.SaveRuleFile"));
    fileChooser.setFileFilter(new EDIRuleFileFilter());
    fileChooser.setApproveButtonText(getBundleString("RuleEditorPanel.Tree.SaveRuleFile.Button"));

    // A null name is replaced by one generated from the root and stored as the target file name.
    String fileName = _fileName;
    if (fileName == null) {
      fileName = createFileName(tree.getXml().getRootElement());
      setTargetFileName(fileName);
    }

    // Failure to preselect the file is only logged; the dialog still opens.
    try {
      fileChooser.setSelectedFile(new File(fileName));
    } catch (Exception e) {
      // may failed to set the selected file
      logger.error("set file error", e);
    }
    if (logger.isInfoEnabled()) {
      logger.info("write file target: " + fileName);
    }

    // Cancel leaves the file, names and location unchanged.
    if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
      if (logger.isDebugEnabled()) {
        logger.debug("saveFile(): write file canceled.");
      }
      return;
    }

    File file = fileChooser.getSelectedFile();

    // A target that cannot be written stops the save; the check itself may involve the user, as it
    // gets this panel.
    if (!FileUtil.isFileWritable(this, file.getAbsolutePath())) {
      if (logger.isDebugEnabled()) {
        logger.debug("saveFile(): file is not writable.");
      }
      return;
    }
    Document doc = ruleDocument.getDocument();
    Node qualifier = null;
    // Don't write out Qualifier if <Qualifier /> document
    if (doc.getRootElement() != null && tree.getEDIQualifier() != null
        && tree.getEDIQualifier().getRootElement() != null) {
      // Qualifiers are kept in a separate document while editing. For the write, a compact form is
      // appended to the rule root only when the root has no child with that name yet, and it is
      // detached again afterwards, so the in-memory rule is left as it was.
      qualifier = tree.getEDIQualifier().getRootElement().createCopy().detach();
      // Convert list to compact form
      Element compactQ = EDIUtils.convertQualifierList2Compact(tree.getEDIQualifier().getRootElement());
      if (compactQ != null && doc.getRootElement().element(compactQ.getQName()) == null) {
        doc.getRootElement().add(compactQ);
        qualifier = compactQ;
      }
    }
    try {
      // A write failure is logged and shown, but the tree name and location below are still
      // updated.
      FileUtil.writeToFileBuffered(file, XmlUtil.serializeISO88591(doc));
    } catch (Exception e) {
      logger.error("saveFile()", e);
      IBISMessage.getInstance().showError(this, e);
    }
    if (qualifier != null) {
      qualifier.detach();
    }
    // set the tree title to the filename saved
    if (tree == sourceTree) {
      // Setting a location URI makes the panel's own save command skip the dialog from now on.
      setSourceFileName(file.getName());
      sourceTreePanel.setLocationURI(file.getAbsoluteFile().toURI());
    } else if (tree == targetTree) {
      setTargetFileName(file.getName());
      targetTreePanel.setLocationURI(file.getAbsoluteFile().toURI());
    }
  }

  protected void newRule() {
    // The wizard is created for this panel's type.
    RuleEditorWizard wizard = new RuleEditorWizard(getType());
    wizard.showWizard();
    // restore default button
    ComponentUtils.getTopParentFrame(this).toFront();

    // A null document from the wizard leaves the panel unchanged. Otherwise the rule is loaded
    // into the target without schema validation, under a name generated from its root.
    Document doc = wizard.getDocument();
    if (doc != null) {
      Document qDoc = EDIUtils.getQualifierDocumentFromRule(doc);
      String fileName = createFileName(doc.getRootElement());
      if (setDocument(doc, TARGET_DOC, fileName, qDoc, false)) {
        setTargetFileName(fileName);
        targetTreePanel.setLocationURI(null);
      }
    }
  }

  /**
   * Generate a template document
   *
   */
  private void generateTemplate() {
    // The wizard opens only for a rule that passes validateRuleTree. Its default path is the
    // chooser's last directory plus targetFileName, and its envelope document may be null for a
    // standard without an enveloper file.
    if (targetTree.getXml() != null) {
      if (validateRuleTree(targetTree)) {
        // create file name
        String path = IBISFileChooser.getLastDirectory().getAbsolutePath() + File.separator
            + targetFileName;
        // get rule file (layout dependent)
        Document ruleDocument = getRuleFileDocument();
        ExportRule2TemplateWizard wizard = new ExportRule2TemplateWizard(ruleDocument, targetTree, path);
        wizard.showWizard();
      }
    }
  }

  /**
   * Get the envelope document stored on server.
   * 
   * @return
   */
  private Document getRuleFileDocument() {
    if (logger.isDebugEnabled()) {
      logger.debug("getRuleFileDocument()");
    }
    // The enveloper file is chosen by message standard, compared without case. The first branch
    // covers the EDIFACT/EDIGAS check; X12 and DATANORM have their own files. The first returned
    // document is used, and any other standard, or nothing found, gives null.
    String msgStd = targetTree.getMessageStandard();
    if (StringUtil.equalsIgnoreCase(msgStd, "EDIFACT", "EDIGAS")) {
      Document[] docs = WorkerUtil.getDocuments("edi_enveloper_file",
          new String[] { "EDIFACT-ENVELOPER.xml" });
      if (docs != null && docs.length > 0) {
        return docs[0];
      }
      if (logger.isDebugEnabled()) {
        logger.debug("getRuleFileDocument(): EDIFACT enveloper document not found on server!");
      }
    } else if ("X12".equalsIgnoreCase(msgStd)) {
      Document[] docs = WorkerUtil.getDocuments("edi_enveloper_file",
          new String[] { "X12-ENVELOPER.xml" });
      if (docs != null && docs.length > 0) {
        return docs[0];
      }
      if (logger.isDebugEnabled()) {
        logger.debug("getRuleFileDocument(): X12 enveloper document not found on server!");
      }
    } else if ("DATANORM".equalsIgnoreCase(msgStd)) {
      Document[] docs = WorkerUtil.getDocuments("edi_enveloper_file",
          new String[] { "DATANORM-ENVELOPER.xml" });
      if (docs != null && docs.length > 0) {
        return docs[0];
      }
      if (logger.isDebugEnabled()) {
        logger.debug("getRuleFileDocument(): DATANORM enveloper document not found on server!");
      }
    }
    return null;
  }

  /**
   * Generate the W3C XML schema document.
   *
   * 
   */
  private void generateW3CXMLSchema() {
    // Only a rule that passes validateRuleTree reaches the wizard. It gets the rule, envelope and
    // qualifier documents plus a Properties object with the tree's standard and layout.
    if (targetTree.getXml() != null) {
      if (validateRuleTree(targetTree)) {
        // create file name
        String schemaPath = IBISFileChooser.getLastDirectory().getAbsolutePath() + File.separator
            + targetFileName;
        // get rule file (layout dependent)
        Document envDoc = getRuleFileDocument();
        // get current rule document
        Document ruleDoc = (Document) targetTree.getTreeModel().getDocument();
        // and qualifier document
        Document qualifier = targetTree.getEDIQualifier();
        // create needed properties
        Properties props = new Properties();
        props.setProperty("standard", targetTree.getMessageStandard());
        props.setProperty("layout", targetTree.getMessageLayout());
        openSchemaWizard(schemaPath, ruleDoc, envDoc, qualifier, props);
      }
    }
  }

  /**
   * Create and show up the esential schema wizard. Subclasses my overwrite this method to inject alternativ
   * implementation
   * 
   * @param schemaPath
   * @param ruleDoc
   * @param envDoc
   * @param qualifier
   * @param props properties to transfere
   */
  protected void openSchemaWizard(String schemaPath, Document ruleDoc, Document envDoc, Document qualifier,
      Properties props) {
    // Subclasses override this to use another schema wizard.
    W3CXMLSchemaWizard wizard = new W3CXMLSchemaWizard(schemaPath, ruleDoc, envDoc, qualifier, props);
    wizard.showWizard();
  }

  protected void downloadRule(final int docTarget) {
    if (logger.isDebugEnabled()) {
      logger.debug("downloadRule()");
    }
    // The dialog lists rules from the server through the overridden method.
    SelectServerRuleDialog dialog = new SelectServerRuleDialog(this) {

      @Override
      protected List<EDIRuleDetails> getEDIRuleListFromServer() throws VelnonexException {
        return EDIUtils.getEDIRuleListFromServer();
      }
    };

    dialog.pack();

    double baseWidth = adjustWidth();
    double baseHeight = adjustHeight();

    // The dialog takes 80% of the width and 60% of the height of the workflow panel, or of the
    // screen when there is none. For example, a 1600 by 1000 base gives a 1280 by 600 dialog.
    dialog.setSize((int) (baseWidth * .8), (int) (baseHeight * .6));
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    if (!dialog.isCanceled()) {
      // get the file that user selects from dialog
      String file = dialog.getSelectedEDIRuleFile();
      // A cancelled dialog or an empty selection loads nothing.
      if (StringUtil.isSet(file)) {
        loadTreeWithRuleContent(docTarget, file);
      }
    }
  }

  /**
   * @param docTarget
   * @param file
   */
  public void loadTreeWithRuleContent(int docTarget, String file) {
    // The first returned document is the rule and the second its qualifier document, as
    // loadTreePanel uses them.
    EDIRuleDownloader downloader = new EDIRuleDownloader();
    Document[] docs = downloader.downloadEDIRuleAndQualifierDocumentFromServer(this, file);
    // An empty result, presumably after a failed download, leaves both trees unchanged.
    if (docs.length > 0) {
      loadTreePanel(docTarget, file, docs);
    }
  }

  /**
   * @param docTarget
   * @param file
   * @param docs
   */
  private void loadTreePanel(int docTarget, String file, Document[] docs) {
    // Rules from the server are loaded without schema validation. The location URI is cleared, so
    // a later save asks for a local file.
    if (docTarget == TARGET_DOC) {
      if (docs[0] != null) {
        EDIUtils.removeQualifiers(docs[0]);
      }
      if (setDocument(docs[0], TARGET_DOC, file, docs[1], false)) {
        setTargetFileName(file);
        targetTreePanel.setLocationURI(null);
      }
    } else {
      // Any slot other than the target loads into the source tree. The source name and location
      // are set only for SOURCE_DOC, while the title is set in either case.
      if (docs[0] != null) {
        EDIUtils.removeQualifiers(docs[0]);
      }
      if (setDocument(docs[0], SOURCE_DOC, file, docs[1], false)) {
        if (docTarget == SOURCE_DOC) {
          setSourceFileName(file);
          sourceTreePanel.setLocationURI(null);
        }
        setSourceTreeTitle(file);
      }

    }
  }

  protected void deleteRule() {
    if (logger.isDebugEnabled()) {
      logger.debug("deleteRule()");
    }
    // Same server list as downloadRule, but the dialog is used for deleting rules and nothing is
    // loaded afterwards.
    DeleteServerRuleDialog dialog = new DeleteServerRuleDialog(this) {

      @Override
      protected List<EDIRuleDetails> getEDIRuleListFromServer() throws VelnonexException {
        return EDIUtils.getEDIRuleListFromServer();
      }
    };

    dialog.pack();

    double baseWidth = adjustWidth();

    double baseHeight = adjustHeight();

    dialog.setSize((int) (baseWidth * .8), (int) (baseHeight * .6));
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
  }

  private double adjustWidth() {
    // Falls back to the screen size when no workflow panel exists or it has no width yet.
    double baseWidth = getToolkit().getScreenSize().getWidth();
    if (BasePanel.getWorkflowPanel() != null && BasePanel.getWorkflowPanel().getWidth() > 0) {
      baseWidth = BasePanel.getWorkflowPanel().getWidth();
    }
    return baseWidth;
  }

  private double adjustHeight() {
    double baseHeight = getToolkit().getScreenSize().getHeight();
    if (BasePanel.getWorkflowPanel() != null && BasePanel.getWorkflowPanel().getHeight() > 0) {
      baseHeight = BasePanel.getWorkflowPanel().getHeight();
    }
    return baseHeight;
  }

  public static boolean currentRuleDocumentNotYetSet(String currentRuleDocument) {

    // Linear scan by original name; an empty list gives true, and a null name never matches, so it
    // also gives true.
    for (EDIRuleFile ediRuleFile : RULE_DOC_WITH_RESULT) {
      if (ediRuleFile.getOriginalName().equals(currentRuleDocument)) {
        return false;
      }
    }

    return true;

  }

  /**
   * Initialize the specified document into this panel. This also creates a new tree model and set the roles
   * structure to the tree. This method should only be called by methods that has already ensure to have an
   * application context.
   *
   * 
   * @param doc the document to initialize
   */
  public boolean setDocument(Document doc, int type, String _file, Document pQualifier,
      boolean doValidation) {
    // Steps in order: strip qualifiers, prepare the qualifier document, check the root name, check
    // the license, fill in standard and layout, drop empty fillChar attributes, optionally
    // validate, check layout compatibility with the other tree, then store the document and reload
    // its tree.
    logger.info("setDocument()");
    // A null document is rejected without a message to the user.
    if (doc == null) {
      logger.debug("setDocument(): given document is NULL!");
      return false;
    }

    // remove those qualifiers from the document
    EDIUtils.removeQualifiers(doc);

    Element root = doc.getRootElement();

    // The qualifier document passed in may be replaced below, either by an empty one or by a
    // converted list form.
    Document qualifier = pQualifier;

    // Check if we need to create a new Qualifer document
    if (qualifier == null) {
      // A missing qualifier document becomes an empty one with just a Qualifier root, so the trees
      // receive a document in every case.
      qualifier = DocumentHelper.createDocument(DocumentHelper.createElement("Qualifier"));
    }
    // if we have a compact format then convert to list format
    if (EDIUtils.isCompactQualifier(qualifier.getRootElement())) {
      // A compact qualifier is converted into the list form the trees edit; saveFile converts it
      // back to compact form when writing.
      qualifier = DocumentHelper.createDocument(EDIUtils.convertCompact2QualifierList(qualifier
          .getRootElement()));
    }

    // a flat file layout must have a Flatfile root element
    if (_file.equals("_my_ibis_flatfile_layout") && !root.getName().equals("Flatfile")) {
      // The reserved flat-file name needs a Flatfile root, and every other name needs a Message
      // root; anything else is refused with a warning.
      IBISMessage.getInstance().showWarning(this, getBundleString("RuleEditorPanel.Tree.Warning.FlatFile.Open"), getBundleString("RuleEditorPanel.Tree.Warning.Open.Title"));
      return false;
    }

    if (!_file.equals("_my_ibis_flatfile_layout") && !root.getName().equals("Message")) {
      IBISMessage.getInstance().showWarning(this, getBundleString("RuleEditorPanel.Tree.Warning.RuleFile.Open"), getBundleString("RuleEditorPanel.Tree.Warning.Open.Title"));
      return false;
    }
    // check for correct license
    try {
      // A license failure is shown and the document is not loaded.
      LicenseUtil.validateRuleAgainstLicense(doc);
    } catch (VelnonexException e1) {
      IBISMessage.getInstance().showError(this, e1);
      return false;
    }

    logger.debug("setDocument(): set standard");
    // set standard and layout attribute to root element
    if (root.attributeValue("standard") == null || root.attributeValue("layout") == null) {
      String filename = _file.toLowerCase();
      if (filename.contains("bemis")) {
        root.addAttribute("standard", "BEMIS");
        root.addAttribute("layout", "hwed");
      } else if (filename.contains("edifact")) {
        root.addAttribute("standard", "EDIFACT");
        root.addAttribute("layout", "hwed");
      } else if (filename.contains("odette")) {
        root.addAttribute("standard", "ODETTE");
        root.addAttribute("layout", "hwed");
      } else if (filename.contains("x12")) {
        root.addAttribute("standard", "X12");
        root.addAttribute("layout", "hwed");
      }

      else if (filename.contains("vda")) {
        root.addAttribute("standard", "VDA");
        root.addAttribute("layout", "hwfpe");
      } else if (filename.contains("gdv")) {
        root.addAttribute("standard", "GDV");
        root.addAttribute("layout", "hwfpe");
      }

      else if (filename.contains("datanorm")) {
        root.addAttribute("standard", "DATANORM");
        root.addAttribute("layout", "mswed");
      } else if (filename.contains("hl7")) {
        root.addAttribute("standard", "HL7");
        root.addAttribute("layout", "hwed");
      } else if (filename.contains("_my_ibis_flatfile_layout")) {
        // The flat-file name sets only the layout, leaving any standard unset.
        root.addAttribute("layout", "flatfile");
      }
    }

    // remove for all empty fillChar attributes
    Element element = doc.getRootElement();
    // Removes empty fillChar attributes across the whole document before validation and display.
    removeEmptyFillCharAttributes(element);

    // Validate against schema
    if (doValidation) {
      String standard = root.attributeValue("standard");
      String layout = root.attributeValue("layout");
      // Validation here rejects an invalid document without asking; a document with no layout is
      // not validated.
      if (layout != null && noValidateRuleDocument(doc, getRepositorySchemaPath(layout, standard))) {
        return false;
      }
    }

    if (type == SOURCE_DOC) {
      // When a target is already loaded, the source must have a layout and it must match the
      // target layout, ignoring case. Otherwise the source tree is revealed and an error shown.
      if (targetDocument != null && targetDocument.getRootElement() != null) {
        // source is loaded after target tree
        String tLayout = targetTree.getMessageLayout();
        String sLayout = doc.getRootElement().attributeValue("layout");
        logger.debug("Target layout: {} - Source layout: {}", tLayout, sLayout);
        if (tLayout == null || sLayout == null) {
          showSourceTree();
          IBISMessage.getInstance().showErrorByKey(this, "REErrorSourceLayoutNotSet");
          return false;
        }
        if (!sLayout.equalsIgnoreCase(tLayout)) {
          showSourceTree();
          IBISMessage.getInstance().showErrorByKey(this, "REErrorSourceLayoutDifferent");
          return false;
        }
      }
      sourceDocument = doc;

    } else if (type == TARGET_DOC) {
      // When a source is already loaded, a missing layout on either side is an error. A different
      // layout asks OK or Cancel: Cancel keeps everything, while OK clears the source tree and
      // loads the target.
      if (sourceDocument != null && sourceDocument.getRootElement() != null) {
        // target is loaded after source tree
        // check if source and target layout equals
        String tLayout = doc.getRootElement().attributeValue("layout");
        String sLayout = sourceTree.getMessageLayout();
        logger.debug("Target layout: {} - Source layout: {}", tLayout, sLayout);
        if (tLayout == null || sLayout == null) {
          showSourceTree();
          IBISMessage.getInstance().showErrorByKey(this, "REErrorTargetLayoutNotSet");
          return false;
        }
        if (!tLayout.equalsIgnoreCase(sLayout)) {
          showSourceTree();
          int result = IBISMessage.getInstance().showWarningOkCancel(this, getBundleString("RuleEditorPanel.Tree.Warning.TargetLayout.Different"), null);
          if (result == JOptionPane.CANCEL_OPTION) {
            return false;
          }
          // delete the source tree
          resetSourcePanel();
        }
      }
      targetDocument = doc;

    } else {
      // Any other slot value is refused without touching either tree.
      logger.debug("Unknown document type: {}", type);
      return false;
    }

    // One qualifier field serves both trees; reloadTree hands it to the tree just loaded.
    qualifierDocument = qualifier;
    reloadTree(type);
    return true;
  }

  /**
   * If the 'fillChar' attribute has an empty value we completely remove it. Applies recursively to all child
   * elements.
   * @param element
   */
  public void removeEmptyFillCharAttributes(Element element) {
    // Recurses into every child element, so a deeply nested rule recurses as deep as the document.
    Attribute attrFill = element.attribute("fillChar");
    if (attrFill != null && attrFill.getValue().isEmpty()) {
      element.remove(attrFill);
    }
    List<Element> childElements = element.elements();
    for (Element childElement : childElements) {
      removeEmptyFillCharAttributes(childElement);
    }
  }

  private void showSourceTree() {
    // Reveals the source tree only when hidden; the template-tree check box is not updated here.
    if (!showTemplateTree) {
      showTemplateTree = true;
      setSourceTreeEnable(true);
    }
  }

  /**
   * Reload the tree
   */
  private void reloadTree(int type) {
    // The panel, tree and qualifier are updated together, then the root is expanded and selected.
    // In text view the root's properties are shown directly.
    if (logger.isDebugEnabled()) {
      logger.debug("reloadTree()");
    }
    if (type == SOURCE_DOC) {
      sourceTreePanel.setDocument(sourceDocument);
      sourceTree.setXml(sourceDocument);
      sourceTree.setEDIQualifier(qualifierDocument);
      sourceTree.expandRow(0);
      sourceTree.setSelectionRow(0);
      if (sourceTreePanel.getView().equals("text")) {
        showProperties(sourceTree.getPathForRow(0).getPathComponent(0), sourceTree);
      }
    } else if (type == TARGET_DOC) {
      targetTreePanel.setDocument(targetDocument);
      targetTree.setXml(targetDocument);
      targetTree.setEDIQualifier(qualifierDocument);
      targetTree.expandRow(0);
      targetTree.setSelectionRow(0);
      if (targetTreePanel.getView().equals("text")) {
        showProperties(targetTree.getPathForRow(0).getPathComponent(0), targetTree);
      }
    } else {
      logger.debug("reloadTree(): Unknown document type={}", type);
    }
  }

  /**
   * Sets a renderer property on both trees and repaints them
   */
  private void changeTreeView(String prop, boolean status) {
    // set the tags as part of the tree
    sourceTree.getRendererProperties().setProperty(prop, status ? "true" : "false");
    // Renderer properties are stored as the strings true or false and applied to both trees, so
    // the two stay in the same display mode.
    sourceTree.repaintTree();
    targetTree.getRendererProperties().setProperty(prop, status ? "true" : "false");
    targetTree.repaintTree();
  }

  /**
   * Sets the view type on both trees
   */
  private void changeTreeView(int view) {
    // Keeps the three radio flags in step with the view, so a view menu built later shows the
    // right option.
    treeViewOpt1 = view == ID_VIEW;
    treeViewOpt2 = view == XMLTAG_VIEW;
    treeViewOpt3 = view == STANDARD_VIEW;
    sourceTree.setViewType(view);
    targetTree.setViewType(view);
  }

  /**
   * Move up
   */
  protected void moveUp() {
    // Move, promote and demote act only on the target tree's selection.
    targetTree.moveUp();
  }

  /**
   * Move down
   */
  protected void moveDown() {
    targetTree.moveDown();
  }

  /**
   * Promote
   */
  protected void promote() {
    targetTree.promote();
  }

  /**
   * Demote
   */
  protected void demote() {
    targetTree.demote();
  }

  /**
   * removeElement *
   */
  private void removeElement() {
    if (logger.isDebugEnabled()) {
      logger.debug("removeElement()");
    }

    // The target selection is handled first, so a source removal happens only when no target node
    // is selected.
    if (targetTree.getSelectionCount() > 0) {
      // the current target tree selection
      targetTree.remove();
      // Shows the node selected after removal; errors while doing so are ignored.
      try {
        showProperties(targetTree.getLastSelectedPathComponent(), targetTree);
      } catch (Exception e) {
        // do nothing
      }

      // test if there are still any roles in the model; if not reset
      // the rule file
      if (targetTree.getXml().getRootElement() == null) {
        // When the target tree becomes empty and this panel implements the adapter client
        // interface, the client's model drops its rule file. The target document and file name are
        // cleared in either case.
        if (this instanceof IBISEDIXMLAdapterClient) {
          IBISEDIXMLAdapterClient client = (IBISEDIXMLAdapterClient) this;
          client.getModel().removeRuleFile();
        }
        targetDocument = null;
        setTargetFileName("");
      }
    } else if (sourceTree.getSelectionCount() > 0) {
      // Emptying the source tree clears its document and resets the title to the plain text.
      sourceTree.remove();
      if (sourceTree.getXml().getRootElement() == null) {
        sourceDocument = null;
        setSourceTreeTitle("");
      }
    }
  }

  /**
   * Cut
   */
  public void cut() {
    // copy and removeElement both prefer the target selection, so the nodes removed come from the
    // same tree that was copied.
    copy();
    removeElement();
  }

  /**
   * Copy
   */
  public void copy() {
    // The clipboard is cleared first, so copying with no selection in either tree leaves it empty.
    clipBoard.clear();
    // if there is a selection on target tree just the tags and copy them to clip board
    if (targetTree != null && targetTree.getSelectionPath() != null) {
      copyCurrentSelectionToClipBoard(targetTree);
    } else if (sourceTree != null && sourceTree.getSelectionPath() != null) {
      copyCurrentSelectionToClipBoard(sourceTree);
    }
  }

  /**
   * @param tree
   */
  private void copyCurrentSelectionToClipBoard(RuleTree tree) {
    logger.debug("copyCurrentSelectionToClipBoard(tree={})", tree);

    // Every selected path is copied, each as a copy of its XML element, so later edits to the tree
    // do not change the clipboard.
    TreePath[] paths = tree.getSelectionPaths();
    if (paths != null) {
      for (TreePath path : paths) {
        Object treeNode = path.getLastPathComponent();
        // add a copy of the xml node to the clip board
        XmlProcessingTreeNode node = (XmlProcessingTreeNode) treeNode;
        Element copiedNode = ((Element) node.getXmlNode()).createCopy();
        clipBoard.add(copiedNode);
      }
    }
  }

  /**
   * Paste
   */
  public void paste() {
    if (!clipBoard.isEmpty()) {
      // Pasting goes into the selected target node, also for nodes copied from the source tree;
      // without a selection nothing happens.
      XmlProcessingTreeNode targetNode = targetTree.getSelectedNode();
      if (targetNode == null) {
        return;
      }

      for (Element copiedClipBoardNode : clipBoard) {
        // if there are nodes to copy
        if (copiedClipBoardNode.getName().equals("Segment")) {
          // Each entry is inserted as a fresh copy by element type; SubElement and any other name
          // are only logged and skipped.
          targetTree.addSegment(targetNode, copiedClipBoardNode.createCopy());
        } else if (copiedClipBoardNode.getName().equals("SegmentGroup")) {
          targetTree.addSegmentGroup(targetNode, copiedClipBoardNode.createCopy());
        } else if (copiedClipBoardNode.getName().equals("Element")) {
          targetTree.addElement(targetNode, copiedClipBoardNode.createCopy());
        } else if (copiedClipBoardNode.getName().equals("CompositeElement")) {
          targetTree.addCompositeElement(targetNode, copiedClipBoardNode.createCopy());
        } else {
          logger.debug("Cannot paste unknown element: {}", copiedClipBoardNode.getName());
        }
      }
    }
  }

  /**
   *
   * @param rootElement
   * @return
   */
  protected String createFileName(Element rootElement) {
    // A new generator is created for every call; loading, saving and validation messages all take
    // their default names from it.
    EDIRuleNameGenerator generator = new EDIRuleNameGenerator();
    return generator.createFileName(rootElement);
  }

  /**
   * According to implemented xml actions validate the tree against the validator schema
   *
   * 
   * @param tree
   * @return
   */
  public boolean validateRuleTree(RuleTree tree) {
    // do not work if there is no rule set
    String schemaPath = getRepositorySchemaPath(tree);
    // A null schema path fails silently with only a debug log.
    if (schemaPath == null) {
      logger.debug("validateRuleTree(): schema file could not been found!");
      return false;
    }

    // A tree without a rule root shows a "publish not possible" error and fails.
    if (isNoRuleSet(tree)) {
      logger.debug("validateRuleTree(): rule not set correct!");
      String message = getBundleString("RuleEditorPanel.Tree.Warning.NoRule");
      IBISMessage.getInstance().showError(this, getBundleString("RuleEditorPanel.Rule.Publish.NotPossible"), message);
      return false;
    }

    // The document and qualifiers are taken from the target tree, then checked with an empty
    // module name.
    Document doc = targetTree.getTreeModel().getDocument().getDocument();
    Document qualifierList = targetTree.getEDIQualifier();

    return validateQualifierAndRuleDocument(doc, qualifierList, schemaPath, "");
  }

  /**
   * Validates the qualifiers of an EDI rule and then the rule document against the schema.
   * 
   * @param ruleDocument the rule document
   * @param ruleQualifierDocument
   * @param schemaPath
   * @param moduleName optional; leave empty if not needed.
   * @return
   */
  public boolean validateQualifierAndRuleDocument(Document ruleDocument, Document ruleQualifierDocument,
      String schemaPath, String moduleName) {
    // A null rule document shows an error and fails before any qualifier or schema check.
    if (checkForEmptyRuleDocument(ruleDocument, moduleName)) {
      return false;
    }
    // don't validate qualifiers if we have a non edi rule
    if (isEDIRuleDocument(ruleDocument)) {
      // The qualifier check runs only for rules with a layout other than flatfile; an empty layout
      // skips it as well.
      QualifierIntegrityValidator qualifierIntegrityValidator = null;
      try {
        qualifierIntegrityValidator = new QualifierIntegrityValidator(ruleDocument, ruleQualifierDocument);
        qualifierIntegrityValidator.validate();
      } catch (VelnonexException e) {
        logger.error("Error by qualifier validation");
        // On a qualifier error the offending element is searched for on the target tree using the
        // validator's XPath.
        if (qualifierIntegrityValidator!=null) {
          selectErrorOnTree(qualifierIntegrityValidator.getErrorElementXPath());
        }
        
        String message = IBISUtilsHandler.getErrorLangString("TestWorkflowForModuleFailed", moduleName);

        // In publish-folder mode the failure is recorded once per rule name and no dialog is
        // shown.
        if (publishRuleFileFolder) {
          if (currentRuleDocumentNotYetSet(currentRuleDocument)) {
            RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false, currentRuleDocument));
          }
          return false;
        }
        
        IBISMessage.getInstance().showError(this, message, e.getFormattedMessageForLog());
        return false;
      }
    }
    
    // Schema validation runs only after the qualifier check passed or was skipped.
    return validateRuleDocument(ruleDocument, schemaPath, moduleName);
  }

  /**
   * Just check at top if we coming with a null document (no rule loaded, no rule build)
   * @param ruleDocument
   * @param moduleName
   * @return
   */
  private boolean checkForEmptyRuleDocument(Document ruleDocument, String moduleName) {
    // Returns true when the document is missing, after showing a message that names the module if
    // one was given.
    if (ruleDocument == null) {
      logger.debug("validateQualifierAndRuleDocument(): rule not set correct!");
      String message;
      // if null rule document and we have a module let's show this information out
      if (StringUtil.isSet(moduleName)) {
        message = getBundleString("RuleEditorPanel.Tree.Warning.NoRule.Module", moduleName);  
      } else {
        message = getBundleString("RuleEditorPanel.Tree.Warning.NoRule"); 
      }
      IBISMessage.getInstance().showError(this, getBundleString("RuleEditorPanel.Rule.Publish.NotPossible"), message);
      return true;
    }
    return false;
  }
  

  /**
   * Returns true if the rule has a layout other than 'flatfile'.
   * @param ruleDocument
   * @return
   */
  private boolean isEDIRuleDocument(Document ruleDocument) {
    String ruleLayout = getRuleLayout(ruleDocument);
    if (StringUtil.isSet(ruleLayout)) {
      // Any layout other than flatfile, ignoring case, counts as EDI; an empty layout does not.
      return !ruleLayout.equalsIgnoreCase("flatfile");
    }
    return false;
  }

  /**
   * Protected helper method. Returns the layout of the rule or "" (empty).
   * 
   * @param ruleDocument
   * @return
   */
  protected String getRuleLayout(Document ruleDocument) {
    // A null document or root gives the empty string, so callers need no null checks.
    if (ruleDocument != null) {
      Element rootElement = ruleDocument.getRootElement();
      if (rootElement != null) {
        return rootElement.attributeValue("layout", "");
      }
    }
    return "";
  }

  /**
   * @param xpath
   */
  private void selectErrorOnTree(String xpath) {
    // An XPath that does not parse is only logged at debug level, and nothing is selected.
    try {
      XPath xPath = DocumentHelper.createXPath(xpath);
      targetTreePanel.search(xPath);
    } catch (InvalidXPathException e) {
      String msg = String.format("Error parsing qualifier xpath %s", xpath);
      logger.debug(msg, e);
    }
  }
  
  /**
   * Returns true if the rule document is not valid against the schema.
   */
  private boolean noValidateRuleDocument(Document ruleDocument, String schemaPath) {
    // Shows the same messages as validateRuleDocument, with no module name.
    return !validateRuleDocument(ruleDocument, schemaPath, "");
  }

  /**
   * Validates the rule document against the schema and shows the errors.
   * 
   * @param ruleDocument
   * @param schemaPath
   * @param moduleName optional; leave empty if not needed.
   * 
   * @return
   */
  private boolean validateRuleDocument(Document ruleDocument, String schemaPath, String moduleName) {
    // Validation runs in the validator's worker thread behind a progress dialog that cannot be
    // cancelled and does not display errors itself. The result is read right after show returns,
    // so this relies on show waiting for the worker.
    RuleFileValidator validator = new RuleFileValidator(ruleDocument, schemaPath);
    ValidatorWorkerThread validatorThread = validator.getValidationThread();
    // show a worker dialog to tell the user to start working
    WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(),
        validatorThread);
    progressDialog.setWorkerName(getBundleString("RuleEditorPanel.Validation.Rule",
        createFileName(ruleDocument.getRootElement())));
    progressDialog.setWorkerInfo(null);
    progressDialog.setCancelable(false);
    progressDialog.setDisplayError(false);
    progressDialog.show(this);
    // analyze the method result
    if (!validatorThread.isValid()) {
      logger.debug("validateAgainstSchema(): validation failed!");
      // show errors
      String errorMsg = validatorThread.getErrorMessage();
      // fix the error message a bit if it is null
      if (errorMsg == null) {
        // A null message becomes empty so displayRuleError can handle it.
        errorMsg = "";
      }

      displayRuleError(errorMsg, moduleName);
      return false;
    }
    logger.debug("validateAgainstSchema(): validation OK");
    return true;
  }

  private boolean isNoRuleSet(RuleTree tree) {
    // A missing tree, missing XML or missing root all count as no rule.
    if (tree == null) {
      return true;
    }
    if (tree.getXml() == null) {
      return true;
    }
    return (tree.getXml().getRootElement() == null);
  }

  /**
   * Returns the complete schema file path while checking against the tree.
   *
   * @param tree
   * @return
   */
  public String getRepositorySchemaPath(RuleTree tree) {
    // get a schema file name
    String schemaFileName = getSchemaFileName(tree);
    // create repository file name
    return createRepositorySchemaPath(schemaFileName);
  }

  /**
   * Helper method. Returns the complete schema file path
   *
   * @param layout
   * @param standard
   * @return
   */
  public String getRepositorySchemaPath(String layout, String standard) {
    // get a schema file name
    String schemaFileName = getSchemaFileName(layout, standard);
    // create repository file name
    return createRepositorySchemaPath(schemaFileName);
  }

  /**
   * Joins the schema folder and file name into a repository location and resolves it to a file
   * path. For example, rule_hwed.xsd resolves under /Global/System/Schemas/EDI; an empty file name
   * gives just the folder with a trailing slash.
   */
  public String createRepositorySchemaPath(String schemaFileName) {
    String templateURL = "inubitrepository://" + Misc.replace(RULE_SCHEMA_REPOSITORY_DIR, " ", "%20") + "/"
        + schemaFileName;
    return RepositoryUtils.getRepositoryFilePath(templateURL);
  }

  /**
   * Returns the schema file name for the layout and standard of the given tree.
   *
   * @param tree the rule tree
   *
   * @return
   */
  private String getSchemaFileName(RuleTree tree) {
    // A null tree gives an empty name; otherwise the tree's layout and standard decide.
    logger.debug("getSchemaFileName()");
    if (tree == null) {
      logger.debug("getSchemaFileName(): given rule tree is NULL!");
      return "";
    }
    String layout = tree.getMessageLayout();
    String standard = tree.getMessageStandard();
    return getSchemaFileName(layout, standard);
  }

  public String getSchemaFileName(String layout, String standard) {
    // Layouts are compared with case; standards are compared without. For example, hwed with hl7
    // gives rule_hwed_hl7.xsd, and hwfpe with gdv gives rule_hwfpe_gdv.xsd. A null layout gives
    // the empty string without any message.
    logger.debug("getSchemaFileName(): layout={}, standard={}", layout, standard);

    String schemaFileName = "";
    if (layout == null) {
      return schemaFileName;
    }
    if (layout.equals("hwed")) {
      schemaFileName = SCHEMA_FILE_HWED;
      if ("HL7".equalsIgnoreCase(standard)) {
        schemaFileName = SCHEMA_FILE_HWED_HL7;
      }
    } else if (layout.equals("hwfpe")) {
      schemaFileName = SCHEMA_FILE_HWFPE;

      if ("GDV".equalsIgnoreCase(standard)) {
        schemaFileName = SCHEMA_FILE_HWFPE_GDV;
      }
    }
    // for DATENORM with MSWED layout
    else if (layout.equals("mswed")) {
      schemaFileName = SCHEMA_FILE_MSWED;
    } else if (layout.equals("flatfile")) {
      schemaFileName = SCHEMA_FILE_FLATFILE;
    } else {

      // For an unknown layout in publish-folder mode, the failure is recorded and an empty name
      // returned without a dialog. Otherwise an error is shown and the name is empty.
      String publishFolder = addFilesToPublish();

      if (publishFolder != null) {
        return publishFolder;
      }

      IBISMessage.getInstance().showErrorByKey(this, "REErrorTargetLayoutNotSet");
      logger.info("getSchemaFileName(): There is no schema for layout [{}]", layout);
      schemaFileName = "";
    }

    return schemaFileName;
  }

  /**
   * Adds the current rule file as failed to the publish result list
   * 
   * @return "" when publishing a rule file folder, otherwise null
   */
  private String addFilesToPublish() {
    // Records the current rule as failed at most once per name; the empty-string result tells
    // getSchemaFileName to return at once.
    if (publishRuleFileFolder) {
      if (currentRuleDocumentNotYetSet(currentRuleDocument)) {
        RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false, currentRuleDocument));
      }

      return "";
    }
    return null;
  }

  /**
   * Shows the first validation error and selects the corresponding node on the tree.
   * 
   * @param errorsXML
   * @param moduleName
   */
  private void displayRuleError(String errorsXML, String moduleName) {
    // Reports only the first error. When the error text cannot be parsed, it is shown raw in the
    // dialog.
    if (logger.isDebugEnabled()) {
      logger.debug("displayRuleError(): {}", errorsXML);
    }

    Document errors = null;
    try {
      // The error text is turned into bytes in the server encoding before being parsed as XML.
      errors = Validator.readInputStream(new ByteArrayInputStream(errorsXML.getBytes(ServerConfiguration
          .getServerEncoding())));
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Can not parse errors element: ", e);
      }
    }
    // now get the xpath for the error
    String message;
    // if we have a module let's show this information out
    if (StringUtil.isSet(moduleName)) {
      message = getBundleString("RuleEditorPanel.Validation.Invalid", moduleName);
    } else {
      message = getBundleString("RuleEditorPanel.Validation.Failed");
    }
    if (errors == null) {
      IBISMessage.getInstance().showError(this, message, errorsXML);
    } else {
      // find the first error and select the corresponding xml node on the
      // tree if possible
      String xpath = errors.valueOf("/Errors/Error[1]/@errorXpath");
      // Takes the errorXpath attribute and the text of the first Error element; both are empty
      // when there is no such element.
      String errorText = errors.valueOf("/Errors/Error[1]");

      logger.debug("line: {}", xpath);
      logger.debug("text: {}", errorText);

      // In publish-folder mode the failure is recorded and nothing is shown or selected.
      if (publishRuleFileFolder) {
        if (currentRuleDocumentNotYetSet(currentRuleDocument)) {
          RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false, currentRuleDocument));
        }
      } else {
        IBISMessage.getInstance().showError(this, message, errorText);
        // The tree search is queued with invokeLater, so it runs on the event thread after the
        // current event is finished.
        SwingUtilities.invokeLater(() -> selectErrorOnTree(xpath));
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Also toggles the stored import item, which the superclass does not reach.
    super.setEnabled(enabled);
    if (importFromServer != null) {
      importFromServer.setEnabled(enabled);
    }
  }

  @Override
  public String getComponentName() {
    return "RuleEditor";
  }

  /**
   * Switches all instances back to showing validation failures in dialogs; the collected results
   * are left in the list.
   */
  public static void disablePublishRuleFolder() {
    publishRuleFileFolder = false;
  }

  /**
   * A call with only a key binds to this overload, because Java prefers fixed arity over varargs.
   */
  private String getBundleString(String key) {
    return bundle.getString(key);
  }
  
  /**
   * Fills the message placeholders from the given parameters, as in the validation success text
   * that includes the target file name.
   */
  private String getBundleString(String key, String... parameters) {
    return bundle.getMessage(key, parameters);
  }
}
