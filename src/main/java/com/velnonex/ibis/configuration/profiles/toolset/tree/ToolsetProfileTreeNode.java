/*
 * A tree node wrapping one tool profile, shown as its German and English display names joined by a
 * colon.
 */
package com.velnonex.ibis.configuration.profiles.toolset.tree;

import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;

public class ToolsetProfileTreeNode extends ToolsetProfileCategoryTreeNode {

    private ToolProfilesManager.ToolProfile fProfile = null;

    /**
     * @param profile
     */
    public ToolsetProfileTreeNode(ToolProfilesManager.ToolProfile profile) {
        // A profile node has an empty category, so getCategory on it returns "".
        super("");
        fProfile = profile;
    }

    @Override
    public String toString() {
        // The tree model's root is built with a null profile and therefore renders as empty text.
        if (fProfile == null) {
            return "";
        }
        // For example, German "Standard" and English "Default" display as "Standard:Default".
        return fProfile.getDisplayName("de") + ":" + fProfile.getDisplayName("en");
    }

    /**
     * @return the profile
     */
    public ToolProfilesManager.ToolProfile getProfile() {
        return fProfile;
    }

}
