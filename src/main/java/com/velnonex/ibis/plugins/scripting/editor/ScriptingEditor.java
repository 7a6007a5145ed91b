/*
 * Module editor for scripting modules that shows the module's Script property in a plain text
 * area. load reads the module's properties file through a ModulePropertyHandler, records a
 * snapshot of it in ModuleMD5 and fills the editor. save copies the editor text back into the
 * handler and writes it to the same workspace path. isModified compares the handler with the
 * snapshot, and download, upload, copy and delete hand off to the base class's module-property
 * helpers. initialize must run before load, because load writes into the text area that initialize
 * creates.
 */
package com.velnonex.ibis.plugins.scripting.editor;

import com.velnonex.ibis.configuration.module.IBISBaseModulePanel;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.TextArea;

public abstract class ScriptingEditor extends IBISBaseModulePanel implements I_IBISModuleEditorPlugin {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ScriptingEditor.class);
    private static final String IMAGE_NAME = "60x40/colored/xml_to_xml.png";

    /**
     * Snapshot of the handler as loaded; isModified compares the handler against it.
     */
    private final ModuleMD5 moduleMD5 = new ModuleMD5();

    private ModuleTreeNode currentModuleTreeNode;

    private TextArea editor;
    private IBISPropertyHandler pHandler;
    private String moduleName;

    @Override
    public void initialize() {
        setLayout(new BorderLayout());
        editor = new TextArea();
        add(editor, BorderLayout.CENTER);
    }

    /**
     * Resolves the properties file in the workspace from the node's module name and passes a new
     * handler to the two-argument load.
     */
    @Override
    public void load(ModuleTreeNode moduleTreeNode) {
        currentModuleTreeNode = moduleTreeNode;
        String currentModuleName = moduleTreeNode.getModuleData().getModuleName();
        try {
            String adapterFileName = WorkSpace.getModulePropertiesFilePath(currentModuleName);
            ModulePropertyHandler ph = new ModulePropertyHandler(adapterFileName);
            load(ph, currentModuleName);
        } catch (Exception ex) {
            // A failure is logged as an error and the previous handler and editor text are
            // dropped, so nothing of the previous module is shown or saved under this node.
            TRACER.error(ex);
            this.pHandler = null;
            editor.setText("");
        }
    }

    /**
     * The snapshot is taken before the script reaches the editor, so a freshly loaded module
     * counts as unmodified; a module without a Script property opens with an empty editor.
     */
    @Override
    public void load(ModulePropertyHandler pHandler, String moduleName) {
        this.pHandler = pHandler;
        this.moduleName = moduleName;

        moduleMD5.keepFrom(this.pHandler);
        editor.setText(this.pHandler.getProperty("Script", ""));

    }

    @Override
    public void restoreWorkSpace() {
        // noop
    }

    /**
     * Errors from preparing the properties and from writing the file go into the ModuleErrors from
     * validatePanel instead of being thrown, so a failure in the first step still lets the write
     * run, and the caller gets both.
     */
    @Override
    public ModuleErrors save() {

        ModuleErrors moduleErrors = validatePanel();

        try {
            // Must come before the write below, or the file would keep the previous script instead
            // of the editor text.
            preparePropertiesBeforeSaving();
        } catch (Exception ex) {
            TRACER.error(ex);
            moduleErrors.addException(ex);
        }

        try {
            // The target path comes from the module name kept by load, not from the current tree
            // node.
            pHandler.save(WorkSpace.getModulePropertiesFilePath(moduleName));
        } catch (Exception e) {
            TRACER.error(e);
            moduleErrors.addException(e);
        }

        return moduleErrors;
    }

    @Override
    public ModuleErrors validatePanel() {
        return new ModuleErrors();
    }

    @Override
    public void preparePropertiesBeforeSaving() {
        // Stores the whole text area under Script, the key that load reads.
        pHandler.setProperty("Script", editor.getText());
    }

    @Override
    public boolean download(ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("download(moduleTreeNode=" + moduleTreeNode + ")");
        }
        // Counts as success when the base class returns a non-null result for the node.
        return downloadModuleProperties(moduleTreeNode) != null;
    }

    @Override
    public boolean upload(ModuleTreeNode moduleTreeNode, String userGroup) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("upload(moduleTreeNode=" + moduleTreeNode + ", userGroup=" + userGroup + ")");
        }
        return uploadModuleProperties(moduleTreeNode, userGroup);
    }

    @Override
    public void afterUpload(ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("afterUpload(moduleTreeNode=" + moduleTreeNode + ")");
        }
    }

    @Override
    public boolean copy(ModuleTreeNode moduleTreeNode, String newModuleName) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("copy(moduleTreeNode=" + moduleTreeNode + ", newModuleName=" + newModuleName + ")");
        }
        return copyModuleProperties(moduleTreeNode, newModuleName);
    }

    @Override
    public void deleteLocalWorkingFiles(ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("deleteLocalWorkingFiles(moduleTreeNode=" + moduleTreeNode + ")");
        }
        deleteLocalModuleProperties(moduleTreeNode);
    }

    @Override
    public ModuleTreeNode getCurrentModuleTreeNode() {
        return currentModuleTreeNode;
    }

    /**
     * Compares the handler's current state with the snapshot taken in load.
     */
    @Override
    public boolean isModified() {
        return moduleMD5.isModified(pHandler);
    }

    @Override
    public String getPluginName() {
        return "Scripting";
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
    public void initializeToolBar(IBISJToolBar toolBar) {
        addStandardToolBarItems(this, toolBar);
    }

    @Override
    public void initializeServerSideToolBar(IBISJToolBar toolBar) {
        addStandardServerSideToolBarItems(this, toolBar);

    }

    @Override
    public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isInEditMode) {
        // noop
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return true;
    }

    /**
     * Turns editing on or off by enabling or disabling this panel's components through
     * ComponentUtils.
     */
    public void setEditable(boolean editable) {
        ComponentUtils.setEnableComponents(this, editable);
    }

}
