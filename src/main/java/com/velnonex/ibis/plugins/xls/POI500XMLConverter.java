/*
 * Reads an Excel workbook with Apache POI and writes it out as an XML spreadsheet document built
 * with dom4j; the constructor flag picks the binary (HSSF) or OOXML (XSSF) reader. convert loads
 * the workbook into a field and creates the Workbook root. When styles are included, it first
 * turns every cell style into a Style element. It then walks the selected sheets, rows and cells
 * into Worksheet, Table, Row, Cell and Data elements, and finally inserts only the styles those
 * cells referenced. All of this per-call state lives in instance fields that the toElement
 * overloads and the palette lookup read, so they work only while convert is running. Configuration
 * decides the namespace, sheet selection, skipped rows and columns, placeholders, hidden rows,
 * formula evaluation and number and date formatting.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Hex;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class POI500XMLConverter {
    private static final IBISTracer Tracer = IBISTracer.getTracer(POI500XMLConverter.class);

    /**
     * Set at the start of convert and cleared in its finally block; getHSSFColorString and
     * evaluateFormula read it, so they only work during a conversion.
     */
    private Workbook myWorkbook;
    private Document myDocument;
    /**
     * Maps a style ID such as "s12" to its Style element, holding only styles whose element got
     * child content. It and usedCellStyles are created only by parseStyles, so both stay null
     * unless includeStyles is on, and every use below is guarded by that flag.
     */
    private Map<String, Element> cellStyleElements;
    /**
     * IDs that at least one emitted cell referenced; writeCellStyles outputs only these.
     */
    private Set<String> usedCellStyles;
    private final XLSXMLAdapter.Configuration config;
    private final boolean isXSSF;
    /**
     * Non-null only when the target is the XML spreadsheet format; createElement and addAttribute
     * branch on it to namespace-qualify names.
     */
    private final Namespace ssNS;
    
    /**
     * 86,400,000 milliseconds, used to turn the fractional part of an Excel serial date into a
     * time of day.
     */
    private static final long DAY_MILLISECONDS = 24 * 60 * 60 * 1000;

    public POI500XMLConverter(XLSXMLAdapter.Configuration config, boolean isXSSF) {
        Tracer.debug("POI500XML called ...  isXSSF value " + isXSSF);
        this.config = config;
        this.isXSSF = isXSSF;
        if (config.xmlssAsTargetFormat) {
            ssNS = new Namespace("ss",  "urn:schemas-microsoft-com:office:spreadsheet");
        } else {
            ssNS = null;
        }
    }
    
    /**
     * With a namespace, the element gets the ss namespace but its qualified name is the bare name,
     * so it is written without a prefix and resolves through the default namespace that convert
     * declares on the root with the same URI.
     */
    Element createElement(String name) {
        if (ssNS != null) {
            return DocumentHelper.createElement(new QName(name, ssNS, name));
        }
        return DocumentHelper.createElement(name);
    }
    
    /**
     * Attributes are not covered by a default namespace, so with ssNS they are created with the ss
     * prefix, for example ss:Index; otherwise they are plain names.
     */
    void addAttribute(Element parent, String name, String value) {
        if (ssNS != null) {
            parent.addAttribute(new QName(name, ssNS), value);
        } else {
            parent.addAttribute(name, value);
        }
    }

    /**
     * Order matters here. Styles are parsed before the sheets, because toElement(Cell) looks IDs
     * up in cellStyleElements and records them in usedCellStyles. The Styles element is written
     * after the sheets, when that set is complete. The output stream is closed in every case,
     * while the input stream is left to the caller.
     */
    public void convert(InputStream is, OutputStream os) throws VelnonexException {
        try {
            if (isXSSF) {
                myWorkbook = new XSSFWorkbook(is);
            } else {
                myWorkbook = new HSSFWorkbook(is);
            }
            myDocument = DocumentHelper.createDocument();
            // The root is built directly through DocumentHelper rather than createElement, and the
            // namespace declarations are then attached to it explicitly.
            Element root = DocumentHelper.createElement("Workbook");
            myDocument.setRootElement(root);
            if (ssNS != null) {
                // The same URI is declared both as the default namespace and under the ss prefix.
                // Unprefixed element names and ss: attributes therefore land in one namespace.
                root.addNamespace("", ssNS.getURI());
                root.addNamespace(ssNS.getPrefix(), ssNS.getURI());
                root.addNamespace("o", "urn:schemas-microsoft-com:office:office");
                root.addNamespace("x", "urn:schemas-microsoft-com:office:excel");
                root.addNamespace("html", "http://www.w3.org/TR/REC-html40");
            }
            
            if (config.includeStyles) {
                parseStyles();
            }
            parseSheets();
            if (config.includeStyles) {
                writeCellStyles();
            }
            OutputFormat format = XmlUtil.createPrettyPrintFormat(myDocument);
            format.setEncoding(config.xmlEncoding);
            XMLWriter xmlWriter = new XMLWriter(os, format);
            xmlWriter.write(myDocument);
            xmlWriter.flush();
        } catch (VelnonexException ex) {
            // Rethrown unchanged so that exceptions such as the "NoSheetFound" one from
            // parseSheets keep their own message.
            throw ex;
        } catch (Exception ex) {
            Tracer.debug(ex);
            // Anything other than VelnonexException is wrapped with an empty message and the
            // original as cause.
            throw new VelnonexException("", ex);
        } finally {
            // The workbook and document are dropped after each call, success or failure, so the
            // instance holds no parsed data between conversions.
            myWorkbook = null;
            myDocument = null;
            IBISPluginStreamUtils.close(os);
        }
    }
    
    /**
     * Loops over every style index in the workbook. A style is kept only if toElement produced
     * child nodes; the ID attribute alone does not count, so a style with no alignment, border,
     * font, interior or number format is never referenced by cells.
     */
    private void parseStyles() {
        usedCellStyles = new HashSet<String>();
        cellStyleElements = new HashMap<String, Element>();
        short size = (short)myWorkbook.getNumCellStyles();
        for (short x = 0; x < size; x++) {
            CellStyle style = myWorkbook.getCellStyleAt(x);
            Element styleElement = toElement(style);
            if (styleElement.nodeCount() != 0) {
                // The "s" plus index key must match both the ID attribute written in
                // toElement(CellStyle) and the StyleID built in toElement(Cell).
                cellStyleElements.put("s" + String.valueOf(style.getIndex()), styleElement);
            }
        }
    }
    
    /**
     * Collects the referenced Style elements into one Styles element. Because it is inserted
     * through the live elements() list at position 0, it comes before every Worksheet.
     */
    private void writeCellStyles() {
        Element stylesElement = createElement("Styles");
        for (Map.Entry<String, Element> entry : cellStyleElements.entrySet()) {
            if (usedCellStyles.contains(entry.getKey())) {
                stylesElement.add(entry.getValue());
            }
        }
        myDocument.getRootElement().elements().add(0, stylesElement);
    }
    
    /**
     * Builds a Style element whose Alignment, Borders, Font and Interior children are each
     * attached only when they received content.
     */
    private Element toElement(CellStyle style) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("CellStyle: " + style.getIndex());
        }
        Element element = createElement("Style");
        addAttribute(element, "ID", "s" + String.valueOf(style.getIndex()));
        Element alignmentElement = createElement("Alignment");
        applyHorizontalAlignment(alignmentElement, style.getAlignment());
        applyVerticalAlignment(alignmentElement, style.getVerticalAlignment());
        if (style.getWrapText()) {
            addAttribute(alignmentElement, "WrapText", "1");
        }
        if (alignmentElement.attributeCount() != 0) {
            element.add(alignmentElement);
        }
        Element borders = createElement("Borders");
        // For XSSF styles the border color is passed as an XSSFColor object, and for HSSF styles
        // as a palette index boxed to Short. toBorderElement chooses the conversion by that
        // runtime type.
        Element border = toBorderElement(style.getBorderLeft(), style instanceof XSSFCellStyle?((XSSFCellStyle)style).getLeftBorderXSSFColor():style.getLeftBorderColor(), "Left");
        if (border != null) {
            borders.add(border);
        }
        border = toBorderElement(style.getBorderRight(), style instanceof XSSFCellStyle?((XSSFCellStyle)style).getRightBorderXSSFColor():style.getRightBorderColor(), "Right");
        if (border != null) {
            borders.add(border);
        }
        border = toBorderElement(style.getBorderTop(), style instanceof XSSFCellStyle?((XSSFCellStyle)style).getTopBorderXSSFColor():style.getTopBorderColor(), "Top");
        if (border != null) {
            borders.add(border);
        }
        border = toBorderElement(style.getBorderBottom(), style instanceof XSSFCellStyle?((XSSFCellStyle)style).getBottomBorderXSSFColor():style.getBottomBorderColor(), "Bottom");
        if (border != null) {
            borders.add(border);
        }
        if (borders.elements().size() != 0) {
            element.add(borders);
        }
        // The font is looked up by the style's font index; its Font element is attached only when
        // it carries attributes.
        if (myWorkbook.getFontAt(style.getFontIndex()) != null) {
            Element fontElement = toElement(myWorkbook.getFontAt(style.getFontIndex()));
            if (fontElement.attributeCount() != 0) {
                element.add(fontElement);
            }
        }
        Element intElement = createElement("Interior");
        // Maps POI fill patterns to pattern names. Patterns not listed here, including NO_FILL,
        // add no Pattern attribute.
        switch (style.getFillPattern()) {
            case SOLID_FOREGROUND: addAttribute(intElement, "Pattern", "Solid");
            break;
            case THICK_HORZ_BANDS: addAttribute(intElement, "Pattern", "HorzStripe");
            break;
            case THICK_VERT_BANDS: addAttribute(intElement, "Pattern", "VertStripe");
            break;
            case THIN_HORZ_BANDS: addAttribute(intElement, "Pattern", "ThinHorzStripe");
            break;
            case THIN_VERT_BANDS: addAttribute(intElement, "Pattern", "ThinVertStripe");
            break;
            case THICK_BACKWARD_DIAG: addAttribute(intElement, "Pattern", "ReverseDiagStripe");
            break;
            case THICK_FORWARD_DIAG: addAttribute(intElement, "Pattern", "DiagStripe");
            break;
            case THIN_FORWARD_DIAG: addAttribute(intElement, "Pattern", "ThinDiagStripe");
            break;
            case THIN_BACKWARD_DIAG: addAttribute(intElement, "Pattern", "ThinReverseDiagStripe");
            break;
            case SQUARES: addAttribute(intElement, "Pattern", "ThinHorzCross");
            break;
            case DIAMONDS: addAttribute(intElement, "Pattern", "ThinDiagCross");
            break;
        }
        // A solid fill writes the foreground color as Color, and any other non-empty pattern
        // writes it as PatternColor. The HSSF cast relies on the workbook being either XSSF or
        // HSSF.
        if (style.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
            if (style instanceof XSSFCellStyle) {
                addAttribute(intElement, "Color", getColorString(((XSSFCellStyle)style).getFillForegroundXSSFColor()));
            } else {
                addAttribute(intElement, "Color", getColorString(((HSSFCellStyle)style).getFillForegroundColorColor()));
            }
        } else if (style.getFillPattern() != FillPatternType.NO_FILL) {
            if (style instanceof XSSFCellStyle) {
                addAttribute(intElement, "PatternColor", getColorString(((XSSFCellStyle)style).getFillForegroundXSSFColor()));
            } else {
                addAttribute(intElement, "PatternColor", getColorString(((HSSFCellStyle)style).getFillForegroundColorColor()));
            }
        }
        if (intElement.attributeCount() != 0) {
            element.add(intElement);
        }
        // The built-in "General" format is omitted; any other format string becomes a NumberFormat
        // child.
        String format = style.getDataFormatString();
        if (!"General".equals(format)) {
            // compatibility for d-mmm-yy excel issues
            if ("d-mmm-yy".equals(format)) {
                format = "Medium Date";
            }
            Element nf = createElement("NumberFormat");
            addAttribute(nf, "Format", format);
            element.add(nf);
        }
        return element;
    }

    /**
     * CENTER, JUSTIFY and TOP are mapped to names; BOTTOM and every other value leave align null.
     */
    private void applyVerticalAlignment(Element alignmentElement, VerticalAlignment alignment) {
        String align = null;
        switch (alignment) {
            case CENTER: align = "Center";
            break;
            case JUSTIFY: align = "Justify";
            break;
            case TOP: align = "Top";
            break;
            case BOTTOM:
            break;
            default: Tracer.debug("Vertical alignment ignored " + alignment);
        }
        if (alignmentElement != null) {
            addAttribute(alignmentElement, "Vertical", align);
        }
    }

    /**
     * Only the listed alignments produce a Horizontal attribute, for example RIGHT gives
     * Horizontal="Right"; other values such as GENERAL are only traced.
     */
    private void applyHorizontalAlignment(Element alignmentElement, HorizontalAlignment alignment) {
        String align = null;
        switch (alignment) {
            case CENTER: align = "Center";
            break;
            case CENTER_SELECTION: align = "CenterAcrossSelection";
            break;
            case FILL: align = "Fill";
            break;
            case JUSTIFY: align = "Justify";
            break;
            case LEFT: align = "Left";
            break;
            case RIGHT: align = "Right";
            break;
            default: Tracer.debug("Alignment ignored " + alignment);
        }
        if (align != null) {
            addAttribute(alignmentElement, "Horizontal", align);
        }
    }

    /**
     * Returns null for BorderStyle.NONE so the caller adds nothing for that side. Otherwise it
     * yields a Border element with Position, LineStyle and Weight. For example THICK gives
     * LineStyle Continuous with Weight 3, and HAIR keeps the default Weight 0.
     */
    private Element toBorderElement(BorderStyle border, Object color, String position) {
        if (border == BorderStyle.NONE) {
            return null;
        }
        Element element = createElement("Border");
        addAttribute(element, "Position", position);
        String lineStyle = "None";
        String weight = "0";
        switch (border) {
            case DASH_DOT: lineStyle = "DashDot";
            break;
            case DASH_DOT_DOT: lineStyle = "DashDotDot";
            break;
            case DASHED: lineStyle = "Dash";
            break;
            case DOTTED: lineStyle = "Dot";
            break;
            case DOUBLE: lineStyle = "Double";
            break;
            case HAIR: lineStyle = "Continuous";
            break;
            case MEDIUM: lineStyle = "Continuous";
            weight = "1";
            break;
            case MEDIUM_DASH_DOT: lineStyle = "DashDot"; // there's no MediumDashDot
            weight = "2";
            break;
            case MEDIUM_DASH_DOT_DOT: lineStyle = "DashDotDot"; // there's no MediumDashDotDot
            weight = "2";
            break;
            case MEDIUM_DASHED: lineStyle = "Dash"; // there's no MediumDash
            weight = "2";
            break;
            case SLANTED_DASH_DOT: lineStyle = "SlantDashDot";
            break;
            case THICK: lineStyle = "Continuous";
            weight = "3";
            break;
            case THIN: lineStyle = "Continuous";
            weight = "1";
            break;
        }
        addAttribute(element, "LineStyle", lineStyle);
        addAttribute(element, "Weight", weight);
        // An XSSFColor is converted from its ARGB value, and a Short is treated as an HSSF palette
        // index. A null color adds no Color attribute.
        if (color instanceof XSSFColor) {
            addAttribute(element, "Color", getColorString((XSSFColor)color));
        } else if (color != null) {
            addAttribute(element, "Color", getHSSFColorString((Short)color));
        }
        return element;
    }

    /**
     * Size is omitted for the 10-point default, so a 12-point font gives Size="12". Bold and
     * italic are written only when set.
     */
    private Element toElement (Font font) {
        Element element = createElement("Font");
        if (StringUtil.isSet(font.getFontName())) {
            addAttribute(element, "FontName", font.getFontName());
        }
        if (10 != font.getFontHeightInPoints()) {
            addAttribute(element, "Size", String.valueOf(font.getFontHeightInPoints()));
        }
        if (font.getBold()) {
            addAttribute(element, "Bold", "1");
        }
        if (font.getItalic()) {
            addAttribute(element, "Italic", "1");
        }
        switch (font.getUnderline()) {
            case Font.U_NONE: break;
            case Font.U_SINGLE: addAttribute(element, "Underline", "Single");
            break;
            case Font.U_DOUBLE: addAttribute(element, "Underline", "Double");
            break;
            case Font.U_SINGLE_ACCOUNTING: addAttribute(element, "Underline", "SingleAccounting");
            break;
            case Font.U_DOUBLE_ACCOUNTING: addAttribute(element, "Underline", "DoubleAccounting");
            break;
            default: Tracer.debug("Unknown underline " + font.getUnderline());
        }
        // XSSF fonts carry their color object, while HSSF fonts give a palette index that is
        // resolved through the workbook's custom palette.
        if (font instanceof XSSFFont) {
            addAttribute(element, "Color", getColorString(((XSSFFont)font).getXSSFColor()));
        } else {
            addAttribute(element, "Color", getHSSFColorString(font.getColor()));
        }
        return element;
    }

    /**
     * Returns null when there is no color or no RGB value. An 8-character ARGB string has its
     * alpha pair dropped, so "FF1F4E79" becomes "#1F4E79" without upper-casing. Otherwise the
     * three RGB bytes are written as hex, each padded to two digits when Hex yields only one, and
     * the result is upper-cased.
     */
    static String getColorString(XSSFColor color) {
        if (color == null || color.getRGB() == null) {
            return null;
        }
        
        String argb = color.getARGBHex();
        StringBuffer hexColor = new StringBuffer("#");
        if (argb.length() == 8) {
            // drop the alpha part
            hexColor.append(argb.substring(2));
            return hexColor.toString();
        }
        
        byte[] triplet = color.getRGB();
        String tmp = Hex.valueOf((short)triplet[0]).toString();
        if (tmp.length() < 2) {
            hexColor.append("0");
        }
        hexColor.append(tmp);
        tmp = Hex.valueOf((short)triplet[1]).toString();
        if (tmp.length() < 2) {
            hexColor.append("0");
        }
        hexColor.append(tmp);
        tmp = Hex.valueOf((short)triplet[2]).toString();
        if (tmp.length() < 2) {
            hexColor.append("0");
        }
        hexColor.append(tmp);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getColorString - " + hexColor.toString().toUpperCase());
        }
        return hexColor.toString().toUpperCase();
    }

    /**
     * Casts the workbook to HSSFWorkbook, so it is only valid for binary workbooks during convert.
     * It is reached only with palette indexes from HSSF styles and fonts.
     */
    String getHSSFColorString(short index) {
        return getColorString(((HSSFWorkbook)myWorkbook).getCustomPalette().getColor(index));
    }
    
    /**
     * An unknown palette entry yields null; otherwise the color's RGB triplet is formatted.
     */
    static String getColorString(HSSFColor color) {
        if (color == null) {
            return null;
        }
        return getColorString(color.getTriplet());
    }

    /**
     * Expects at least three components and writes each as two hex digits, padding single digits
     * with a leading zero, then upper-cases the result.
     */
    static String getColorString(short[] triplet) {
        StringBuffer hexColor = new StringBuffer("#");
        String tmp = Hex.valueOf(triplet[0]).toString();
        if (tmp.length() < 2) {
            hexColor.append("0");
        }
        hexColor.append(tmp);
        tmp = Hex.valueOf(triplet[1]).toString();
        if (tmp.length() < 2) {
            hexColor.append("0");
        }
        hexColor.append(tmp);
        tmp = Hex.valueOf(triplet[2]).toString();
        if (tmp.length() < 2) {
            hexColor.append("0");
        }
        hexColor.append(tmp);
        Tracer.debug("getColorString - " + hexColor.toString().toUpperCase());
        return hexColor.toString().toUpperCase();
    }
    

    /**
     * With allSheets set, every sheet is emitted in workbook order under its own name. Otherwise
     * only the named sheet is emitted, and a missing name aborts the conversion with
     * "NoSheetFound".
     */
    private void parseSheets() throws VelnonexException {
        if (config.allSheets) {
            int size = myWorkbook.getNumberOfSheets();
            //run through all sheets
            for (int idx = 0; idx < size; idx++) {
                myDocument.getRootElement().add(toElement(myWorkbook.getSheetAt(idx), myWorkbook.getSheetName(idx)));
            }
        } else {
            Sheet sheet = myWorkbook.getSheet(config.sheetName);
            if (sheet == null) {
                throw new VelnonexException("NoSheetFound");
            }
            myDocument.getRootElement().add(toElement(myWorkbook.getSheet(config.sheetName), config.sheetName));
        }
    }
    
    /**
     * Builds a Worksheet holding one Table. Column and row sizes are added only when styles are
     * included, and then the rows from skippingRows on are emitted.
     */
    private Element toElement(Sheet sheet, String sheetName) {
        Element element = createElement("Worksheet");
        addAttribute(element, "Name", sheetName);
        addAttribute(element, "Protected", (sheet.getProtect()) ? "1" : "0");
        Element tableElement = createElement("Table");
        element.add(tableElement);
        int poiDefaultColumnWidth = 0;
        double defaultRowHeight = 0;
        if (config.includeStyles) {
            try {
            // The default row height is given in twips (1/20 point), so 300 becomes 15.0. The
            // attribute is skipped when the result is exactly 21.
            defaultRowHeight = (sheet.getDefaultRowHeight()) / 20.0;
            if (defaultRowHeight != 21) {
                addAttribute(tableElement, "DefaultRowHeight", String.valueOf(defaultRowHeight));
            }
            poiDefaultColumnWidth = sheet.getDefaultColumnWidth();
            // The default width in characters is scaled by 6 and rounded up, so 8 characters give
            // DefaultColumnWidth 48.
            short defaultColWidth = roundUp(sheet.getDefaultColumnWidth() * 6);
            addAttribute(tableElement, "DefaultColumnWidth", String.valueOf(defaultColWidth));
            } catch(Exception ex) {
                Tracer.log(ex);
            }
        }
        
        // Column elements are emitted once, using the cell count of the first non-empty row
        // reached at or past skippingRows.
        boolean columnsParsed = false;
        // Scans every row index up to and including the last one. Rows before skippingRows produce
        // nothing, not even empty placeholders.
        for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
            if (rowNum >= config.skippingRows) {
                Row row = sheet.getRow(rowNum);
                // A missing row, or a row whose cells are all BLANK, counts as empty. It becomes a
                // bare Row with its 1-based Index only when includeEmptyRows is set.
                if (row != null && !isRowEmpty(row)) {
                    
                    if (!columnsParsed && config.includeStyles) {
                        int size = row.getLastCellNum();
                        for (int x = 0; x <= size; x++) {
                            int poiColumnWidth = sheet.getColumnWidth(x);
                            if (poiColumnWidth != poiDefaultColumnWidth) {
                                // Column width is in 1/256 of a character, so 2560 gives 10
                                // characters, 60 after scaling, and Width 60.
                                double colWidth = (poiColumnWidth / 256.0) * 6;
                                Element columnElement = createElement("Column");
                                tableElement.add(columnElement);
                                addAttribute(columnElement, "Index", String.valueOf(x + 1));
                                addAttribute(columnElement, "AutoFitWidth", "0");
                                addAttribute(columnElement, "Width", String.valueOf(roundUp(colWidth)));
                            }
                        }
                        columnsParsed = true;
                    }
                    Element rowElement = toElement(row);
                    if (config.includeStyles) {
                        // Row height in twips is converted to points. It is written only when it
                        // is positive and differs from the table default, and then auto-fit is
                        // turned off for that row.
                        double rowHeight = row.getHeight() / 20.0;
                        if (rowHeight > 0 && rowHeight != defaultRowHeight) {
                            addAttribute(rowElement, "AutoFitHeight", "0");
                            addAttribute(rowElement, "Height", String.valueOf(rowHeight));
                        }
                    }
                    // With evaluateFilters, rows of zero height are left out. The Row element was
                    // already built, so the styles of its cells are still counted as used.
                    if(config.evaluateFilters) {
                    	if(!row.getZeroHeight()) {
                    		tableElement.add(rowElement);
                    	} else {
                    		Tracer.debug("Ignoring rowElement due to hidden row : "+row.getRowNum());
                    	}
                    } else { 
                    	tableElement.add(rowElement);
                    	
                    }
                } else if (config.includeEmptyRows) {
                    Element emptyRow = createElement("Row");
                    addAttribute(emptyRow, "Index", String.valueOf(rowNum + 1));
                    tableElement.add(emptyRow);
                }
            } //ELSE-Case: skip this configurated rows
        }
        return element;
    }

    /**
     * Truncates toward zero and adds one if anything was cut off, so 47.1 gives 48 and 48.0 stays
     * 48.
     */
    private short roundUp(double val) {
        short rounded = (short)val;
        if (rounded < val) {
            rounded ++;
        }
        return rounded;
    }
    
    /**
     * getLastCellNum is one past the last cell index, so x covers every column the row spans. A
     * gap gets an indexed empty Cell only when includeEmptyCells is set and the column is not
     * skipped. Existing cells go to toElement(Cell), which may return null.
     */
    private Element toElement(Row row) {
        Element element = createElement("Row");
        addAttribute(element, "Index", String.valueOf(row.getRowNum() + 1));
        for (int x = 0; x < row.getLastCellNum(); x++) {
            Cell cell = row.getCell(x);
            if (cell == null && config.includeEmptyCells && x >=config.skippingColumns) {
                Element cellElement = createElement("Cell");
                element.add(cellElement);
                addAttribute(cellElement, "Index", String.valueOf(x + 1));
            } else if (cell != null) {
                Element cellElement = toElement(cell);
                if (cellElement != null) {
                    element.add(cellElement);
                }
            }
        }
        return element;
    }
    
    /**
     * Returns null for skipped columns and for BLANK cells when empty cells are excluded.
     * Otherwise it returns a Cell with a 1-based Index, an optional HRef and, for non-blank cells,
     * a typed Data child.
     */
    private Element toElement(Cell cell) {
        if (cell.getColumnIndex() < config.skippingColumns) {
            return null;
        }
        Element element = createElement("Cell");
        if (cell.getHyperlink() != null) {
            addAttribute(element, "HRef", cell.getHyperlink().getAddress());
        }
        CellType cellType = cell.getCellType();
        if (cellType == CellType.BLANK) {
            if (!config.includeEmptyCells) {
                return null;
            }
            addAttribute(element, "Index", String.valueOf(cell.getColumnIndex() + 1));
        } else {
            Element dataElement = createElement("Data");
            addAttribute(element, "Index", String.valueOf(1 + cell.getColumnIndex()));
            if (cellType == CellType.STRING) {
                addAttribute(dataElement, "Type", "String");
                dataElement.setText(cell.getStringCellValue());
            } else if (cellType == CellType.NUMERIC) {
                // A numeric cell is written as DateTime only if its format is a date format and
                // the value is a valid Excel date. With forceTimeZone, the serial number is
                // converted and formatted in that zone; otherwise POI's own conversion and the JVM
                // default zone are used.
                if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
                    Date cellDate;
                    DateFormat dateFormatter;
                    if (config.forceTimeZone != null) {
                        cellDate = getDateCellValue(cell, config.forceTimeZone);
                        dateFormatter = new SimpleDateFormat(config.xmlDateFormat);
                        dateFormatter.setTimeZone(config.forceTimeZone);
                    } else {
                        cellDate = cell.getDateCellValue();
                        dateFormatter = new SimpleDateFormat(config.xmlDateFormat);
                    }
                    addAttribute(dataElement, "Type", "DateTime");
                    dataElement.setText(dateFormatter.format(cellDate));
                } else {
                    addAttribute(dataElement, "Type", "Number");
                    // expFormat uses Java's double formatting, so ten million is written as
                    // "1.0E7". Otherwise the configured number format is used.
                    if (config.expFormat) {
                        dataElement.setText(String.valueOf(cell.getNumericCellValue()));
                    } else {
                        dataElement.setText(config.xmlNumberFormat.format(cell.getNumericCellValue()));
                    }
                }
            } else if (cellType == CellType.BOOLEAN) {
                addAttribute(dataElement, "Type", "Boolean");
                dataElement.setText(cell.getBooleanCellValue() ? "1" : "0");
            } else if (cellType == CellType.FORMULA) {
                try {
                    addAttribute(element, "Formula", cell.getCellFormula());
                    if(config.evaluateFormulas) {
                    	String formulaValue = evaluateFormula(cell);
                    	if(StringUtil.isSet(formulaValue)) {
                    		addAttribute(element, "Value", formulaValue);
                    	}
                    }
                    CellType rt = getCellType(cell);
                    String val = null;
                    String type = null;
                    try {
                        switch (rt) {
                        case NUMERIC:
                            type = "Number";
                            if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
                                Date cellDate;
                                DateFormat dateFormatter;
                                if (config.forceTimeZone != null) {
                                    Tracer.debug("Force timezone: " +config.forceTimeZone);
                                    cellDate = getDateCellValue(cell, config.forceTimeZone);
                                    dateFormatter = new SimpleDateFormat(config.xmlDateFormat);
                                    dateFormatter.setTimeZone(config.forceTimeZone);
                                } else {
                                    cellDate = cell.getDateCellValue();
                                    dateFormatter = new SimpleDateFormat(config.xmlDateFormat);
                                }
                                val = dateFormatter.format(cellDate);
                                type = "DateTime";
                            }else {
                                val = String.valueOf(cell.getNumericCellValue());
                                // NaN results (e.g. division by zero) are reported as strings
                                if("NaN".equals(val)) {
                                	type = "String";
                                }
                            }
                            break;
                        case STRING:
                            type = "String";
                            val = cell.getStringCellValue();
                            break;
                        case FORMULA:
                            // A cached result of type FORMULA is not resolved; it is reported as
                            // an Error with this fixed text.
                            Tracer.debug("Unknown to handle formulars as formula-value.");
                            type = "Error";
                            val = "Unknown to handle formulars as formula-value.";
                            break;
                        case BLANK:
                            // A blank result leaves val null, so the Data element is added without
                            // Type or text.
                            Tracer.debug("Blank cell.");
                            break;
                        case BOOLEAN:
                            type = "Boolean";
                            val = (cell.getBooleanCellValue() ? "1" : "0");
                            break;
                        case ERROR:
                            type = "Error";
                            val = String.valueOf(cell.getErrorCellValue());
                            break;

                        default:
                            Tracer.debug("Unknown formula result type: " + rt);
                            type = "Error";
                            val = "Unknown formula result type: " + rt;
                            break;
                        }
                    } catch (Exception ex1) {
                        type = "Error";
                        val = ex1.getMessage();
                    }
                    if (val != null) {
                        addAttribute(dataElement, "Type", type);
                        dataElement.setText(val);
                    }
                } catch (Exception ex) {
                    Tracer.log(ex);
                }
            } else if (cellType == CellType.ERROR) {
                // The raw error code byte is written as a number.
                addAttribute(dataElement, "Type", "Error");
                dataElement.setText(String.valueOf(cell.getErrorCellValue()));
            } else {
                // Cell types not handled above are written as an Error with a fixed code.
                addAttribute(dataElement, "Type", "Error");
                dataElement.setText(String.valueOf(15));
            }
            element.add(dataElement);
        }
        if (cell.getCellComment() != null) {
        }
        // The ID is referenced only when that style produced content in parseStyles. Marking it
        // used is what makes writeCellStyles output it.
        if (config.includeStyles) {
            String cellStyleID = "s" + String.valueOf(cell.getCellStyle().getIndex());
            if (cellStyleElements.containsKey(cellStyleID)) {
                addAttribute(element, "StyleID", cellStyleID);
                usedCellStyles.add(cellStyleID);
            } else {
                Tracer.debug("Unknown cell style " + cellStyleID);
            }
        }
        return element;
    }

    /**
     * getCachedFormulaResultType throws for non-formula cells, including cells whose formula
     * evaluateInCell has just replaced, so the cell's own type is used instead.
     */
    private CellType getCellType(Cell cell) {
        try {
            return cell.getCachedFormulaResultType();
        } catch(Exception e) {
            return cell.getCellType();
        }
    }

    /**
     * Returns null for blank cells and rejects string, boolean and error cells with
     * NumberFormatException. Numeric values are converted with the 1900 date system in the given
     * zone.
     */
    private Date getDateCellValue(Cell cell, TimeZone tz) {
        if (cell.getCellType() == CellType.BLANK) {
            return null;
        } else {
            if (cell.getCellType() == CellType.STRING) {
                throw new NumberFormatException("You cannot get a date value from a String based cell");
            }
            if (cell.getCellType() == CellType.BOOLEAN) {
                throw new NumberFormatException("You cannot get a date value from a boolean cell");
            }
            if (cell.getCellType() == CellType.ERROR) {
                throw new NumberFormatException("You cannot get a date value from an error cell");
            }
    
            return getJavaDate(cell.getNumericCellValue(), false, tz);
        }
    }

    /**
     * Here use1904windowing is always false, since its only caller passes false. In the 1900
     * system, serial 1 is 1 January 1900 and serial 59 is 28 February. From serial 61 on, the day
     * is moved back by one, so both 60 and 61 fall on 1 March.
     */
    private static Date getJavaDate(double date, boolean use1904windowing, TimeZone tz) {
            int startYear = 1900;
            int dayAdjust = -1;

            int wholeDays = (int)Math.floor(date);
            if(use1904windowing) {
                startYear = 1904;
                dayAdjust = 1;
            } else if(wholeDays < 61) {
                dayAdjust = 0;
            }

            // Day-of-month values past January roll forward into later months, so the whole serial
            // can be passed as the day. The zone is set before getTime computes the instant, so
            // the date fields are read in tz.
            GregorianCalendar calendar = new GregorianCalendar(startYear, 0, wholeDays + dayAdjust);
            calendar.setTimeZone(tz);

            // The fraction of a day becomes milliseconds rounded to the nearest one, so 0.5 gives
            // 43,200,000, which is 12:00. The calendar carries this into hours, minutes and
            // seconds.
            int millisecondsInDay = (int)((date - Math.floor(date)) * (double)DAY_MILLISECONDS + 0.5D);
            calendar.set(Calendar.MILLISECOND, millisecondsInDay);
            return calendar.getTime();
    }
    
    /**
     * Check if a row is empty. A row is considered empty, if every cell in this row has {@link CellType#BLANK} as cell type
     * 
     * @param row
     * @return boolean
     */
    private boolean isRowEmpty(Row row) {
        // Only cells physically stored in the row are visited, so a row with no cells counts as
        // empty, as does one holding only styled blank cells.
        for (Iterator it = row.cellIterator(); it.hasNext();) {
            Cell cell = (Cell) it.next();
            if (!(cell.getCellType() == CellType.BLANK )) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A new evaluator is created on every call. evaluateInCell writes the result back in place of
     * the formula, and the repeated calls then simply read that value. Numbers come out like "3.0"
     * and booleans as "true" or "false". BLANK and ERROR results return an empty string, so the
     * caller adds no Value attribute.
     */
    private String evaluateFormula(Cell formulaCell) {
    	FormulaEvaluator evaluator = myWorkbook.getCreationHelper().createFormulaEvaluator();
    	
		String formulaEvaluaterValue = "";
		CellType cellType = evaluator.evaluateInCell(formulaCell).getCellType();
		switch (cellType) {
		    case NUMERIC:
		    	double cellValueDouble = evaluator.evaluateInCell(formulaCell).getNumericCellValue();
		    	formulaEvaluaterValue = String.valueOf(cellValueDouble);
		        break;
		  
		    case STRING:
		    	String cellValueString = evaluator.evaluateInCell(formulaCell).getStringCellValue();
		    	formulaEvaluaterValue = String.valueOf(cellValueString);
		        break;
		    case BLANK:
		    	formulaEvaluaterValue = "";
		      break;
		    case BOOLEAN:
		    	boolean cellValueBoolean = evaluator.evaluateInCell(formulaCell).getBooleanCellValue();
		    	formulaEvaluaterValue =  String.valueOf(cellValueBoolean);
		        break;
		    case ERROR:
		       Tracer.error("Fail to execute the formula");
		       break;
		}
		return formulaEvaluaterValue;		
	
    }
}
