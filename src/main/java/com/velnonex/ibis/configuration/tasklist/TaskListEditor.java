/*
 * Provides a Swing editor for task generator modules with two tabs: an input mapping tab, backed
 * by a XulCreator that edits the form-producing XSL, and an output mapping tab, backed by an
 * XsltMapperPanel. initialize builds the panels, tabs, preview window and toolbar, so it must run
 * before load or any toolbar setup. load copies the module properties into both panels and
 * restores per-user tree state from a "_locale.xml" file in the user temp directory. save writes
 * that tree state back, copies scripts, XSD group documents and form attributes into the shared
 * properties, and then writes the properties. Toolbar actions are created lazily and stored in a
 * map with their buttons, which drives key bindings and refreshUndoRedo.
 */
package com.velnonex.ibis.configuration.tasklist;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.form.XulCreator;
import com.velnonex.ibis.configuration.form.XulXsltHelper;
import com.velnonex.ibis.configuration.module.IBISBaseModulePanel;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.tasklist.actions.EditTaskHelpPredicatesAction;
import com.velnonex.ibis.configuration.tasklist.actions.EditTaskValidatePredicatesAction;
import com.velnonex.ibis.configuration.tasklist.actions.StartTaskProcessAction;
import com.velnonex.ibis.configuration.tasklist.actions.TaskShowFormPreviewInBrowserAction;
import com.velnonex.ibis.configuration.tasklist.actions.TaskShowFormPreviewInWorkbenchAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.configuration.xslt.XSLTDataMapperPanel;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.configuration.xslt.actions.XSLTMarkMappedSourceNodesAction;
import com.velnonex.ibis.configuration.xslt.actions.XsltRedoAction;
import com.velnonex.ibis.configuration.xslt.actions.XsltUndoAction;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.ISPropertiesHelper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Abstract module editor plugin that also listens to the preview Form's actions and to the
 * "TOOLSET_DESTRUCTOR" subject. Modules whose Action property is neither "Form" nor "WebApp" get a
 * disabled view that shows only a message label.
 */
public abstract class TaskListEditor extends IBISBaseModulePanel implements ActionListener, I_IBISModuleEditorPlugin, ObservationObserver {

    private static final IBISTracer TRACER = IBISTracer.getTracer(TaskListEditor.class);

    /**
     * Image path returned by getImageName for the plugin icon.
     */
    private static final String IMAGE_NAME = "60x40/colored/xml_to_xml.png";
    
    /**
     * Action commands that actionPerformed routes to testForm and testFormWeb.
     */
    private static final String SHOW_FORM_ACTION = "show_form";
    private static final String SHOW_FORM_WEB_ACTION = "show_form_web";

    /**
     * Tab positions: SOURCE_INDEX holds xulCreator (or the disabled-mode label), and TARGET_INDEX
     * holds outputMapper. The order in which initialize adds the tabs must match these values.
     */
    private static final int SOURCE_INDEX = 0;
    private static final int TARGET_INDEX = 1;

    /**
     * Property keys under which the input and output scripts are stored as XMLDocumentProperty.
     * Because they contain ".input" and ".output", load also puts them into the panel XSLT
     * properties under the key "xsl".
     */
    public static final String PROPERTY_NAME_SOURCEXSL = "xsl.input";
    public static final String PROPERTY_NAME_TARGETXSL = "xsl.output";

    /**
     * Repository paths for the default scripts. They are used when a module has no input XSL, or
     * is flagged with isNewModule for the output XSL.
     */
    public static final String DEFAULT_INPUT_PATH = "/Global/System/Mapping Templates/Task Generator/input.xsl";
    public static final String DEFAULT_OUTPUT_PATH = "/Global/System/Mapping Templates/Task Generator/output.xsl";

    /**
     * Language key for the "mandatory file not found" message. It is formatted with the missing
     * repository path.
     */
    public static final String REPOSITORY_ERROR_MANDATORY_FILE_NOT_FOUND = "Repository.Error.MandatoryFileNotFound";
    /**
     * Suffix of the module properties file in the user temp directory, for example
     * "<tmp>Order.xml" for a module named Order.
     */
    public static final String XML_SUFFIX = ".xml";
    private static final String SUFFIX_XUL = ".xul";
    private static final String SUFFIX_OUTPUT = ".output";
    private static final String SUFFIX_DATA = ".data";
    
    /**
     * Property keys that hold the serialized predicate XML. The predicate actions read and write
     * them, and preparePropertiesBeforeSaving turns them into the ajaxHelp and ajaxValidation form
     * attributes.
     */
    public static final String PROPERTY_HELP_PREDICATES = "HelpPredicates";
    public static final String PROPERTY_VALIDATE_PREDICATES = "ValidatePredicates";
    
    /**
     * XPath selecting the active help predicates of active help predicate lists.
     */
    private static final String CHECK_ON_HELP_PREDICATES_XPATH = "/velnonex:HelpPredicates[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]/velnonex:HelpPredicate[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]";
    
    /**
     * XPath selecting the active message predicates of active policies and policy attachments.
     */
    private static final String CHECK_ON_VALIDATE_PREDICATES_XPATH = "/wsp:PolicyAttachment[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]/wsp:Policy[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]/wsp:MessagePredicate[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]";

    /**
     * In disabled mode, slot SOURCE_INDEX holds a label instead of xulCreator.
     * loadModuleProperties puts xulCreator back on the next load.
     */
    private IBISJTabbedPane tabbedPane;

    /**
     * Created in initialize and shared by the input tab, the lazily created actions and load/save.
     * Most methods dereference it without a null check.
     */
    private XulCreator xulCreator;
    /**
     * Preview form and its window, both created in initialize. The form reports
     * submit/upload/cancel commands to this editor through actionPerformed.
     */
    private transient Form form;
    private JFrame formFrame;
    /**
     * True only while the loaded module's Action is "Form" or "WebApp". It gates
     * preparePropertiesBeforeSaving, the script checks in isModified and the mark-mapped-nodes
     * action.
     */
    private boolean isForm = false;
    /**
     * Read from "xslt.saveAtServer" on load and passed to XSLTDataMapperPanel on both load and
     * save.
     */
    private boolean isSaveAtServer;
    /**
     * Set only by load(ModuleTreeNode); the wizard load variant leaves it unchanged.
     */
    private ModuleTreeNode activeModuleTreeNode;

    /**
     * Module properties. The lazily created actions read this field at call time, so they follow
     * later setProperties calls.
     */
    private IBISPropertyHandler properties;
    private XsltMapperPanel outputMapper;
    /**
     * Last focused XmlPanel or XsltPanel ancestor. Cut, Copy and Paste act on it, and it is never
     * cleared on focus loss.
     */
    private Container focusComponent;

    /**
     * Created lazily by getUndoManager. The undo and redo actions and the Undo/Redo commands share
     * it.
     */
    private UndoManager undoManager;

    /**
     * Fingerprints taken during load. isModified compares the current properties and scripts
     * against them.
     */
    private final transient ModuleMD5 modulePropertiesMD5 = new ModuleMD5();
    private final transient ModuleMD5 inputScriptMD5 = new ModuleMD5();
    private final transient ModuleMD5 outputScriptMD5 = new ModuleMD5();

    /**
     * The editor's own toolbar at the top of the layout, created in initialize. The toolbar passed
     * to initializeToolBar receives only the standard items.
     */
    private IBISJToolBar toolbar;

    private StartTaskProcessAction startTaskProcessAction;
    private XSLTMarkMappedSourceNodesAction markMappedSourceNodesAction;
    private TaskShowFormPreviewInWorkbenchAction testFormInWorkbenchAction;
    private TaskShowFormPreviewInBrowserAction testFormInBrowserAction;
    private EditTaskHelpPredicatesAction editTaskHelpPredicatesAction;
    private EditTaskValidatePredicatesAction editTaskValidatePredicatesAction;
    private XsltRedoAction redoAction;
    private XsltUndoAction undoAction;
    /**
     * Module name used to build the temp file names for the module properties and the
     * "_locale.xml" tree state.
     */
    private String moduleName;
    
    /**
     * Filled by buttonWithActionAddToToolbar and used for key bindings and refreshUndoRedo. It is
     * a HashMap, so the iteration order is not defined, and adding an action again replaces its
     * earlier button.
     */
    private final Map<AbstractToolsetAction, IBISJButton> actionsAndButtons = new HashMap<>();

    /**
     * Registration lasts until the first TOOLSET_DESTRUCTOR event, which unregisters this editor.
     */
    protected TaskListEditor() {
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }

    /**
     * Unregisters first and then destructs both panels. The null checks cover an editor whose
     * initialize never ran.
     */
    @Override
    public void eventOccurred(String subject, Object object) {
        if ("TOOLSET_DESTRUCTOR".equals(subject)) {
            ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);

            if (xulCreator != null) {
                xulCreator.destruct();
            }
            if (outputMapper != null) {
                outputMapper.destruct();
            }
        }
    }

    /**
     * @return the undoManager
     */
    @Override
    public UndoManager getUndoManager() {
        // Limit of 20 edits; Swing's UndoManager drops the oldest edits once more are added.
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.setLimit(20);
        }
        return undoManager;
    }

    @Override
    public String getPluginName() {
        return "Task Generator";
    }

    @Override
    public String getImageName() {
        return IMAGE_NAME;
    }

    @Override
    public boolean isModuleEditorPlugin() {
        return true;
    }
    
    /**
     * Lazily creates the help predicates action. prePerform saves the XulCreator state before the
     * predicates are edited. savePredicates writes the property and passes the properties to the
     * XulCreator again, so it sees the new value.
     */
    private EditTaskHelpPredicatesAction getEditTaskHelpPredicatesAction() {
        if (editTaskHelpPredicatesAction == null) {
            editTaskHelpPredicatesAction = new EditTaskHelpPredicatesAction() {
                
                @Override
                protected void prePerform() {
                    xulCreator.save();
                }

                @Override
                protected String getPredicates() {
                    return properties.getProperty(PROPERTY_HELP_PREDICATES);
                }

                @Override
                protected void savePredicates(final String serializedPredicates) {
                    properties.setProperty(PROPERTY_HELP_PREDICATES, serializedPredicates);
                    xulCreator.setProperties(properties);
                }
            };
        }

        return editTaskHelpPredicatesAction;
    }
    
    /**
     * Unlike the help variant, this action neither saves the XulCreator first nor passes the
     * changed properties to it; it only writes the property.
     */
    private EditTaskValidatePredicatesAction getEditTaskValidatePredicatesAction() {
        if (editTaskValidatePredicatesAction == null) {
            editTaskValidatePredicatesAction = new EditTaskValidatePredicatesAction() {
                
                @Override
                protected String getPredicates() {
                    return properties.getProperty(PROPERTY_VALIDATE_PREDICATES);
                }

                @Override
                protected void savePredicates(String serializedPredicates) {
                    properties.setProperty(PROPERTY_VALIDATE_PREDICATES, serializedPredicates);
                }
            };
        }

        return editTaskValidatePredicatesAction;
    }

    /**
     * Adds the standard items to the given toolbar, then clears and refills the editor's own
     * toolbar, and finally binds each collected action for focus anywhere inside this editor. The
     * map keeps entries from earlier calls, so those actions are bound again too.
     */
    @Override
    public void initializeToolBar(final IBISJToolBar toolBar) {
        addStandardToolBarItems(this, toolBar, false);

        toolbar.removeAll();

        addStandardLocalToolBarItems(toolbar);
        addTaskListEditorToolBarItems(toolbar);
        addEditorSpecificToolBarItem(toolbar);

        actionsAndButtons.forEach((key, value) -> new KeyStrokeBinder().registerKeyBinding(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, key));
    }

    /**
     * Server-side variant: the own toolbar gets only the task list actions, without the local
     * standard items and without undo/redo.
     */
    @Override
    public void initializeServerSideToolBar(final IBISJToolBar toolBar) {
        addStandardServerSideToolBarItems(this, toolBar);

        toolbar.removeAll();

        addTaskListEditorToolBarItems(toolbar);

        actionsAndButtons.forEach((key, value) -> new KeyStrokeBinder().registerKeyBinding(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, key));
    }

    /**
     * Wizard variant: adds the task actions and undo/redo to the passed toolbar itself and clears
     * nothing.
     */
    @Override
    public void initializeToolBarInModuleEditorWizard(final IBISJToolBar toolBar, final boolean isInEditMode) {
        addTaskListEditorToolBarItems(toolBar);
        addEditorSpecificToolBarItem(toolBar);

        actionsAndButtons.forEach((key, value) -> new KeyStrokeBinder().registerKeyBinding(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, key));
    }

    /**
     * Groups the actions with separators. addOrNotActionButton returns an Optional, and only a
     * present button is recorded in actionsAndButtons. Each getter is called twice, but it returns
     * the same cached action.
     */
    private void addTaskListEditorToolBarItems(final IBISJToolBar toolBar) {
        toolBar.addSeparator();
        toolBar.addOrNotActionButton(getStartTaskProcessAction(), "StartXsltProcessButton")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getStartTaskProcessAction()));

        toolBar.addSeparator();

        toolBar.addOrNotActionButton(getMarkMappedSourceNodesAction(), "MarkMappedSourceNodes")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getMarkMappedSourceNodesAction()));

        toolBar.addSeparator();

        toolBar.addOrNotActionButton(getTestFormInWorkbenchAction(), "TestFormInWorkbench")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getTestFormInWorkbenchAction()));

        toolBar.addOrNotActionButton(getTestFormInBrowserAction(), "TestFormInBrowser")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getTestFormInBrowserAction()));

        toolBar.addSeparator();

        toolBar.addOrNotActionButton(getEditTaskValidatePredicatesAction(), "TaskValidatePredicates")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getEditTaskValidatePredicatesAction()));

        toolBar.addOrNotActionButton(getEditTaskHelpPredicatesAction(), "TaskHelpPredicates")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getEditTaskHelpPredicatesAction()));
    }

    private void addEditorSpecificToolBarItem(final IBISJToolBar toolbar) {
        toolbar.addSeparator();
        toolbar.addOrNotActionButton(getUndoAction(), "Undo")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getUndoAction()));

        toolbar.addOrNotActionButton(getRedoAction(), "Redo")
               .ifPresent(button -> buttonWithActionAddToToolbar(button, getRedoAction()));
    }

    /**
     * Only records the action-button pair. That pair is later used for the key binding and the
     * enabled-state refresh.
     */
    @Override
    protected void buttonWithActionAddToToolbar(final RolloverButton button, final AbstractToolsetAction action) {
        actionsAndButtons.put(action, button);
    }

    /**
     * The anonymous action uses the editor's shared UndoManager as its undoable edit, and it
     * refreshes every recorded button after an undo.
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
                    return TaskListEditor.this.getUndoManager();
                }

                @Override
                protected void undoPerformed() {
                    TaskListEditor.this.refreshUndoRedo();
                }
            };
        }

        return undoAction;
    }

    /**
     * Mirror of getUndoAction for redo; it uses the same shared UndoManager.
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
                    return TaskListEditor.this.getUndoManager();
                }

                @Override
                protected void redoPerformed() {
                    TaskListEditor.this.refreshUndoRedo();
                }
            };
        }

        return redoAction;
    }

    /**
     * The XulCreator and XsltMapperPanel passed here are the ones present at first creation, so
     * this must be called after initialize.
     */
    private AbstractToolsetAction getStartTaskProcessAction() {
        if (startTaskProcessAction == null) {
            startTaskProcessAction = new StartTaskProcessAction(xulCreator, outputMapper) {

                @Override
                protected boolean isXulCreatorSelected() {
                    // The action knows which tab is active only by comparing the selected tab
                    // component with xulCreator.
                    return tabbedPane.getSelectedComponent().equals(xulCreator);
                }

                @Override
                protected TaskGeneratorModel getTaskGeneratorModel() {
                    // When no properties are loaded yet, the model is built on an empty
                    // ModulePropertyHandler. A new model is built from the current properties on
                    // each call.
                    final ModulePropertyHandler propertyHandler = Optional.ofNullable(properties)
                            .map(ModulePropertyHandler::new)
                            .orElse(new ModulePropertyHandler());
                    return new TaskGeneratorModel(propertyHandler);
                }
            };
        }

        return startTaskProcessAction;
    }

    private AbstractToolsetAction getMarkMappedSourceNodesAction() {
        if (markMappedSourceNodesAction == null) {
            markMappedSourceNodesAction = new XSLTMarkMappedSourceNodesAction() {

                @Override
                public boolean canUseAction() {
                    // Usable only when the base action allows it and the loaded module is a form.
                    // It always works on the output mapper.
                    return super.canUseAction() && TaskListEditor.this.isForm;
                }

                @Override
                public XsltMapperPanel getXsltMapperPanel() {
                    return TaskListEditor.this.outputMapper;
                }
            };
        }

        return markMappedSourceNodesAction;
    }

    private AbstractToolsetAction getTestFormInWorkbenchAction() {
        if (testFormInWorkbenchAction == null) {
            // The form and formFrame are captured at first creation, so the toolbar must be built
            // after initialize has created them.
            testFormInWorkbenchAction = new TaskShowFormPreviewInWorkbenchAction(form, formFrame) {

                @Override
                protected TaskGeneratorModel getTaskGeneratorModel() {
                    final ModulePropertyHandler propertyHandler = Optional.ofNullable(properties)
                            .map(ModulePropertyHandler::new)
                            .orElse(new ModulePropertyHandler());
                    return new TaskGeneratorModel(propertyHandler);
                }

                @Override
                protected XulCreator getXulCreator() {
                    return TaskListEditor.this.xulCreator;
                }

                @Override
                protected Component getGlassPane() {
                    // The preview is shown over the glass pane of the window that contains this
                    // editor.
                    return TaskListEditor.this.getRootPane().getGlassPane();
                }
            };
        }

        return testFormInWorkbenchAction;
    }

    private AbstractToolsetAction getTestFormInBrowserAction() {
        if (testFormInBrowserAction == null) {
            // Browser preview: like the workbench action, it builds a fresh model from the current
            // properties and reads the XulCreator at call time.
            testFormInBrowserAction = new TaskShowFormPreviewInBrowserAction() {

                @Override
                protected TaskGeneratorModel getTaskGeneratorModel() {
                    final ModulePropertyHandler propertyHandler = Optional.ofNullable(properties)
                            .map(ModulePropertyHandler::new)
                            .orElse(new ModulePropertyHandler());
                    return new TaskGeneratorModel(propertyHandler);
                }

                @Override
                protected XulCreator getXulCreator() {
                    return TaskListEditor.this.xulCreator;
                }
            };
        }

        return testFormInBrowserAction;
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return true;
    }

    @Override
    public void setEditable(final boolean editable) {
        // Enables or disables every child component first. The source panel's open/edit items and
        // the variable table have their own editable state, so they are then switched explicitly.
        ComponentUtils.setEnableComponents(this, editable);

        xulCreator.getSourcePanel().setEditable(editable);
        xulCreator.getSourcePanel().setOpenItemEnable(editable);
        xulCreator.getSourcePanel().setEditableItemEnable(editable);

        xulCreator.getSourcePanelWithVariables().getVariableInstanceTable().setEditable(editable);
    }

    /**
     * Overload of Component.addFocusListener that takes an XmlPanel. When the focused component is
     * an XmlPanelChild, it stores the nearest XmlPanel ancestor, or else the nearest XsltPanel
     * ancestor. focusLost does nothing, so the last focused panel stays the target of Cut, Copy
     * and Paste.
     */
    private void addFocusListener(final XmlPanel panel) {
        panel.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(final FocusEvent event) {
                final Component component = event.getComponent();
                if (component instanceof XmlPanelChild) {
                    focusComponent = SwingUtilities.getAncestorOfClass(XmlPanel.class, component);
                    if (focusComponent == null) {
                        focusComponent = SwingUtilities.getAncestorOfClass(XsltPanel.class,
                                component);
                    }
                }
            }

            @Override
            public void focusLost(final FocusEvent e) {
            }

        });
    }

    /**
     * @param moduleTreeNode node of the module which is to load
     */
    @Override
    public void load(final ModuleTreeNode moduleTreeNode) {
        // Builds both file names from the module name; for module "Order" they are
        // "<tmp>Order.xml" and "<tmp>Order_locale.xml". The elapsed time is logged at debug level.
        TRACER.debug("load(moduleTreeNode=" + moduleTreeNode + ")");
        final long timeFull = System.currentTimeMillis();

        activeModuleTreeNode = moduleTreeNode;
        moduleName = activeModuleTreeNode.getModuleData().getModuleName();
        final ModulePropertyHandler moduleProperties = new ModulePropertyHandler(WorkSpace.getDirectoryUserTmp() + moduleName + XML_SUFFIX);
        loadModuleProperties(moduleProperties);
        final String localPropertiesFileName = WorkSpace.getDirectoryUserTmp() + moduleName + "_locale.xml";
        // Runs after the module properties, so the trees already hold the loaded scripts when the
        // stored expanded paths and node ages are applied.
        loadLocalProperties(localPropertiesFileName);
        TRACER.debug(": ---- profiling ---- : " + (System.currentTimeMillis() - timeFull) + " : load() ");
    }

    /**
     * @param moduleProperties Properties to load
     * @param moduleName Name of the module
     */
    @Override
    public void load(final ModulePropertyHandler moduleProperties, final String moduleName) {
        // Wizard variant: it skips the per-user tree state and does not set activeModuleTreeNode.
        this.moduleName = moduleName;
        loadModuleProperties(moduleProperties);
    }

    private void loadModuleProperties(final IBISPropertyHandler moduleProperties) {
        // Takes the properties fingerprint before the steps below, which may still change the
        // properties for a new module.
        setProperties(moduleProperties);

        // Clears the stored node ages in both dependency views, then turns node marking on or off
        // from the workspace option.
        xulCreator.getDependency().setClearAgeNodes();
        outputMapper.getDependency().setClearAgeNodes();

        xulCreator.getDependency().setMarkNodes(WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes));
        outputMapper.getDependency().setMarkNodes(WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes));

        // Only the exact lowercase "true" enables saving at the server. "xslt.ignoreInput" below
        // is compared case-insensitively instead.
        isSaveAtServer = "true".equals(properties.getProperty("xslt.saveAtServer", "false"));

        // isForm still holds the previous module's state here. If the previous module was
        // disabled, or this is the first load, xulCreator is put back into tab 0 before isForm is
        // recomputed.
        if (!isForm) {
            tabbedPane.setComponentAt(SOURCE_INDEX, xulCreator);
        }

        // A missing Action property defaults to "Form", so such modules are treated as forms.
        String action = properties.getProperty("Action", "Form");
        isForm = action.equals("Form") || action.equals("WebApp");

        Element gcGroup = null;
        if (isForm) {
            xulCreator.setProperties(properties);
            tabbedPane.setSelectedIndex(SOURCE_INDEX);
            tabbedPane.setEnabledAt(TARGET_INDEX, true);

            // Every property whose name starts with "XSD_" is parsed from its UTF-8 bytes into a
            // document. Any parse failure aborts the load with a RuntimeException.
            final HashMap<String, Document> schemaConversionProperties = new HashMap<>();
            for (final String propertyName : properties.getPropertyNames()) {
                if (propertyName.startsWith("XSD_")) {
                    try {
                        schemaConversionProperties.put(propertyName, XmlUtil.getDocument(properties.getProperty(propertyName)
                                .getBytes(StandardCharsets.UTF_8)));
                    } catch (final Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            xulCreator.setXsdConversionProperties(schemaConversionProperties);

            // A stored input XSL wins. Otherwise the repository default is used, falling back to
            // the built-in script when the download fails.
            if (properties.containsProperty(PROPERTY_NAME_SOURCEXSL)) {
                final Document sourceXsl = getSourceXsl(properties);
                xulCreator.setScript(sourceXsl);
            } else {
                Document defaultScript = getDefaultXslDocument(this, DEFAULT_INPUT_PATH);

                if (defaultScript == null) {
                    // defaultscript could not be loaded from server
                    defaultScript = getInputDefaultScript();
                }

                // An absent LayoutTemplate replaces the default with an empty XSL document.
                // "generator" only logs a warning and keeps the default unchanged. Any other value
                // becomes the Panel's orientation attribute; "table" additionally copies the group
                // table layout elements into the Panel.
                final String layout = properties.getProperty("LayoutTemplate");

                if (layout != null) {
                    Element formXsl;
                    try {
                        // dom4j's element() returns null for a missing child, so a default script
                        // without template/Form/Request/Panel throws here. The error is reported
                        // and the built-in script, which has that path, is used instead.
                        formXsl = defaultScript.getRootElement().element("template").element("Form")
                                .element("Request").element("Panel");
                    } catch (final Exception e) {
                        IBISMessage.getInstance().showErrorByKey(BasePanel.getLangString("Repository.Error.InvalidScript", DEFAULT_INPUT_PATH));
                        defaultScript = getInputDefaultScript();
                        formXsl = defaultScript.getRootElement().element("template").element("Form")
                                .element("Request").element("Panel");
                    }

                    if (layout.equals("generator")) {
                        TRACER.warn("Module is configured with unsupported or deprecated task layout");
                    } else {
                        formXsl.addAttribute("orientation", layout);

                        if (layout.equals("table")) {
                            final Iterator<Element> it = xulCreator.getXulBar().getGroupTableLayout().elementIterator();
                            while (it.hasNext()) {
                                formXsl.add(it.next().createCopy());
                            }
                        }
                    }

                } else {
                    // empty script if no layout template is set
                    defaultScript = XsltPanel.getEmptyXslDocument(null, this);
                }

                xulCreator.setScript(defaultScript);
            }

            // Fingerprint of the input script as loaded, before any user edit.
            inputScriptMD5.keepFrom(xulCreator.getScriptPanel().getDocument());

            final boolean ignoreInput = "true".equalsIgnoreCase(properties.getProperty("xslt.ignoreInput", "false"));

            xulCreator.setSourcePanelEnabled();
            final boolean isLocalMode = BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected();
            // The data mapper panel is created only as a helper that fills the
            // source-with-variables panel from the properties.
            final XSLTDataMapperPanel panel = new XSLTDataMapperPanel();
            panel.setMapperSourcePanelDataFromProperties(xulCreator.getSourcePanelWithVariables(),
                    properties, isSaveAtServer, ignoreInput, isLocalMode);

            // For a new module, the output default (from the repository, else built-in) is written
            // into the properties, and the flag is removed so this runs once. The block below then
            // reads it back from the properties.
            if (properties.containsProperty("isNewModule")) {
                final Document outputDefaultScript = getDefaultXslDocument(this, DEFAULT_OUTPUT_PATH);

                Document targetXsl;
                if (outputDefaultScript == null) { 
                    /* defaultscript could not be loaded from server */
                    targetXsl = getOutputDefaultScript();
                } else {
                    targetXsl = outputDefaultScript;
                }
                properties.setProperty(new XMLDocumentProperty(PROPERTY_NAME_TARGETXSL, targetXsl));
                outputMapper.getScriptPanel().setDocument(targetXsl);
                properties.removeProperty("isNewModule");
            }

            //Also load output mapper
            if (properties.containsProperty(PROPERTY_NAME_TARGETXSL)) {
                final Document targetXsl = getTargetXsl(properties);
                outputMapper.getScriptPanel().setDocument(targetXsl);
            } else {
                // Without a stored output XSL, the script panel's neuforce is called instead.
                outputMapper.getScriptPanel().neuforce();
            }

            // Fingerprint of the output script as loaded.
            outputScriptMD5.keepFrom(outputMapper.getScriptPanel().getDocument());

            // Downloads the form element templates on every form load. Empty data shows a warning,
            // and a repository exception shows an error. The title is set in either case.
            final RepositoryClient rc = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
            final String REPOSITORY_FILE_PATH = "/Global/System/Mapping Templates/Form Elements/formelements.xml";

            try {
                final byte[] repositoryData = rc.downloadData(REPOSITORY_FILE_PATH);
                if (repositoryData != null && repositoryData.length > 0) {
                    xulCreator.getTemplatePanel().setDocument(XmlUtilUI.getDocumentUI(repositoryData));
                } else {
                    IBISMessage.getInstance().showWarning(BasePanel.getLangString(REPOSITORY_ERROR_MANDATORY_FILE_NOT_FOUND, REPOSITORY_FILE_PATH));
                }
            } catch (final VelnonexException e) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString(REPOSITORY_ERROR_MANDATORY_FILE_NOT_FOUND, REPOSITORY_FILE_PATH));
            }
            xulCreator.getTemplatePanel().setTitle("Formelements");

            // clear right panel and dependency
            outputMapper.getTargetResultPanel().setSelectedComponent(outputMapper.getTargetPanel());
            outputMapper.getDependency().clearResult();

            // Any property whose name contains ".input" is copied under the part before the first
            // occurrence. For example, "xsl.input" becomes "xsl" and "a.input.b" becomes "a". The
            // ".output" loop below works the same way for the output mapper.
            final IBISPropertyHandler inputXsltProperties = new IBISPropertyHandler();
            for (final String name : properties.getPropertyNames()) {
                final int idx = name.indexOf(".input");
                if (idx >= 0) {
                    inputXsltProperties.setProperty(name.substring(0, idx), properties.getProperty(name));
                }
            }
            xulCreator.getDependency().setXsltProperties(inputXsltProperties.toProperties());

            final ISProperties outputXsltProperties = new ISFastProperties();
            for (final String name : properties.getPropertyNames()) {
                final int idx = name.indexOf(".output");
                if (idx >= 0) {
                    outputXsltProperties.setProperty(name.substring(0, idx), properties.getProperty(name));
                }
            }
            outputMapper.setProperties(outputXsltProperties);
            
            this.revalidate();
            this.repaint();
        } else {
            // Non-form modules get the disabled view, with the message label in tab 0 and the
            // target tab disabled.
            disableComponents();
        }

        if (gcGroup != null) {
            xulCreator.getXulBoard().importFromSchema(gcGroup);
        }
    }

    /**
     * Reads the per-user tree state, creating the file when it is missing. Each key is optional,
     * and list values are stored as serialized objects that hold XPath strings.
     */
    private void loadLocalProperties(final String propertiesFileName) {
        if (StringUtil.isNotSet(propertiesFileName)) {
            return;
        }
        final ISProperties localProperties = ISPropertiesHelper.readOrCreateProperties(propertiesFileName);

        String scriptNodes = localProperties.getProperty("xslt.expandedScriptNodes.xul");
        if (scriptNodes != null) {
            xulCreator.getScriptPanel().getMapperComponent().getXmlTree()
                    .setExpandedNodesXPaths((List<String>) ISPropertiesHelper.getAsObject(scriptNodes));
        }
        scriptNodes = localProperties.getProperty("xslt.expandedScriptNodes.output");
        if (scriptNodes != null) {
            outputMapper.getScriptPanel().getMapperComponent().getXmlTree()
                    .setExpandedNodesXPaths((List<String>) ISPropertiesHelper.getAsObject(scriptNodes));
        }
        String sourceNodes = localProperties.getProperty("xslt.expandedSourceNodes.xul");
        if (sourceNodes != null) {
            xulCreator.getSourcePanel().getTreeComponent()
                    .setExpandedNodesXPaths((List<String>) ISPropertiesHelper.getAsObject(sourceNodes));
        }

        // This key holds the raw text of the output mapper's source data rather than paths.
        // Parseable XML is set as a document; otherwise the text is set as is.
        sourceNodes = localProperties.getProperty("xslt.expandedSourceNodes.data");
        if (StringUtil.isSet(sourceNodes)) {
            try {
                final Document document = XmlUtil.getDocument(new StringReader(sourceNodes));
                outputMapper.getSourcePanel().getXmlPanel().setDocument(document);
            } catch (final Exception e) {
                outputMapper.getSourcePanel().getXmlPanel().setText(sourceNodes);
            }
        } else {
            // With no stored data, the source panel gets an empty UTF-8 document with no root
            // element.
            final DocumentFactory df = DocumentFactory.getInstance();
            final Document document = df.createDocument("UTF-8");
            outputMapper.getSourcePanel().getXmlPanel().setDocument(document);
        }

        sourceNodes = localProperties.getProperty("xslt.expandedSourceNodes.output");
        if (sourceNodes != null) {
            outputMapper.getSourcePanel().getXmlPanel().getTreeComponent()
                    .setExpandedNodesXPaths((List<String>) ISPropertiesHelper.getAsObject(sourceNodes));
        }

        // Node ages are restored only when change marking is enabled in the workspace options, and
        // any failure while reading them is ignored.
        if (WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes)) {
            try {
                String newNodes = localProperties.getProperty("xslt.newScriptNodes.xul");
                if (newNodes != null) {
                    xulCreator.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel()
                            .setNodeAgeNew((List<String>) ISPropertiesHelper.getAsObject(newNodes));
                }
                newNodes = localProperties.getProperty("xslt.newScriptNodes.output");
                if (newNodes != null) {
                    outputMapper.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel()
                            .setNodeAgeNew((List<String>) ISPropertiesHelper.getAsObject(newNodes));
                }

                String editedNodes = localProperties.getProperty("xslt.editedScriptNodes.xul");
                if (editedNodes != null) {
                    xulCreator.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel()
                            .setNodeAgeEdited((List<String>) ISPropertiesHelper.getAsObject(editedNodes));
                }
                editedNodes = localProperties.getProperty("xslt.editedScriptNodes.output");
                if (editedNodes != null) {
                    outputMapper.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel()
                            .setNodeAgeEdited((List<String>) ISPropertiesHelper.getAsObject(editedNodes));
                }
            } catch (final Throwable e) {
                // stored node ages are optional; ignore unreadable values
            }
        }
    }

    /**
     * Public entry that also resets the modification baseline, so isModified measures changes from
     * this point.
     */
    public void setProperties(final IBISPropertyHandler properties) {
        this.properties = properties;
        modulePropertiesMD5.keepFrom(this.properties);
    }

    /**
     * Saves the local and the module properties and returns the collected errors.
     */
    @Override
    public ModuleErrors save() {
        // Order: tree state first, then validation, then preparation, then the write. Exceptions
        // from preparation and writing are collected in the returned errors instead of being
        // thrown. If preparation fails partway, the properties are still written as far as they
        // were updated.
        TRACER.debug("save()");

        saveLocalProperties();
        final ModuleErrors moduleErrors = validatePanel();

        try {
            preparePropertiesBeforeSaving();
        } catch (final Exception ex) {
            TRACER.error(ex);
            moduleErrors.addException(ex);
        }

        try {
            properties.save();
        } catch (final Exception ex) {
            TRACER.error(ex);
            moduleErrors.addException(ex);
        }

        return moduleErrors;
    }

    @Override
    public ModuleErrors validatePanel() {
        // In this class validation always yields an empty ModuleErrors.
        return new ModuleErrors();
    }

    private void saveLocalProperties() {
        // Uses the same "_locale.xml" file name as load, and each tree stores at most 500 expanded
        // paths.
        final ISProperties localProperties = ISPropertiesHelper.readOrCreateProperties(WorkSpace.getDirectoryUserTmp() + moduleName + "_locale.xml");

        String expandedScriptNodes = ISPropertiesHelper
                .getAsXml(xulCreator.getScriptPanel().getMapperComponent().getXmlTree().getExpandedNodesXPaths(500));
        localProperties.setProperty("xslt.expandedScriptNodes.xul", expandedScriptNodes);
        expandedScriptNodes = ISPropertiesHelper
                .getAsXml(outputMapper.getScriptPanel().getMapperComponent().getXmlTree().getExpandedNodesXPaths(500));
        localProperties.setProperty("xslt.expandedScriptNodes.output", expandedScriptNodes);
        String expandedSourceNodes = ISPropertiesHelper
                .getAsXml(xulCreator.getSourcePanel().getTreeComponent().getExpandedNodesXPaths(500));
        localProperties.setProperty("xslt.expandedSourceNodes.xul", expandedSourceNodes);
        // Stores the raw text of the output mapper's source data. loadLocalProperties parses this
        // text back, or sets it as plain text if it is not XML.
        expandedSourceNodes = outputMapper.getSourcePanel().getXmlPanel().getText();
        localProperties.setProperty("xslt.expandedSourceNodes.data", expandedSourceNodes);
        expandedSourceNodes = ISPropertiesHelper
                .getAsXml(outputMapper.getSourcePanel().getXmlPanel().getTreeComponent().getExpandedNodesXPaths(500));
        localProperties.setProperty("xslt.expandedSourceNodes.output", expandedSourceNodes);

        // Node ages are written only when marking is enabled. Otherwise any ages already stored in
        // the file stay unchanged, because the existing file was read first.
        if (WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes)) {
            final String editedAgeNodesMapper = ISPropertiesHelper
                    .getAsXml(xulCreator.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel().getNodeAgeEdited());
            localProperties.setProperty("xslt.editedScriptNodes.xul", editedAgeNodesMapper);
            final String editedAgeNodesTransformer = ISPropertiesHelper
                    .getAsXml(outputMapper.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel().getNodeAgeEdited());
            localProperties.setProperty("xslt.editedScriptNodes.output", editedAgeNodesTransformer);

            final String newAgeNodesMapper = ISPropertiesHelper
                    .getAsXml(xulCreator.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel().getNodeAgeNew());
            localProperties.setProperty("xslt.newScriptNodes.xul", newAgeNodesMapper);
            final String newAgeNodesTransformer = ISPropertiesHelper
                    .getAsXml(outputMapper.getScriptPanel().getMapperComponent().getXmlTree().getTreeModel().getNodeAgeNew());
            localProperties.setProperty("xslt.newScriptNodes.output", newAgeNodesTransformer);
        }

        ISPropertiesHelper.writeProperties(localProperties);
    }

    /**
     * Called by the save method; writes the form scripts and related settings back to the properties.
     */
    @Override
    public void preparePropertiesBeforeSaving() {
        // Does nothing for non-form modules. xulCreator.save() must run before getCleanScript so
        // that the cleaned script reflects the current editor state.
        if (isForm) {
            xulCreator.save();
            final Document script = xulCreator.getCleanScript();
            final Element form = (Element) script.selectSingleNode("/xsl:stylesheet/xsl:template/Form");
            // Without a Form element, the widget, predicate and genericClient attributes are
            // skipped, but the scripts are still written back below.
            if (form != null) {
                // add widgets to form
                final List<? extends Node> widgets = form.selectNodes("//*[name()='Widget']");
                final Set<String> usedSet = new HashSet<>();
                if (!widgets.isEmpty()) {
                    final StringBuilder widgetsString = new StringBuilder();
                    for (final Node nwidget : widgets) {
                        final Element widget = (Element) nwidget;
                        final String name = widget.attributeValue("type");
                        if (!usedSet.contains(name)) {
                            usedSet.add(name);
                            final String url = widget.attributeValue("url");
                            if (name != null && url != null) {
                                widgetsString.append(name).append('|').append(url).append('|');
                            }
                        }
                    }

                    // Written only when at least one widget exists. If none has both type and url,
                    // the attribute is set to an empty string.
                    form.addAttribute("widgets", widgetsString.toString());
                }

                // set help predicates
                String predicatesAsString = properties.getProperty(PROPERTY_HELP_PREDICATES);
                Document predicates;
                try {
                    predicates = XmlUtil.parseTextAsDocument(predicatesAsString);
                } catch (final Throwable t) {
                    predicates = null;
                }

                if ((predicates != null) && (!predicates.selectNodes(CHECK_ON_HELP_PREDICATES_XPATH).isEmpty())) {
                    TRACER.debug(
                            "enable ajaxHelp - number of active predicates:" + predicates.selectNodes(CHECK_ON_HELP_PREDICATES_XPATH).size());
                    form.addAttribute("ajaxHelp", "true");
                } else {
                    TRACER.debug("disable ajaxHelp");
                    XmlUtil.removeAttribute(form, "ajaxHelp");
                }

                // set validate predicates
                predicatesAsString = properties.getProperty(PROPERTY_VALIDATE_PREDICATES);
                if (predicatesAsString != null) {
                    predicates = XmlUtil.parseTextAsDocument(predicatesAsString);

                    if (predicates != null) {
                        if (!predicates.selectNodes(CHECK_ON_VALIDATE_PREDICATES_XPATH).isEmpty()) {
                            TRACER.debug(
                                    "enable ajaxValidation - number of active predicates:" + predicates.selectNodes(CHECK_ON_VALIDATE_PREDICATES_XPATH).size());
                            form.addAttribute("ajaxValidation", "true");
                        } else {
                            TRACER.debug(
                                    "disable ajaxValidation - number of active predicates:" + predicates.selectNodes(CHECK_ON_VALIDATE_PREDICATES_XPATH).size());
                            XmlUtil.removeAttribute(form, "ajaxValidation");
                        }
                    }
                }

                // genericClient is set when any Group whose name starts with "XSD_" exists
                // anywhere in the script, and removed otherwise.
                if (form.selectSingleNode("//Group[starts-with(@name,'XSD_')]") != null) {
                    form.addAttribute("genericClient", "true");
                } else {
                    XmlUtil.removeAttribute(form, "genericClient");
                }
            }

            //Now save new xsl data back to properties
            setSourceXsl(properties, script);
            // Both scripts are written back as XMLDocumentProperty values under the fixed keys.
            setTargetXsl(properties, outputMapper.getScriptPanel().getDocument());

            // Writes the source-with-variables data back through a helper panel, using the same
            // saveAtServer and ignoreInput flags that load used.
            final boolean ignoreInput = "true".equalsIgnoreCase(properties.getProperty("xslt.ignoreInput", "false"));
            final XSLTDataMapperPanel panel = new XSLTDataMapperPanel();
            panel.saveMapperSourcePanelDataToProperties(xulCreator.getSourcePanelWithVariables(), properties, isSaveAtServer,
                    ignoreInput);

            //Setting document properties for XSD conversion
            final Set<Map.Entry<String, Document>> entries = xulCreator.getXsdConversionProperties().entrySet();
            for (final Map.Entry<String, Document> entry : entries) {
                properties.setProperty(entry.getKey(), entry.getValue().asXML());
            }
            //remove values that do not exist anymore
            for (final String propertyName : properties.getPropertyNames()) {
                if (propertyName.startsWith("XSD_")) {
                    if (script.selectSingleNode("//*[@name='" + propertyName + "']") == null) {
                        //Property has to be removed.
                        properties.removeProperty(propertyName);
                    }
                }
            }
        }
    }

    /**
     * Wraps the document as an XMLDocumentProperty under the input key, replacing any previous
     * value.
     */
    private void setSourceXsl(final IBISPropertyHandler handler, final Document sourceXsl) {
        handler.setProperty(new XMLDocumentProperty(PROPERTY_NAME_SOURCEXSL, sourceXsl));
    }

    /**
     * Same as setSourceXsl for the output key.
     */
    private void setTargetXsl(final IBISPropertyHandler handler, final Document targetXsl) {
        handler.setProperty(new XMLDocumentProperty(PROPERTY_NAME_TARGETXSL, targetXsl));
    }


    /**
     * @param moduleTreeNode node of the current module
     * @param userGroup Usergroup where the module will be uploaded
     */
    @Override
    public boolean upload(final ModuleTreeNode moduleTreeNode, final String userGroup) {
        // Reads the properties from the temp file rather than the in-memory handler, so only what
        // save last wrote is uploaded.
        final IBISPropertyHandler properties = new IBISPropertyHandler(WorkSpace.getDirectoryUserTmp() + moduleTreeNode.getModuleData().getModuleName()
                + XML_SUFFIX);

        final String action = properties.getProperty("Action", "Form");
        final boolean isForm = (action.equals("Form") || action.equals("WebApp"));
        if (isForm) {
            //Validate target xsl file
            final Document outputScript = getTargetXsl(properties);
            // For forms, an output XSL whose template has no child elements stops the upload with
            // an error. A missing output XSL passes this check.
            if ((outputScript != null)
                    && (outputScript.selectNodes("/xsl:stylesheet/xsl:template/*").isEmpty())) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("TasklistNoOutputMapping"));
                return false;
            }
        }

        //check if we have some xml-schemas we need to convert
        final Document inputScript = getSourceXsl(properties);
        // Regardless of the Action, when an input XSL exists the group-only XSLTs generated from
        // it are stored as properties, and the file is saved before uploading.
        if (inputScript != null) {
            final HashMap<String, Document> map = XulXsltHelper.generateGroupOnlyXslts(inputScript);

            for (final Map.Entry<String, Document> entry : map.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue().asXML());
            }

            properties.save();
        }

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("upload(moduleTreeNode=" + moduleTreeNode + ", userGroup=" + userGroup
                    + ")");
        }

        // The upload result is whatever uploadModuleProperties returns.
        return uploadModuleProperties(moduleTreeNode, userGroup);
    }

    private Document getTargetXsl(final IBISPropertyHandler properties) {
        // Expects the property to be stored as XMLDocumentProperty, and returns null when it is
        // absent.
        final XMLDocumentProperty targetXsl = (XMLDocumentProperty) properties.get(PROPERTY_NAME_TARGETXSL);

        if (targetXsl != null) {
            return targetXsl.documentValue();
        }

        return null;
    }

    private Document getSourceXsl(final IBISPropertyHandler properties) {

        // Input counterpart of getTargetXsl, with the same null-on-absent rule.
        final XMLDocumentProperty sourceXsl = (XMLDocumentProperty) properties.get(PROPERTY_NAME_SOURCEXSL);

        if (sourceXsl != null) {
            return sourceXsl.documentValue();
        }

        return null;
    }

    /**
     * @param moduleTreeNode node of the current module
     */
    @Override
    public void afterUpload(final ModuleTreeNode moduleTreeNode) {
        // Only logs at debug level.
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("afterUpload(moduleTreeNode=" + moduleTreeNode + ")");
        }
    }

    /**
     * @param moduleTreeNode node of the current module
     */
    @Override
    public boolean download(final ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("download(moduleTreeNode=" + moduleTreeNode + ")");
        }
        // Succeeds when downloadModuleProperties returns a non-null result.
        return downloadModuleProperties(moduleTreeNode) != null;
    }

    @Override
    public boolean copy(final ModuleTreeNode moduleTreeNode, final String newModuleName) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("copy(moduleNode=" + moduleTreeNode + ", newModuleName=" + newModuleName + ")");
        }

        // Delegates to copyModuleProperties after debug logging.
        return copyModuleProperties(moduleTreeNode, newModuleName);
    }

    /**
     * @param moduleTreeNode Node of the current module
     */
    @Override
    public void deleteLocalWorkingFiles(final ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("deleteLocalWorkingFiles(moduleTreeNode=" + moduleTreeNode + ")");
        }

        // Also removes the per-user "_locale.xml" tree state that saveLocalProperties writes.
        deleteLocalModuleProperties(moduleTreeNode);
        IBISFileHandler.deleteFile(WorkSpace.getDirectoryUserTmp() + moduleTreeNode.getModuleData().getModuleName() + "_locale.xml");
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // Commands that act on "the current tab" choose xulCreator only when it is the selected
        // tab component. Anything else, including the disabled-mode label, goes to outputMapper.
        final String sourceText = getSourceText(event);
        if (sourceText.equals("SaveAs")) {
            if (tabbedPane.getSelectedComponent() == xulCreator) {
                xulCreator.getScriptPanel().saveAs();
            } else {
                outputMapper.getScriptPanel().saveAs();
            }
            // Save As writes the chosen script to a file and then saves the whole module.
            save();
        } else if (sourceText.equals("Open")) {
            if (tabbedPane.getSelectedComponent() == xulCreator) {
                xulCreator.getScriptPanel().open();
            } else {
                outputMapper.getScriptPanel().open();
            }
        } else if (sourceText.equals("XsltRun")) {
            if (tabbedPane.getSelectedComponent() == xulCreator) {
                xulCreator.transform(true, ComponentUtils.getTopParentFrame(this));
            } else {
                outputMapper.transformUI();
            }
        } else if (sourceText.equals("Cut")) {
            // Cut and Paste act only when focusComponent is an XmlPanel instance.
            if (focusComponent instanceof XmlPanel) {
                ((XmlPanel) focusComponent).cut();
            }
        } else if (sourceText.equals("Copy")) {
            // When a module is selected in the module editor, Copy is handled by the base panel
            // instead of the focused XML panel.
            if (!BasePanel.getModuleEditorPanel().isModuleSelected()) {
                if (focusComponent instanceof XmlPanel) {
                    ((XmlPanel) focusComponent).copy();
                }
            } else {
                super.actionPerformed(event);
            }
        } else if (sourceText.equals("Paste")) {
            if (focusComponent instanceof XmlPanel) {
                ((XmlPanel) focusComponent).paste();
            }
        } else if (sourceText.equals("SelectAll")) {
            if (tabbedPane.getSelectedComponent() == xulCreator) {
                xulCreator.getScriptPanel().getMapperComponent().selectAll();
            } else {
                outputMapper.getScriptPanel().getMapperComponent().selectAll();
            }
        } else if (sourceText.equals(SHOW_FORM_ACTION)) {
            testForm();
        } else if (sourceText.equals(SHOW_FORM_WEB_ACTION)) {
            testFormWeb();
        } else if ((sourceText.startsWith("submit(")) || (sourceText.startsWith("upload("))) {
            // Submit or upload from the preview form closes the preview and feeds its result into
            // the output mapper.
            formFrame.dispose();
            setFormResultAsTargetSource();
        } else if (sourceText.equals("cancel()")) {
            formFrame.dispose();
        } else if (sourceText.equals("Undo")) {
            // Undo and Redo move the shared UndoManager, then refresh every recorded button and
            // repaint.
            getUndoManager().undo();
            refreshUndoRedo();
            repaint();
        } else if (sourceText.equals("Redo")) {
            getUndoManager().redo();
            refreshUndoRedo();
            repaint();
        } else if (sourceText.equals("XsltMarkMappedSourceNodes")) {
            if (tabbedPane.getSelectedComponent() == xulCreator) {
                // In the input tab, marking also switches to the source-with-variables view when
                // the source panel is enabled.
                xulCreator.getDependency().markMappedSourceNodes();

                if (xulCreator.isSourcePanelEnabled()) {
                    xulCreator.getSourceAndPropertiesTab().setSelectedComponent(xulCreator.getSourcePanelWithVariables());
                }

            } else {
                outputMapper.getDependency().markMappedSourceNodes();
            }
        } else {
            // Unhandled commands go to the base panel unless they come from inside the preview
            // window; commands from that window that are not matched above are dropped.
            final Window window = SwingUtilities.getWindowAncestor((Component) event.getSource());
            if (window == null || window != formFrame) {
                super.actionPerformed(event);
            }
        }
    }

    private void setFormResultAsTargetSource() {
        // Switches to the output tab first, then builds its source from a clone of the form
        // result.
        tabbedPane.setSelectedComponent(outputMapper);
        Document targetMapperSourceDocument = (Document) xulCreator.getResultPanel().getDocument().clone();
        
        // copy variables to output sources
        Document source = xulCreator.getSourcePanel().getDocument();
        if (source != null && source.getRootElement() != null
        		&& targetMapperSourceDocument.getRootElement() != null) {
        	// Appends a copy of the input source's root under the result root. For example, result
        	// <Result/> and source <Vars/> give <Result><Vars/></Result>.
        	targetMapperSourceDocument.getRootElement().add(source.getRootElement().createCopy());
        }
        
        // re-parse the combined document
        try {
            // Re-parses the combined document through a stream. If that fails, the error is shown
            // and the unparsed combined document is used.
            targetMapperSourceDocument = XmlUtil.getDocument(XmlUtil.documentToInputStream(targetMapperSourceDocument));
        } catch (final VelnonexException e) {
            IBISMessage.getInstance().showError(e);
        }

        outputMapper.getSourcePanel().getXmlPanel().setDocument(targetMapperSourceDocument);
        // The output mapper's target panel gets a clone of the input source document.
        outputMapper.getTargetPanel().setDocument((Document) xulCreator.getSourcePanel().getDocument().clone());
    }

    @Override
    public void initialize() {
        final long time = System.currentTimeMillis();

        // form
        form = new Form();
        form.addActionListener(this);

        formFrame = new JFrame("Form");
        formFrame.setName("taskEditorPreviewForm");

        class WindowClosingListener extends WindowAdapter {

            @Override
            public void windowClosing(final WindowEvent evt) {
                formFrame.dispose();
            }

        }

        formFrame.addWindowListener(new WindowClosingListener());
        formFrame.setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());

        // top panel
        outputMapper = new XsltMapperPanel(getUndoSupport());
        xulCreator = new XulCreator(getUndoSupport());

        // A "view_change" from the input script panel refreshes the enabled state of all recorded
        // buttons.
        xulCreator.getScriptPanel().addActionListener(event -> {
            if (event.getActionCommand().equals("view_change")) {
                refreshUndoRedo();
            }
        });

        tabbedPane = IBISComponentFactory.createTabbedPane()
                .withName("TaskOptions");
        // Adding order must match SOURCE_INDEX and TARGET_INDEX.
        tabbedPane.add(getLangString("FormInputMapping"), xulCreator);
        tabbedPane.add(getLangString("FormOutputMapping"), outputMapper);

        tabbedPane.setSelectedIndex(SOURCE_INDEX);

        // toolbar

        toolbar = IBISComponentFactory.createToolBar().withName("Toolbar");
        toolbar.setMargin(new Insets(5, 5, 5, 5));
        toolbar.setFloatable(false);
        toolbar.setBorderPainted(false);

        // main layout
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        add(toolbar, BorderLayout.NORTH);

        // Registers focus tracking on all eight XML panels of both tabs, so Cut, Copy and Paste
        // know their target.
        addFocusListener(xulCreator.getSourcePanel());
        addFocusListener(xulCreator.getTemplatePanel());
        addFocusListener(xulCreator.getScriptPanel());
        addFocusListener(xulCreator.getResultPanel());

        addFocusListener(outputMapper.getSourcePanel().getXmlPanel());
        addFocusListener(outputMapper.getTargetPanel());
        addFocusListener(outputMapper.getScriptPanel());
        addFocusListener(outputMapper.getResultPanel().getXmlPanel());

        // Ctrl+Shift+P anywhere in the window opens the raw properties XML in a dialog. The
        // dialog's document is read back into the properties once setVisible returns.
        final Object hiddenPropertiesCaller = "hiddenProperties";
        final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK
                | KeyEvent.SHIFT_DOWN_MASK);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(key, hiddenPropertiesCaller);
        getActionMap().put(hiddenPropertiesCaller, new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent event) {
                final XmlPanelDialog dialog = new XmlPanelDialog(properties.getDocument4());
                dialog.setVisible(true);
                properties.read(dialog.getXmlPanel().getDocument());
            }

        });

        TRACER.debug(": ---- profiling ---- : " + (System.currentTimeMillis() - time) + " : initialize() ");
    }

    @Override
    public void restoreWorkSpace() {
    }

    private void testForm() {
    }

    private void testFormWeb() {
    }

    public void disableComponents() {
        // Clears isForm and replaces tab 0 with a bold label, three font steps larger and indented
        // with leading spaces. loadModuleProperties swaps xulCreator back in on the next load.
        isForm = false;
        final IBISJLabel title = new IBISJLabel("          " + getLangString("TasklistMappingOnlyAtForm"));
        final Font font = title.getFont();
        title.setFont(font.deriveFont(Font.BOLD, new FontManager().getLargerFontSize(3)));
        tabbedPane.setSelectedIndex(SOURCE_INDEX);
        tabbedPane.setEnabledAt(TARGET_INDEX, false);
        tabbedPane.setComponentAt(0, title);
    }

    /**
     * @return Current active module tree node
     */
    @Override
    public ModuleTreeNode getCurrentModuleTreeNode() {
        return activeModuleTreeNode;
    }

    /**
     * @return If the contents have changed.
     */
    @Override
    public boolean isModified() {
        // For non-form modules only the properties fingerprint is compared, because the script
        // checks are skipped.
        final boolean modulePropertiesModified = modulePropertiesMD5.isModified(properties);
        final boolean inputScriptModified = isForm && inputScriptMD5.isModified(xulCreator.getScriptPanel().getDocument());
        final boolean outputScriptModified = isForm && outputScriptMD5.isModified(outputMapper.getScriptPanel().getDocument());

        return modulePropertiesModified || inputScriptModified || outputScriptModified;
    }

    public Document getOutputDefaultScript() {
        // Built-in output script that copies the input document's root element unchanged. It
        // returns null after logging a warning if parsing fails.
        final String outputXmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" exclude-result-prefixes=\"#all\" version=\"3.0\">\n"
                + "<xsl:output method=\"xml\" encoding=\"UTF-8\"/><xsl:template match=\"/\">\n<xsl:copy-of select=\"*\"/>\n</xsl:template>\n"
                + "</xsl:stylesheet>";
        try {
            return XmlUtil.getDocument(outputXmlString.getBytes(StandardCharsets.UTF_8));
        } catch (final VelnonexException e) {
            TRACER.warn("getOutputDefaultScript", e);
        }
        return null;
    }

    /**
     * Updates the enabled state of all toolbar actions and their buttons.
     */
    @Override
    public void refreshUndoRedo() {
        // For each recorded action, the enabled state is recomputed and then mirrored onto its
        // button. An action that cannot be used keeps its previous state, and its button still
        // mirrors that state.
        actionsAndButtons.forEach((action, value) -> {
            updateAction(action);
            value.setEnabled(action.isEnabled());
        });
    }

    /**
     * Utility method for updating action.
     * 
     * @param action
     *            to be updated
     */
    private void updateAction(final AbstractToolsetAction action) {
        // Null and unusable actions are skipped; otherwise enabled means canPerform.
        if (action != null && action.canUseAction()) {
            action.setEnabled(action.canPerform());
        }
    }

    /**
     * Built-in input script with one Request Panel named "main" marked as the start.
     * loadModuleProperties relies on its template/Form/Request/Panel path. It returns null after
     * logging if parsing fails.
     */
    public static Document getInputDefaultScript() {
        final String inputXmlString = 
        		        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"3.0\"> \n"
                        + "  <xsl:output method=\"xml\" encoding=\"UTF-8\"/><xsl:template match=\"/\">\n"
                        + "  <Form version=\"2.0\" metric=\"px\">"
                        + "<Request><Panel background=\"#ffffff\" name=\"main\" start=\"true\"/>"
                        + "</Request></Form>  \n"
                        + "</xsl:template> \n"
                        + "</xsl:stylesheet>";

        final byte[] byteArray = inputXmlString.getBytes(StandardCharsets.UTF_8);
        Document docObject = null;
        try {
            docObject = XmlUtil.getDocument(byteArray);
        } catch (final VelnonexException e) {
            TRACER.error("Exception occurred : " + e.getMessage());
        }
        return docObject;
    }

    /**
     * Downloads a default script for the current user over the blocking client. Empty data or any
     * exception shows an error and returns null, and the callers then fall back to the built-in
     * scripts.
     */
    public static Document getDefaultXslDocument(final Component parentComponent, final String filePath) {
        try {
            final RepositoryClient rc = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
            final byte[] repositoryData = rc.downloadData(filePath);

            if (repositoryData != null && repositoryData.length > 0) {
                return XmlUtil.getDocument(repositoryData);
            } else {
                IBISMessage.getInstance().showError(parentComponent,
                        BasePanel.getLangString(REPOSITORY_ERROR_MANDATORY_FILE_NOT_FOUND, filePath));
            }
        } catch (final Exception e) {
            IBISMessage.getInstance().showError(e);
        }
        return null;
    }
}
