package com.velnonex.ibis.configuration.utils.xpath;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Basic implementation of a <code>Completion</code> for autocompletion, based on the Completion interfaces from <code>RsyntaxTextArea</code>
 * 
 * Note that due to the appended description/summary when using a JList or JTable renderer, 
 * we are overriding the toString method here to only output the short description on the JList popup
 */
public class XMLTreeAutoCompleteBasicCompletion extends BasicCompletion {

	/**
	 * The setters change only these fields, which the overridden getters and toString return.
	 */
	private String replacementText;
	private String shortDesc;
	private String summary;

	public XMLTreeAutoCompleteBasicCompletion(CompletionProvider provider, String replacementText) {
		super(provider, replacementText);
		this.replacementText = replacementText;
	}

	
	public XMLTreeAutoCompleteBasicCompletion(CompletionProvider provider, String replacementText, String shortDesc) {
		// The String cast makes the null argument select the constructor that takes a summary.
		super(provider, replacementText, shortDesc, (String) null);
		this.replacementText = replacementText;
		this.shortDesc = shortDesc;
	}


	public XMLTreeAutoCompleteBasicCompletion(CompletionProvider provider, String replacementText, String shortDesc, String summary) {
		super(provider, replacementText, shortDesc, summary);
		this.replacementText = replacementText;
		this.shortDesc = shortDesc;
		this.summary = summary;
	}
	

	@Override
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


	@Override
	public String toString() {
		// The popup list shows only the short description, and falls back to the input text when
		// none is set.
		return shortDesc == null ? getInputText() : shortDesc;
	}

	
}
