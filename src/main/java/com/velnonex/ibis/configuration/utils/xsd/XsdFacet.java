/*
 * Declares a restriction facet that holds a string value. The int constants 0 to 11 are the twelve
 * facet type codes, one for each facet name in XsdConstants, and getFacetType reports one of them.
 */
package com.velnonex.ibis.configuration.utils.xsd;

/**
 * part of a restriction, holding some kind of value
 * 
 * 
 */
public interface XsdFacet extends XsdBit {

   int LENGTH = 0;
   
   int MIN_LENGTH = 1;
   
   int MAX_LENGTH = 2;
   
   int PATTERN = 3;
   
   int ENUMERATION = 4;
   
   int WHITESPACE = 5;
   
   int MAX_INCLUSIVE = 6;
   
   int MAX_EXCLUSIVE = 7; 
   
   int MIN_INCLUSIVE = 8;
   
   int MIN_EXCLUSIVE = 9;
   
   int TOTAL_DIGITS = 10;
   
   int FRACTION_DIGITS = 11;

   String getValue();

   void setValue(String value);

   int getFacetType();
}
