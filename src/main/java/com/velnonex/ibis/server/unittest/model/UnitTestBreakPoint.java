/*
 * Models one breakpoint of a test case: a pair of module ids plus up to four validation modes
 * (XSLT scripts, schemas, a condition rule, comparisons), each with its own list or handler and
 * its own AND/OR operator. The Element constructor runs parse, which reads a dom4j breakpoint
 * element and turns each token of the comma-separated validateby attribute into a call to the
 * matching setValidationBy setter. asXML writes the same structure back, and copy rebuilds an
 * instance through the same setters. Each setter derives its mode flag from its input, so the
 * flags, not the lists, decide what isConfigured, asXML and copy see.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Break point for an integration test case
 * 
 */
public class UnitTestBreakPoint extends UnitTestPoint {

  public final static String VALIDATION_RULE = "ValidationRule";

  /**
   * Key under which the condition rule string is stored in the conditions property handler;
   * getConditionsString reads the same key, so both the inline and the Properties form of
   * conditions must use it for the conditions mode to switch on.
   */
  final static String PROPERTY_KEY_VALIDATION_RULE = "ValidationRule@@@DeMuxInput";

  /**
   * Tokens of the validateby attribute; parse matches them exactly against the exploded list and
   * getValidationBy writes them back.
   */
  private static final String VALIDATE_BY_XSLT_SCRIPT = "xsltscript";
  private static final String VALIDATE_BY_SCHEMA = "schema";
  private static final String VALIDATE_BY_CONDITIONS = "conditions";
  private static final String VALIDATE_BY_COMPARISON = "comparison";

  private static final String ATTRIBUTE_NAME_VALIDATE_BY = "validateby";

  
  private static final String ATTRIBUTE_NAME_XPATH = "xpath";

  private static final String ELEMENT_NAME_BREAKPOINT = "breakpoint";
  
  private static final String ELEMENT_NAME_CONDITIONS = "conditions";
  private static final String ELEMENT_NAME_STYLESHEETS = "stylesheets";
  private static final String ELEMENT_NAME_SCRIPT = "script";

  private static final String ELEMENT_NAME_SCHEMAS = "schemas";
  private static final String ELEMENT_NAME_SCHEMA = "schema";
  
  private static final String ELEMENT_NAME_COMPARISON = "comparisons";
  private static final String ELEMENT_NAME_COMPARE = "compare";
  private static final String ELEMENT_NAME_WHITESPACE_CHECK = "whitespaceCheck";
  private static final String ATTRIBUTE_NAME_ELEMENT_TEXT = "elementText";
  private static final String ATTRIBUTE_NAME_ATTRIBUTE_TEXT = "attributeText";

  private static final String ATTRIBUTE_NAME_OPERATOR = "operator";
  
  private static final String ATTRIBUTE_NAME_IGNORE= "ignore";
  private static final String ATTRIBUTE_NAME_VALIDATE_AS_SUCCESS= "validateAsSuccess";

  public static final String CONDITION_OPERATOR_AND = "AND";
  public static final String CONDITION_OPERATOR_OR = "OR";

  /**
   * Mode flags; each is set only by its setValidationBy setter (true for a non-empty list or a set
   * rule string) or cleared together by setValidationByNone.
   */
  private boolean isValidationByXslt = false;
  private boolean isValidationByXSD = false;
  private boolean isValidationByCondition = false;
  private boolean isValidationByCompare = false;

  /**
   * Null until conditions are set; getConditionsString and getConditionNamespaceMap treat null as
   * no rule and no namespaces.
   */
  private IBISPropertyHandler conditions = null;

  /**
   * Filled with "3.1" by parse when the xpath attribute is absent; the other constructors leave it
   * null until setXPathVersion is called.
   */
  private String xPathVersion = null;
  
  private List<UnitTestBreakPointXSLTValidation> xsltScriptList = new ArrayList<UnitTestBreakPointXSLTValidation>();
  private List<UnitTestBreakPointSchemaValidation> schemaReferenceList = new ArrayList<UnitTestBreakPointSchemaValidation>();
  private List<UnitTestBreakPointCompareValidation> compareList = new ArrayList<UnitTestBreakPointCompareValidation>();
  /**
   * Null until parse sees a comparisons element or the setter is called; a NoWhitespaceCheck
   * instance means no check and is not written out by asXML.
   */
  private WhitespaceCheck comparisonWhitespaceCheck; 
  
  /**
   * Operators are free strings: parse falls back to AND only when the operator attribute is
   * missing, and any other value is kept unchecked.
   */
  private String xsltConditionOperator = CONDITION_OPERATOR_AND; //default is AND
  private String schemaConditionOperator = CONDITION_OPERATOR_AND; //default is AND
  private String comparisonConditionOperator = CONDITION_OPERATOR_AND; //default is AND
  
  private boolean ignoreMissingBreakpoint = false;
  
  private boolean validateAlwaysAsSuccess = false;
  
  public UnitTestBreakPoint(){
	  
  }
  
  /**
   * A null or differently named element leaves every field at its default.
   */
  public UnitTestBreakPoint(Element breakPointElement) {
    parse(breakPointElement);
  }

  public UnitTestBreakPoint(String fromModuleId, String toModuleId) {
    setFromModuleId(fromModuleId);
    setToModuleId(toModuleId);
  }

  /**
   * @return this breakpoint as xml element
   */
  public Element asXML(boolean fileContent) {
    // Each section below is written only when its mode flag is on and its list is non-empty, so a
    // mode cleared by setValidationByNone is dropped even though its list remains. fileContent is
    // passed on only to schema and comparison entries.
    Element root = DocumentHelper.createElement(ELEMENT_NAME_BREAKPOINT);
    root.addAttribute("fromModuleId", getFromModuleId());
    root.addAttribute("toModuleId", getToModuleId());
    // The attribute lists the active modes, e.g. schema and comparison on gives
    // "schema,comparison", which parse splits back into tokens.
    root.addAttribute(ATTRIBUTE_NAME_VALIDATE_BY, getValidationBy());
    root.addAttribute(ATTRIBUTE_NAME_XPATH, this.xPathVersion);
    root.addAttribute(ATTRIBUTE_NAME_IGNORE, String.valueOf(getIgnoreMissingBreakpoint()));
    root.addAttribute(ATTRIBUTE_NAME_VALIDATE_AS_SUCCESS, String.valueOf(getValidateAlwaysAsSuccess()));
    
    if(isValidationByXsltScript()) {
      List<UnitTestBreakPointXSLTValidation> xsltValidationList = getXsltValidations();
      if(!xsltValidationList.isEmpty()){
          Element stylesheetsElement = root.addElement(ELEMENT_NAME_STYLESHEETS);
          stylesheetsElement.addAttribute(ATTRIBUTE_NAME_OPERATOR, getXsltConditionOperator());
          for (UnitTestBreakPointXSLTValidation xsltValidation: xsltValidationList) {
              stylesheetsElement.add(xsltValidation.asXML());
          }
      }
    }
    
    if(isValidationBySchema()) {
      List<UnitTestBreakPointSchemaValidation> schemaReferenceList = getSchemaReferences();
      if(!schemaReferenceList.isEmpty()){
          Element test = root.addElement(ELEMENT_NAME_SCHEMAS);
          test.addAttribute(ATTRIBUTE_NAME_OPERATOR, getSchemaConditionOperator());
          for (UnitTestBreakPointSchemaValidation schemaValidation: schemaReferenceList) {
              test.add(schemaValidation.asXML(fileContent));
          }
      }
      
    }
    if(isValidationByConditions() && getConditions() != null)
    {
    	Element conditionsElement = root.addElement(ELEMENT_NAME_CONDITIONS);
    	// The root element is detached before being added because dom4j refuses to add a node that
    	// still has a parent; detaching removes it from the document returned by getDocument.
    	conditionsElement.add(getConditions().getDocument().getRootElement().detach());
    }
    
    if(isValidationByCompare()) {
      List<UnitTestBreakPointCompareValidation> compareList = getComparison();
      if(!compareList.isEmpty()){
          Element comparisonElement = root.addElement(ELEMENT_NAME_COMPARISON);
          comparisonElement.addAttribute(ATTRIBUTE_NAME_OPERATOR, getComparisonConditionOperator());
          
          for (UnitTestBreakPointCompareValidation compare: compareList) {
              comparisonElement.add(compare.asXML(fileContent));
          }
          
          // A missing check or a NoWhitespaceCheck writes nothing; parse reads the absent element
          // back as a NoWhitespaceCheck, so the round trip keeps the meaning.
          boolean checkWhitespaces = (this.comparisonWhitespaceCheck != null && !(this.comparisonWhitespaceCheck instanceof NoWhitespaceCheck));
          if(checkWhitespaces){
            Element whitespaceElement = comparisonElement.addElement(ELEMENT_NAME_WHITESPACE_CHECK);
            
            // Written as "true" or "false" so that Boolean.valueOf in parse reads the same value
            // back.
            String chkElementText = String.valueOf(this.comparisonWhitespaceCheck.isCheckElementText());
            whitespaceElement.addAttribute(ATTRIBUTE_NAME_ELEMENT_TEXT, chkElementText);
            
            String chkAttributeText = String.valueOf(this.comparisonWhitespaceCheck.isCheckAttributeText());
            whitespaceElement.addAttribute(ATTRIBUTE_NAME_ATTRIBUTE_TEXT, chkAttributeText);
          }
      }
    }
    
    return root;
  }
  /**
   * Rebuilds the breakpoint through the public setters so the flags are re-derived from the copied
   * lists. Schema, XSLT and compare entries are copied one by one via their copy methods, but the
   * conditions handler and the whitespace check object are handed over as is, so the copy shares
   * them with this instance.
   */
  public UnitTestBreakPoint copy() {
	  UnitTestBreakPoint breakPointCopy = new UnitTestBreakPoint(this.getFromModuleId(), this.getToModuleId());
	  breakPointCopy.setValidationByNone();
	  breakPointCopy.setIgnoreMissingBreakpoint(this.getIgnoreMissingBreakpoint());
	  breakPointCopy.setValidateAlwaysAsSuccess(this.getValidateAlwaysAsSuccess());
	  breakPointCopy.setXPathVersion(this.getXPathVersion());
	  // With no active mode only the ids, xpath version and the two boolean settings are carried
	  // over; operators of inactive modes stay at the AND default in the copy.
	  if (this.isConfigured()) {
		  if (this.isValidationByConditions())
			  breakPointCopy.setValidationByConditions(this.getConditions());
		  if (this.isValidationBySchema()) {
			  breakPointCopy.setSchemaConditionOperator(this.getSchemaConditionOperator());
			  breakPointCopy.setValidationBySchema(this.getSchemaReferencesCopy());
		  }
		  if (this.isValidationByXsltScript()) {
			  breakPointCopy.setXsltConditionOperator(this.getXsltConditionOperator());
			  breakPointCopy.setValidationByXsltScript(this.getXsltValidationsCopy());
		  }
		  if (this.isValidationByCompare()) {
			  breakPointCopy.setComparisonConditionOperator(this.getComparisonConditionOperator());
			  breakPointCopy.setValidationByCompare(this.getComparisonCopy());
			  breakPointCopy.setComparisonWhitespaceCheck(this.getComparisonWhitespaceCheck());
		  }
	  }
	  return breakPointCopy;
  }
  /**
   * Builds a new list, sized to the source, of per-entry copies, so changes to the copy's lists do
   * not reach this instance; the two helpers below follow the same pattern.
   */
  private List<UnitTestBreakPointCompareValidation> getComparisonCopy() {
	  List<UnitTestBreakPointCompareValidation> comparison = this.getComparison();
	  List<UnitTestBreakPointCompareValidation> comparisonCopy = new ArrayList<UnitTestBreakPointCompareValidation>(comparison.size());
	  for (UnitTestBreakPointCompareValidation compare : comparison) {
		comparisonCopy.add(compare.copy());
	}
	return comparisonCopy;
  }
  private List<UnitTestBreakPointXSLTValidation> getXsltValidationsCopy() {
	  List<UnitTestBreakPointXSLTValidation> xsltValidations = this.getXsltValidations();
	  List<UnitTestBreakPointXSLTValidation> xsltValidationCopy = new ArrayList<UnitTestBreakPointXSLTValidation>(xsltValidations.size());
	  for (UnitTestBreakPointXSLTValidation xsltValidation : xsltValidations) {
		  xsltValidationCopy.add(xsltValidation.copy());
	  }
	return xsltValidationCopy;
  }
private List<UnitTestBreakPointSchemaValidation> getSchemaReferencesCopy() {
	List<UnitTestBreakPointSchemaValidation> schemaReferences = this.getSchemaReferences();
	List<UnitTestBreakPointSchemaValidation> schemaReferencesCopy = new ArrayList<UnitTestBreakPointSchemaValidation>(schemaReferences.size());
	for (UnitTestBreakPointSchemaValidation schemaReference : schemaReferences) {
		schemaReferencesCopy.add(schemaReference.copy());
	}
	return schemaReferencesCopy;
}
/**
 * Returns the live list; changing it does not update the compare flag, which only the setters
 * recompute.
 */
public List<UnitTestBreakPointCompareValidation> getComparison(){
    return this.compareList;
  }
  
  /**
   * @return property handler holding the validation conditions of this breakpoint
   */
  public IBISPropertyHandler getConditions() {
    return conditions;
  }
  
  public List<UnitTestBreakPointSchemaValidation> getSchemaReferences() {
      return this.schemaReferenceList;
  }
  
  /**
   * Collects active mode tokens in the fixed order conditions, schema, xsltscript, comparison,
   * whatever order parse read them in.
   */
  private String getValidationBy() {
    List<String> validationByList = new ArrayList<String>();
    if(isValidationByConditions())
      validationByList.add(VALIDATE_BY_CONDITIONS);
    if(isValidationBySchema())
        validationByList.add(VALIDATE_BY_SCHEMA);
    if(isValidationByXsltScript())
        validationByList.add(VALIDATE_BY_XSLT_SCRIPT);
    if(isValidationByCompare())
        validationByList.add(VALIDATE_BY_COMPARISON);
    
    return StringUtil.implode(",", validationByList);
  }
  public String getXPathVersion() {
    return this.xPathVersion;
  }

  public List<UnitTestBreakPointXSLTValidation> getXsltValidations() {
    return this.xsltScriptList;
  }
  
  /**
   * True when any flag is set; since flags follow the setters, a breakpoint parsed from
   * validateby="schema" with an empty schemas element is not configured.
   */
  public boolean isConfigured() {
    return isValidationByXsltScript() || isValidationBySchema() || isValidationByConditions() || isValidationByCompare();
  }

  public boolean isValidationByCompare() {
    return isValidationByCompare;
  }
  
  public boolean isValidationByConditions() {
    return isValidationByCondition;
  }
  
  public boolean isValidationBySchema() {
      return isValidationByXSD;
  }
  
  public boolean isValidationByXsltScript() {
    return isValidationByXslt;
  }
  
  private void parse(Element breakPointElement) {
    if(breakPointElement == null)
      return;

    // Only a breakpoint element is read; any other name is silently ignored.
    if(breakPointElement.getName().equals(ELEMENT_NAME_BREAKPOINT)) {
      setFromModuleId(breakPointElement.attributeValue("fromModuleId", ""));
      setToModuleId(breakPointElement.attributeValue("toModuleId", ""));
      
      setXPathVersion(breakPointElement.attributeValue(ATTRIBUTE_NAME_XPATH, "3.1"));
      
      // Boolean.parseBoolean gives true only for "true" in any case; every other value, such as
      // "1", gives false.
      setIgnoreMissingBreakpoint(Boolean.parseBoolean(breakPointElement.attributeValue(ATTRIBUTE_NAME_IGNORE, "false")));
      setValidateAlwaysAsSuccess(Boolean.parseBoolean(breakPointElement.attributeValue(ATTRIBUTE_NAME_VALIDATE_AS_SUCCESS, "false")));

      String validateByAttributeValue = breakPointElement.attributeValue(ATTRIBUTE_NAME_VALIDATE_BY, "");
      // Each mode is switched on by the presence of its token; unknown tokens are ignored and
      // unlisted modes stay off.
      List<String> validateByList = StringUtil.explode(",", validateByAttributeValue, true);
      
      
      
      if(validateByList.contains(VALIDATE_BY_XSLT_SCRIPT)) {
    	List<UnitTestBreakPointXSLTValidation> xsltScripts = new ArrayList<UnitTestBreakPointXSLTValidation>();
        // Inline text of the breakpoint element is read as one script and takes precedence over a
        // stylesheets child; if validateby also lists conditions, the same text becomes the
        // condition rule further down.
        String xsltScript = breakPointElement.getText();
        if (StringUtil.isSet(xsltScript)){
            xsltScripts.add(new UnitTestBreakPointXSLTValidation(xsltScript));
        }else{
            Element stylesheetsElement = breakPointElement.element(ELEMENT_NAME_STYLESHEETS);
            if (stylesheetsElement != null){
                setXsltConditionOperator(stylesheetsElement.attributeValue(ATTRIBUTE_NAME_OPERATOR, CONDITION_OPERATOR_AND));
                List<Element> scriptElementList = stylesheetsElement.elements(ELEMENT_NAME_SCRIPT);
                for (Element scriptElement: scriptElementList){
                    xsltScripts.add(new UnitTestBreakPointXSLTValidation(scriptElement));
                }
            }
        }
        // An empty list (no inline text and no stylesheets element or script children) leaves XSLT
        // validation off.
        this.setValidationByXsltScript(xsltScripts);
      }
      
      if(validateByList.contains(VALIDATE_BY_SCHEMA)) {
          List<UnitTestBreakPointSchemaValidation> schemaReferenceList = new ArrayList<UnitTestBreakPointSchemaValidation>();
          Element schemasElement = breakPointElement.element(ELEMENT_NAME_SCHEMAS);
          // Without a schemas element one default schema validation is added, so listing schema in
          // validateby is enough to switch it on; a schemas element with no schema children yields
          // an empty list and leaves it off.
          if (schemasElement == null){
              schemaReferenceList.add(new UnitTestBreakPointSchemaValidation());
          }else{
              setSchemaConditionOperator(schemasElement.attributeValue(ATTRIBUTE_NAME_OPERATOR, CONDITION_OPERATOR_AND));
              List<Element> schemaElementList = schemasElement.elements(ELEMENT_NAME_SCHEMA);
              for (Element schemaElement: schemaElementList){
                  schemaReferenceList.add(new UnitTestBreakPointSchemaValidation(schemaElement));
              }
          }
          this.setValidationBySchema(schemaReferenceList);
      }
      
      if(validateByList.contains(VALIDATE_BY_CONDITIONS)) {
        IBISPropertyHandler conditions;
        // Trimmed inline rule text takes precedence; only when it is not set is a Properties child
        // of the conditions element loaded into a handler.
        String conditionsString = getConditionsStringFromElement(breakPointElement);
        if (StringUtil.isSet(conditionsString)){
        	conditions = new IBISPropertyHandler();
        	conditions.setProperty(PROPERTY_KEY_VALIDATION_RULE, conditionsString);
        } else {
        	conditions = getConditionsPropertyHandler(breakPointElement);
        }
        // The flag then depends on whether the handler holds a set rule under the rule key, so a
        // Properties block without that key leaves conditions off.
        setValidationByConditions(conditions);
      }
      
      if(validateByList.contains(VALIDATE_BY_COMPARISON)) {
          List<UnitTestBreakPointCompareValidation> comparisonList = new ArrayList<UnitTestBreakPointCompareValidation>();
          Element comparisonElement = breakPointElement.element(ELEMENT_NAME_COMPARISON);
          if (comparisonElement == null){
              // Same default-entry rule as for schemas; in this branch comparisonWhitespaceCheck
              // keeps whatever value it had.
              comparisonList.add(new UnitTestBreakPointCompareValidation());
          }else{
              setComparisonConditionOperator(comparisonElement.attributeValue(ATTRIBUTE_NAME_OPERATOR, CONDITION_OPERATOR_AND));
              List<Element> compareElementList = comparisonElement.elements(ELEMENT_NAME_COMPARE);
              for (Element compareElement: compareElementList){
                  comparisonList.add(new UnitTestBreakPointCompareValidation(compareElement));
              }
              
              Element whitespaceElement = comparisonElement.element(ELEMENT_NAME_WHITESPACE_CHECK);
              {
                // Falls back to NoWhitespaceCheck when the element is absent; Boolean.valueOf
                // treats anything other than "true" in any case as false, so "yes" gives false.
                WhitespaceCheck whitespaceCheck = new NoWhitespaceCheck();
                if(whitespaceElement != null) {
                  String checkElementText = whitespaceElement.attributeValue(ATTRIBUTE_NAME_ELEMENT_TEXT, "false");
                  String checkAttributeText = whitespaceElement.attributeValue(ATTRIBUTE_NAME_ATTRIBUTE_TEXT, "false");
                  
                  whitespaceCheck = new WhitespaceCheck(Boolean.valueOf(checkElementText), Boolean.valueOf(checkAttributeText));
                }
                
                setComparisonWhitespaceCheck(whitespaceCheck);
              }
          }
          this.setValidationByCompare(comparisonList);
      }
    }

  }

/**
 * Never returns null: a missing conditions or Properties element gives an empty handler.
 */
private IBISPropertyHandler getConditionsPropertyHandler(Element breakPointElement) {
	Element conditionsElement = breakPointElement.element(ELEMENT_NAME_CONDITIONS);
	if (conditionsElement != null){
		Element propertiesElement = conditionsElement.element("Properties");
		if (propertiesElement != null){
			return new IBISPropertyHandler(propertiesElement);
		}
	}
	return new IBISPropertyHandler();
}

/**
 * Returns the trimmed breakpoint text unless it is not set, then the trimmed text of the
 * conditions element; without a conditions element the unset breakpoint text is returned as is.
 */
private String getConditionsStringFromElement(Element breakPointElement) {
    String conditions = breakPointElement.getText().trim();
    if (StringUtil.isNotSet(conditions)){
        Element conditionsElement = breakPointElement.element(ELEMENT_NAME_CONDITIONS);
        if (conditionsElement != null){
            conditions = conditionsElement.getText().trim();
        }
    }
    return conditions;
}
  /**
   * Keeps the given list by reference and derives the flag from its size; an empty list switches
   * comparison off and a null list throws NullPointerException at isEmpty.
   */
  public void setValidationByCompare(List<UnitTestBreakPointCompareValidation> comparisonList) {
    this.isValidationByCompare = !comparisonList.isEmpty();
    this.compareList = comparisonList;
  }
  
  /**
   * The one-element list is never empty, so this overload always switches comparison on.
   */
  public void setValidationByCompare(UnitTestBreakPointCompareValidation compareValidation) {
      List<UnitTestBreakPointCompareValidation> comparisonList = new ArrayList<>(1);
      comparisonList.add(compareValidation);
      this.setValidationByCompare(comparisonList );
  }

  public void setValidationByConditions(IBISPropertyHandler conditions) {
    this.conditions = conditions;
    
    // The flag comes from the rule string, not the handler: a null handler or one without a rule
    // is still stored but leaves conditions off.
    String conditionString = getConditionsString();
    this.isValidationByCondition = StringUtil.isSet(conditionString); 
  }
  /**
   * Yields an empty string both for a null handler and for a handler without the rule key.
   */
  public String getConditionsString() {
	IBISPropertyHandler propertyHandler = getConditions();
	if (propertyHandler != null){
		return propertyHandler.getProperty(PROPERTY_KEY_VALIDATION_RULE, "");
	} else {
		return "";
	}
  }
  /**
   * Returns the namespacesMap property only when it is a MapProperty; in every other case,
   * including a null handler, a new empty map is returned.
   */
  public Map<String, String> getConditionNamespaceMap() {
	IBISPropertyHandler propertyHandler = getConditions();
	if (propertyHandler != null){
		IBISProperty nsMapProperty = propertyHandler.get("namespacesMap");
		if (nsMapProperty instanceof MapProperty){
			return ((MapProperty)nsMapProperty).toMap();
		}
	}
	return new HashMap<String, String>(0);
  }  

  /**
   * Clears only the four flags; lists, handler, operators and whitespace check remain and are
   * still returned by the getters, while isConfigured, asXML and copy treat every mode as off.
   */
  public void setValidationByNone() {
    this.isValidationByCondition = false;
    this.isValidationByXSD = false;
    this.isValidationByXslt = false;
    this.isValidationByCompare = false;
  }

  /**
   * Same contract as the comparison setter: the list is kept by reference and the flag is true
   * only for a non-empty list.
   */
  public void setValidationBySchema(List<UnitTestBreakPointSchemaValidation> schemaReferences) {
    this.isValidationByXSD = !schemaReferences.isEmpty();
    this.schemaReferenceList = schemaReferences;
  }

  /**
   * An empty list switches XSLT validation off; the operator is left unchanged.
   */
  public void setValidationByXsltScript(List<UnitTestBreakPointXSLTValidation> xsltValidations) {
    this.isValidationByXslt = !xsltValidations.isEmpty();
    this.xsltScriptList = xsltValidations;
  }
  
  public void setXPathVersion(String xPathVersion) {
    this.xPathVersion = xPathVersion;
  }

  public String getXsltConditionOperator() {
    return this.xsltConditionOperator;
  }

  public String getSchemaConditionOperator(){
      return this.schemaConditionOperator;
  }
  
  public String getComparisonConditionOperator(){
      return this.comparisonConditionOperator;
  }
  
  public void setXsltConditionOperator(String xsltConditionOperator) {
    this.xsltConditionOperator = xsltConditionOperator;
  }

  public void setSchemaConditionOperator(String schemaConditionOperator){
      this.schemaConditionOperator = schemaConditionOperator;
  }
  
  public void setComparisonConditionOperator(String comparisonConditionOperator){
      this.comparisonConditionOperator = comparisonConditionOperator;
  }

  /**
   * Written as the ignore attribute by asXML and read back by parse with false as default.
   */
  public void setIgnoreMissingBreakpoint(boolean ignore) {
	this.ignoreMissingBreakpoint = ignore;	  
  }

  public boolean getIgnoreMissingBreakpoint() {
	return this.ignoreMissingBreakpoint;	  
  }
  
  /**
   * The new list holds one entry, so this overload always switches schema validation on.
   */
  public void setValidationBySchema(UnitTestBreakPointSchemaValidation schemaReference) {
      List<UnitTestBreakPointSchemaValidation> schemaList = new ArrayList<UnitTestBreakPointSchemaValidation>(1);
      schemaList.add(schemaReference);
      this.setValidationBySchema(schemaList);
    }

  public boolean getValidateAlwaysAsSuccess() {
	return this.validateAlwaysAsSuccess;	  
  }

  /**
   * Written as the validateAsSuccess attribute and read back by parse with false as default.
   */
  public void setValidateAlwaysAsSuccess(boolean asSuccess) {
	this.validateAlwaysAsSuccess = asSuccess;	  
  }

  /**
   * @return the comparisonWhitespaceCheck
   */
  public WhitespaceCheck getComparisonWhitespaceCheck() {
    return comparisonWhitespaceCheck;
  }

  /**
   * @param comparisonWhitespaceCheck the comparisonWhitespaceCheck to set
   */
  public void setComparisonWhitespaceCheck(WhitespaceCheck comparisonWhitespaceCheck) {
    // Independent of the compare flag; asXML writes it only inside a non-empty comparisons
    // section.
    this.comparisonWhitespaceCheck = comparisonWhitespaceCheck;
  }

}
