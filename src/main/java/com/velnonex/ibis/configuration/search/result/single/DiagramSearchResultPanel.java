/*
 * Result panel that collects the hits sharing one wrapping element, keyed by that element's id and
 * drawn with the diagram hit renderer.
 */
package com.velnonex.ibis.configuration.search.result.single;

import com.velnonex.ibis.configuration.search.result.data.SearchHitData;
import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;

public class DiagramSearchResultPanel extends AbstractSearchResultPanel {

	
	@Override
	public boolean addHit(SearchHitDataSet hitData) {
		boolean success = false;
		// The first hit names the panel and supplies its title, and the wrapping element's text
		// becomes the description. Later hits need the same wrapping id and an id-type pair not
		// already stored.
		if(this.getResultName() == null) {
			this.setResultName(computeResultName(hitData));
			this.addElement(hitData);
			this.setTitle(this.getResultName());
			this.setText(hitData.getWrappingElement().getText());
			this.showResultLabel(true);
			success = true;
		} else if(this.getResultName().equals(computeResultName(hitData))) {
			if(!this.containsHit(hitData)) {
				this.addElement(hitData);
				this.showResultLabel(true);
				success = true;
			}
		}
		return success;
	}
	

	@Override
	public boolean containsHit(SearchHitDataSet hitData) {
		boolean contained = false;
		if(this.getResultName().equals(computeResultName(hitData))) {
			// The cast selects the protected base overload; without it, the call would resolve to
			// this method again.
			contained = super.containsHit((SearchHitData)hitData);
		}
		return contained;
	}

	@Override
	protected void setHitListCellRenderer() {
		super.getSearchHitList().setCellRenderer(new DiagramSearchHitListCellRenderer());
	}
	
	
	public static String computeResultName(SearchHitDataSet hitData) {
		return hitData.getWrappingElement().getId();
	}

}
