package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class represents the base dialog to show plexer dialogs.
 * 
 */
public abstract class PlexerBaseDialog extends AbstractFrame {

    /** The tracer */
    private static IBISTracer Tracer = IBISTracer.getTracer(PlexerBaseDialog.class);

    /** The draw surface */
    protected final DrawPanelTechnicalWorkflowBase drawSurface;

    /** The draw element */
    protected final DrawElement drawElement;

    /** The property handler, giving access to the configuration */
    protected IBISPropertyHandler propertyHandler;

    /**
     * A map containing the prefixes mapped to their namespaces that were
     * used in {@link XPathAssistantDialog}s in this dialog.
     */
    private Map<String, String> xpathNamespaces;

    /**
     * 
     * Creates the base dialog to show plexer dialogs.
     * 
     * @param drawSurface The draw surface
     * @param drawElement The draw element
     * @param propertyHandler The property handler, giving access to the configuration
     */
    public PlexerBaseDialog(DrawPanelTechnicalWorkflowBase drawSurface,
            DrawElement drawElement, IBISPropertyHandler propertyHandler) {
        super(drawSurface, true, true, true);
        this.drawSurface = drawSurface;
        this.drawElement = drawElement;
        this.propertyHandler = propertyHandler;
        setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());

        // This needs propertyHandler, which is assigned just above.
        loadXPathNamespaces();
    }

    /**
     * Load the namespaces used in the {@link XPathAssistantDialog}s of this dialog.
     */
    private void loadXPathNamespaces() {
        // A missing property, or one that is not a MapProperty, leaves the map null. The getter
        // then creates an empty one when it is first asked for.
        IBISProperty namespacesProperty = this.propertyHandler.get("namespacesMap");
        if (namespacesProperty != null && namespacesProperty instanceof MapProperty) {
            this.xpathNamespaces = ((MapProperty) namespacesProperty).toMap();
        }
    }

    /**
     * Save the namespaces used in the {@link XPathAssistantDialog}s of this dialog.
     */
    protected void saveXPathNamespaces() {
        // The old entry is removed first, so a null or empty map leaves no "namespacesMap"
        // property at all rather than an empty one.
        this.propertyHandler.removeProperty("namespacesMap");
        if (this.xpathNamespaces != null && !this.xpathNamespaces.isEmpty()) {
            this.propertyHandler.setProperty(MapProperty.valueOf("namespacesMap", this.xpathNamespaces));
        }
    }

    /**
     * @param namespaces A map containing the prefixes mapped to their namespaces that
     * should be used in {@link XPathAssistantDialog}s in this dialog.
     */
    public void setXPathNamespaces(Map<String,String> namespaces) {
        // Stores the given reference. Null is accepted and turns into a new empty map on the next
        // get.
        this.xpathNamespaces = namespaces;
    }

    /**
     * @return A map containing the prefixes mapped to their namespaces that were
     * used in {@link XPathAssistantDialog}s in this dialog.
     */
    public Map<String,String> getXPathNamespaces() {
        // Returns the live map. Changes a caller makes to it are what saveXPathNamespaces later
        // writes.
        if (this.xpathNamespaces == null) {
            this.xpathNamespaces = new HashMap<String,String>();
        }
        return this.xpathNamespaces;
    }

    /**
     * @return The property handler, giving access to the configuration
     */
    public IBISPropertyHandler getPropertyHandler() {
        return this.propertyHandler;
    }

    /**
     * Opens an {@link XPathAssistantDialog} in order to check and change the given
     * XPath expression.
     * 
     * @param xPath The XPath expression to edit
     * @return The XPath expression after the editing.
     */
    public String openXPathAssistant(String xPath) {
        // Like the full overload, this returns null when the dialog is canceled.
        return this.openXPathAssistant(xPath, false, false);
    }

    /**
     * Opens an {@link XPathAssistantDialog} in order to check and change the given
     * XPath expression.
     * 
     * @param xPath The XPath expression to edit
     * @param useEmptySrcDoc Whether the dialog uses an empty source document
     * @param showVariables Whether the variables panel is enabled
     * @return The XPath expression after the editing, or null if the dialog was canceled.
     */
    public String openXPathAssistant(String xPath, boolean useEmptySrcDoc, boolean showVariables) {
        XPathAssistantDialog.Builder dialogBuilder = createNewXPathAssistantDialogBuilder();
        dialogBuilder.setXPath(xPath).setXPathNamespaces(this.getXPathNamespaces());
        dialogBuilder.setDisableVariablesPanel(!showVariables);
        dialogBuilder.setUseEmptySrcDoc(useEmptySrcDoc);
        XPathAssistantDialog dialog = dialogBuilder.build(this, true);

     // packed twice on purpose
     dialog.pack();
     dialog.pack();

        dialog.setLocationRelativeToOwner();
        dialog.saveAndShowFrame();

        // A cancel returns null and keeps the previous namespaces. A confirmed dialog never
        // returns null, so callers can tell a cancel from an empty expression.
        if (dialog.isCanceled()) {
            return null;
        }

        String newXPath = dialog.getXPath();
        if (newXPath == null) {
            newXPath = "";
        }
        //saving the prefixes that were used during this dialogs
        this.xpathNamespaces = dialog.getNamespaces();
        return newXPath;
    }

    /**
     * Creates the builder of an {@link XPathAssistantDialog} with the default values (xpath version, namespaces, schemas and variables).
     * 
     * @return The builder of an {@link XPathAssistantDialog} with the default values (xpath version, namespaces, schemas and variables).
     */
    protected XPathAssistantDialog.Builder createNewXPathAssistantDialogBuilder() {
        XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
        dialogBuilder.setXPathNamespaces(getXPathNamespaces()).setXPathVersion(getXPathVersion());
        dialogBuilder.setXPathVersionOriginDescription(getXPathVersionOriginDescription());
        // Needs a current workflow tree node. The variables are scoped to this draw surface and
        // draw element.
        I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
        CombinedScopeVariableDefinitions currentWorkflowVariables = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, drawElement);
        List<SchemaWrapper> allSchemas = SchemaHelper.getAllSchemas(currentWorkflow, currentWorkflow.getSchemas(), true);
        dialogBuilder.setSchemas(allSchemas).setVariables(currentWorkflowVariables);
        return dialogBuilder;
    }

    /**
     * @return The XPath version of this dialog.
     */
    protected String getXPathVersion() {
        I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
        return currentWorkflow.getXPathVersion();
    }

    /**
     * @return The description where the XPath version of this dialog was defined.
     */
    protected String getXPathVersionOriginDescription() {
        return BasePanel.getLangString("XPathAssistantDialog.DefinedInWorkflowSettings");
    }

    /**
     * @return The draw surface on which the dialog is based.
     */
    public DrawPanelTechnicalWorkflowBase getDrawSurface() {
        return this.drawSurface;
    }

}
