/*
 * Renders each row of the module tree as a label whose icon, font style, colour, text suffix and
 * tooltip depend on the node's class and on the state of the module it holds.
 * getTreeCellRendererComponent lets the base renderer fill in the label, applies the configured
 * font size, clears the per-row error flag and tooltip, then hands the node to one matching
 * prepare method. The error flag set while preparing a module row is read later in paintComponent
 * to draw a red dotted underline under the text. The constructor registers the renderer for the
 * label-size event, so a changed font size option is applied as soon as eventOccurred runs.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.MultiIcon;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

public class ModuleTreeNodeRenderer extends BaseTreeCellRenderer implements ObservationObserver {

    /**
     * Row icons for version nodes, chosen in prepareForVersion: plain, carrying tags, or carrying
     * the currently active tag.
     */
    private static final ImageIcon VERSION_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_grey_16.png");
    private static final ImageIcon VERSION_TAGS_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_yellow_16.png");
    private static final ImageIcon VERSION_ACTIVE_TAG_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_green_16.png");

    /**
     * ACTIVE_TAGGED_ICON and NOT_ACTIVE_TAGGED_ICON are appended after a server module's plugin
     * icon; ACTIVE_TAGGED_ICON and TAGGED_ICON also serve alone as icons of tag rows.
     */
    private static final ImageIcon ACTIVE_TAGGED_ICON = ImageServer.getInstance().getImageIcon("2x16/colored/tag_tagged_active_2.png");
    private static final ImageIcon NOT_ACTIVE_TAGGED_ICON = ImageServer.getInstance().getImageIcon("2x16/colored/tag_tagged_deactive_2.png");
    private static final ImageIcon TAGGED_ICON = ImageServer.getInstance().getImageIcon("2x16/colored/tag_tagged_2.png");
    private static final ImageIcon PROTECTED_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/locked-yellow_16.png");

    /**
     * One renderer instance paints every row, so this flag is reset at the start of each
     * getTreeCellRendererComponent call and set only by setModuleToolTipText.
     */
    private boolean error = false;

    public static String LABEL_SIZE_CHANGE_EVENT = "TreePane.LabelSize";

    /**
     * The dash pattern of one unit on and one unit off makes the error underline dotted.
     */
    private static final Stroke UNDERLINE_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {1f}, 1f);

    public ModuleTreeNodeRenderer() {
        super();
        // Registering here means every renderer instance receives the label-size event and resizes
        // its font in eventOccurred.
        ObservationManager.register(LABEL_SIZE_CHANGE_EVENT, this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (error) {
            Graphics2D g2 = (Graphics2D)g;
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(UNDERLINE_STROKE);
            FontMetrics fm = getFontMetrics(getFont());
            // The underline starts under the text, not the icon: with a 16-pixel icon and a gap of
            // 4 it begins at x = 20 and runs for the pixel width of the text.
            int x = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            int y = getHeight() - 2;

            g.setColor(Color.red);
            g.drawLine(x, y, x + fm.stringWidth(getText()), y);
            // The stroke is restored so the base painting below uses the original one.
            g2.setStroke(oldStroke);
        }

        // The label is painted after the underline, so icon and text are drawn over it.
        super.paintComponent(g);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent
     * (javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int,
     * boolean)
     */
    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean isSelected, boolean isExpanded,
            boolean isLeaf, int rowNumber, boolean hasFocus ) {

        // The base call runs first because it sets the text and default colours; later steps
        // append suffixes to that text and override the colours.
        super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, rowNumber, hasFocus);

        // The font size comes from the user option, falling back to 14 when it is not set.
        changeCurrentFontSizeTo(WorkSpace.getIntegerProperty(SystemUserOptions.DefaultFontSize.getName(), 14));

        error = false;
        setToolTipText(null);

        // Order matters: ModuleVersionTreeNode.isModule returns true, so version nodes must be
        // caught before the final generic module branch.
        if (value instanceof ModuleTagTreeNode) {
            //tag besitzt keine moduldaten
            ModuleTagTreeNode moduleTagTreeNode = (ModuleTagTreeNode)value;
            prepareForTag(moduleTagTreeNode);
        } else if (value instanceof ModuleVersionTreeNode) {
            prepareForVersion((ModuleVersionTreeNode)value);
        } else if (value instanceof PluginTreeNode || value instanceof PluginGroupTreeNode) {
            changeCurrentFontStyleTo(Font.PLAIN);
            // Plugin and plugin group nodes are folders; their icon depends on the plugin group
            // name and whether the row is expanded.
            setIcon(getPluginGroupFolderIcon(((ModuleTreeNode)value).getPluginGroup(), isExpanded));
        } else if (value instanceof UserModulesTreeNode || value instanceof UserGroupModulesTreeNode ) {
            prepareForUserOrUserGroupFolder((ModuleTreeNode)value, isExpanded);
        } else if (value instanceof WorkingModulesTreeNode) {
            changeCurrentFontStyleTo(Font.BOLD);
            setLeafIcon(closedIcon);
        } else if (value instanceof ModuleTreeNode && ((ModuleTreeNode) value).isModule()) {
            //module (the tree's placeholder root holds none)
            prepareForModule((ModuleTreeNode)value);
        }

        return this;
    }

    /**
     * The tooltip step runs before painting and is the one that sets the error flag; the text
     * suffix is appended last, after font and colour are set.
     */
    private void prepareForModule(ModuleTreeNode moduleTreeNode){
        ModuleData moduleData = moduleTreeNode.getModuleData();
        setIcon(getModuleIcon(moduleTreeNode, moduleData));
        setModuleToolTipText(moduleData);
        setModuleFont(moduleData);
        setModuleFontColor(moduleData);
        setModuleText(moduleData);
    }

    private void setModuleText(ModuleData moduleData){
        // Only non-head versions get a suffix: version 1.3 tagged REL shows as "name [1.3/REL]",
        // untagged as "name [1.3]".
        if(!moduleData.isHeadVersion()){
            setText(getText() + " [" + moduleData.getVersion() + (moduleData.isTagged() ? "/" + moduleData.getTag() : "") +"]");
        }
    }

    private void setModuleFontColor(ModuleData moduleData){
        ModuleBlockedDetector moduleBlockedDetector = new ModuleBlockedDetector(moduleData);

        // Template, modified and new are tested in that order and only the first match colours the
        // text; if none matches, the base renderer's colour stays.
        if(moduleData.isModuleTemplate()){
            setForeground(selected ? WorkSpace.getColorProperty(WorkbenchTreeColors.IncompleteItemSelectedForeground) : WorkSpace.getColorProperty(WorkbenchTreeColors.IncompleteItemForeground));
        } else if(moduleData.isModified()){
            setForeground(selected ? WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemSelectedForeground) : WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
        } else if(moduleData.isNew()){
            setForeground(selected ? WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemSelectedForeground) : WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
        }
        // A blocked module is greyed out whatever colour was chosen above.
        if(moduleBlockedDetector.isBlocked()){
            this.setForeground(Colors.textFieldDisabledColor);
        }
    }

    private void setModuleFont(ModuleData moduleData){
        ModuleBlockedDetector moduleBlockedDetector = new ModuleBlockedDetector(moduleData);

        // Blocked modules are shown in italics, all others plain, so a style left from a previous
        // row never carries over.
        if(moduleBlockedDetector.isBlocked()){
            changeCurrentFontStyleTo(Font.ITALIC);
        } else {
            changeCurrentFontStyleTo(Font.PLAIN);
        }
    }

    private void setModuleToolTipText(ModuleData moduleData){
        // Only the first reported error appears in the tooltip, after a localized prefix.
        if(moduleData.existModuleErrors()){
            error = true;

            ModuleErrors.ModuleError moduleError = moduleData.getModuleErrors().getErrors().get(0);
            this.setToolTipText(BasePanel.getLangString("ModuleErrorsTooltipPrefix") + moduleError.getLocalizedErrorMessage());
        }
    }

    private MultiIcon getModuleIcon(ModuleTreeNode moduleTreeNode, ModuleData moduleData){
        MultiIcon multiIcon = null;
        // The tag marker is shown only for server modules when versioning is licensed; the module
        // counts as active-tagged only if its owner has a taglist, that list has an active tag
        // set, and the module belongs to it.
        if (moduleTreeNode instanceof ServerModuleTreeNode && CurrentUser.hasVersioningLicensed()) {
            TagList taglist = ServerTaglists.getInstance().getTaglist(moduleTreeNode.getOwnerName());
            boolean isActiveTaggedModule = taglist != null && taglist.isActiveTagNameSet() &&  taglist.isActiveTaggedModule(moduleData.getModuleName());
            Icon activeTagIcon = isActiveTaggedModule ? ACTIVE_TAGGED_ICON : NOT_ACTIVE_TAGGED_ICON;
            multiIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, getPluginIcon(moduleTreeNode), activeTagIcon);
        } else {
            multiIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, getPluginIcon(moduleTreeNode));
        }

        // A protected or blocked module gets the lock icon appended to the right of the icon built
        // so far.
        if (canNotEditNode(moduleTreeNode)) {
            multiIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, multiIcon, PROTECTED_ICON);
        }
        return multiIcon;
    }

    /**
     * True when the module is protected or when ModuleBlockedDetector reports it as blocked.
     */
    private boolean canNotEditNode(ModuleTreeNode moduleTreeNode) {
        return moduleTreeNode.getModuleData().isProtected() || isBlockedByDifferentUser(moduleTreeNode);
    }

    private boolean isBlockedByDifferentUser(ModuleTreeNode moduleTreeNode){
        if(moduleTreeNode != null){
            ModuleBlockedDetector moduleBlockedDetector = new ModuleBlockedDetector(moduleTreeNode.getModuleData());
            return moduleBlockedDetector.isBlocked();
        }
        return false;
    }

    private void prepareForUserOrUserGroupFolder(ModuleTreeNode moduleTreeNode, boolean isExpanded) {
        WorkflowAndModuleOwner moduleTreeNodeOwner = moduleTreeNode.getOwner();
        // The owner kind picks the folder icon; if the owner is none of the three kinds, the icon
        // set by the base renderer stays.
        if (moduleTreeNodeOwner.isUser()) {
            setIcon(ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/leaf_user_folder_open_16.png" : "16x16/colored/leaf_user_folder_closed_16.png"));
        } else if (moduleTreeNodeOwner.isUserGroup()) {
            setIcon(ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/leaf_group_folder_open_16.png" : "16x16/colored/leaf_group_folder_closed_16.png"));
        } else if (moduleTreeNodeOwner.isSuperUserGroup()) {
            setIcon(ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/leaf_supergroup_folder_open_16.png" : "16x16/colored/leaf_supergroup_folder_closed_16.png"));
        }

        // With versioning licensed, the owner's active tag name is appended, e.g. "[REL]", when
        // one is set.
        if (CurrentUser.hasVersioningLicensed()) {
            TagList taglist = ServerTaglists.getInstance().getTaglist(moduleTreeNode.getOwnerName());
            if (taglist != null && taglist.isActiveTagNameSet()) {
                setText(getText() + " [" + taglist.getActiveTagName() + "]");
            }
        }

        changeCurrentFontStyleTo(Font.BOLD);
    }

    private void prepareForTag(ModuleTagTreeNode moduleTreeNode) {
        TagList taglist = ServerTaglists.getInstance().getTaglist(moduleTreeNode.getOwnerName());
        // The tag row is marked active only when its tag name equals the active tag name of its
        // owner's taglist.
        if (taglist != null && taglist.isActiveTagNameSet() && taglist.getActiveTagName().equals(moduleTreeNode.getTagname())) {
            setIcon(ACTIVE_TAGGED_ICON);
            changeCurrentFontStyleTo(Font.PLAIN);
        } else {
            setIcon(TAGGED_ICON);
            changeCurrentFontStyleTo(Font.PLAIN);
        }

        if (taglist != null) {
            // The release state is shown through the language key "Revision.TagState." followed by
            // the state; tags without a known state get no suffix.
            Revision.TagReleaseState tagReleaseState = taglist.getTagReleaseStates().get(moduleTreeNode.getTagname());
            if (tagReleaseState != null) {
                setText(getText() + " [" + BasePanel.getLangString("Revision.TagState." + tagReleaseState) + "]");
            }
        }
    }

    private void prepareForVersion(ModuleVersionTreeNode moduleVersionTreeNode) {
        changeCurrentFontStyleTo(Font.PLAIN);
        VersionData moduleVersionData = moduleVersionTreeNode.getVersionData();
        // Tags count only when versioning is licensed; the tooltip then lists all tags of the
        // version separated by commas.
        if (moduleVersionData.hasTags() && CurrentUser.hasVersioningLicensed()) {
            TagList taglist = ServerTaglists.getInstance().getTaglist(moduleVersionTreeNode.getOwnerName());
            if (taglist != null && taglist.isActiveTagNameSet() && moduleVersionData.getTags().contains(taglist.getActiveTagName())) {
                setIcon(VERSION_ACTIVE_TAG_ICON);
                changeCurrentFontStyleTo(Font.PLAIN);
            } else {
                setIcon(VERSION_TAGS_ICON);
                changeCurrentFontStyleTo(Font.PLAIN);
            }
            setToolTipText(StringUtil.implode(", ", moduleVersionData.getTags()));
        } else {
            setIcon(VERSION_ICON);
            changeCurrentFontStyleTo(Font.PLAIN);
        }
    }

    private void changeCurrentFontStyleTo(int fontType) {
        Font currentFont = getFont();
        // A new Font is derived only when the style actually differs, so unchanged rows keep the
        // same Font object.
        if (currentFont != null && currentFont.getStyle() != fontType) {
            setFont(currentFont.deriveFont(fontType));
        }
    }

    /**
     * Liefert das passende Icon für die Ordner-Repräsentation einer Pluginbibliothek.
     *
     * @param pluginLibrary Name der Pluginbibliothek.
     * @return {@link ImageIcon}
     */
    public static ImageIcon getPluginGroupFolderIcon( String pluginLibrary, boolean isExpanded ) {
        // Names are compared ignoring case; any other name, including null, gets the neutral
        // folder.
        if ("System Connector".equalsIgnoreCase(pluginLibrary)) {
            return ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/folder_system-connector_open_16.png" : "16x16/colored/folder_system-connector_closed_16.png");
        } else if ("Format Adapter".equalsIgnoreCase(pluginLibrary)) {
            return ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/folder_format-adapter_open_16.png" : "16x16/colored/folder_format-adapter_closed_16.png");
        } else if ("Data Converter".equalsIgnoreCase(pluginLibrary)) {
            return ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/folder_data-converter_open_16.png" : "16x16/colored/folder_data-converter_closed_16.png");
        } else if ("Workflow Controls".equalsIgnoreCase(pluginLibrary)) {
            return ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/folder_workflow-controls_open_16.png" : "16x16/colored/folder_workflow-controls_closed_16.png");
        } else if ("Utilities".equalsIgnoreCase(pluginLibrary)) {
            return ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/folder_utilities_open_16.png" : "16x16/colored/folder_utilities_closed_16.png");
        } else {
            return ImageServer.getInstance().getImageIcon(isExpanded ? "16x16/colored/folder_neutral_open_16.png" : "16x16/colored/folder_neutral_closed_16.png");
        }
    }

    /**
     * Liefert das Icon der Komponente aus der Pluginliste falls diese gefunden wurde.
     *
     * @return Gefunden Icon oder <b>null</b>
     */
    private ImageIcon getPluginIcon(ModuleTreeNode moduleTreeNode) {
        // Returns null for a null or non-module node; callers pass the result straight into a
        // MultiIcon.
        if (moduleTreeNode != null && moduleTreeNode.isModule()) {
            ModuleData moduleData = moduleTreeNode.getModuleData();
            // Each plugin group has its own leaf icon, in an active or inactive variant according
            // to moduleData.isActive.
            if (moduleTreeNode.isPluginGroup("System Connector")) {
                return ImageServer.getInstance().getImageIcon(moduleData.isActive() ? "16x16/colored/leaf_sysc_active_16.png" : "16x16/colored/leaf_sysc_deactive_16.png");
            } else if (moduleTreeNode.isPluginGroup("Format Adapter")) {
                return ImageServer.getInstance().getImageIcon(moduleData.isActive() ? "16x16/colored/leaf_format_active_16.png" : "16x16/colored/leaf_format_deactive_16.png");
            } else if (moduleTreeNode.isPluginGroup("Data Converter")) {
                return ImageServer.getInstance().getImageIcon(moduleData.isActive() ? "16x16/colored/leaf_data_active_16.png" : "16x16/colored/leaf_data_deactive_16.png");
            } else if (moduleTreeNode.isPluginGroup("Workflow Controls")) {
                return ImageServer.getInstance().getImageIcon(moduleData.isActive() ? "16x16/colored/leaf_work_active_16.png" : "16x16/colored/leaf_work_deactive_16.png");
            } else if (moduleTreeNode.isPluginGroup("Utilities")) {
                return ImageServer.getInstance().getImageIcon(moduleData.isActive() ? "16x16/colored/leaf_util_active_16.png" : "16x16/colored/leaf_util_deactive_16.png");
            } else {
                return ImageServer.getInstance().getImageIcon(moduleData.isActive() ? "16x16/colored/leaf_neutral_active_16.png" : "16x16/colored/leaf_neutral_deactive_16.png");
            }
        }
        return null;
    }



    @Override
    public void eventOccurred(String eventSubject, Object eventData) {
        //hole user option
        int newLabelSize = WorkSpace.getIntegerProperty(SystemUserOptions.DefaultFontSize.getName(), 14);
        changeCurrentFontSizeTo(newLabelSize);
    }

    private void changeCurrentFontSizeTo(int size) {
        Font currentFont = getFont();
        if (currentFont != null && currentFont.getStyle() != size) {
            // The new font keeps the current style and changes only the size.
            Font newFont = currentFont.deriveFont(currentFont.getStyle(), size);
            setFont(newFont);
        }
    }
}
