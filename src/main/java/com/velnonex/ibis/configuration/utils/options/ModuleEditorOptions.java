package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public final class ModuleEditorOptions
{
    private ModuleEditorOptions()
    {
    }
    
    /**
     * Last selected tree
     */
    public static final StringProperty LastTabbedPane = new StringProperty(
            "ModuleEditor.LastTabbedPane", "ServerModuleTree"); //$NON-NLS-1$
    
    
    /**
     * Last selected server module
     */
    public static final StringProperty LastServerModule = new StringProperty(
            "ModuleEditor.LastServerModule"); //$NON-NLS-1$
    
    /**
     * Last selected local module
     */
    public static final StringProperty LastLocalModule = new StringProperty(
            "ModuleEditor.LastLocalModule"); //$NON-NLS-1$
    
    /**
     * DividerLocation for the module tree and the "general properties" panel
     */
    public static final IntegerProperty DividerLocationTreeAndEditor = new IntegerProperty(
            "ModuleEditor.divider.TreeAndEditor", 240); //$NON-NLS-1$
    
    /**
     * property whether the properties should be editable or not
     */
    public static final BooleanProperty PropertiesEditable = new BooleanProperty(
            "ModuleEditor.PropertiesEditable", false); //$NON-NLS-1$
    
    /**
     * The default is computed once, from WorkflowAndModuleOwner.USER.getId(), when this class is
     * first loaded.
     */
    public static final IntegerProperty LastUsedAsPublishingTarget = new IntegerProperty(
            "ModuleEditor.LastUsedAsPublishingTarget",
            WorkflowAndModuleOwner.USER.getId()); //$NON-NLS-1$
    
    /**
     * returns the name of the property to store bounds for module editor wizard
     * prefixed to ensure independence between several options
     */
    public static String getWizardBoundsPropertyName(String pluginName)
    {
        // Plain concatenation: pluginName "Foo" gives "ModuleEditor.WizardBoundsForPlugin.Foo",
        // and a null name gives the suffix "null".
        return "ModuleEditor.WizardBoundsForPlugin." + pluginName; //$NON-NLS-1$
    }
}
