package com.velnonex.ibis.configuration.compare.tree.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Renders repository compare nodes with an open or closed icon and a font style chosen by node
 * type. Only directory nodes also get a foreground color derived from their compare results.
 */
public class RepositoryCompareTreeNodeRenderer extends BaseTreeCellRenderer {

    /**
     * constructor
     */
    public RepositoryCompareTreeNodeRenderer() {}

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                  int row, boolean focus) {
        // The base renderer runs first, so the icon, font and color set below take precedence over
        // what it sets.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
        // init icon/image
        if (value instanceof RepositoryCompareTreeNode repositoryTreeNode) {
            // Only this branch sets a color; the other node types keep the foreground the base
            // renderer chose.
            if (repositoryTreeNode instanceof DirectoryCompareTreeNode) {
                setOpenOrCloseIcon(expanded, "16x16/colored/folder_neutral_open_16.png", "16x16/colored/folder_neutral_closed_16.png");
                setFontStyle(Font.PLAIN);
                setForeground(addColorCodingForTree((RepositoryCompareTreeNode) value));
            }
            else if (repositoryTreeNode instanceof RootCompareTreeNode) {
                setOpenOrCloseIcon(expanded, "16x16/colored/leaf_supergroup_folder_open_16.png", "16x16/colored/leaf_supergroup_folder_closed_16.png");
                setFontStyle(Font.BOLD);
            }
            else if (repositoryTreeNode instanceof GroupCompareTreeNode) {
                setOpenOrCloseIcon(expanded, "16x16/colored/leaf_group_folder_open_16.png", "16x16/colored/leaf_group_folder_closed_16.png");
                setFontStyle(Font.BOLD);
            }
            else if (repositoryTreeNode instanceof UserCompareTreeNode) {
                setOpenOrCloseIcon(expanded, "16x16/colored/leaf_user_folder_open_16.png", "16x16/colored/leaf_user_folder_closed_16.png");
                setFontStyle(Font.BOLD);
            }
            else if (repositoryTreeNode instanceof GlobalCompareTreeNode) {
                setOpenOrCloseIcon(expanded, "16x16/colored/leaf_global_folder_open_16.png", "16x16/colored/leaf_global_folder_closed_16.png");
                setFontStyle(Font.BOLD);
            }
            else if (repositoryTreeNode instanceof AtticCompareTreeNode) {
                setOpenOrCloseIcon(expanded, "16x16/colored/folder_attic_open_16.png", "16x16/colored/folder_attic_closed_16.png");
                setFontStyle(Font.PLAIN);
            }
        }
        // The active tag is appended only for user and group nodes, and only when versioning is
        // licensed. The tag list is looked up by the node's toString(); a missing list or one
        // without an active tag leaves the text unchanged.
        if ((value instanceof UserCompareTreeNode || value instanceof GroupCompareTreeNode) && CurrentUser.hasVersioningLicensed()) {
            TagList tagList = ServerTaglists.getInstance().getTaglist(value.toString());

            if (tagList != null) {
                if (tagList.isActiveTagNameSet()) {
                    // For example, a node text "admin" with active tag "release" becomes "admin
                    // [release]".
                    setText(getText() + " [" + tagList.getActiveTagName() + "]");
                }
            }
        }
        return this;
    }

    private void setOpenOrCloseIcon(boolean expanded, String openIcon, String closeIcon) {
        if (expanded) {
            setIcon(ImageServer.getInstance().getImageIcon(openIcon));
        }
        else {
            setIcon(ImageServer.getInstance().getImageIcon(closeIcon));
        }
    }

    /**
     * Applies the given font style if it differs from the current one.
     *
     * @param fontStyle the font style constant
     */
    private void setFontStyle(int fontStyle) {
        Font font = getFont();
        // A new Font is derived only when the style actually differs; a null font is left alone.
        if (font != null && font.getStyle() != fontStyle) {
            setFont(font.deriveFont(fontStyle));
        }
    }

    @Override
    public void setIcon(Icon icon) {
        super.setIcon(icon);
        // Setting the disabled icon to the same image keeps a disabled tree from showing the
        // greyed icon Swing would otherwise generate.
        setDisabledIcon(icon);
    }

    /**
     * Set Color for Entity
     *
     * @param value the node to color
     * @return the foreground color
     */
    private Color addColorCodingForTree(RepositoryCompareTreeNode value) {
        // Results that were never set are treated like "no difference" and drawn black.
        if (null == value.getResults()) {
            return Color.BLACK;
        }

        // Both sides start empty so getColor can tell whether a side ever had an entry.
        String localResult = "";
        String remoteResult = "";
        return setColorCoding(value, localResult, remoteResult);
    }

    /**
     * Iterate to check different cases
     *
     * @param value the node whose results are checked
     * @param localResult the initial local result
     * @param remoteResult the initial remote result
     * @return the foreground color
     */
    private Color setColorCoding(RepositoryCompareTreeNode value, String localResult, String remoteResult) {
        boolean itemInLocalOrRemote = false;
        // Each side keeps its last non-empty value. Both getLocalResult() and getRemoteResult()
        // must be non-null, or isEmpty() throws.
        for (CompareResult cr : value.getResults()) {
            localResult = !cr.getLocalResult().isEmpty() ? cr.getLocalResult() : localResult;
            remoteResult = !cr.getRemoteResult().isEmpty() ? cr.getRemoteResult() : remoteResult;
            /**
             * Case: item exists only locally or only remotely
             */
            if ((cr.getLocalResult().isEmpty() && !cr.getRemoteResult().isEmpty()) || (!cr.getLocalResult().isEmpty() && cr.getRemoteResult().isEmpty())) {
                itemInLocalOrRemote = true;
            }

            /**
             * Case (Blue): If items have same name but different properties
             */
            if (!cr.getLocalResult().isEmpty() && !cr.getRemoteResult().isEmpty() && !cr.isSimilar()) {
                // The first result present on both sides but not similar decides the color at
                // once; later results are not checked.
                return Color.BLUE;
            }
        }

        // For example, results ("a","") and ("","b") give local "a", remote "b" and the flag set,
        // so the node is blue.
        return getColor(localResult, remoteResult, itemInLocalOrRemote);
    }

    /**
     * Returns color for displayed Entity
     *
     * @param localResult the last non-empty local result
     * @param remoteResult the last non-empty remote result
     * @param itemInLocalOrRemote whether some item exists on one side only
     */
    private Color getColor(String localResult, String remoteResult, boolean itemInLocalOrRemote) {
        /**
         *  Case : no local entry but remote entries
         */
        if (localResult.isEmpty() && !remoteResult.isEmpty()) {
            // No result had a local entry, but at least one had a remote entry.
            return Color.red;
        }
        /**
         * Case : local entries but no remote entry
         */
        else if (!localResult.isEmpty() && remoteResult.isEmpty()) {
            // Dark green (0, 100, 0) marks entries found only locally.
            return new Color(0, 100, 0);
        }
        /**
         * Case : some items exist on one side only
         */
        else if (itemInLocalOrRemote) {
            // Both sides have entries, but some single item exists on one side only.
            return Color.BLUE;
        }
        // Every item is on both sides and similar. An empty results list also lands here, because
        // both sides stay empty.
        return Color.BLACK;
    }
}
