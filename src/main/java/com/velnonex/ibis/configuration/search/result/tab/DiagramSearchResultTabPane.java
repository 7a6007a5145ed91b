package com.velnonex.ibis.configuration.search.result.tab;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.search.result.group.DiagramSearchResultGroup;
import com.velnonex.ibis.configuration.utils.ImageServer;

import javax.swing.ImageIcon;

/**
 * Extends the {@link AbstractSearchResultTabPane} in order to represent
 * search hits found in diagrams.
 */
public class DiagramSearchResultTabPane extends AbstractSearchResultTabPane {

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.search.result.tab.AbstractSearchResultTabPane#addHit(com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet)
     */
    @Override
    public boolean addHit(SearchHitDataSet hitData) {
        // Stays false only if an existing group's addHit returns false.
        boolean success = false;
        // First check if a group for the related element type is available...
        if(this.containsKey(hitData.getWrappingElement().getType())) {
            // ... and add to this group... Huurray.
            success = ((DiagramSearchResultGroup) this.getGroup(DiagramSearchResultGroup.computeGroupName(hitData))).addHit(hitData);
        } else {
            // Damn. A new group is required.
            DiagramSearchResultGroup group = new DiagramSearchResultGroup();
            // The result of this addHit is not checked. Once the group is registered the method
            // reports true.
            group.addHit(hitData);
            // Registered under computeGroupName, the same key that getGroup uses above.
            this.addGroup(DiagramSearchResultGroup.computeGroupName(hitData), group);
            success = true;
        }
        return success;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.search.result.tab.AbstractSearchResultTabPane#getTitle()
     */
    @Override
    public String getTitle() {
        // Rebuilt on each call, so the count reflects every hit added so far, e.g. "<label> (12)".
        return IBISConfigurationSuite.getLangString("Search.Result.DiagramsTab.Title") + " (" + this.getNumberOfHits() + ")";
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.search.result.tab.AbstractSearchResultTabPane#getIcon()
     */
    @Override
    public ImageIcon getIcon() { 
        // The path is resolved by ImageServer. The icon is 22x22.
        return ImageServer.getInstance().getImageIcon("22x22/colored/tabbar_workflow_22.png");
    }

}
