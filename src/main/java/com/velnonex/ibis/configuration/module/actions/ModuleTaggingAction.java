/*
 * Creates or moves a version tag on the server for the modules selected in a module tree provided
 * by a subclass. The dialog supplied by createDialog asks for a tag at HEAD or at a date, and the
 * chosen variant calls the matching doTagResource method. That method encodes the variant as a
 * string, joins the selected module names, and sends both to VersioningClient.createTag with the
 * type "tag_module". The selected node's owner name feeds three places: the tag list shown in the
 * dialog, the name-generator document, and the rights checks in canPerform.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.TaggingDialog;
import com.velnonex.ibis.configuration.versioning.TaggingWithHEADOrDateDialog;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class ModuleTaggingAction extends AbstractTaggingWithHEADOrDateAction{

    public ModuleTaggingAction() {
        // The action label is the move-tag title followed by an ellipsis; the dialog title uses
        // the same key without it.
        super(BasePanel.getLangString("Tagging.MoveTag.Title")
                + "...");
    }

    @Override
    public void doTagResourceDate(final String tagName, final Date taggingDate)
            throws VelnonexException {
        // The date is encoded as "DATE_" followed by its milliseconds since the epoch; for example
        // a date 1000 ms after the epoch gives "DATE_1000".
        String kindOfTagging = "DATE_" + taggingDate.getTime();
        doTagResource(tagName, kindOfTagging);
    }

    @Override
    public void doTagResourceHEAD(final String tagName) throws VelnonexException {
        String kindOfTagging = "HEAD";
        doTagResource(tagName, kindOfTagging);
    }

    @Override
    public void doTagResource(final String tagName) throws VelnonexException {
    }

    @Override
    protected TaggingDialog createDialog() {
        // An anonymous subclass is used so the dialog's tag-name generator document also carries
        // the selected node's owner name.
        return new TaggingWithHEADOrDateDialog(
                BasePanel.myIBISConfigurationSuite, getTagList()){

            @Override
            protected Document getTagNameGeneratorDocument(){
                Document doc = super.getTagNameGeneratorDocument();
                Element root = doc.getRootElement();
                // An element named "UserOrGroupName" is appended under the root of the document
                // that the superclass builds.
                Element ownerElement = root.addElement("UserOrGroupName");
                ownerElement.setText(ModuleTaggingAction.this.getUserOrUserGroupName());
                return doc;
            }

        };
    }

    private void doTagResource(final String tagName,
            final String kindOfTagging) throws VelnonexException {
        ArrayList<String> elements = new ArrayList<>();
        // Module names are collected in selection order and joined into one string with "@@@" as
        // the separator, so one server call tags all selected modules.
        for (ModuleTreeNode moduleTreeNode : getModuleTree().getSelectedNodes()) {
            elements.add(moduleTreeNode.getModuleData().getModuleName());
        }
        String taggingElements = StringUtil.implode(
                "@@@", elements);
        String MODULE_TAGGING_TYPE = "tag_module";
        this.createTagOnServer(taggingElements, MODULE_TAGGING_TYPE,
                tagName, kindOfTagging);
        // Events are fetched right after the tag is created so the client sees the server's
        // response without waiting for the worker thread's next run.
        IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

    private String getUserOrUserGroupName() {
        // Only the first selected node's owner is used, so a mixed-owner selection is tagged under
        // that owner's tag list.
        return getModuleTree()
                .getSelectedNode().getOwnerName();
    }

    @Override
    protected TagList getTagList() {
        // The tag list is looked up per owner through the ServerTaglists singleton.
        return ServerTaglists.getInstance().getTaglist(
                getUserOrUserGroupName());
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Tagging.MoveTag.Title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("Tagging.CreateTag.dialog.description.withversion");
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // every selected node is checked
            boolean anySelected = false;
            for (final ModuleTreeNode node : getModuleTree().getSelectedNodes()) {
                // Each node needs both management rights and the "tag_create" versioning right;
                // one failing node disables the action.
                if (!(ModuleHelper.hasCurrentUserManagementRightsFor(node)
                        && CurrentUser.hasVersioningUseRight("tag_create", node))) {
                    return false;
                }
                anySelected = true;
            }
            return anySelected;
        }
        return false;
    }

    @Override
    public boolean canUseAction() {
        if (super.canUseAction()) {
            // only the first selected node is checked
            for (final ModuleTreeNode node : getModuleTree().getSelectedNodes()) {
                // The class check uses equals, so subclasses of ServerModuleTreeNode fail it; an
                // empty selection skips the loop and returns false.
                return node.getClass()
                        .equals(ServerModuleTreeNode.class)
                        && CurrentUser.hasVersioningLicensed();
            }
        }
        return false;
    }

    /**
     * @return the module tree whose selected nodes are tagged.
     */
    public abstract BaseModuleTree getModuleTree();

    private void createTagOnServer(final String taggingElements, final String taggingType,
            final String tagName, final String kindOfTagging) throws VelnonexException {
        // The description is passed only when it is set; otherwise the createTag overload without
        // a description is called.
        if (StringUtil.isSet(this.getTagNameDescription())) {
            VersioningClient.createTag(taggingElements, taggingType,
                    tagName, this.getTagNameDescription(),
                    kindOfTagging, false);
        } else {
            VersioningClient.createTag(taggingElements, taggingType,
                    tagName, kindOfTagging, false);
        }
    }

}
