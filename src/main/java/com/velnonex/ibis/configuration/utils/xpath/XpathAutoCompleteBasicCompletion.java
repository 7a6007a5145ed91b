/*
 * A completion entry for the autocomplete library that keeps its own copies of the short
 * description and summary. Its getters return these copies, and its setters change them. toString
 * shows the short description when one is set, and otherwise the library's input text.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

public class XpathAutoCompleteBasicCompletion extends BasicCompletion {

	private String replacementText;
	private String shortDesc;
	private String summary;

	public XpathAutoCompleteBasicCompletion(CompletionProvider provider, String replacementText) {
		super(provider, replacementText);

		this.replacementText = replacementText;
	}

	public XpathAutoCompleteBasicCompletion(CompletionProvider provider, String replacementText, String shortDesc) {
		super(provider, replacementText, shortDesc, null);

		this.replacementText = replacementText;
		this.shortDesc = shortDesc;
	}

	public XpathAutoCompleteBasicCompletion(CompletionProvider provider, String replacementText, String shortDesc, String summary) {
		super(provider, replacementText, shortDesc, summary);

		this.replacementText = replacementText;
		this.shortDesc = shortDesc;
		this.summary = summary;
	}


	@Override
	public String getReplacementText() {
		return super.getReplacementText();
	}

	/**
	 * Reads this class's own field, so setShortDescription changes what is reported here,
	 * independently of what the superclass constructor received.
	 */
	public String getShortDescription() {
		return shortDesc;
	}

	public String getSummary() {
		return summary;
	}

	public void setShortDescription(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public String toString() {
		// When no short description is set, the entry is shown by the library's input text.
		return (shortDesc == null) ? getInputText(): shortDesc;
	}
}
