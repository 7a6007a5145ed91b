/*
 * FixedFormatWriter writes EDI data as fixed-width fields instead of delimited ones. Both
 * writeData overloads send each value through formatValue, which takes the field width from the
 * element's start and end positions. It strips line breaks, formats numbers while keeping a
 * leading minus sign, and pads or truncates the value to that width. The two omitteElements
 * methods walk the components skipped between the last written one and the current one, or the
 * segment end, and write a padded empty field for each element. This keeps later fields at their
 * fixed positions.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.rule.Element;
import com.velnonex.ibis.plugins.edi.rule.RuleComponent;
import com.velnonex.ibis.plugins.edi.rule.RuleHandler;
import com.velnonex.ibis.plugins.edi.rule.Segment;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.InputStream;

import org.dom4j.Document;

public class FixedFormatWriter extends EDIWriter{
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(FixedFormatWriter.class);

  /**
   * Pad character used when the element defines no fill character, or when a non-required element
   * has an empty value.
   */
  private final static String FILL_CHAR_STRING = " ";
  
  public FixedFormatWriter(){
    super();
  }
  
  public FixedFormatWriter(String dataPath, String rulePath, Delimiters delim, String standard) throws VelnonexException{
    super(dataPath, rulePath, delim, standard);
  }
  
  public FixedFormatWriter(InputStream dataIS, RuleHandler rule, Delimiters delim) throws VelnonexException{
    super(dataIS, rule, delim);
  }
  
  public FixedFormatWriter(Document data, RuleHandler rule, Delimiters delim) throws VelnonexException{
    super(data, rule, delim);
  }
  
  @Override
  protected void writeData(String data, int dataType, RuleComponent ruleComponent) throws VelnonexException {
    
    try{
      // Any failure here is caught, including a ClassCastException when the component is not an
      // Element. In layout conversion mode the raw data is then written unformatted. Outside that
      // mode only a VelnonexException is rethrown.
      this.writeData(formatValue((Element)ruleComponent, new StringBuffer(data)), dataType);
    }catch(Exception e){
      if(super.convert2HWFPE_LAYOUT){
        // optionally prefix the data with the three-digit group number
        if(super.getProperty("convert.to.flat.writeGroupNr", "").toLowerCase().equals("true")){
          // Here the component is cast to Segment, so this branch expects segment components.
          int grNr = ((Segment)ruleComponent).getGroupNr();
          if(grNr > 0){
            // Left-pads the group number with zeros to three digits, e.g. 7 becomes "007". A
            // number with more than three digits is written as is.
            StringBuffer value = new StringBuffer("" + grNr);
            while(value.length() < 3){
              value.insert(0, "0");
            }
            writeData(value, dataType);
          }else{
            // Three spaces keep the three-column width when the segment has no positive group
            // number.
            writeData("   ", dataType);
          }
        }
        writeData(data, dataType);
      }else if(e instanceof VelnonexException){
        throw (VelnonexException)e;
      }
    }
  }

  @Override
  protected void writeData(StringBuffer data, int dataType, RuleComponent ruleComponent) throws VelnonexException {
    // Unlike the String overload, formatting errors propagate to the caller.
    this.writeData(formatValue((Element)ruleComponent, data), dataType);
  }
  
  
  @Override
  protected void omitteElementsAtEnd(RuleComponent segment, int delimType) throws VelnonexException{
    RuleComponent lastComponent = null;
    RuleComponent currentElement = null;
    
    int indexCurr = segment.getCompontentCount()-1;
    int indexLast = segment.getLastComponentIndex();
    
    // Nothing is written when the last written index already is the final component. Nothing is
    // written either when nothing has been written yet and the segment has a single component.
    if(indexLast != indexCurr && !(indexLast == -1 && indexCurr == 0)){
      
      if(indexLast == -1){
        // Turns -1 into 0, so the loop's first increment starts at index 1 and component 0 is
        // never blanked. For example, if nothing was written in a four-component segment, indexes
        // 1, 2 and 3 are filled.
        indexLast++;
      }
      
      for(;;){
        indexLast++;
        lastComponent = segment.getComponent(indexLast);
        
        // A null component from getComponent ends the walk.
        if(lastComponent == null){
          break;
        }else if(isStandardGAEB && lastComponent.getName().equals("SATZNR")){//break if current component is an SATZNR-Element
          break;
        }
        
        // component type 3 holds sub elements, type 4 is a single element
        if(lastComponent.getType() == 3){
          // Type 3 components are blanked child by child. omitteElement ignores any child that is
          // not type 4.
          int elmCount = lastComponent.getCompontentCount();
          int index = 0;
          if(elmCount > 0){
            for(;index < elmCount; index++){
              currentElement = lastComponent.getComponent(index);
              this.omitteElement(currentElement, delimType);
            } 
          }
        }else if(lastComponent.getType() == 4){
          this.omitteElement(lastComponent, delimType);
        }
      }      
    }
    
  }
  
  
  @Override
  protected void omitteElements(RuleComponent segment, boolean first, int delimType) throws VelnonexException{
    RuleComponent lastComponent = null;
    RuleComponent currentComponent = segment.getCurrentComponent();
    RuleComponent currentElement = null;

    int indexLast = segment.getLastComponentIndex();
    int indexCurr = segment.getCurrentComponentIndex();
    
    // The same skip rule as in omitteElementsAtEnd applies, but the walk stops at the current
    // component instead of the segment end.
    if(indexLast != indexCurr && !(indexLast == -1 && indexCurr == 0)){
      
      if(indexLast == -1){
        indexLast++;
      }
      
      for(;;){
        indexLast++;
        lastComponent = segment.getComponent(indexLast);
        
        if(lastComponent == currentComponent || lastComponent == null){
          // When first is true, the current component itself is also blanked before stopping.
          // Otherwise it is left for the caller to write.
          if(first && lastComponent != null){
            if(lastComponent.getType() == 3){
              int elmCount = lastComponent.getCompontentCount();
              int index = 0;
              if(elmCount > 0){
                for(;index < elmCount; index++){
                  currentElement = lastComponent.getComponent(index);
                  this.omitteElement(currentElement, delimType);
                }
              }
            }else if(lastComponent.getType() == 4){
              this.omitteElement(lastComponent, delimType);
            }
          }
          break;
        }else if(isStandardGAEB && lastComponent.getName().equals("SATZNR")){//break if current component is an SATZNR-Element
          break;
        }
        
        if(lastComponent.getType() == 3){
          int elmCount = lastComponent.getCompontentCount();
          int index = 0;
          if(elmCount > 0){
            for(;index < elmCount; index++){
              currentElement = lastComponent.getComponent(index);
              this.omitteElement(currentElement, delimType);
            } 
          }
        }else if(lastComponent.getType() == 4){
          this.omitteElement(lastComponent, delimType);
        }

      }
    }
  }
  
  protected void omitteElement(RuleComponent ruleComponent, int delimType) throws VelnonexException{
    if(ruleComponent.getType() != 4){
      return;
    }
    // Writing an empty string makes formatValue produce a field of the full width, made entirely
    // of fill characters.
    this.writeData("", 0, ruleComponent);
  }
  
  protected StringBuffer formatValue(Element ruleComponent, StringBuffer value) throws VelnonexException{
    int start = ruleComponent.getStartPosition();
    int end = ruleComponent.getEndPosition();
    // Positions are inclusive, so start 10 and end 14 give a width of 5.
    int length = end - start + 1;
    
    int align = ruleComponent.getAlign();
    int type = ruleComponent.getDataType();

    // Carriage returns and line feeds are removed before the length checks, so they never count
    // toward the width.
    StringBuffer formattedValue = new StringBuffer(value.toString().replaceAll("[\n\r]", ""));
 
    if (ruleComponent.getType() == 4) {
      // format the value, keeping a leading minus sign
      if (ruleComponent.getDataType() == 2) {

            // The sign is removed before numeric formatting and put back afterwards, so the
            // formatter only sees digits.
            if (isNegative(formattedValue)) {
                StringBuffer unsignedFormattedValue = getUnsignedValue(formattedValue);
                
                unsignedFormattedValue = new StringBuffer(formatDecimalOrNumericValue(ruleComponent, unsignedFormattedValue.toString()));
                
                formattedValue = getNegativeSignedValue(unsignedFormattedValue, length);
            } else {
                formattedValue = new StringBuffer(formatDecimalOrNumericValue(ruleComponent, formattedValue.toString()));
            }
            
        }
      else if (ruleComponent.getDataType() == 3) {
        
        // Data type 3 values are decoded and returned directly, with no padding or length check.
        return new StringBuffer(Encoder.decodeToString(formattedValue.toString()));
      }
    }
    
    String fillCharOriginal = ruleComponent.getFillChar();
    String fillChar;
    
    // align 0 pads on the right, align 1 pads on the left
    if(type == 0){
      if(align == -1){
        align = 0;
      }
    }else{
      if(align == -1){
        align = 1;
      }
    }
    
    if (ruleComponent.getType() != 4) {
      // Only type 4 elements can be formatted. Type 3 values have already returned above.
      throw new VelnonexException("CannotFormatValueInvalidRuleNode", ruleComponent.getName());
    }


    if (formattedValue.length() > length) {
        // Surrounding blanks are trimmed before deciding the value is too long. For example, with
        // width 5, " ABCDEF " becomes "ABCDEF".
        formattedValue = new StringBuffer(formattedValue.toString().trim());
  
        if (formattedValue.length() > length) {
            Tracer.debug("Value for element is to long! value: " + formattedValue +
                    "; element name: " + ruleComponent.getName());
            if (getProperty("continueParsingOnError", "false").toLowerCase().equals("false")) {
                throw new VelnonexException("FixedFormatWriterValueForElementTooLong", ruleComponent.getName(), formattedValue.toString());
            } else {
                // With continueParsingOnError set to anything but "false", the value is truncated
                // to the width instead of failing. For example, "ABCDEF" becomes "ABCDE".
                formattedValue = formattedValue.delete(length, formattedValue.length());
                Tracer.debug("Value for element was to long it is cut !: " + formattedValue);
            }
        }
    }
    
    if(formattedValue.length() < length){
      if(ruleComponent.isRequired()){
        if(StringUtil.isSet(fillCharOriginal)){
          fillChar = fillCharOriginal;
        }else{
          fillChar = FILL_CHAR_STRING;
        }
      }else{
        // A non-required element with an empty value is always padded with spaces, even if a fill
        // character is defined.
        if(formattedValue.length() > 0 && StringUtil.isSet(fillCharOriginal)){
          fillChar = fillCharOriginal;
        }else{
          fillChar = FILL_CHAR_STRING;
        }
      }

            // Negative non-type-0 values are padded without their sign, then the sign is
            // reinserted. For example, "-12" with width 5, fill "0" and align 1 becomes "00012",
            // then "-0012".
            if (isNegative(formattedValue) && type != 0) {
                StringBuffer unsignedFormattedValue = getUnsignedValue(formattedValue);
                fill(unsignedFormattedValue, align, fillChar, length);
                formattedValue = getNegativeSignedValue(unsignedFormattedValue, length);
            } else {
                fill(formattedValue, align, fillChar, length);
            }
    }
    
    if(Tracer.isDebugEnabled()){
      Tracer.debug("Return formated value: |" + formattedValue + "|");
    }

    return formattedValue;
  }
  
  
    /**
     * scans formattedValue for leadig char '-' and returns true if it is negative
     */
    private boolean isNegative(StringBuffer formattedValue) {
        if (formattedValue != null && formattedValue.length() > 0) {
            return formattedValue.charAt(0) == '-';
        }
        return false;
    }
  
    private StringBuffer getNegativeSignedValue(
                                                StringBuffer unsignedFormattedValue,
                                                int length) {
        // A value that still starts with '-' is returned unchanged.
        if (unsignedFormattedValue.charAt(0) == '-') {// if negative sign already exists return this
            return unsignedFormattedValue;
        }

        if (unsignedFormattedValue.length() > length) {
            return unsignedFormattedValue;
        }
        
        if (unsignedFormattedValue.length() < length) {
            // A value shorter than the width gets the sign prepended, e.g. "12" with width 5
            // becomes "-12".
            return unsignedFormattedValue.insert(0, '-');
        }

        if (unsignedFormattedValue.charAt(0) == '0') {
            // At full width a leading zero is replaced by the sign, so the width stays the same.
            return unsignedFormattedValue.replace(0, 1, "-");
        } else {
            int pos = 0;
            while (pos < unsignedFormattedValue.length() && unsignedFormattedValue.charAt(pos) == ' ') {
                pos++;
            }
            if (pos > 0) {
                // Otherwise the last of the leading spaces becomes the sign, e.g. "   12" becomes
                // "  -12".
                return unsignedFormattedValue.replace(pos - 1, pos, "-");
            }
            unsignedFormattedValue.insert(0, "-");
            int len = unsignedFormattedValue.length();
            if (!Character.isDigit(unsignedFormattedValue.charAt(len - 1))) {
                // After prepending, a trailing non-digit is dropped to restore the width. If both
                // this character and the character after the sign are digits, the result is one
                // character longer than the width.
                return unsignedFormattedValue.delete(len - 1, len);
            }
            if (!Character.isDigit(unsignedFormattedValue.charAt(1))) {
                return unsignedFormattedValue.delete(1, 2);
            }
            return unsignedFormattedValue;
        }
    }

    private StringBuffer getUnsignedValue(StringBuffer formattedValue) {
        // Removes the first character in place, so the caller's buffer is modified.
        return formattedValue.delete(0, 1);
    }
  
    private void fill(
                      StringBuffer formattedValue, 
                      int align, 
                      String fillChar, 
                      int length) {
        // Align values other than 0 and 1 leave the value unpadded.
        if (align == 0) {
            fillRight(formattedValue, fillChar, length);
        } else if (align == 1) {
            fillLeft(formattedValue, fillChar, length);
        }
    }
    
    /**
     * fills the given String value from the right up to length with multiples of fillChar
     * @param value StringBuffer
     * @param fillChar
     * @param length value to fill string up to
     */

    protected void fillRight(StringBuffer value, String fillChar, int length) {
    
        while (value.length() < length) {
            // Whole fillChar strings are appended, so a fill of several characters can push the
            // value past the requested length.
            value.append(fillChar);
        }
    }

    /**
     * fills the given String value from the left up to length with multiples of fillChar
     * @param value StringBuffer
     * @param fillChar
     * @param length value to fill string up to
     */

    protected void fillLeft(StringBuffer value, String fillChar, int length) {
    
        while (value.length() < length) {
            // Inserting at index 0 builds left padding, e.g. "12" with fill "0" and length 4
            // becomes "0012".
            value.insert(0, fillChar);
        }
    }


}
