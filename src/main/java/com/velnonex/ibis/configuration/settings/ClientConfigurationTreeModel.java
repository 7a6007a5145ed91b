/*
 * Builds a fixed tree of client settings categories for a settings dialog, where each node holds
 * the default definitions of the settings it shows. The constructor creates every node with its
 * list from a private helper and then links the nodes under the root in display order. Edits never
 * touch the definitions: getProperties, setProperty and both setDefaults overloads all go through
 * getWorkingProperty. That method resolves each definition to a single working instance kept in a
 * copy of the workspace properties taken when the model is created. On the designer node, whether
 * the TWF comment setting is editable follows the value of the general comment setting.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.DeploymentTableColors;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.utils.options.MonitoringSettingOptions;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.options.XPathAssistentOptions;
import com.velnonex.ibis.configuration.utils.options.XSLTOptions;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientConfigurationTreeModel extends AbstractBaseTreeModel<ClientConfigurationTreeNode> {


    /**
     * Used only by resetProperty for debug output.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(ClientConfigurationTreeModel.class);


    /**
     * Resolves the localized node labels; it is assigned first in the constructor because every
     * label lookup after it depends on it.
     */
    private final transient ResourceManager bundle;


    private final ClientConfigurationTreeNode generalNode;
    private final ClientConfigurationTreeNode loggingNode;
    private final ClientConfigurationTreeNode backgroundImageNode;

    private final ClientConfigurationTreeNode colorsNode;
    private final ClientConfigurationTreeNode deploymentColorsNode;
    private final ClientConfigurationTreeNode diagramColorNode;
    private final ClientConfigurationTreeNode variableMappingNode;
    private final ClientConfigurationTreeNode treeColorsNode;
    private final ClientConfigurationTreeNode xsltColorMapperNode;
    private final ClientConfigurationTreeNode fieldColorsNode;

    private final ClientConfigurationTreeNode editorNode;
    private final ClientConfigurationTreeNode xPathAssistentNode;
    private final ClientConfigurationTreeNode xsltEditorNode;

    private final ClientConfigurationTreeNode designerNode;
    private final ClientConfigurationTreeNode designerServerNode;
    private final ClientConfigurationTreeNode designerLocalNode;
    private final ClientConfigurationTreeNode designerToolpaneNode;
    private final ClientConfigurationTreeNode designerVirtualPrintArea;

    private final ClientConfigurationTreeNode monitoringNode;

    /**
     * Working copy of the workspace settings, taken once per model instance; edits made through
     * this model change only this copy, and the code here never writes it back to WorkSpace.
     */
    private final MapProperty properties = WorkSpace.getProperties().copy();

    public ClientConfigurationTreeModel() {
        // The root gets a fixed label and no settings, because super must run before bundle can be
        // assigned and used for a localized label.
        super(new ClientConfigurationTreeNode("Root", Collections.emptyList()));
        bundle = ResourceManager.getInstance(ClientConfigurationTreeModel.class, "bundle");


        // Each label comes from the bundle and each list from a helper; a list's order is the
        // order in which getProperties returns that node's settings.
        generalNode = new ClientConfigurationTreeNode(getLangString("ClientConfigurationGeneral"), getGeneralProperties());
        loggingNode = new ClientConfigurationTreeNode(getLangString("ClientConfigurationNodeLogging"), getLoggingProperties());
        backgroundImageNode = new ClientConfigurationTreeNode(getLangString("BackgroundImageTreeNode"), getBackgroundImageProperties());
        // A pure grouping node with an empty list, so getProperties and setDefaults do nothing
        // useful for it and it only parents the colour nodes.
        colorsNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Colors"), Collections.emptyList());
        deploymentColorsNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Colors.Deployment"), getDeploymentColorsProperties());
        diagramColorNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Colors.Diagram"), getDiagramColorsProperties());
        variableMappingNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Colors.Diagram.VariableMapping"), getVarMappingColorProperties());

        treeColorsNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Colors.Tree"), getTreeColorsProperties());
        xsltColorMapperNode = new ClientConfigurationTreeNode(getLangString("ClientConfigurationXsltMapper"), getXsltMapperProperties());
        fieldColorsNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Colors.Fields"), getFieldColorsProperties());

        editorNode = new ClientConfigurationTreeNode(getLangString("ClientConfigurationXMLEditorOptions"), getXmlEditorProperties());
        xPathAssistentNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.XpathAssistant"), getXPathAssistentProperties());
        xsltEditorNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.XSLTEditor"), getXsltEditorProperties());

        designerNode = new ClientConfigurationTreeNode(getLangString("ClientConfigurationDesigner"), getDiagramsProperties());
        designerServerNode = new ClientConfigurationTreeNode(getLangString("ServerWorkflowTree"), getDiagramServerProperties());
        designerLocalNode = new ClientConfigurationTreeNode(getLangString("LocalWorkflowTree"), getDiagramLocalProperties());
        designerToolpaneNode = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Designer.ToolPane"), getDiagramsToolpaneProperties());
        designerVirtualPrintArea = new ClientConfigurationTreeNode(getLangString("ClientConfiguration.Designer.VirtualPrintArea"), getDiagramVirtualAreaProperties());

        monitoringNode = new ClientConfigurationTreeNode(getLangString("ClientConfigurationMonitoring"), getMonitoringProperties());


        // Nodes are linked only after all of them exist, since the structure step adds the fields
        // to one another.
        buildTreeStructure();
    }

    /**
     * Resulting shape: General (Logging, Background image), Colors (Deployment, Diagram with
     * Variable mapping, Tree, XSLT mapper, Fields), Editor (XPath assistant, XSLT editor),
     * Designer (Server, Local, Tool pane, Virtual print area), Monitoring; the add order is the
     * child order.
     */
    private void buildTreeStructure() {
        getRootNode().add(generalNode);
        generalNode.add(loggingNode);
        generalNode.add(backgroundImageNode);

        getRootNode().add(colorsNode);

        appendColorsSubTree(colorsNode);
        // Variable mapping sits one level deeper, under the diagram colours node rather than
        // directly under Colors.
        diagramColorNode.add(variableMappingNode);

        getRootNode().add(editorNode);
        editorNode.add(xPathAssistentNode);
        editorNode.add(xsltEditorNode);

        getRootNode().add(designerNode);
        appendDiagramsSubTree(designerNode);

        getRootNode().add(monitoringNode);

    }

    /**
     * Adds the four designer sub-nodes in this order under the given parent.
     */
    private void appendDiagramsSubTree(ClientConfigurationTreeNode parentNode) {
        parentNode.add(designerServerNode);
        parentNode.add(designerLocalNode);
        parentNode.add(designerToolpaneNode);
        parentNode.add(designerVirtualPrintArea);
    }

    /**
     * Adds the five colour categories in this order; variable mapping is attached to the diagram
     * node separately.
     */
    private void appendColorsSubTree(ClientConfigurationTreeNode parentNode) {
        parentNode.add(deploymentColorsNode);
        parentNode.add(diagramColorNode);
        parentNode.add(treeColorsNode);
        parentNode.add(xsltColorMapperNode);
        parentNode.add(fieldColorsNode);
    }


    /**
     * Each helper returns a new list of shared option definitions, which the node then keeps as
     * its defaults.
     */
    private List<IBISProperty> getGeneralProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(SystemUserOptions.DefaultFontType);
        props.add(SystemUserOptions.DefaultFontSize);
        props.add(WorkbenchOptions.ShowServerTimeFormatInStatusLine);
        props.add(SystemUserOptions.EventRetryInterval);
        props.add(SystemUserOptions.ArtifactsAutoSave);
        props.add(SystemUserOptions.ArtifactsAutoSaveInterval);
        props.add(SystemUserOptions.RememberServerURLs);
        props.add(SystemUserOptions.SoapTimeout);

        return props;
    }

    private List<IBISProperty> getLoggingProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(SystemUserOptions.TraceIsActive);
        props.add(SystemUserOptions.TracingLevel);
        props.add(SystemUserOptions.TraceOnStdOut);
        props.add(SystemUserOptions.TraceUniqueFile);
        props.add(SystemUserOptions.TracingMaxFileSize);
        props.add(SystemUserOptions.TracingMaxBackupIndex);

        return props;
    }

    private List<IBISProperty> getBackgroundImageProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(SystemUserOptions.BackgroundImage);
        props.add(SystemUserOptions.LoginBackgroundImages);
        props.add(SystemUserOptions.LoginBackgroundImageRefreshInterval);

        return props;
    }

    /**
     * getProperties treats CommentVisible and CommentVisibleTWF from this list specially; both
     * must stay on this node for that coupling to apply.
     */
    private List<IBISProperty> getDiagramsProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.HighDiagramRenderingQuality);
        props.add(WorkbenchDiagramDesignerOptions.TWFBreakModuleNameAfterChars);
        props.add(WorkbenchDiagramDesignerOptions.SnapToGrid);
        props.add(WorkbenchDiagramDesignerOptions.SnapToGridSize);
        props.add(WorkbenchDiagramDesignerOptions.ProcessWorkflowConnectorLinks);
        props.add(WorkbenchDiagramDesignerOptions.UseLineHops);
        props.add(WorkbenchDiagramDesignerOptions.UseAnimations);
        props.add(WorkbenchDiagramDesignerOptions.DrawDropShadows);
        props.add(WorkbenchDiagramDesignerOptions.MetadataInAlphabeticalOrder);
        props.add(WorkbenchDiagramDesignerOptions.CommentIndicator);
        props.add(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
        props.add(WorkbenchDiagramDesignerOptions.CommentVisible);
        props.add(WorkbenchDiagramDesignerOptions.CommentVisibleTWF);
        props.add(WorkbenchDiagramDesignerOptions.EnableDiagramPreview);

        return props;
    }

    private List<IBISProperty> getDiagramServerProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.ServerShowGrid);
        props.add(WorkbenchDiagramDesignerOptions.ServerGridSize);

        return props;
    }

    private List<IBISProperty> getDiagramLocalProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.LocalShowGrid);
        props.add(WorkbenchDiagramDesignerOptions.LocalGridSize);
        props.add(WorkbenchDiagramDesignerOptions.LocalShowOnSelectMenu);

        return props;
    }

    private List<IBISProperty> getDiagramsToolpaneProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_ShowIcon);
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_ShowLabel);
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_ShowToolTip);
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_LabelAlignment);
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_LabelSize);
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_OnlyOneGroupExpanded);

        return props;
    }

    private List<IBISProperty> getDiagramVirtualAreaProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Show);
        props.add(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Width);
        props.add(WorkbenchDiagramDesignerOptions.VirtualPrintArea_Height);

        return props;
    }

    private List<IBISProperty> getDeploymentColorsProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(DeploymentTableColors.DefaultItemForeground);
        props.add(DeploymentTableColors.DefaultItemSelectedForeground);
        props.add(DeploymentTableColors.DefaultItemBackground);
        props.add(DeploymentTableColors.DefaultItemSelectedBackground);
        props.add(DeploymentTableColors.NewItemForeground);
        props.add(DeploymentTableColors.NewItemSelectedForeground);
        props.add(DeploymentTableColors.ModifiedItemForeground);
        props.add(DeploymentTableColors.ModifiedItemSelectedForeground);
        props.add(DeploymentTableColors.DiffItemForeground);
        props.add(DeploymentTableColors.DiffItemBackground);

        return props;
    }

    private List<IBISProperty> getDiagramColorsProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.ServerBackgroundColor);
        props.add(WorkbenchDiagramDesignerOptions.ServerGridColor);
        props.add(WorkbenchDiagramDesignerOptions.LocalBackgroundColor);
        props.add(WorkbenchDiagramDesignerOptions.LocalGridColor);
        // The tool pane label colour is listed with the diagram colours, not on the tool pane
        // node.
        props.add(WorkbenchDiagramDesignerOptions.ToolPane_LabelColor);

        return props;
    }

    private List<IBISProperty> getVarMappingColorProperties() {
        final List<IBISProperty> props = new ArrayList<>();
        props.add(WorkbenchDiagramDesignerOptions.xsltVarMappingIconColor);

        return props;
    }

    private List<IBISProperty> getTreeColorsProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        props.add(WorkbenchTreeColors.DefaultItemForeground);
        props.add(WorkbenchTreeColors.DefaultItemSelectedForeground);
        props.add(WorkbenchTreeColors.BackgroundNotSelected);
        props.add(WorkbenchTreeColors.BackgroundSelected);
        props.add(WorkbenchTreeColors.NewItemForeground);
        props.add(WorkbenchTreeColors.NewItemSelectedForeground);
        props.add(WorkbenchTreeColors.ModifiedItemForeground);
        props.add(WorkbenchTreeColors.ModifiedItemSelectedForeground);

        return props;
    }

    private List<IBISProperty> getXmlEditorProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        props.add(XMLEditorDialogOptions.MaxFileSize);
        props.add(XMLEditorDialogOptions.LINE_WRAP);

        return props;
    }

    private List<IBISProperty> getXPathAssistentProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        props.add(XPathAssistentOptions.XPathAssistentAutoComplete);
        props.add(XPathAssistentOptions.CustomFunctions);

        return props;
    }

    private List<IBISProperty> getXsltEditorProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        props.add(XSLTOptions.XSLTAutoSave);

        return props;
    }

    private List<IBISProperty> getXsltMapperProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        props.add(XsltMapperOptions.TableSourceBackground);
        props.add(XsltMapperOptions.TableSourceForeground);

        props.add(XsltMapperOptions.TableTargetBackground);
        props.add(XsltMapperOptions.TableTargetForeground);

        props.add(XsltMapperOptions.TableGrid);
        props.add(XsltMapperOptions.TableGridColor);

        props.add(XsltMapperOptions.MarkChangedAndNewNodes);

        props.add(XsltMapperOptions.NodeNewColor);
        props.add(XsltMapperOptions.NodeModifiedColor);

        props.add(XsltMapperOptions.CommandColor);
        props.add(XsltMapperOptions.ToggleCommandBackground);
        props.add(XsltMapperOptions.CommandBackground);

        return props;
    }

    private List<IBISProperty> getFieldColorsProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        props.add(WorkbenchFieldColors.MandatoryFieldBackground);
        props.add(WorkbenchFieldColors.HintTextColor);
        props.add(WorkbenchFieldColors.Warning);

        return props;
    }

    private List<IBISProperty> getMonitoringProperties() {
        final List<IBISProperty> props = new ArrayList<>();

        // This node mixes settings from two option classes.
        props.add(MonitoringOptions.IgnoreUserDefinedColumnsForQueued);
        props.add(MonitoringSettingOptions.DeleteQueueManagerEntry);
        props.add(MonitoringSettingOptions.FilterQueueManager);

        return props;
    }

    /**
     * Returns the node's default definitions as an array in list order; these are the definitions
     * themselves, not working instances.
     */
    public IBISProperty[] getDefaultProperties(ClientConfigurationTreeNode node) {
        return node.getDefaultProperties().toArray(new IBISProperty[0]);
    }

    /**
     * Resolves every default of the node to its working instance and returns them in the same
     * order, so the result lines up index by index with getDefaultProperties.
     */
    public IBISProperty[] getProperties(ClientConfigurationTreeNode node) {
        final List<IBISProperty> props = new ArrayList<>();

        if (node.equals(designerNode)) {
            for (IBISProperty defaultProperty : getDefaultProperties(node)) {
                IBISProperty property = getWorkingProperty(defaultProperty);

                // When CommentVisibleTWF is reached, it is made editable only if CommentVisible's
                // working value is true; for example, CommentVisible set to false yields a
                // read-only TWF setting.
                if (property.getName().equals(WorkbenchDiagramDesignerOptions.CommentVisibleTWF.getName())) {
                    property.setEditable(getWorkingProperty(WorkbenchDiagramDesignerOptions.CommentVisible).booleanValue());

                } else if (property.getName().equals(WorkbenchDiagramDesignerOptions.CommentVisible.getName())) {
                    // Whenever CommentVisible fires a property change, its boolean value is copied
                    // onto CommentVisibleTWF's editability, so toggling one later enables or
                    // disables the other; a listener is added each time this node's properties are
                    // requested.
                    property.addPropertyChangeListener(evt -> getWorkingProperty(WorkbenchDiagramDesignerOptions.CommentVisibleTWF).setEditable(property.booleanValue()));
                }

                props.add(property);
            }
        } else {
            for (IBISProperty defaultProperty : getDefaultProperties(node)) {
                props.add(getWorkingProperty(defaultProperty));
            }
        }

        // The array is sized exactly to the list, so the result has no trailing null slots.
        IBISProperty[] ret = new IBISProperty[props.size()];
        props.toArray(ret);

        return ret;
    }

    /**
     * Resets each setting of this node to its default value; settings of child nodes are left as
     * they are.
     */
    public void setDefaults(ClientConfigurationTreeNode node) {
        for (IBISProperty defaultProperty : getDefaultProperties(node)) {
            resetProperty(defaultProperty);
        }
    }

    /**
     * Matching is by name and the first match wins; if no setting of the node has that name,
     * nothing changes.
     */
    public void setDefaults(ClientConfigurationTreeNode node, IBISProperty propertyToReset) {
        for (IBISProperty defaultProperty : getDefaultProperties(node)) {
            if (defaultProperty.getName().equals(propertyToReset.getName())) {
                resetProperty(defaultProperty);
                break;
            }
        }
    }

    /**
     * The working instance of a setting. One not yet read in the session is missing from the copy,
     * where a lookup merges a new object each time, so the first one is kept in the copy.
     */
    private IBISProperty getWorkingProperty(IBISProperty defaultProperty) {
        // The lookup by definition comes first so that, when the name is still absent, the
        // instance it produced is the one stored and returned; later calls by that name then yield
        // the stored object.
        IBISProperty property = properties.get(defaultProperty);
        if (properties.get(defaultProperty.getName()) == null) {
            properties.setProperty(property);
        }
        return property;
    }

    /**
     * Copies the default's value into the existing working instance instead of replacing it, so
     * anything already holding that instance sees the new value.
     */
    private void resetProperty(IBISProperty defaultProperty) {
        final IBISProperty property = getWorkingProperty(defaultProperty);

        // The guard avoids reading and formatting both string values when debug tracing is off.
        if (TRACER.isDebugEnabled()) {
            TRACER.debugf("Reset property %s current value %s to default %s", defaultProperty.getName(), property.getStringValue(), defaultProperty.getStringValue());
        }

        property.setValue(defaultProperty.getValue());
    }

    /**
     * Copies ibisProperty's value onto this node's working setting with the same name, and ignores
     * a setting that is not on the node; because it goes through getProperties, the designer
     * coupling is set up here too.
     */
    public void setProperty(ClientConfigurationTreeNode treeNode, IBISProperty ibisProperty) {
        for (IBISProperty property : getProperties(treeNode)) {
            if (property.getName().equals(ibisProperty.getName())) {
                property.setValue(ibisProperty.getValue());
                break;
            }
        }
    }

    /**
     * Tells the base tree model which node type this model holds.
     */
    @Override
    protected Class<ClientConfigurationTreeNode> getNodeClass() {
        return ClientConfigurationTreeNode.class;
    }

    /**
     * Looks up a label by key in this class's bundle.
     */
    private String getLangString(String i18nKey) {
        return this.bundle.getString(i18nKey);
    }
}
