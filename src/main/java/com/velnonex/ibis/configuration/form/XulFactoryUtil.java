package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.xslt.XsltUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * common methods for creating the xul skeleton
 * 
 */
public class XulFactoryUtil
{

  /**
   * checks if the given parameter is in the percantage notation type
   * 
   * @param pParam
   *          the param to be checked
   * @return true if it is in the percent notation else false
   */
  public static boolean isPercent(String pParam)
  {
    if (pParam == null)
    {
      return false;
    }
    else
    {
      // Any '%' anywhere in the text counts, not only a trailing one.
      return pParam.indexOf('%') >= 0;
    }
  }

  /**
   * get the width as int for the given with as string to work on widht point
   * notation. If the given value is in percent than the absolut referene value
   * will be extracted
   * 
   * @param pValue
   * @return
   */
  public static int getAsPoints(String pValue)
  {
    // Returns 1 for null, empty or unparsable text, since the exception is swallowed. For example
    // "50%" gives 50, while "1.5" gives 1.
    int myValue = 1;
    try
    {
      pValue = pValue.replace("%", "");
      myValue = Integer.parseInt(pValue);
    }
    catch (Throwable th)
    {
    }
    return myValue;
  }
  
  public static Integer getAsPointsInteger(String pValue)
  {
    // Returns null for null or unparsable text. Unlike getAsPoints, a '%' is not stripped, so
    // "50%" gives null.
    Integer myValue = null;
    try
    {
      myValue = new Integer(pValue);
    }
    catch (Throwable th)
    {
    }
    return myValue;
  }

  /**
   * get the width as double for the given with as string to work on width
   * relative notation. if the given value is in percent than the relative
   * reference value will be extracted. (e.g. 150% =&gt; 1 == 100% and 1.5 ==
   * 150%)
   * 
   * @param pValue
   * @return
   */
  public static double getAsDouble(String pValue)
  {
    // Falls back to 1.0 for null or unparsable text.
    double myValue = 1.0d;
    try
    {
      myValue = Double.parseDouble(pValue);
    }
    catch (Throwable th)
    {
    }
    return myValue;
  }

  /**
   * create the specialisierte Tablelayout informations
   * 
   * @param pTable
   *          the xul description root xml group
   * @param pDefaultValue
   *          the default size if it was not given
   * @return an two dim array with 0 == colums and 1 == rows
   */
  public static double[][] buildTableLayout(Element pTable, double pDefaultValue)
  {
    // Returns null for a table without rows. Otherwise index 0 holds the column sizes and index 1
    // the row sizes.
    List myRows = getChilds(pTable);
    if (myRows.isEmpty())
    {
      return null;
    }
    else
    {
      Element myFirstRow = (Element) myRows.get(0);
      int myRowSize = myRows.size();
      
      List myCols = getChilds(myFirstRow);
      int myColums = myCols.size();
      
      //adapt colsize for colspans
      Iterator iter = myCols.iterator();
      while (iter.hasNext())
      {
        Element myCol = (Element) iter.next();
        String colSpan = myCol.attributeValue("colspan");
        if(colSpan!=null){
          myColums+=getAsPoints(colSpan)-1;
        }
      }

      double[][] mySize = new double[2][];

      double[] myColSize = new double[myColums];
      double[] myRowSize2 = new double[myRowSize];

      if (myFirstRow != null)
      {
        for (int ii = 0; ii < myColums; ii++)
        {
          // Widths are read by cell index, not by position after spans. Columns added by colspans
          // take pDefaultValue.
          if (ii < myCols.size())
          {
            myColSize[ii] = buildTableSize(((Element) myCols.get(ii)).attributeValue("width", "" + pDefaultValue));
          }
          else
          {
            myColSize[ii] = pDefaultValue;
          }
        }
      }
      for (int ii = 0; ii < myRowSize; ii++)
      {
        myRowSize2[ii] = buildTableSize(((Element) myRows.get(ii)).attributeValue("height", "" + pDefaultValue));
      }

      mySize[0] = myColSize;
      mySize[1] = myRowSize2;

      return mySize;
    }
  }

  /**
   * "fill" becomes -1.0, and a percentage becomes a fraction: "25%" gives 0.25 and "120" gives
   * 120.0. Unparsable text gives 1.0, and "abc%" gives 0.01.
   */
  private static double buildTableSize(String pVal)
  {
    if(pVal.equalsIgnoreCase("fill")){
      pVal = "-1.0";
    }
    
    int myValue = pVal.indexOf('%');
    double myReturnValue;
    if (myValue >= 0)
    {
      myReturnValue = getAsDouble(pVal.substring(0, myValue)) / 100.0d;
    }
    else
    {
      myReturnValue = getAsDouble(pVal);
    }
    return myReturnValue;
  }

  /**
   * get the next relevant childs ignoring the xsl tags
   * 
   * @param pElement
   * @return the child elements not part of the xsl document namespace
   */
  public static List<Element> getChilds(Element pElement)
  {
    List<Element> myRealChilds = new ArrayList<Element>();
    Iterator iter = pElement.elementIterator();

    while (iter.hasNext())
    {
      Element myChild = (Element) iter.next();

      // An XSL element is unwrapped by following only its first child element, repeatedly. Its
      // other children are ignored, and an XSL element with no child elements is dropped.
      while (myChild != null && XsltUtil.isXslNamespace(myChild) == true)
      {
        List myChildChilds = myChild.elements();
        if (!myChildChilds.isEmpty())
        {
          myChild = (Element) myChildChilds.get(0);
        }
        else
        {
          myChild = null;
        }
      }
      if (myChild != null)
      {
        myRealChilds.add(myChild);
      }

    }
    return myRealChilds;
  }
  
  /**
   * retrieve the parent of the given element ignoring those within the xsl namespace
   * @param pElement the element to find the initial parent
   * @param pBackSteps the how many steps shall we go up
   * @return the found parent element or null if nothing worked
   */
  public static Element getParent(Element pElement, int pBackSteps){
    Element myElement = pElement;
    // XSL elements are skipped when going up, and each step counts only a non-XSL parent. If the
    // root is reached first, the walk stops early and fewer steps are taken.
    while (myElement != null && myElement.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform") == true)
    {
      myElement = myElement.getParent();  
    }
    if(myElement != null){
      for(int ii = 0; ii < pBackSteps; ii++){
        if(myElement.getParent() == null){
          break;
        }else{
          myElement = myElement.getParent();  
        }
        while (myElement != null && myElement.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform") == true)
        {
          myElement = myElement.getParent(); 
        }
        if(myElement == null){
          break;
        }
      }
    }
    return myElement;
  }
  
  public static String translate(Element pElement){
    // A locale-specific attribute such as "label.de_DE" is tried first, then "label", then the
    // element text.
    String myLang = "label." + Locale.getDefault();
    String myValue = pElement.attributeValue(myLang);
    if(myValue == null){
      myValue = pElement.attributeValue("label");
    }
    if(myValue == null){
      myValue = pElement.getText();
    }
    return myValue;
  }

}
