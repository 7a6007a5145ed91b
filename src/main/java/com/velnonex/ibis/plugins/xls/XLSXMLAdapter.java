/*
 * Public plugin entry point for the spreadsheet-to-XML conversion. It hands each execute call to
 * one XLSXMLAdapter_impl. It also defines the property keys (Options), their fallback values
 * (Defaults) and the Configuration holder that the implementation fills from the property stream
 * and passes to POI500XMLConverter. Of the processor IDs, XLSXMLAdapter_impl acts on only POI500
 * and POI500XLSX.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.TimeZone;

public class XLSXMLAdapter implements I_IBISPluginInterface {
  
  /**
   * These are the values of the fractionSeparator option. The implementation picks US number
   * formatting for SEPARATOR_DOT and German formatting for any other value.
   */
  public static final String SEPARATOR_DOT = "ExcelFractionSeparatorDot";
  public static final String SEPARATOR_COMMA = "ExcelFractionSeparatorComma";
  
  static final String PROCESSOR_POI2005 = "POI2005";
  static final String PROCESSOR_POI37 = "POI37";
  static final String PROCESSOR_POI37XLSX = "POI37XLSX";
  static final String PROCESSOR_POI316 = "POI316";
  static final String PROCESSOR_POI37XLS = "POI37XLS";
  static final String PROCESSOR_POI316XLSX = "POI316XLSX";
  static final String PROCESSOR_POI500 = "POI500";
  static final String PROCESSOR_POI500XLSX = "POI500XLSX";
  
  /**
   * One implementation per adapter instance. The implementation keeps its processor and
   * configuration in fields, and every execute call overwrites them.
   */
  private XLSXMLAdapter_impl impl = new XLSXMLAdapter_impl();
  
  
  /**
   * inherited by interface I_IBISPluginInterface
   */
  @Override
  public void execute(InputStream[] inputMessages,
                      InputStream[] propertyMessages,
                      OutputStream[] outputMessages,
                      OutputStream[] propertyOutputMessages) throws VelnonexException {
    
    impl.execute(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
  }
  
  /**
   * Defines the configuration options of the XLSXML Adapter
   */
  static final class Options {
    public static final String PROCESSOR = "processor";
    public static final String ALLSHEETS = "allSheets";
    public static final String SHEETNAME = "sheetName";
    public static final String INCLUDEEMPTYROWS = "includeEmptyRows";
    public static final String INCLUDEEMPTYCELLS = "includeEmptyCells";
    public static final String EVALUATE_FORMULA = "evaluateFormula";
    public static final String EVALUATE_FILTER = "evaluateFilterSelection";
    public static final String SKIPROWS = "skipRows";
    public static final String SKIPCOLUMNS = "skipColumns";
    public static final String XMLSSTARGETFORMAT = "xmlssAsTargetFormat";
    public static final String ENCODING = "characterEncoding";
    public static final String FRACTIONSEPARATOR = "fractionSeparator";
    public static final String EXPONENTIALREPRESENTATION = "exponentialRepresentation";
    public static final String MINIMUMFRACTIONDIGITS = "minimumFractionDigits";
    public static final String XMLDATEFORMAT = "xmlDateFormat";
    public static final String INCLUDE_STYLE = "includeStyles";
    public static final String WORKBOOK95_ENCODING = "workbook95Encoding";
    
    /**
     * The forceOldAPI, timeZone and processor keys have no entry in Defaults; the implementation
     * supplies "POI500" as the processor default in place, and applies timeZone only when it is
     * set.
     */
    public static final String FORCEOLDAPI = "forceOldAPI";
    public static final String TIMEZONE = "timeZone";
  }
  
  /**
   * Defines default values of the configuration options of the XLSXML Adapter
   */
  static final class Defaults {
    public static final boolean ALLSHEETS = true;
    public static final boolean INCLUDEEMPTYROWS = false;
    public static final boolean INCLUDEEMPTYCELLS = false;
    public static final boolean EVALUATE_FORMULA = false;
    public static final boolean EVALUATE_FILTER = false;
    
    public static final int SKIPROWS = 0;
    public static final int SKIPCOLUMNS = 0;
    public static final boolean XMLSSTARGETFORMAT = true;
    public static final String ENCODING = "UTF-8";
    public static final boolean EXPONENTIALREPRESENTATION = true;
    public static final int MINIMUMFRACTIONDIGITS = 0;
    /**
     * With the default dot separator, numbers use US formatting, for example "1234.5".
     */
    public static final String FRACTIONSEPARATOR = SEPARATOR_DOT;
    public static final String XMLDATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final boolean INCLUDE_STYLE = true;
    public static final String WORKBOOK95_ENCODING = "ISO-8859-15";
  }
  
  /**
   * A plain mutable holder. readAndSetProperties creates a fresh one per call and assigns every
   * field before the holder reaches the converter.
   */
  static class Configuration {
    
    public boolean forceOldAPI;
    
    public boolean xmlssAsTargetFormat;
    public String xmlEncoding;
    
    public boolean allSheets;
    public String sheetName;
    /**
     * These initializers match Defaults but are always overwritten when the configuration is read.
     */
    public boolean includeStyles = true;
    public String office95Encoding = "ISO-8859-15";
    public boolean includeEmptyRows;
    public boolean includeEmptyCells;
    public boolean evaluateFormulas;
    public boolean evaluateFilters;
    public int skippingRows;
    public int skippingColumns;
    
    public boolean expFormat;
    public String xmlDateFormat;
    
    /**
     * Stays null unless the timeZone option is set.
     */
    public TimeZone forceTimeZone;
    
    /**
     * Stays null when exponentialRepresentation is true, because it is built only for the
     * non-exponential case.
     */
    public NumberFormat xmlNumberFormat;
  }
}
