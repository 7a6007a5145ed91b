/*
 * Groups diagram hits by the type of their wrapping element and keeps one result panel for each
 * wrapping element id.
 */
package com.velnonex.ibis.configuration.search.result.group;

import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.search.result.single.DiagramSearchResultPanel;

public class DiagramSearchResultGroup extends AbstractSearchResultGroup {

	
	@Override
	public boolean addHit(SearchHitDataSet hitData) {
		boolean success = false; 
		// The first accepted hit fixes the group name; after that, hits of any other type are
		// rejected.
		if(this.getGroupName() == null) {
			DiagramSearchResultPanel res =  new DiagramSearchResultPanel();
			if(res.addHit(hitData)) {
				this.setGroupName(computeGroupName(hitData));
				this.addResult(res);
				success = true;
			}
		} else if(this.getGroupName().equals(computeGroupName(hitData))) {
			// A panel that already exists for this wrapping id takes the hit; otherwise a new
			// panel is appended.
			if(this.containsKey(DiagramSearchResultPanel.computeResultName(hitData))) {
				success = this.addElement(DiagramSearchResultPanel.computeResultName(hitData), hitData);
			} else {
				DiagramSearchResultPanel res =  new DiagramSearchResultPanel();
				if(res.addHit(hitData)) {
					this.addResult(res);
					success = true;
				}
			}
		}
		// Runs even when the hit was rejected, so the count in the title is refreshed.
		this.setTitle(this.getGroupName());
		return success;
	}
	
	
	public static String computeGroupName(SearchHitDataSet hitData) {
		return hitData.getWrappingElement().getType();
	}
	
}
