/*
 * Turns the plugin's properties into the barcode4j XML configuration and holds the property keys
 * and allowed values that the wizard and IBISBarcodeGenerator_impl share.
 * getConfigurationAsBarcodeXML reads each option with a default and writes it as an element under
 * a root "barcode" element. The child element is named after the barcode type. Common sizing
 * options come first, then the options for particular types. IBISBarcodeGenerator_impl calls it
 * only when no "Config" property is given, and then parses the returned string back into an Avalon
 * Configuration.
 */
package com.velnonex.ibis.plugins.barcodegenerator;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The OPTION_* values are property keys. The other groups hold the values those keys may take, and
 * most of these are copied verbatim as element text in the generated XML.
 */
public final class BarcodeGeneratorUtils 
{
    /**
     * OPTION_* constants
     */
    public static String  OPTION_BARCODE_TYPE                 = "BarcodeType";
    public static String  OPTION_HEIGHT                       = "Height";
    /**
     * A *Unit option is appended to its number with no separator, so Height "13" with HeightUnit
     * "mm" becomes the text "13mm".
     */
    public static String  OPTION_HEIGHT_UNIT                  = "HeightUnit";
    public static String  OPTION_WIDE_FACTOR                  = "WideFactor";
    public static String  OPTION_MODULE_WIDTH                 = "ModuleWidth";
    public static String  OPTION_MODULE_WIDTH_UNIT            = "ModuleWidthUnit";
    /**
     * QuietZoneEnabled is the only option written as an XML attribute ("enabled" on quiet-zone)
     * rather than as element text.
     */
    public static String  OPTION_QUIET_ZONE_ENABLED           = "QuietZoneEnabled";
    public static String  OPTION_QUIET_ZONE_LENGTH            = "QuietZoneLength";
    public static String  OPTION_QUIET_ZONE_UNIT              = "QuietZoneUnit";
    public static String  OPTION_CHECKSUM_MODE                = "ChecksumMode";
    public static String  OPTION_HUMAN_READABLE_PLACEMENT     = "HumanReadablePlacement";
    public static String  OPTION_INTERCHAR_GAP_WIDTH          = "IntercharGapWidth";
    public static String  OPTION_INTERCHAR_GAP_WIDTH_UNIT     = "IntercharGapWidthUnit";
    public static String  OPTION_TALL_BAR_HEIGHT              = "TallBarHeight";
    public static String  OPTION_TALL_BAR_HEIGHT_UNIT         = "TallBarHeightUnit";
    public static String  OPTION_SHORT_BAR_HEIGHT             = "ShortBarHeight";
    public static String  OPTION_SHORT_BAR_HEIGHT_UNIT        = "ShortBarHeightUnit";
    public static String  OPTION_BASELINE_ALIGNMENT           = "BaselineAlignment";
    public static String  OPTION_SHAPE                        = "Shape";
    public static String  OPTION_ROW_HEIGHT                   = "RowHeight";
    public static String  OPTION_ROW_HEIGHT_UNIT              = "RowHeightUnit";
    public static String  OPTION_MIN_COLUMNS                  = "MinColumns";
    public static String  OPTION_MAX_COLUMNS                  = "MaxColumns";
    public static String  OPTION_MIN_ROWS                     = "MinRows";
    public static String  OPTION_MAX_ROWS                     = "MaxRows";
    public static String  OPTION_EC_LEVEL                     = "ECLevel";
    public static String  OPTION_WIDTH_TO_HEIGHT_RATIO        = "WidthToHeightRatio";
    /**
     * The two export keys are not read when building the configuration. IBISBarcodeGenerator_impl
     * reads them to choose the output format and the bitmap resolution.
     */
    public static String  OPTION_EXPORT_FORMAT                = "ExportFormat";
    public static String  OPTION_EXPORT_FORMAT_RESOLUTION     = "ExportFormatResolution";
    
    /**
     * BARCODE_TYPE_* constants
     */
    public static String  BARCODE_TYPE_INTL_2_OF_5            = "intl2of5";
    /**
     * Each type value is also used as the element name under the root, except ean128, which is
     * written as code128.
     */
    public static String  BARCODE_TYPE_CODE39                 = "code39";
    public static String  BARCODE_TYPE_CODABAR                = "codabar";
    public static String  BARCODE_TYPE_CODE128                = "code128";
    public static String  BARCODE_TYPE_EAN128                 = "ean128";
    public static String  BARCODE_TYPE_UPC_A                  = "upc-a";
    public static String  BARCODE_TYPE_UPC_E                  = "upc-e";
    public static String  BARCODE_TYPE_EAN_13                 = "ean-13";
    public static String  BARCODE_TYPE_EAN_8                  = "ean-8";
    public static String  BARCODE_TYPE_POSTNET                = "postnet";
    public static String  BARCODE_TYPE_DATA_MATRIX            = "datamatrix";
    public static String  BARCODE_TYPE_PDF417                 = "pdf417";
    
    /**
     * UNIT_* constants
     */
    public static String  UNIT_MM                             = "mm";
    /**
     * Quiet zone and row height default to "mw". Every other length defaults to "mm".
     */
    public static String  UNIT_MW                             = "mw";
    
    /**
     * CHECKSUM_MODE_* constants
     */
    public static String  CHECKSUM_MODE_ADD                   = "add";
    /**
     * A checksum element is written only for intl2of5, code39, upc-a, upc-e, ean-13, ean-8 and
     * postnet. Its default is "ignore".
     */
    public static String  CHECKSUM_MODE_CHECK                 = "check";
    public static String  CHECKSUM_MODE_IGNORE                = "ignore";
    public static String  CHECKSUM_MODE_AUTO                  = "auto";
    
    /**
     * HUMAN_READABLE_PLACEMENT_* constants
     */
    public static String  HUMAN_READABLE_PLACEMENT_BOTTOM     = "bottom";
    /**
     * The human-readable element is written for every type, with "top" as the default.
     */
    public static String  HUMAN_READABLE_PLACEMENT_TOP        = "top";
    public static String  HUMAN_READABLE_PLACEMENT_NONE       = "none";
    
    /**
     * BASELINE_ALIGNMENT_* constants
     */
    public static String  BASELINE_ALIGNMENT_BOTTOM           = "bottom";
    /**
     * Baseline alignment is written only for postnet, with "bottom" as the default.
     */
    public static String  BASELINE_ALIGNMENT_TOP              = "top";
    
    /**
     * SHAPE_* constants
     */
    public static String  SHAPE_FORCE_NONE                    = "force-none";
    /**
     * Shape is written only for datamatrix, with "force-none" as the default.
     */
    public static String  SHAPE_FORCE_SQUARE                  = "force-square";
    public static String  SHAPE_FORCE_RECTANGLE               = "force-rectangle";
    
    /**
     * EXPORT_* constants
     */
    public static String  EXPORT_SVG                          = "SVG"; 
    /**
     * IBISBarcodeGenerator_impl compares these case-insensitively. For PNG and JPEG the lowercased
     * value also names the result element.
     */
    public static String  EXPORT_EPS                          = "EPS";
    public static String  EXPORT_PNG                          = "PNG";
    public static String  EXPORT_JPEG                         = "JPEG"; 
    
    
    /**
     * Builds the barcode4j configuration XML from the plugin properties.
     */
    static String getConfigurationAsBarcodeXML(IBISPropertyHandler propertyHandler)
    {
      // The elements are added in call order, so the order of the steps below fixes their order in
      // the output. With no properties set, the result is a code39 element holding height 13mm,
      // module-width 0.19mm, wide-factor 2.5, quiet-zone 10mw enabled "true", human-readable top
      // and checksum ignore.
      Document doc = DocumentHelper.createDocument();
      Element rootElement = doc.addElement("barcode");
      
      String barcodeTypeStr;
      Element barcodeElement;
      // With no BarcodeType property this falls back to code39. The type-specific blocks below
      // compare this same string, so only an exact, case-sensitive match triggers them.
      barcodeTypeStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_BARCODE_TYPE, BarcodeGeneratorUtils.BARCODE_TYPE_CODE39);
      if (barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN128))
      {
        // ean128 reuses the code128 generator. The ean128 behaviour comes from
        // IBISBarcodeGenerator_impl putting the FNC1 character in front of each value.
        barcodeElement = rootElement.addElement(BarcodeGeneratorUtils.BARCODE_TYPE_CODE128);
      }
      else
      {
        barcodeElement = rootElement.addElement(barcodeTypeStr);
      }
      String heightStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_HEIGHT, "13");
      String heightUnitStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MM);
      Element tmp = barcodeElement.addElement("height");
      tmp.setText(heightStr+heightUnitStr);
      
      String moduleWidthStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_MODULE_WIDTH, "0.19");
      String moduleWidthUnitStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_MODULE_WIDTH_UNIT, BarcodeGeneratorUtils.UNIT_MM);
      tmp = barcodeElement.addElement("module-width");
      tmp.setText(moduleWidthStr+moduleWidthUnitStr);
      
      // Wide-factor is a plain ratio, so no unit is appended.
      String wideFactorStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_WIDE_FACTOR, "2.5");
      tmp = barcodeElement.addElement("wide-factor");
      tmp.setText(wideFactorStr);
      
      String quietZoneStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_QUIET_ZONE_LENGTH, "10");
      String quietZoneUnitStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_QUIET_ZONE_UNIT, BarcodeGeneratorUtils.UNIT_MW);
      // The enabled text is copied as given, with no check that it is "true" or "false".
      String quietZoneEnabledStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_QUIET_ZONE_ENABLED, "true");
      tmp = barcodeElement.addElement("quiet-zone");
      tmp.setText(quietZoneStr+quietZoneUnitStr);
      tmp.addAttribute("enabled", quietZoneEnabledStr);
      
      String humanReadableStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_HUMAN_READABLE_PLACEMENT, BarcodeGeneratorUtils.HUMAN_READABLE_PLACEMENT_TOP);
      tmp = barcodeElement.addElement("human-readable");
      tmp.setText(humanReadableStr);
      
      /*if the barcode  supports a checksum*/
      if (barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_INTL_2_OF_5) ||
          barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE39) ||
          barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_UPC_A) ||
          barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_UPC_E) ||
          barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13) ||
          barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_8) ||
          barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET))
      {
        // Types outside the listed seven get no checksum element at all, so the property is
        // ignored for them.
        String checksumModeStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE, BarcodeGeneratorUtils.CHECKSUM_MODE_IGNORE);
        tmp = barcodeElement.addElement("checksum");
        tmp.setText(checksumModeStr);
      }

      /*if the barcode is POSTNET*/
      if (barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET))
      {
        // The POSTNET defaults are in mm: gap 0.6604mm, tall bar 3.175mm and short bar 1.27mm.
        // Each one can take its own unit property.
        String interCharGapWidthStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH, "0.6604");
        String interCharGapWidthUnitStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH_UNIT, BarcodeGeneratorUtils.UNIT_MM);
        tmp = barcodeElement.addElement("interchar-gap-width");
        tmp.setText(interCharGapWidthStr+interCharGapWidthUnitStr);
        
        String tallbarHeightStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT, "3.175");
        String tallbarHeightUnitStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MM);
        tmp = barcodeElement.addElement("tall-bar-height");
        tmp.setText(tallbarHeightStr+tallbarHeightUnitStr);
        
        String shortbarHeightStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT, "1.27");
        String shortbarHeightUnitStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MM);
        tmp = barcodeElement.addElement("short-bar-height");
        tmp.setText(shortbarHeightStr+shortbarHeightUnitStr);
        
        String baselineAlignmentStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_BASELINE_ALIGNMENT,  BarcodeGeneratorUtils.BASELINE_ALIGNMENT_BOTTOM);
        tmp = barcodeElement.addElement("baseline-alignment");
        tmp.setText(baselineAlignmentStr);
      }
      
      /*if the barcode is data matrix*/
      if (barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX)) 
      {
        // With the default, this writes shape "force-none".
        String shapeStr = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_SHAPE, BarcodeGeneratorUtils.SHAPE_FORCE_NONE);
        tmp = barcodeElement.addElement("shape");
        tmp.setText(shapeStr);
      }
      
      /*if the barcode is PDF417*/
      if (barcodeTypeStr.equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417))
      {
        // The PDF417 defaults are ec-level 0, max-columns 4, min-columns 2, max-rows 90, min-rows
        // 3, row-height 3mw and width-to-height-ratio 3.0. The maximums are written before the
        // minimums. Nothing here checks that a minimum stays at or below its maximum.
        String str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_EC_LEVEL, "0");
        tmp = barcodeElement.addElement("ec-level");
        tmp.setText(str);
        
        str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_MAX_COLUMNS, "4");
        tmp = barcodeElement.addElement("max-columns");
        tmp.setText(str);
        
        str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_MIN_COLUMNS, "2"); 
        tmp = barcodeElement.addElement("min-columns");
        tmp.setText(str);
        
        str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_MAX_ROWS, "90");
        tmp = barcodeElement.addElement("max-rows");
        tmp.setText(str);
        
        str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_MIN_ROWS, "3");
        tmp = barcodeElement.addElement("min-rows");
        tmp.setText(str);
        
        str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_ROW_HEIGHT, "3");
        String strUnit = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_ROW_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MW);
        tmp = barcodeElement.addElement("row-height");
        // The row height uses the same number-plus-unit text as the other lengths, for example
        // "3mw".
        tmp.setText(str+strUnit);
        
        str = propertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_WIDTH_TO_HEIGHT_RATIO, "3.0");
        tmp = barcodeElement.addElement("width-to-height-ratio");
        tmp.setText(str);
      }

      // The returned string is what IBISBarcodeGenerator_impl encodes with the server encoding
      // before parsing it.
      return XmlUtil.serializePretty(doc);
    }

}
