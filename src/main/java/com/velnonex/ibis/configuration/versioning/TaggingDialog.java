/*
 * Collects one or more tag names and an optional description for creating a tag, from free text or
 * from a browse dialog over existing tags. If a tag name generator workflow is configured, the
 * constructor runs it and tries to parse its result as a tag list XML into generatedTagList. That
 * parse sets hasTagNameXML, which then decides whether a prefix field exists, which tag list the
 * browse action offers, which description text is shown and whether the fields stay editable.
 * getTagNames merges the prefix with the semicolon-separated names, and validateDialog requires at
 * least one of them. The split pane divider position is written to the workspace when the dialog
 * closes and read back each time it is shown.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.options.TaggingDialogOptions;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.BoundsProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.InputSource;

public class TaggingDialog extends AbstractDialog
{

    /**
     * character that separates tag names in a form
     */
    public final static String TAG_NAME_SEPARATOR = ";";

    /**
     * Element name looked up directly under the root of the generator workflow's XML result, one
     * element per offered tag.
     */
    public static final String TAG_NODE_NAME = "tag";

    /**
     * Only used to log that a workflow result was not tag list XML.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(TaggingDialog.class);
    
    // minimum height of this dialog
    private static final int MINIMUM_DIALOG_HEIGHT = 400;

    /**
     * Caller's tag list, used for browsing and description lookup whenever the workflow result is
     * not tag list XML.
     */
    private final TagList tagList;
    /**
     * Filled only by tagNameToXml from the workflow result, and used in place of tagList once
     * hasTagNameXML is true.
     */
    private final TagList generatedTagList = new TagList();

    /**
     * Holds the raw workflow result, which is "" when no generator is configured or it fails;
     * after a successful XML parse it is replaced by the selected tag name or by "".
     */
    private String generatedTagName;

    private IBISJTextField txtTagNamePrefix;
    private IBISJTextField txtTagName;
    /**
     * True only when the workflow result parsed as XML with at least one tag element; such
     * generated tags are shown read-only.
     */
    private boolean hasTagNameXML = false;
    private IBISJTextArea txtTagNameDescription;
    private DialogGroupPanel tagDescriptionPanel;
    /**
     * Created only together with the prefix field, so it stays null otherwise, and the settings
     * methods check for that.
     */
    private JSplitPane splitPane;

    public TaggingDialog(Component parent, TagList tagList) {
        super(parent);
        this.tagList = tagList;

        // The workflow and tagNameToXml must run before the components are created, because
        // createTagNamePrefixComponent and dataToDialog read hasTagNameXML and generatedTagName.
        generatedTagName = getTagNameFromTagNameGeneratorWorkflow();
        tagNameToXml();

        buildDialog();

        dataToDialog();

        // apply the current bounds
        BoundsProperty bounds = TaggingDialogOptions.Bounds;
        // prevent the dialog from being too small 
        ensureMinimumHeight(bounds);
        // The stored bounds object is raised to the minimum height in place before it is applied.
        setPersistableDialogBounds(bounds);
    }

    @Override
    protected void closeDialog() {
        // The divider location is saved while the split pane still exists, before the base class
        // closes the dialog.
        saveSettings();
        super.closeDialog();
    }

    /**
     * Save the DialogOptions to Workspace
     */
    private void saveSettings() {
        if (splitPane != null) {
            // Only stored when a prefix field and its split pane were built.
            WorkSpace.setIntegerProperty(TaggingDialogOptions.TagNameDivider, getTagNameDividerLocation());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The divider is restored on every show rather than in the constructor, so each
            // reopening uses the last saved position.
            restoreSettings();
        }
        super.setVisible(visible);
    }

    /**
     * Set the restored settings
     */
    private void restoreSettings() {
        if (splitPane != null) {
            setTagNameDividerLocation(WorkSpace.getIntegerProperty(TaggingDialogOptions.TagNameDivider));
        }
    }

    /**
     * Expect a BoundsProperty holding the current values for width
     * and height. In case the height in bounds is smaller than the
     * MINIMUM_DIALOG_HEIGHT, the value will be overwritten accordingly.
     * <br>
     * @param bounds
     */
    private void ensureMinimumHeight(BoundsProperty bounds) {
        // For example, stored bounds with height 250 become height 400, while x, y and width stay
        // unchanged.
        int height = bounds.getHeight();
        if (height < MINIMUM_DIALOG_HEIGHT) {
            bounds.setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), MINIMUM_DIALOG_HEIGHT);
        }
    }

    /**
     * Share stored data with dialog
     */
    private void dataToDialog() {
        // A plain-text generator result goes into the prefix field. Otherwise the result goes into
        // the name field, and its description comes from generatedTagList for XML results or from
        // the caller's tagList.
        if (isGeneratedTagName() && !hasTagNameXML) {
            txtTagNamePrefix.setText(generatedTagName);

        } else {
            txtTagName.setText(generatedTagName);
            if (hasTagNameXML) {

                txtTagNameDescription.setText(generatedTagList
                    .getDescriptionOfTag(generatedTagName));
            } else {
                txtTagNameDescription.setText(tagList.getDescriptionOfTag(generatedTagName));
            }
        }
        // Names and descriptions that come from generator XML cannot be edited by hand.
        if (hasTagNameXML) {
            txtTagNameDescription.setEditable(false);
        }

        if (hasTagNameXML) {
            txtTagName.setEditable(false);
        }
    }

    @Override
    public Dimension getSize() {
        Dimension size = super.getSize();
        // Reports at least the minimum height even while the real window is smaller, e.g. an
        // actual 600x300 is reported as 600x400.
        if (size.height < MINIMUM_DIALOG_HEIGHT) {
            return new Dimension(size.width, MINIMUM_DIALOG_HEIGHT);
        }
        return size;
    }

    /**
     * Return true if the tag name generator workflow doesn't
     * exists or it doesn't generates read only tag names.
     */
    protected boolean isNotGeneratedTagNamesReadOnly() {
        // True when no generator is configured or its read-only flag is false; used to enable or
        // disable the prefix field.
        if (!isGeneratedTagName()
                || !ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow_ReadOnly)
                .booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the tag name must be generated by a tag name generator workflow.
     */
    protected boolean isGeneratedTagName() {
        return ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow).isSet();
    }

    /**
     * Parses generatedTagName as tag list xml and fills generatedTagList from it
     */
    private void tagNameToXml() {
        // A null or empty result leaves hasTagNameXML false and generatedTagName unchanged.
        if (generatedTagName == null || generatedTagName.isEmpty()) {
            // generatedTagName is empty or null
            return;
        }
        boolean result = false;
        boolean tagSelected = false;
        try {
            // Parse the supplied input stream as XML.
            Document doc = XmlUtil.getDocument(new InputSource(new StringReader(generatedTagName)));

            // Select the list of tag names
            List<Element> tagNodeList = XmlUtil.getElements(doc.getRootElement(), TAG_NODE_NAME);

            // Example: a root holding tag "A" with description "d" and tag "B" with
            // selected="true" yields list A, B, a description for A, and generatedTagName "B".
            for (Element tagEl : tagNodeList) {

                // The element's text content is used as the tag name.
                String nodeName = tagEl.getStringValue();
                String description = tagEl.attributeValue("description");
                String selected = tagEl.attributeValue("selected");

                if (nodeName != null) {
                    generatedTagList.addTagName(nodeName);
                    if (description != null) {
                        generatedTagList.addTagDescription(nodeName, description);
                    }
                    // parseBoolean accepts "true" in any case; if several tags are selected, the
                    // last one wins.
                    if (selected != null
                            && Boolean.parseBoolean(selected)) {
                        generatedTagName = nodeName;
                        tagSelected = true;
                    }
                    result = true;
                }
            }

        } catch (Exception e) {
            // Any parse failure, such as a plain-text tag name, just leaves result false, so the
            // text is later used as a prefix.
            Tracer.debug("tagNameToXml: No tag name xml");
        }
        // With no tag marked selected, the name field starts empty and the user must pick from the
        // generated list.
        if (result) {
            copyAdditionalTagListInformation();
            if (!tagSelected) {
                generatedTagName = "";
            }
        }
        hasTagNameXML = result;

    }

    /**
     *  copy DbTagList information to generatedTagList
     */
    private void copyAdditionalTagListInformation() {

        // The active tag is carried over only if the generated list also contains it.
        if (tagList.getActiveTagName() != null
                && (generatedTagList.containsTag(tagList.getActiveTagName()))) {
            generatedTagList.setActiveTagName(tagList.getActiveTagName());
        }

        // Release states and requestors are taken over whole from the caller's list.
        generatedTagList.setTagReleaseStates(tagList.getTagReleaseStates());
        generatedTagList.setTagReleaseRequestors(tagList.getTagReleaseRequestors());
    }

    /**
     * If the tag name generation workflow exist (TagNameGeneratorWorkflow), it will be executed and the result
     * will be returned. Otherwise an empty String is returned.
     */
    protected String getTagNameFromTagNameGeneratorWorkflow() {
        // Sends a serialized TagNameGenerator document to the workflow and uses only the first
        // result entry, and only if it is set. Any exception is reported to the user and yields
        // "", as does a missing or empty result.
        if (isGeneratedTagName()) {
            try (FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream()) {
                XmlUtil.documentToOutputStream(getTagNameGeneratorDocument(), outputStream);
                Vector<String> results = getGenerateTagNameWorkflowResult(outputStream);
                if (results != null
                        && !results.isEmpty()) {
                    String resultString = results.get(0);
                    if (StringUtil.isSet(resultString)) {
                        return resultString;
                    }
                }
                return "";
            } catch (Exception ex) {
                InstantMessagingDialog.addToolsetException("Could not execute the tag name generator workflow.", ex);
                return "";
            }
        }
        return "";
    }

    protected Vector getGenerateTagNameWorkflowResult(FastByteArrayOutputStream outputStream) throws VelnonexException {
        // Runs the workflow named "Tagging@@@GenerateTagName" as the current user on the blocking
        // client, feeding it the serialized bytes as input.
        return IBISClient.getBlockingInstance().testWorkflow(CurrentUser.getName(),
            "Tagging@@@GenerateTagName", "", outputStream.getInputStream(),
            new IBISPropertyHandler());
    }

    protected Document getTagNameGeneratorDocument() {
        // The input document holds only an empty root element with an explanatory comment.
        Element rootElement = DocumentHelper.createElement("TagNameGenerator");
        rootElement.addComment("The workflow result is used as tag name.");
        return DocumentHelper.createDocument(rootElement);
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     */
    @Override
    protected String getDialogTitle() {
        return getLangString("Tagging.CreateTag.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        // Four descriptions are chosen by two checks: whether this is the head/date subclass, and
        // whether the names came from generator XML.
        if (this instanceof TaggingWithHEADOrDateDialog) {
            if (hasTagNameXML) {
                return getLangString("Tagging.CreateTag.dialog.description.gen");
            }
            return getLangString("Tagging.CreateTag.dialog.description");
        }
        if (hasTagNameXML) {
            return getLangString("Tagging.CreateTag.dialog.description.gen.diagram");
        }
        return getLangString("Tagging.CreateTag.dialog.description.diagram");
    }

    @Override
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new RowLayout());
        panel.setBorder(INPUT_PANE_BORDER);

        panel.add(createTagPanel(), "fix");
        // Kept in a field because getTagNameDescription and the enable/disable methods toggle its
        // visibility.
        panel.add(tagDescriptionPanel = createTagDescriptionPanel(), "fill");
        return panel;
    }

    private DialogGroupPanel createTagDescriptionPanel() {
        DialogGroupPanel tagDescriptionPanel = new DialogGroupPanel(
            getLangString("Description"), new BorderLayout());

        txtTagNameDescription = IBISComponentFactory
            .createTabTextArea(3, 40).withName("TagNameDescription");

        tagDescriptionPanel.add(ScrollPaneFactory.createScrollPane(txtTagNameDescription,
            4), BorderLayout.CENTER);

        return tagDescriptionPanel;
    }

    protected DialogGroupPanel createTagPanel() {
        DialogGroupPanel tagPanel = new DialogGroupPanel(
            getLangString("Tagging.CreateTag.dialog.GroupTitle.Tag"));

        tagPanel.addAsRow(createTagNameComponent());

        return tagPanel;
    }

    private Component createTagNameComponent() {
        txtTagNamePrefix = createTagNamePrefixComponent();

        txtTagName = IBISComponentFactory.createTextField("", 35).withName("TagName");
        // The name field is mandatory only without a prefix field, because with a prefix
        // getTagNames can use the prefix alone as a tag name.
        txtTagName.setMandatory(txtTagNamePrefix == null);
        txtTagName.setToolTipText(getLangString("Tagging.CreateTag.dialog.TagName.Tooltip"));
        BrowsableTextComponent tagNameComponent = createBrowsableComponent(txtTagName);

        // Without a prefix field, no split pane is created, so splitPane stays null.
        if (txtTagNamePrefix == null) {
            return tagNameComponent;
        }

        splitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(
            txtTagNamePrefix, tagNameComponent).withName("Split");
        // A weight of 0.5 shares extra width evenly between the prefix and name fields.
        splitPane.setResizeWeight(0.5);
        splitPane.resetToPreferredSizes();

        return splitPane;
    }

    private int getTagNameDividerLocation() {
        return splitPane.getDividerLocation();
    }

    private void setTagNameDividerLocation(int dividerLocation) {
        splitPane.setDividerLocation(dividerLocation);
    }

    private IBISJTextField createTagNamePrefixComponent() {
        // The prefix field exists only for a configured generator whose result was not XML; it is
        // disabled when generated names are marked read-only.
        if (isGeneratedTagName() && !hasTagNameXML) {
            IBISJTextField txtTagNamePrefix = IBISComponentFactory.createTextField(
                "", 15).withName("TagNamePrefix");
            txtTagNamePrefix
                .setToolTipText(getLangString("Tagging.CreateTag.dialog.TagNamePrefix.Tooltip"));
            txtTagNamePrefix.setEnabled(isNotGeneratedTagNamesReadOnly());
            return txtTagNamePrefix;
        }
        return null;
    }

    protected BrowsableTextComponent createBrowsableComponent(final IBISJTextField txtTagNameField) {
        // The check is deferred with invokeLater so that it reads the text after the typed key has
        // been applied.
        txtTagNameField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent e) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (!hasTagNameXML) {
                            // Each typed name is checked in turn, so the last name decides whether
                            // the description is editable; for an existing tag, its description is
                            // shown.
                            for (String tName : getTagNames()) {
                                boolean isExistingTag = (getTagList().containsTag(tName));
                                txtTagNameDescription.setEditable(!isExistingTag);
                                if (isExistingTag) {
                                    txtTagNameDescription.setText(getTagList()
                                        .getDescriptionOfTag(tName));
                                }
                            }
                        }
                    }
                });
            }
        });
        return new BrowsableTextComponent(txtTagNameField,
            getLangString("Tagging.CreateTag.dialog.SelectExistingTagButtonTooltip"),
            new AbstractToolsetAction() {

                @Override
                public void perform(ActionEvent event) throws VelnonexException {
                    // Generated tags replace the caller's list as browse choices when the workflow
                    // returned XML.
                    TagList myTagList;
                    if (hasTagNameXML) {
                        myTagList = generatedTagList;
                    } else {
                        myTagList = getTagList();
                    }
                    if (myTagList != null && myTagList.hasTagNames()) {

                        Set<String> preSelectedTagNamesWithPrefix = new HashSet<>();
                        // Current names are split on ";" and given the untrimmed prefix text to
                        // match the list entries, e.g. prefix "REL_" with text "1;2" preselects
                        // REL_1 and REL_2.
                        if (StringUtil.isSet(txtTagName.getText())) {
                            // selected tagNames (without prefix)
                            List<String> preSelectedTagNames = StringUtil.explode(";",
                                txtTagName.getText());

                            // selected tagNames (with prefix)
                            preSelectedTagNamesWithPrefix = preSelectedTagNames
                                .stream()
                                .map(tagName1 -> {
                                    if (StringUtil.isSet(tagName1) && txtTagNamePrefix != null) {
                                        return txtTagNamePrefix.getText() + tagName1;
                                    }
                                    return tagName1;
                                }).collect(Collectors.toSet());
                        }

                        SelectExistingTagDialog dialog = createSelectExistingTagDialog(myTagList,
                            preSelectedTagNamesWithPrefix);
                        dialog.setLocationRelativeToOwner();
                        dialog.setVisible(true);
                        // On cancel the description becomes editable again unless the tags came
                        // from generator XML.
                        if (dialog.isCanceled()) {
                            if (!hasTagNameXML) {
                                txtTagNameDescription.setEditable(true);
                            }
                            return;
                        }

                        Set<String> selectedTagNames = new HashSet<>();
                        // The prefix is stripped again before display, e.g. "REL_1" becomes "1";
                        // names without the prefix are kept unchanged.
                        for (String tagName : dialog.getSelectedTagNames()) {
                            if (txtTagNamePrefix != null
                                    && StringUtil.isSet(txtTagNamePrefix.getText())) {
                                if (tagName.startsWith(txtTagNamePrefix.getText())) {
                                    // tagName according to tagNamePrefix
                                    tagName = tagName.substring(txtTagNamePrefix.getText()
                                        .length());
                                }
                                selectedTagNames.add(tagName);
                            } else {
                                selectedTagNames.add(tagName);
                            }
                        }
                        // The names come from a HashSet, so their joined order is not the order in
                        // which they were selected.
                        String selectedTagName = StringUtil.implode(";", selectedTagNames);
                        setSelectedTagName(selectedTagName);
                        // The description is looked up with the joined string as the key.
                        setSelectedTagDescription(myTagList.getDescriptionOfTag(selectedTagName));
                        txtTagNameDescription.setEditable(false);
                    } else {
                        IBISMessage.getInstance().showInformation(
                            getLangString("Tagging.CreateTag.NoTags"));
                    }
                }

                private SelectExistingTagDialog createSelectExistingTagDialog(TagList myTagList,
                        Set<String> preselectedTagNames) {
                    // selected tagNames (with prefix)

                    if (preselectedTagNames.size() > 0) {
                        return new SelectExistingTagDialog(TaggingDialog.this, myTagList,
                            preselectedTagNames);
                    }
                    return new SelectExistingTagDialog(TaggingDialog.this, myTagList,
                        new HashSet<String>());
                }
            });
    }

    public List<String> getTagNames() {

        // Names are split on ";" after trimming the whole field text.
        List<String> tagNames = StringUtil.explode(TAG_NAME_SEPARATOR, txtTagName.getText().trim());

        if (this.txtTagNamePrefix != null) {

            String prefix = this.txtTagNamePrefix.getText().trim();

            // With an empty name field and a non-empty prefix, the prefix alone becomes the only
            // tag name.
            if (tagNames.isEmpty() && !prefix.isEmpty()) {
                // if there are no tag names in txtTagName, add the prefix as tag name
                tagNames.add(prefix);

            } else {
                for (int i = 0; i < tagNames.size(); i++) {

                    String tagName = tagNames.get(i);

                    if (tagName == null) {
                        continue;
                    }

                    // add the prefix to every tag name that does not start with the prefix
                    if (!tagName.startsWith(prefix) && !tagName.equals(prefix)) {

                        // Example: prefix "REL_" with names "1" and "REL_2" gives "REL_1" and
                        // "REL_2"; unlike the browse action, the prefix is trimmed here.
                        tagNames.set(i, prefix + tagName);
                    }
                }
            }
        }
        return tagNames;
    }

    /**
     * Returns description, if description is visible
     */
    public String getTagNameDescription() {
        // Returns "" while the description panel is hidden, e.g. after disableTagNameEdit.
        if (tagDescriptionPanel.isVisible() && txtTagNameDescription.isVisible()) {
            return txtTagNameDescription.getText().trim();
        }
        return "";
    }

    public void disableTagNameEdit() {
        txtTagName.setEditable(false);

        // Hiding the panel also makes getTagNameDescription return "".
        tagDescriptionPanel.setVisible(false);
        invalidate();
        repaint();
    }

    public void enableTagNameEdit() {
        // Generated XML names stay read-only even when editing is enabled again.
        if (!hasTagNameXML) {
            txtTagName.setEditable(true);
        }

        tagDescriptionPanel.setVisible(true);

        // used for reset dialog
        showTitlePanelIfDescriptionIsSet();
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return txtTagName;
    }

    @Override
    protected boolean validateDialog() {
        List<String> tagNames = getTagNames();
        // At least one name, which may be the prefix alone, is needed to accept the dialog.
        if (tagNames == null || tagNames.isEmpty()) {
            return showError(this.txtTagName, "Tagging.CreateTag.dialog.error.NoTagName");
        }
        return true;
    }

    protected void setSelectedTagName(String tagName) {
        txtTagName.setText(tagName);
    }

    protected void setSelectedTagDescription(String tagDescription) {
        txtTagNameDescription.setText(tagDescription);
    }

    /**
     * Overridable accessor that the key listener and the browse action use instead of the field.
     */
    protected TagList getTagList() {
        return tagList;
    }

    @Override
    public String getComponentName() {
        return "Tagging";
    }

}
