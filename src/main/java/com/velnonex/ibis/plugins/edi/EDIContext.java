/*
 * Holds the collaborators of one EDI parsing run: rule, tokenizer, delimiters, CONTRL handler and
 * model. Each one is null until set, and each has an isSet check so callers can test for it before
 * use. It also carries an optional XPath break condition and a flag for whether that condition was
 * met. Nothing here checks values or supplies defaults.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.util.EDIFACTCONTRLHandler;

/**
 * This class contains the configuration of a parsing process.
 */
public class EDIContext {
	
	private Rule rule = null;
	private EDIFACTCONTRLHandler controlHandler = null;
	private Tokenizer tokenizer = null;
	private Delimiters delimiters = null;
	private EDIModel model = null;
	
	/**
	 * Any non-null value turns the break check on; isBreakOnXPathCondition only reports that a
	 * condition exists, not whether it matched.
	 */
	private String breakOnXPathCondition = null;
	/**
	 * Only setBreakOnXPathConditionFound changes this flag; setting a new condition does not reset
	 * it.
	 */
	private boolean breakOnXPathConditionFound = false;

	public void setRule(Rule _rule) { rule = _rule; }
	public Rule getRule() { return rule; }
	public boolean isSetRule() { return rule != null; }
	
	public void setTokenizer(Tokenizer _tokenizer) { tokenizer = _tokenizer; }
	public Tokenizer getTokenizer() { return tokenizer; }
	public boolean isSetTokenizer() { return tokenizer != null; }
	
	public void setDelimiters(Delimiters _delimiters) { delimiters = _delimiters; }
	public Delimiters getDelimiters() { return delimiters; }
	public boolean isSetDelimeters() { return delimiters != null; }
	
	public void setCONTRLHandler(EDIFACTCONTRLHandler _controlHandler) { controlHandler = _controlHandler; }
	public EDIFACTCONTRLHandler getCONTRLHandler() { return controlHandler; }
	public boolean isSetCONTRLHandler() { return controlHandler != null; }
	
	
	public void setEDIModel(EDIModel _model) { model = _model; }
	public EDIModel getEDIModel() { return model; }
	public boolean isSetEDIModel() { return model != null; }	
		
	
	
	public void setBreakOnXPathCondition(String XPathCondition) { breakOnXPathCondition = XPathCondition; }
	public String getBreakOnXPathCondition() { return breakOnXPathCondition; }
	public boolean isBreakOnXPathCondition() { return breakOnXPathCondition != null; }
	
	public void setBreakOnXPathConditionFound(boolean found) {
		breakOnXPathConditionFound = found;
	}
	
	public boolean isBreakOnXPathConditionFound() {
		return breakOnXPathConditionFound;
	}
	
}
