/*
 * Edits an XSLT mapping module inside the module editor: it wraps an XsltMapperPanel with script,
 * source-with-variables, target and result views, fills it from the module's properties file in
 * the user tmp workspace, and copies the panel state back into those properties on save.
 * initialize must run first, because load, save, toolbar setup and undo all dereference the mapper
 * panel it creates. load stores the properties, takes MD5 snapshots of them and of the script, and
 * restores tree expansion and node-age markers from a separate "_locale" file. save writes that
 * local file, then fills the properties through preparePropertiesBeforeSaving and writes them, and
 * isModified compares the current state against the load-time snapshots. Toolbar actions are
 * created lazily, each bound to the mapper panel, and collected with their buttons in a map that
 * undo/redo refresh and key bindings iterate.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.IBISBaseModulePanel;
import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.configuration.xslt.actions.XSLTDoDTDCheckAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTDoSchemaCheckAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTMarkMappedSourceNodesAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTSaveResultFileAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTSetSourceFileAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTSetTargetFileAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTStartProcessAction;
import com.velnonex.ibis.configuration.xslt.actions.XsltRedoAction;
import com.velnonex.ibis.configuration.xslt.actions.XsltUndoAction;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.ISPropertiesHelper;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

public class XSLTDataMapperPanel extends IBISBaseModulePanel implements I_IBISModuleEditorPlugin {

   private static final long serialVersionUID = 1L;

   private static final IBISTracer Tracer = IBISTracer.getTracer(XSLTDataMapperPanel.class);

   /**
    * Keys in the module properties file. Source, source variables (inline or as a URL), target and
    * saveAtServer are written by preparePropertiesBeforeSaving and read back in
    * loadModuleProperties. The stylesheet itself is stored under PROPERTY_STYLESHEET.
    */
   public static final String PROPERTY_NAME_SCRIPT = "xslt.script";
   public static final String PROPERTY_NAME_SOURCE = "xslt.source";
   public static final String PROPERTY_NAME_SOURCE_VARIABLES = "xslt.sourceVariables";
   public static final String PROPERTY_NAME_SOURCE_VARIABLES_URL = "xslt.sourceVariablesURL";
   public static final String PROPERTY_NAME_TARGET = "xslt.target";
   public static final String PROPERTY_NAME_DISTINCT = "xslt.distinct";
   public static final String PROPERTY_NAME_SAVE_AT_SERVER = "xslt.saveAtServer";

   public static final String PROPERTY_NAME_TRANSFORMER_PROPERTIES = "xslt.transformer.";

   /**
    * Read in loadModuleProperties with a default of "false". When true, the source XML is neither
    * loaded nor saved, the data stream panel is hidden and the variable table is made editable.
    */
   public static final String PROPERTY_NAME_IGNORE_INPUT = "xslt.ignoreInput";

   public static final String PROPERTY_NAME_CACHE_TRANSFORMER = "xslt.cacheTransformer";

   /**
    * The stylesheet's parameter names are stored under PROPERTY_NAME_PARAMS as a list, rebuilt by
    * setXsltParamsProperty on every save.
    */
   public static final String PROPERTY_NAME_BASE64_ZIPPED = "xslt.base64Zipped";

   /**
    * The XSLT parameters.
    */
   public static final String PROPERTY_NAME_PARAMS = "xslt.params";

   /**
    * Set to "true" by setXsltParamsProperty when the stylesheet imports or includes other
    * stylesheets, and removed otherwise.
    */
   public static final String PROPERTY_NAME_SET_ALL_VARIABLES_AS_TRANSFORMER_PARAMS = "xslt.setAllVariablesAsTransformerParams";

   /**
    * Keys in the per-user "_locale" file rather than in the module properties. They hold
    * expanded-node XPaths and node-age lists, written by saveLocalProperties and read by
    * loadLocalProperties.
    */
   public static final String LOCAL_PROPERTY_EXPANDED_SCRIPT = "xslt.expandedScriptNodes";
   public static final String LOCAL_PROPERTY_EXPANDED_SOURCE = "xslt.expandedSourceNodes";
   public static final String LOCAL_PROPERTY_EDITED_SCRIPT = "xslt.editedScriptNodes";
   public static final String LOCAL_PROPERTY_NEW_SCRIPT = "xslt.newScriptNodes";

   /**
    * File names are built as the user tmp directory plus the module name plus suffixes, so module
    * "Orders" uses "Orders.xml" for content and "Orders_locale.xml" for UI state.
    */
   public static final String XML_SUFFIX = ".xml";
   public static final String LOCALE_SUFFIX = "_locale";
   /**
    * When this key is present on load its text goes into the script panel; when it is absent,
    * neuforce starts a new script.
    */
   public static final String PROPERTY_STYLESHEET = "xslt.stylesheet";
   /**
    * Compared with the script panel's data mime type. When they are equal, the script is handled
    * as raw text, and change detection uses oldText instead of a document MD5.
    */
   public static final String PROPERTY_TEXT = "text/plain";

   private static final String IMAGE_NAME = "60x40/colored/xml_to_xml.png";

   /**
    * Only issue a warning for really long sources/targets.
    */
   private static final int SOURCE_TARGET_MAX_SIZE = 500000;

   /**
    * maximum number of paths to save for each open sub tree
    */
   public static final int MAX_OPEN_PATHS_TO_SAVE = 500;
   /**
    * Cached from the properties in loadModuleProperties and passed to the source save routine,
    * which leaves the source key untouched while it is true.
    */
   private boolean isIgnoreInput;

   /**
    * Created lazily by getUndoManager; shared by the undo and redo actions.
    */
   private UndoManager undoManager;

   /**
    * Set only by load(ModuleTreeNode). saveLocalProperties takes the module name from it, so that
    * load must have run before save.
    */
   private ModuleTreeNode activeModuleTreeNode;

   /**
    * The module properties bound in loadModuleProperties and also handed to the mapper panel.
    * preparePropertiesBeforeSaving writes into it, and save writes it to its file.
    */
   private ISProperties properties;

   /**
    * Last focused editable container, resolved by the focus listeners. It stays null until a
    * registered child gains focus, and while it is null Cut, Copy and Paste do nothing.
    */
   private Container focusComponent;

   private XsltMapperPanel mapperPanel;

   /**
    * Both snapshots are taken in loadModuleProperties and compared in isModified; the script
    * snapshot is only used when the script is not plain text.
    */
   private final ModuleMD5 modulePropertiesMD5 = new ModuleMD5();
   private final ModuleMD5 xsltScriptMD5 = new ModuleMD5();
   /**
    * Script text captured at load time when the script's mime type is text/plain.
    */
   private String oldText;

   private IBISJToolBar toolbar;

   private XSLTStartProcessAction startXsltProcessAction;
   private XSLTMarkMappedSourceNodesAction markMappedSourceNodesAction;
   private XSLTSetSourceFileAction setSourceFileAction;
   private XSLTSetTargetFileAction setTargetFileAction;
   private XSLTDoDTDCheckAction doDTDCheckAction;
   private XSLTDoSchemaCheckAction doSchemaCheckAction;
   private XSLTSaveResultFileAction saveResultFileAction;

   private XsltRedoAction redoAction;
   private XsltUndoAction undoAction;

   private String moduleName;

   /**
    * Filled by buttonWithActionAddToToolbar. Action getters return cached instances, so repeated
    * toolbar setups replace the button for an existing key. Because this is a HashMap, refresh and
    * key-binding order is unspecified.
    */
   private final Map<AbstractToolsetAction, IBISJButton> actionsAndButtons = new HashMap<AbstractToolsetAction, IBISJButton>();

   @Override
   public String getPluginName() {
      return "XSLT Converter";
   }

   @Override
   public String getImageName() {
      return IMAGE_NAME;
   }

   @Override
   public boolean isModuleEditorPlugin() {
      return true;
   }

   @Override
   public void initialize() {
      // The mapper panel shares this panel's undo support, and every later method depends on it
      // existing.
      mapperPanel = new XsltMapperPanel(getUndoSupport());
      // Each listener resolves the focused child to the container that edit commands should act
      // on.
      addFocusListener(mapperPanel.getSourcePanel().getXmlPanel());
      addFocusListener(mapperPanel.getSourcePanel().getVariableInstanceTable());
      addFocusListener(mapperPanel.getTargetPanel());
      addFocusListener(mapperPanel.getScriptPanel());
      addFocusListener(mapperPanel.getResultPanel().getXmlPanel());
      invalidate();

      // Internal toolbar shown above the mapper. It is separate from the toolBar parameter of the
      // initialize*ToolBar methods, which receives the standard items through the base class.
      toolbar = IBISComponentFactory.createToolBar().withName("Toolbar");
      toolbar.setMargin(new Insets(5,5,5,5));
      toolbar.setFloatable(false);
      toolbar.setBorderPainted(false);

      setLayout(new BorderLayout());
      add(toolbar, BorderLayout.NORTH);
      add(mapperPanel, BorderLayout.CENTER);
   }

   @Override
   public void restoreWorkSpace() {
      // Restoring a workspace drops all undo history, so undo cannot step back into the state it
      // replaced.
      getUndoManager().discardAllEdits();
   }

   @Override
   public UndoManager getUndoManager() {
      if (undoManager == null) {
         this.undoManager = new UndoManager();
         // The UndoManager then keeps at most 20 edits, discarding the oldest first.
         undoManager.setLimit(20);
      }
      return undoManager;
   }

   @Override
   public void refreshUndoRedo() {
      // Recomputes each registered action's enabled flag and mirrors it on its button. Actions
      // whose canUseAction is false keep their current flag.
      actionsAndButtons.forEach((action, value) -> {
         updateAction(action);
         value.setEnabled(action.isEnabled());
      });
   }

   private void updateAction(AbstractToolsetAction action) {
      if (action != null && action.canUseAction()) {
         action.setEnabled(action.canPerform());
      }
   }

   private void addFocusListener(Component panel) {
      // Only focusGained does work; losing focus leaves focusComponent pointing at the last
      // target.
      panel.addFocusListener(new FocusListener() {

         @Override
         public void focusLost(FocusEvent e) {
         }

         @Override
         public void focusGained(FocusEvent event) {
            // When focus arrives from the server or local module tree while a module node is
            // selected there, the editor is flagged as having a module selected. This routes Copy
            // to the base class. The flag is only set to true here.
            if (event.getOppositeComponent() != null) {
               if (event.getOppositeComponent() instanceof ServerModuleTree
                     && BasePanel.getModuleEditorPanel().getServerModuleTree().getSelectedNode() != null
                     && BasePanel.getModuleEditorPanel().getServerModuleTree().getSelectedNode().isModule()) {
                  BasePanel.getModuleEditorPanel().setIsModuleSelected(true);

               } else if (event.getOppositeComponent() instanceof LocalModuleTree
                     && BasePanel.getModuleEditorPanel().getLocalModuleTree().getSelectedNode() != null
                     && BasePanel.getModuleEditorPanel().getLocalModuleTree().getSelectedNode().isModule()) {
                  BasePanel.getModuleEditorPanel().setIsModuleSelected(true);
               }
            }
            // An XmlPanelChild resolves to its nearest XmlPanel ancestor, or else its XsltPanel
            // ancestor. A VariableInstanceTable resolves to itself. Anything else resolves to its
            // VariableInstanceTable ancestor, which may be null and then clears the target.
            Component c = event.getComponent();
            if (c instanceof XmlPanelChild) {
               focusComponent = SwingUtilities.getAncestorOfClass(XmlPanel.class, c);
               if (focusComponent == null) {
                  focusComponent = SwingUtilities.getAncestorOfClass(XsltPanel.class, c);
               }
            } else if (c instanceof VariableInstanceTable) {
               focusComponent = (Container) c;
            } else {
               focusComponent = SwingUtilities.getAncestorOfClass(VariableInstanceTable.class, c);
            }
         }
      });
   }

   @Override
   public void initializeToolBar(IBISJToolBar toolBar) {
      // The base class adds standard items to the outer toolbar. The internal toolbar is then
      // rebuilt from scratch, and removeAll keeps repeated calls from stacking duplicate buttons.
      addStandardToolBarItems(this, toolBar, true);

      toolbar.removeAll();
      addStandardLocalToolBarItems(toolbar);
      addXsltSpecificToolBarItems(toolbar);
      addEditorSpecificToolBarItem(toolbar);

      // Each registered action gets a key binding on this panel, active while focus is anywhere
      // inside it.
      actionsAndButtons.forEach((key, value) -> {
         new KeyStrokeBinder().registerKeyBinding(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, key);
      });
   }

   @Override
   public void initializeServerSideToolBar(IBISJToolBar toolBar) {
      // The server-side view gets only the XSLT items on the internal toolbar, without local
      // standard items or undo/redo. The map is not cleared, so entries from earlier setups remain
      // and are bound again.
      addStandardServerSideToolBarItems(this, toolBar);

      toolbar.removeAll();
      addXsltSpecificToolBarItems(toolbar);

      actionsAndButtons.forEach((key, value) -> {
         new KeyStrokeBinder().registerKeyBinding(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, key);
      });
   }

   @Override
   public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isInEditMode) {
      // In the wizard, items go onto the supplied toolbar instead of the internal one.
      addXsltSpecificToolBarItems(toolBar);
      addEditorSpecificToolBarItem(toolBar);

      actionsAndButtons.forEach((key, value) -> {
         new KeyStrokeBinder().registerKeyBinding(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, key);
      });
   }

   private void addXsltSpecificToolBarItems(IBISJToolBar toolBar) {
      // addOrNotActionButton returns an Optional, and only a created button is recorded. Actions
      // without a button get neither refresh nor key binding.
      toolBar.addSeparator();
      toolBar.addOrNotActionButton(getStartXsltProcessAction(),"startXsltProcessButton")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getStartXsltProcessAction());
            });
      toolBar.addSeparator();
      toolBar.addOrNotActionButton(getMarkMappedSourceNodesAction(),"MarkMappedSourceNodes")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getMarkMappedSourceNodesAction());
            });
      toolBar.addSeparator();
      toolBar.addOrNotActionButton(getSetSourceFileAction(),"SetSourceFile")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getSetSourceFileAction());
            });
      toolBar.addOrNotActionButton(getSetTargetFileAction(),"SetTargetFile")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getSetTargetFileAction());
            });
       toolBar.addOrNotActionButton(getSaveResultFileAction(),"SaveResultFile")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getSaveResultFileAction());
            });
      toolBar.addSeparator();
      toolBar.addOrNotActionButton(getDoSchemaCheckAction(),"SchemaCheck")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getDoSchemaCheckAction());
            });
      toolBar.addOrNotActionButton(getDoDTDCheckAction(),"DTDCheck")
            .ifPresent(button -> {
                  buttonWithActionAddToToolbar( button, getDoDTDCheckAction());
            });

   }

   private void addEditorSpecificToolBarItem(IBISJToolBar toolBar) {
      toolBar.addSeparator();
      toolBar.addOrNotActionButton(getUndoAction(), "XsltUndo").ifPresent(button -> buttonWithActionAddToToolbar(button, getUndoAction()));
      toolBar.addOrNotActionButton(getRedoAction(), "XsltRedo").ifPresent(button -> buttonWithActionAddToToolbar(button, getRedoAction()));
   }

   @Override
   protected void buttonWithActionAddToToolbar(RolloverButton button, AbstractToolsetAction action) {
      actionsAndButtons.put(action, button);
   }

   @Override
   public boolean isShowModuleEditorInWizard() {
      return true;
   }

   @Override
   public void setEditable(boolean editable) {
      // Skipped before initialize. The script panel follows the flag directly. Source and target
      // also stay editable when data is not saved at server: editable=false with
      // saveAtServer=false gives true for them.
      if (mapperPanel != null) {
         //script
         mapperPanel.getScriptPanel().setEditable(editable);
         mapperPanel.getScriptPanel().setOpenItemEnable(editable);
         mapperPanel.getScriptPanel().setNeuItemEnable(editable);
         mapperPanel.getScriptPanel().setClipboardCreateParamsItemEnable(editable);
         //source
         mapperPanel.getSourcePanel().getXmlPanel().setEditable(editable || !mapperPanel.isSaveAtServer());
         mapperPanel.getSourcePanel().getXmlPanel().setOpenItemEnable(editable || !mapperPanel.isSaveAtServer());
         mapperPanel.getSourcePanel().getXmlPanel().setEditableItemEnable(editable || !mapperPanel.isSaveAtServer());
         mapperPanel.getSourcePanel().getVariableInstanceTable().setEditable(editable || !mapperPanel.isSaveAtServer());
         //target
         mapperPanel.getTargetPanel().setEditable(editable || !mapperPanel.isSaveAtServer());
         mapperPanel.getTargetPanel().setOpenItemEnable(editable || !mapperPanel.isSaveAtServer());
         mapperPanel.getTargetPanel().setEditableItemEnable(editable || !mapperPanel.isSaveAtServer());
      }
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         // A null source text becomes "" and so falls through to the base class handler.
         String sourceText = Optional.ofNullable(getSourceText(event)).orElse("");
         // Cut, and Paste below, act only on a focused XmlPanel or variable table; other targets
         // are ignored.
         if (sourceText.equals("Cut")) {
            if (focusComponent instanceof XmlPanel) {
               ((XmlPanel) focusComponent).cut();
            } else if (focusComponent instanceof VariableInstanceTable) {
               ((VariableInstanceTable) focusComponent).cut();
            }
         } else if (sourceText.equals("Copy")) {
            // When a module was selected in a module tree, Copy is handed to the base class
            // instead of the focused editor.
            if (!BasePanel.getModuleEditorPanel().isModuleSelected()) {
               if (focusComponent instanceof XmlPanel) {
                  ((XmlPanel) focusComponent).copy();
               } else if (focusComponent instanceof VariableInstanceTable) {
                  ((VariableInstanceTable) focusComponent).copy();
               }
            } else {
               super.actionPerformed(event);
            }
         } else if (sourceText.equals("Paste")) {
            if (focusComponent instanceof XmlPanel) {
               ((XmlPanel) focusComponent).paste();
            } else if (focusComponent instanceof VariableInstanceTable) {
               ((VariableInstanceTable) focusComponent).paste();
            }
         } else if (sourceText.equals("SelectAll")) {
            // SelectAll always targets the script mapper component, whatever has focus.
            mapperPanel.getScriptPanel().getMapperComponent().selectAll();
         } else {
            super.actionPerformed(event);
         }
      } catch (Throwable t) {
         Toolkit.getDefaultToolkit().beep();
         Tracer.log(t);
      }
   }

   @Override
   public boolean download(ModuleTreeNode moduleTreeNode) {
      Tracer.debug("download(moduleTreeNode=" + moduleTreeNode + ")");

      boolean result = false;
      // downloadModuleProperties is called with a blocking client, and a non-null result counts as
      // success.
      I_IBISClientInterface client = IBISClient.getBlockingInstance();

      if (downloadModuleProperties(client, moduleTreeNode) != null) {
         result = true;
      }

      return result;
   }

   @Override
   public boolean upload(ModuleTreeNode moduleTreeNode, String userGroup) {
      Tracer.debug("upload(moduleTreeNode=" + moduleTreeNode + ", userGroup=" + userGroup + ")");

      // Reads the module properties from the tmp file that save wrote, not from the in-memory
      // field.
      ISProperties properties = ISPropertiesHelper.readProperties(WorkSpace.getDirectoryUserTmp() + moduleTreeNode.getModuleData().getModuleName() + XML_SUFFIX);
      boolean result = false;
      try {
         // saveAtServer defaults to true when the key is absent. The size check only runs in that
         // case, and declining the question returns false without uploading.
         boolean saveAtServer = "true".equals(properties.getProperty(PROPERTY_NAME_SAVE_AT_SERVER, "true"));
         if (saveAtServer) {
            String source = properties.getProperty(PROPERTY_NAME_SOURCE);
            if (source == null) {
               source = "";
            }
            String sourceVariables = properties.getProperty(PROPERTY_NAME_SOURCE_VARIABLES);
            if (sourceVariables == null) {
               sourceVariables = "";
            }
            String target = properties.getProperty(PROPERTY_NAME_TARGET);
            if (target == null) {
               target = "";
            }
            if (source.length() + sourceVariables.length() + target.length() > SOURCE_TARGET_MAX_SIZE) {
               if (IBISMessage.getInstance().showQuestion(this.getLangString("XsltSourceTargetTooBig")) != JOptionPane.YES_OPTION) {
                  return false;
               }
            }
         }

         result = uploadModuleProperties(moduleTreeNode, userGroup);
      } catch (Throwable ex) {
         Tracer.debug("XSLTDataMapperPanel.upload()", ex);
         IBISMessage.getInstance().showErrorByKey("ErrorDuringXSLTUpload", ex);
      }

      return result;
   }

   @Override
   public void afterUpload(ModuleTreeNode moduleTreeNode) {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("afterUpload(moduleTreeNode=" + moduleTreeNode + ")");
      }
   }

   @Override
   public boolean copy(ModuleTreeNode moduleTreeNode, String targetModuleName) {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("copy(moduleTreeNode=" + moduleTreeNode + ", targetModuleName=" + targetModuleName + ")");
      }

      return copyModuleProperties(moduleTreeNode, targetModuleName);
   }

   @Override
   public void deleteLocalWorkingFiles(ModuleTreeNode moduleTreeNode) {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("deleteLocalWorkingFiles(moduleTreeNode=" + moduleTreeNode + ")");
      }

      // Besides the module properties, the "_locale" UI-state file written by saveLocalProperties
      // is deleted.
      deleteLocalModuleProperties(moduleTreeNode);
      IBISFileHandler.deleteFile(WorkSpace.getDirectoryUserTmp() + moduleTreeNode.getModuleData().getModuleName() + LOCALE_SUFFIX + XML_SUFFIX);
   }

   @Override
   public ModuleErrors save() {
      Tracer.debug("save()");

      // UI state is written first and independently of the content. Failures in preparing or
      // writing the properties are collected into the returned errors rather than stopping the
      // remaining steps.
      saveLocalProperties();

      ModuleErrors moduleErrors = validatePanel();
      try {
         preparePropertiesBeforeSaving();
      } catch (Exception ex) {
         Tracer.error(ex);
         moduleErrors.addException(ex);
      }
      try {
         ISPropertiesHelper.writeProperties(properties);
      } catch (Throwable t) {
         Tracer.error(t);
         moduleErrors.addError(t.getLocalizedMessage());
      }

      return moduleErrors;
   }

   @Override
   public ModuleErrors validatePanel() {
         // Always returns an empty error collection, so save reports only preparation and write
         // failures.
         return new ModuleErrors();
   }

   private void saveLocalProperties() {
      // Read or created so earlier entries survive. The file name comes from activeModuleTreeNode.
      ISProperties localProperties = ISPropertiesHelper.readOrCreateProperties(WorkSpace.getDirectoryUserTmp() + activeModuleTreeNode.getModuleData().getModuleName() + LOCALE_SUFFIX + XML_SUFFIX);

      String expandedScriptNodes = ISPropertiesHelper.getAsXml(mapperPanel.getScriptPanel().getMapperComponent().getXmlTree().getExpandedNodesXPaths(MAX_OPEN_PATHS_TO_SAVE));
      localProperties.setProperty(LOCAL_PROPERTY_EXPANDED_SCRIPT, expandedScriptNodes);
      String expandedSourceNodes = ISPropertiesHelper.getAsXml(mapperPanel.getSourcePanel().getXmlPanel().getTreeComponent().getExpandedNodesXPaths(MAX_OPEN_PATHS_TO_SAVE));
      localProperties.setProperty(LOCAL_PROPERTY_EXPANDED_SOURCE, expandedSourceNodes);

      // Node-age markers are saved only while this option is on. Otherwise the entries already in
      // the file are written back unchanged.
      if (WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes)) {
         String editedAgeNodesMapper = ISPropertiesHelper.getAsXml(mapperPanel.getScriptPanel().getMapperComponent()
               .getXmlTree()
               .getTreeModel()
               .getNodeAgeEdited());
         localProperties.setProperty(LOCAL_PROPERTY_EDITED_SCRIPT, editedAgeNodesMapper);

         String newAgeNodesMapper = ISPropertiesHelper.getAsXml(mapperPanel.getScriptPanel().getMapperComponent()
               .getXmlTree()
               .getTreeModel()
               .getNodeAgeNew());
         localProperties.setProperty(LOCAL_PROPERTY_NEW_SCRIPT, newAgeNodesMapper);
      }

      ISPropertiesHelper.writeProperties(localProperties);
   }

   @Override
   public void preparePropertiesBeforeSaving() {
      // Any active cell edit is stopped so that an in-progress change is committed to the script
      // before it is read.
      TableCellEditor editor = mapperPanel.getScriptPanel().getMapperComponent().getCellEditor();
      boolean isLocalMode = isLocalModuleTreeTabbedPaneSelected();
      if(editor != null) {
         editor.stopCellEditing();
      }

      // properties is null until a load has run; nothing is prepared then.
      if(properties != null) {
         Document stylesheetDoc = null;
         // Any Throwable from getDocument leaves stylesheetDoc null, so the raw panel text is
         // stored instead.
         try{
            stylesheetDoc = mapperPanel.getScriptPanel().getDocument();
         } catch (Throwable e) {
         }

         // this is to stop saving XML with empty namespace
         if(stylesheetDoc != null) {
            String xmlDoc = stylesheetDoc.asXML();
            // Matches a prefixed namespace declaration with an empty value whose prefix has only
            // lowercase letters, such as xmlns:abc="". On a match a warning is shown and the
            // stored stylesheet keeps its previous value, while the rest of saving continues.
            String regex = "xmlns:[a-z]*=\"\"";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(xmlDoc);

            boolean isMatched = matcher.find();
            if(isMatched) {
                IBISMessage.getInstance().showWarning("Namespace cannot be empty.", "Warning");
            } else {
               // The parsed form is stored with type "XmlDocument"; the raw-text fallback below
               // stores no type.
               properties.setProperty(PROPERTY_STYLESHEET, stylesheetDoc.asXML(), "XmlDocument");
            }
         } else {
            properties.setProperty(PROPERTY_STYLESHEET, mapperPanel.getScriptPanel().getText());
         }
         // Parameter names are rebuilt even when the script could only be read as text.
         setXsltParamsProperty(stylesheetDoc, properties);

         saveMapperSourcePanelDataToProperties();

         // This runs after the source save routine. For data not saved at server outside local
         // mode, the source value that routine wrote is replaced by an empty string.
         if (mapperPanel.isSaveAtServer()) {
            properties.setProperty(PROPERTY_NAME_TARGET, mapperPanel.getTargetPanel().getText());
         } else {
            properties.setProperty(PROPERTY_NAME_TARGET, "");// it does not need to save on server for local tmp version
            if (!isLocalMode) {
               properties.setProperty(PROPERTY_NAME_SOURCE, "");// it does not need to save on server for local tmp version
            }
         }
         properties.setProperty(PROPERTY_NAME_SAVE_AT_SERVER, mapperPanel.isSaveAtServer() ? "true" : "false");
      }
   }

   private void saveMapperSourcePanelDataToProperties() {
      saveMapperSourcePanelDataToProperties(mapperPanel.getSourcePanel(), properties,
                                            mapperPanel.isSaveAtServer(), isIgnoreInput);
   }

   /**
    * Takes the panel and properties explicitly, with flags supplied by the caller. When
    * ignoreInput is true, the source key is left untouched. When data is not saved at server and
    * the view is not local or is publishing, the source file's location URI is stored, but only if
    * a non-empty source value already exists; otherwise "" is stored. In every other case the
    * panel's XML text is stored.
    */
   public void saveMapperSourcePanelDataToProperties(XmlPanelWithVariables mapperSourcePanel,
                                                     ISProperties properties,
                                                     boolean isSaveAtServer,
                                                     boolean isIgnoreInput){
      boolean isLocalMode = isLocalModuleTreeTabbedPaneSelected();
      if (!isIgnoreInput) {
         if (!isSaveAtServer && (!isLocalMode || BasePanel.getModuleEditorPanel().isPublish())) {
            URI sourceUri;
            if (properties.getProperty(PROPERTY_NAME_SOURCE, "").isEmpty()){
               sourceUri = null;
            } else {
               sourceUri = mapperSourcePanel.getXmlPanel().getLocationURI();
            }

            if(sourceUri != null) {
               properties.setProperty(PROPERTY_NAME_SOURCE, sourceUri.toString());
            } else {
               properties.setProperty(PROPERTY_NAME_SOURCE, "");
            }
         } else {
            properties.setProperty(PROPERTY_NAME_SOURCE, mapperSourcePanel.getXmlPanel().getText());
         }
      }

      IBISPropertyHandler variablesInTable = mapperSourcePanel.getVariables();

      // Variables are stored inline as a map when data is saved at server or in local mode, and
      // the URL key is removed. Otherwise the inline map is removed and the variables URL is kept,
      // if the panel has both variables and a URL.
      if(isSaveAtServer || isLocalMode) {
         properties.removeProperty(PROPERTY_NAME_SOURCE_VARIABLES_URL);
         if(variablesInTable != null){
            // Only the filtered values returned by VariableUtil go into the map.
            final IBISPropertyHandler variableValues = VariableUtil.getFilteredVariableValues(variablesInTable);

            final MapProperty variablesProperty = new MapProperty(PROPERTY_NAME_SOURCE_VARIABLES);
            variablesProperty.setProperties(variableValues.getPropertyArray());

            properties.setProperty(variablesProperty);
         } else {
            properties.removeProperty(PROPERTY_NAME_SOURCE_VARIABLES);
         }
      } else {
         properties.removeProperty(PROPERTY_NAME_SOURCE_VARIABLES);
         if(variablesInTable != null && mapperSourcePanel.getVariablesURL() != null){
            String variablesURL = mapperSourcePanel.getVariablesURL().toString();
            properties.setProperty(PROPERTY_NAME_SOURCE_VARIABLES_URL, variablesURL);
         } else {
            properties.removeProperty(PROPERTY_NAME_SOURCE_VARIABLES_URL);
         }
      }
   }

   private static void setXsltParamsProperty(Document stylesheetDoc, ISProperties properties) {
      // Built fresh on every save, so names removed from the stylesheet disappear from the list.
      ListProperty paramsProperty = new ListProperty(PROPERTY_NAME_PARAMS);
      addXsltParamsToProperty(stylesheetDoc, paramsProperty);
      properties.setProperty(paramsProperty);

      if (XsltUtil.containsImportsOrIncludes(stylesheetDoc)) {
         properties.setProperty(PROPERTY_NAME_SET_ALL_VARIABLES_AS_TRANSFORMER_PARAMS, "true");
      } else {
         properties.removeProperty(PROPERTY_NAME_SET_ALL_VARIABLES_AS_TRANSFORMER_PARAMS);
      }
   }

   private static void addXsltParamsToProperty(Document stylesheetDoc, ListProperty paramsProperty) {
      if (stylesheetDoc == null || stylesheetDoc.getRootElement() == null) {
         return;
      }
      // Only direct children of the root named "param" are scanned. Those without a name attribute
      // are skipped, and each name serves as both key and value.
      List<Element> params = stylesheetDoc.getRootElement().elements("param");
      for (Element param : params) {
         String name = param.attributeValue("name");
         if (name != null) {
            paramsProperty.addProperty(new StringProperty(name, name));
         }
      }
   }

   @Override
   public void load(ModuleTreeNode moduleTreeNode) {
      Tracer.debug("load(moduleTreeNode=" + moduleTreeNode + ")");

      // The node and its module name determine both file names read below.
      activeModuleTreeNode = moduleTreeNode;

      moduleName = activeModuleTreeNode.getModuleData().getModuleName();

      ISProperties props = ISPropertiesHelper.readProperties(WorkSpace.getDirectoryUserTmp() + moduleName + XML_SUFFIX);
      // When a module has no tmp file yet, it gets empty properties bound to that file name, so a
      // later write creates it.
      if (props == null) {
         props = new ISFastProperties();
         props.setFileName(WorkSpace.getDirectoryUserTmp() + moduleName + XML_SUFFIX);
      }

      loadModuleProperties(props);

      String localPropertiesFileName = WorkSpace.getDirectoryUserTmp() + moduleName + LOCALE_SUFFIX + XML_SUFFIX;
      // UI state is restored after the content, so expansions and markers apply to the trees just
      // loaded.
      loadLocalProperties(localPropertiesFileName);

      mapperPanel.getScriptPanel().setTitle(BasePanel.getLangString("XSLTScript") + ": " + moduleName);
   }

   @Override
   public void load(ModulePropertyHandler moduleProperties, String moduleName) {
      this.moduleName = moduleName;
      loadModuleProperties(moduleProperties);
   }

   /**
    * Shared by both load paths. It resets node-age markers before any content is loaded.
    */
   private void loadModuleProperties(ISProperties properties) {
      this.properties = properties;

      //reset Mapper
      mapperPanel.getDependency().setClearAgeNodes();
      mapperPanel.getDependency().setMarkNodes(WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes));

      mapperPanel.setProperties(this.properties);

      // The snapshot is taken before later saves write panel state back, so isModified compares
      // against what was loaded.
      modulePropertiesMD5.keepFrom(this.properties);

      mapperPanel.setSaveAtServer("true".equals(this.properties.getProperty(PROPERTY_NAME_SAVE_AT_SERVER, "true")));
      isIgnoreInput = "true".equals(this.properties.getProperty(PROPERTY_NAME_IGNORE_INPUT, "false"));

      //Load XSLT-Stylesheet
      mapperPanel.getScriptPanel().getMapperComponent().getXmlTree().setAutomaticRememberExpands(false);
      String script = this.properties.getProperty(PROPERTY_STYLESHEET);
      if (script == null) {
         mapperPanel.getScriptPanel().neuforce();
      } else {
         mapperPanel.getScriptPanel().setText(script);
      }
      // Document-mode scripts are tracked by MD5 and text-mode scripts by their raw string;
      // isModified uses the same split.
      if (!mapperPanel.getScriptPanel().getDataMimeType().equals(PROPERTY_TEXT)) {
         xsltScriptMD5.keepFrom(mapperPanel.getScriptPanel().getDocument());
      } else {
         oldText = mapperPanel.getScriptPanel().getText();
      }

      setMapperSourcePanelDataFromProperties();

      // The target panel is reset before it is filled. A value holding only an XML prolog or
      // whitespace counts as empty. When data is saved at server the value is inline XML;
      // otherwise it is opened as a location.
      String target = this.properties.getProperty(PROPERTY_NAME_TARGET);
      mapperPanel.getTargetPanel().setFileName("");
      mapperPanel.getTargetPanel().clear();
      mapperPanel.getTargetPanel().setView("tree");
      mapperPanel.getTargetPanel().setTitle("");
      if (StringUtil.isSet(target) && !XmlUtil.stringContainsJustXMLPrologOrWhitespace(target)) {
         if (mapperPanel.isSaveAtServer()) {
            mapperPanel.getTargetPanel().setText(target);
            mapperPanel.getTargetPanel().setTitle(BasePanel.getLangString("XMLSaveOnServer"));
            mapperPanel.getTargetPanel().refreshButtons();
         } else {
            mapperPanel.getTargetPanel().open(target);
         }
      }

      // The stale result is cleared, the target tab is shown, and undo history is dropped so undo
      // cannot reach the previous module.
      mapperPanel.getDependency().clearResult();
      mapperPanel.getTargetResultPanel().setSelectedComponent(mapperPanel.getTargetPanel());
      getUndoManager().discardAllEdits();
      mapperPanel.getScriptPanel().getMapperComponent().getXmlTree().setAutomaticRememberExpands(true);

      showHideInfoPanelForParamsDefinedOnlyInImports();
   }

   private void showHideInfoPanelForParamsDefinedOnlyInImports() {
      boolean containsParamsOnlyDefinedInImports = containsParamsOnlyDefinedInImports(mapperPanel.getScriptPanel());
      mapperPanel.showInfoPanelForParamsDefinedOnlyInImports(containsParamsOnlyDefinedInImports);
   }

   /**
    * Collects parameter elements from every stylesheet reachable by import or include, resolved
    * relative to the script's location. Only the names are used, so a name repeated across files
    * counts once.
    */
   private boolean containsParamsOnlyDefinedInImports(XsltPanel scriptXmlPanel) {
      if (XsltUtil.containsImportsOrIncludes(scriptXmlPanel.getDocument())) {
         List<Document> documentList = XsltUtil.getAllImportedAndIncludedStylesheets(scriptXmlPanel.getDocument(), scriptXmlPanel.getLocationURI());
         Map<String, Element> paramElementsMap = new HashMap<>();

         for (Document includeImportDocument : documentList) {
            paramElementsMap.putAll(XsltUtil.getParamElementsMap(includeImportDocument));
         }

         // Parameters are checked against the tree's XML rather than the panel document.
         Document xsltScript = scriptXmlPanel.getMapperComponent().getXmlTree().getXml();
         return isAtLeastOneParamNotDefinedInScript(paramElementsMap.keySet(), xsltScript);
      } else {
         return false;
      }
   }

   /**
    * Returns true at the first imported parameter name with no top-level xsl:param of that name in
    * the script. For example, imports declaring "a" and "b" against a script declaring only "a"
    * return true because of "b". An empty name set returns false.
    */
   private boolean isAtLeastOneParamNotDefinedInScript(Set<String> paramNames, Document xsltScript) {
      for (String paramName : paramNames) {
         XPath paramSelectingXPath = xsltScript.createXPath("/xsl:stylesheet/xsl:param[@name='" + paramName + "']");
         // Binding the xsl prefix to the XSLT namespace URI makes the path match whichever prefix
         // the script itself uses.
         paramSelectingXPath.setNamespaceURIs(Collections.singletonMap("xsl", "http://www.w3.org/1999/XSL/Transform"));
         if (paramSelectingXPath.selectNodes(xsltScript).isEmpty()) {
            return true;
         }
      }
      return false;
   }

   private void setMapperSourcePanelDataFromProperties() {
      boolean isLocalMode = isLocalModuleTreeTabbedPaneSelected();
      setMapperSourcePanelDataFromProperties(mapperPanel.getSourcePanel(), properties,
                                             mapperPanel.isSaveAtServer(), isIgnoreInput, isLocalMode);
   }

   protected boolean isLocalModuleTreeTabbedPaneSelected() {
      return BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected();
   }

   /**
    * The source text is read only when data is saved at server or in local mode; otherwise it
    * stays "". The file name and variables are reset first, so nothing from the previous module
    * remains.
    */
   public void setMapperSourcePanelDataFromProperties(XmlPanelWithVariables mapperSourcePanel, ISProperties properties, boolean isSaveAtServer, boolean isIgnoreInput, boolean isLocalMode){
      String source = "";
      if(isSaveAtServer || isLocalMode) {
         source = properties.getProperty(PROPERTY_NAME_SOURCE);
      }
      mapperSourcePanel.getXmlPanel().setFileName("");
      mapperSourcePanel.setVariables(new IBISPropertyHandler());
      if (!isIgnoreInput) {
         mapperSourcePanel.getXmlPanel().clear();
         mapperSourcePanel.getXmlPanel().setView("tree");
         mapperSourcePanel.getXmlPanel().setTitle("");
         if (StringUtil.isSet(source) && !XmlUtil.stringContainsJustXMLPrologOrWhitespace(source)) {
            if (!(isSaveAtServer || isLocalMode)) {
               mapperSourcePanel.getXmlPanel().open(source);
            } else {
               mapperSourcePanel.getXmlPanel().setTitle(isSaveAtServer ? BasePanel.getLangString("XMLSaveOnServer") : "");
               mapperSourcePanel.getXmlPanel().setText(source);
               mapperSourcePanel.getXmlPanel().refreshButtons();
            }
         }
      }

      // Variable loading follows the same split as saving: a URL when data is neither saved at
      // server nor in local mode, and the inline map otherwise. A URL that fails to load is only
      // logged at debug level and leaves the variables empty.
      if(!isSaveAtServer && !isLocalMode) {
         String sourceVariablesURLString = properties.getProperty(PROPERTY_NAME_SOURCE_VARIABLES_URL);

         if(StringUtil.isSet(sourceVariablesURLString)) {
            try{
               URL sourceVariablesURL = new URL(sourceVariablesURLString);

               //automatically set Variables from URL
               mapperSourcePanel.setVariablesFromURL(sourceVariablesURL);
            }catch (Exception e) {
               Tracer.debug("error reading " + PROPERTY_NAME_SOURCE_VARIABLES_URL, e);
            }
         }
      } else {
         // An absent or empty map leaves the empty handler set above.
         MapProperty sourceVariablesMap = (MapProperty) ISPropertiesHelper.getIBISProperty(properties, PROPERTY_NAME_SOURCE_VARIABLES);

         if (sourceVariablesMap != null && !sourceVariablesMap.isEmpty()) {
            mapperSourcePanel.setVariables(new IBISPropertyHandler(sourceVariablesMap));
         }
         mapperSourcePanel.getVariableInstanceTable().getToolBar().setTitle(isSaveAtServer ? BasePanel.getLangString("XMLSaveOnServer") : "");
      }

      // With ignoreInput on, the stream panel is hidden, the XML is cleared and the table is
      // always editable. Otherwise table editability follows the XML panel.
      mapperSourcePanel.hideDataStreamPanel(isIgnoreInput);
      if (isIgnoreInput) {
         mapperSourcePanel.getXmlPanel().clear();
         mapperSourcePanel.getVariableInstanceTable().setEditable(true);
      } else {
         mapperSourcePanel.getVariableInstanceTable().setEditable(mapperSourcePanel.getXmlPanel().isEditable());
      }
   }

   private void loadLocalProperties(String propertiesFileName) {
      if (StringUtil.isNotSet(propertiesFileName)) {
         return;
      }

      // Read or created, so a missing file simply yields no keys and every restore step below is
      // skipped.
      ISProperties localProperties = ISPropertiesHelper.readOrCreateProperties(propertiesFileName);

      String scriptNodes = localProperties.getProperty(LOCAL_PROPERTY_EXPANDED_SCRIPT);
      if (scriptNodes != null) {
         mapperPanel.getScriptPanel().getMapperComponent().getXmlTree().setExpandedNodesXPaths(ISPropertiesHelper.getAsListOfStrings(scriptNodes));
      }
      String sourceNodes = localProperties.getProperty(LOCAL_PROPERTY_EXPANDED_SOURCE);
      if (sourceNodes != null) {
         mapperPanel.getSourcePanel().getXmlPanel().getTreeComponent().setExpandedNodesXPaths(ISPropertiesHelper.getAsListOfStrings(sourceNodes));
      }

      // Node-age markers are restored only while the option is on, matching saveLocalProperties.
      if (WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes)) {
         String newNodes = localProperties.getProperty(LOCAL_PROPERTY_NEW_SCRIPT);
         if (newNodes != null) {
            mapperPanel.getScriptPanel().getMapperComponent()
                  .getXmlTree()
                  .getTreeModel().setNodeAgeNew(ISPropertiesHelper.getAsListOfStrings(newNodes));
         }
         String editedNodes = localProperties.getProperty(LOCAL_PROPERTY_EDITED_SCRIPT);
         if (editedNodes != null) {
            mapperPanel.getScriptPanel().getMapperComponent()
                  .getXmlTree()
                  .getTreeModel().setNodeAgeEdited(ISPropertiesHelper.getAsListOfStrings(editedNodes));
         }
      }

   }

   @Override
   public ModuleTreeNode getCurrentModuleTreeNode() {
      return activeModuleTreeNode;
   }

   @Override
   public boolean isModified() {
      // oldText is set in loadModuleProperties only when the script loaded as text/plain, so the
      // text branch expects the mime type to be unchanged since load.
      boolean isText = mapperPanel.getScriptPanel().getDataMimeType().equals(PROPERTY_TEXT);

      return modulePropertiesMD5.isModified(properties) ||
             (isText ? !oldText.equals(mapperPanel.getScriptPanel().getText()) :
              xsltScriptMD5.isModified(mapperPanel.getScriptPanel().getDocument()));
   }

   /**
    * Each of these getters builds its action once, as an anonymous subclass whose
    * getXsltMapperPanel reads the mapperPanel field at call time, and then returns the cached
    * instance.
    */
   private AbstractToolsetAction getMarkMappedSourceNodesAction() {
      if (markMappedSourceNodesAction == null) {
         markMappedSourceNodesAction = new XSLTMarkMappedSourceNodesAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return markMappedSourceNodesAction;
   }

   private AbstractToolsetAction getSetSourceFileAction() {
      if (setSourceFileAction == null) {
         setSourceFileAction = new XSLTSetSourceFileAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return setSourceFileAction;
   }

   private AbstractToolsetAction getSetTargetFileAction() {
      if (setTargetFileAction == null) {
         setTargetFileAction = new XSLTSetTargetFileAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return setTargetFileAction;
   }

   private AbstractToolsetAction getStartXsltProcessAction() {
      if (startXsltProcessAction == null) {
         startXsltProcessAction = new XSLTStartProcessAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return startXsltProcessAction;
   }

   private AbstractToolsetAction getDoDTDCheckAction() {
      if (doDTDCheckAction == null) {
         doDTDCheckAction = new XSLTDoDTDCheckAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return doDTDCheckAction;
   }

   private AbstractToolsetAction getDoSchemaCheckAction() {
      if (doSchemaCheckAction == null) {
         doSchemaCheckAction = new XSLTDoSchemaCheckAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return doSchemaCheckAction;
   }

   private AbstractToolsetAction getSaveResultFileAction() {
      if (saveResultFileAction == null) {
         saveResultFileAction = new XSLTSaveResultFileAction() {
            @Override
            public XsltMapperPanel getXsltMapperPanel() {
               return mapperPanel;
            }
         };
      }
      return saveResultFileAction;
   }

   /**
    * UndoManager is itself an UndoableEdit, so the undo action works directly on this panel's
    * manager. After each undo all buttons are re-evaluated through refreshUndoRedo.
    */
   private AbstractToolsetAction getUndoAction() {
      if (undoAction == null) {
         undoAction = new XsltUndoAction() {
            @Override
            protected boolean useUndoRedo() {
               return true;
            }
            @Override
            protected UndoableEdit getUndoManager() {
               return XSLTDataMapperPanel.this.getUndoManager();
            }
            @Override
            protected void undoPerformed() {
               XSLTDataMapperPanel.this.refreshUndoRedo();
            }
         };
      }
      return undoAction;
   }

   /**
    * Shares the same UndoManager as undo, so undoing and redoing move along one history.
    */
   private AbstractToolsetAction getRedoAction() {
      if (redoAction == null) {
         redoAction = new XsltRedoAction() {
            @Override
            protected boolean useUndoRedo() {
               return true;
            }
            @Override
            protected UndoableEdit getRedoManager() {
               return XSLTDataMapperPanel.this.getUndoManager();
            }
            @Override
            protected void redoPerformed() {
               XSLTDataMapperPanel.this.refreshUndoRedo();
            }
         };
      }
      return redoAction;
   }

}
