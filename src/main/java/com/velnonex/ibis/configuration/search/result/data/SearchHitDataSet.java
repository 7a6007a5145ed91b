/*
 * Pairs one search hit, whose type, id and text go to the parent, with the element that wraps it;
 * result panels and groups read that wrapping element to decide where the hit belongs.
 */
package com.velnonex.ibis.configuration.search.result.data;

public class SearchHitDataSet extends SearchHitData {
	
	
	private String type;
	
	private String id;
	
	private String text;
	
	private SearchHitData wrappingElement;
	
	
	public SearchHitDataSet(String hType, String hID, String hText, SearchHitData hWrap) {
		super(hType, hID, hText);
		this.setWrappingElement(hWrap);
	}
	
	
	/**
	 * Builds the wrapping element from its type and id only, giving it an empty text.
	 */
	public SearchHitDataSet(String hType, String hID, String hText, String wType, String wID) {
		super(hType, hID, hText);
		this.setWrappingElement(new SearchHitData(wType, wID, ""));
	}
	
	
	public SearchHitDataSet(String hType, String hID, String hText, String wType, String wID, String wText) {
		super(hType, hID, hText);
		this.setWrappingElement(new SearchHitData(wType, wID, wText));
	}
	
	
	public SearchHitData getWrappingElement() {
		return wrappingElement;
	}

	private void setWrappingElement(SearchHitData wrappingElement) {
		this.wrappingElement = wrappingElement;
	}

}
