/*
 * Keeps the replacement text, short description and summary a completion was built with in fields
 * of its own, and the overriding getters return those copies. The setters change only these
 * copies, so a later setShortDescription or setSummary shows up through the getters and toString.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * A basic completion that keeps its own replacement text, short description
 * and summary.
 */
public class XpathAutoCompleteFunctionCompletion extends BasicCompletion {

	private String replacementText;

	private String shortDesc;

	private String summary;

	/**
	 * Leaves the short description and summary null, so toString falls back to the input text.
	 */
	public XpathAutoCompleteFunctionCompletion(CompletionProvider provider,
			String replacementText) {
		super(provider, replacementText);
		this.replacementText = replacementText;
	}

	public XpathAutoCompleteFunctionCompletion(CompletionProvider provider,
			String replacementText, String shortDesc) {
		// Passes a null summary to the parent while keeping the short description here.
		super(provider, replacementText, shortDesc, null);
		this.replacementText = replacementText;
		this.shortDesc = shortDesc;
	}

	public XpathAutoCompleteFunctionCompletion(CompletionProvider provider,
			String replacementText, String shortDesc, String summary) {
		super(provider, replacementText, shortDesc, summary);
		this.replacementText = replacementText;
		this.shortDesc = shortDesc;
		this.summary = summary;
	}

	public String getReplacementText() {
		return replacementText;
	}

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

	public String toString() {
		// With no short description, as after the one-text constructor, the input text is shown
		// instead.
		return shortDesc == null ? getInputText() : shortDesc;
	}

}
