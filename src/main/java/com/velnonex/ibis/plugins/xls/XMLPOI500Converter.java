/*
 * Turns an XML spreadsheet document read from a stream into a POI workbook, either HSSF or XSSF,
 * and writes it to an output stream. convert registers one dom4j ElementHandler per element path,
 * so the SAX reader calls them in document order while it reads. Style handlers fill in the
 * currentCellStyle created by the enclosing Style element, and sheet handlers build sheets, rows
 * and cells through the currentSheet, currentRow and currentCell cursor fields. Styles are kept by
 * ID, so a Style must be read before any Cell that names it. Whether a failed or sheetless read
 * still yields a one-sheet workbook depends on createEmptyDocument.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Hex;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

/**
 * Converts the XML spreadsheet format into an HSSF or XSSF workbook.
 */
public class XMLPOI500Converter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(XMLPOI500Converter.class);

	/**
	 * Pattern handed to SimpleDateFormat for every Data element of Type DateTime; a value that
	 * does not match it aborts the read.
	 */
	private String xmlDateFormat = null;
	/**
	 * Target of the current convert call, created there and set back to null in its finally block,
	 * so handlers only work while convert runs.
	 */
	private Workbook workbook;

	/**
	 * Maps each Style ID to the CellStyle created for it; CellHandler looks StyleID values up
	 * here. A repeated ID replaces the earlier entry, so only cells read after it get the newer
	 * style.
	 */
	private Map<String, CellStyle> myCellStyles = new Hashtable<String, CellStyle>();

	/**
	 * Sheet created by the latest Worksheet element; Table, Column, Row and AutoFilter handlers
	 * write into it.
	 */
	private Sheet currentSheet;

	/**
	 * Style being built by the latest Style element; its child handlers (alignment, border, font,
	 * interior, number format) all modify this object.
	 */
	private CellStyle currentCellStyle;

	/**
	 * Last row created; a Row without Index is placed directly below it, and it is cleared when a
	 * Worksheet ends so the next sheet starts at row 0.
	 */
	private Row currentRow;

	/**
	 * Last cell created in the current row; a Cell without Index goes one column to its right, and
	 * RowHandler clears it so each row starts at column 0.
	 */
	private Cell currentCell;
	
	/**
	 * When true, both a read that fails and a read that produces no sheet still write a workbook
	 * with one sheet named Default instead of throwing.
	 */
	private boolean createEmptyDocument;

	/**
	 * Stores only the settings; the workbook itself is created anew by each call to convert.
	 */
	public XMLPOI500Converter(String xmlDateFormat, boolean createEmptyDocument) {
		this.xmlDateFormat = xmlDateFormat;
		this.createEmptyDocument = createEmptyDocument;
	}

	/**
	 * Picks the workbook type, reads the stream so that the handlers build the workbook, then
	 * writes it. Whether it returns or throws, the finally block closes os and drops the workbook
	 * reference.
	 */
	public void convert(final InputStream is, final OutputStream os, boolean isXSSF) throws VelnonexException {
		Tracer.debug("converting workbook");
		// Column numbering restarts for each conversion; the row and cell cursors are reset by the
		// worksheet and row end handlers instead.
		currentColumnIndex = -1;
		if(isXSSF) {
			workbook = new XSSFWorkbook();
		} else {
			workbook = new HSSFWorkbook();	
		}
		

		try {
			// Non-validating reader; the features below are set before any handler is added or
			// reading starts.
			final SAXReader reader = new SAXReader(false);
			// do not resolve external entities or DTDs from the source xml
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Paths are absolute from the Workbook root, so elements nested anywhere else are
			// ignored. Each handler relies on the one for its parent path having already set the
			// matching current field.
			reader.addHandler("/Workbook/Styles/Style", new StyleHandler());
			reader.addHandler("/Workbook/Styles/Style/Alignment", new AlignmentHandler());
			reader.addHandler("/Workbook/Styles/Style/Borders/Border", new BorderHandler());
			reader.addHandler("/Workbook/Styles/Style/Font", new FontHandler());
			reader.addHandler("/Workbook/Styles/Style/Interior", new InteriorHandler());
			reader.addHandler("/Workbook/Styles/Style/NumberFormat", new NumberFormatHandler());

			reader.addHandler("/Workbook/Worksheet", new WorksheetHandler());
			reader.addHandler("/Workbook/Worksheet/AutoFilter", new AutoFilterHandler());
			reader.addHandler("/Workbook/Worksheet/Table", new TableHandler());
			reader.addHandler("/Workbook/Worksheet/Table/Column", new ColumnHandler());
			reader.addHandler("/Workbook/Worksheet/Table/Row", new RowHandler());
			reader.addHandler("/Workbook/Worksheet/Table/Row/Cell", new CellHandler());
			reader.addHandler("/Workbook/Worksheet/Table/Row/Cell/Data", new DataHandler());

			// Handlers throw RuntimeException for a missing Style ID, a missing sheet name, an
			// unknown StyleID or a bad date; any such failure ends up in the catch below.
			reader.read(is);

			// A document with no Worksheet element leaves the workbook empty.
			if (workbook.getNumberOfSheets() == 0) {
				if(!createEmptyDocument) {
					throw new VelnonexException("ExceptionInParsingXMLFileForWritingExcelFile", new Exception("No document found in source xml data."));
				} else {
					workbook.createSheet("Default");
				}
			}
				
			workbook.write(os);
		} catch (Exception ex) {
			// Failures during reading or writing both land here; with createEmptyDocument the
			// partly built workbook gets an extra sheet named Default and is written anyway.
			Tracer.debug(ex);
			if(!createEmptyDocument) {
				throw new VelnonexException("ExceptionInParsingXMLFileForWritingExcelFile", ex);
			} else {
				workbook.createSheet("Default");
				try {
					workbook.write(os);
				} catch (Exception ex1) {
					throw new VelnonexException("ExceptionInWritingExcelFile", ex1);
				}
			}
		} finally {
			workbook = null;
			IBISPluginStreamUtils.close(os);
		}
	}

	/**
	 * Sets an auto filter on the current sheet from the ref range, e.g. ref="A1:C10" filters rows
	 * 1 to 10 of columns A to C; an empty or missing ref is ignored.
	 */
	private class AutoFilterHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element autoFilter = path.getCurrent();
			final String attributeValue = autoFilter.attributeValue("ref");
			if (StringUtil.isSet(attributeValue)) {
				currentSheet.setAutoFilter(CellRangeAddress.valueOf(attributeValue));
			}

		}

		public void onEnd(ElementPath path) {

		}
	}

	/**
	 * Sets one side of the current style's border from a Border element, using Position,
	 * LineStyle, Weight and Color.
	 */
	private class BorderHandler implements ElementHandler {

		public void onEnd(ElementPath path) {
		}

		public void onStart(ElementPath path) {
			final Element element = path.getCurrent();

			// A missing or non-numeric Weight leaves 0 here, which getBorder maps to a hair line
			// for Continuous.
			double weight = 0;
			try {
				weight = Double.parseDouble(element.attributeValue("Weight"));
			} catch (Exception ex) {
			}
			final String pos = element.attributeValue("Position");
			final String style = element.attributeValue("LineStyle");
			final Color color = getColor(element.attributeValue("Color"));

			// Both Position and LineStyle are needed; an unknown Position value changes nothing.
			if (pos != null & style != null) {
				if ("Left".equalsIgnoreCase(pos)) {

					currentCellStyle.setBorderLeft(BorderStyle.valueOf(getBorder(element.attributeValue("LineStyle"),
							weight)));
					// getColor returns an XSSFColor for an XSSF workbook and an HSSFColor
					// otherwise, so these casts match the style's type.
					if (color != null) {
						if (currentCellStyle instanceof XSSFCellStyle) {
							((XSSFCellStyle) currentCellStyle).setLeftBorderColor((XSSFColor) color);
						} else {
							currentCellStyle.setLeftBorderColor(((HSSFColor) color).getIndex());
						}
					}
				} else if ("Right".equalsIgnoreCase(pos)) {
					currentCellStyle.setBorderRight(BorderStyle.valueOf(getBorder(element.attributeValue("LineStyle"),
							weight)));
					if (color != null) {
						if (currentCellStyle instanceof XSSFCellStyle) {
							((XSSFCellStyle) currentCellStyle).setRightBorderColor((XSSFColor) color);
						} else {
							currentCellStyle.setRightBorderColor(((HSSFColor) color).getIndex());
						}
					}
				} else if ("Top".equalsIgnoreCase(pos)) {
					currentCellStyle.setBorderTop(BorderStyle.valueOf(getBorder(element.attributeValue("LineStyle"),
							weight)));
					if (color != null) {
						if (currentCellStyle instanceof XSSFCellStyle) {
							((XSSFCellStyle) currentCellStyle).setTopBorderColor((XSSFColor) color);
						} else {
							currentCellStyle.setTopBorderColor(((HSSFColor) color).getIndex());
						}
					}
				} else if ("Bottom".equalsIgnoreCase(pos)) {
					currentCellStyle.setBorderBottom(BorderStyle.valueOf(getBorder(element.attributeValue("LineStyle"),
							weight)));
					if (color != null) {
						if (currentCellStyle instanceof XSSFCellStyle) {
							((XSSFCellStyle) currentCellStyle).setBottomBorderColor((XSSFColor) color);
						} else {
							currentCellStyle.setBottomBorderColor(((HSSFColor) color).getIndex());
						}
					}
				}
			}

		}

	}

	/**
	 * Maps an XML LineStyle and Weight to a POI border code; the tests run in order and the first
	 * match decides. Continuous depends on Weight: 0 gives HAIR, 1 THIN, 2 MEDIUM and 3 THICK,
	 * while any other weight, e.g. 1.5, gives NONE, as does any unknown or null line style.
	 */
	private short getBorder(String lineStyle, double weight) {
		short retval = BorderStyle.NONE.getCode();
		if (lineStyle == null) {
			return retval;
		}

		if ("DashDot".equalsIgnoreCase(lineStyle)) {
			retval = BorderStyle.DASH_DOT.getCode();
		} else if ("DashDotDot".equalsIgnoreCase(lineStyle)) {
			retval = BorderStyle.DASH_DOT_DOT.getCode();
		} else if ("Dash".equalsIgnoreCase(lineStyle)) {
			retval = BorderStyle.DASHED.getCode();
		} else if ("Dot".equalsIgnoreCase(lineStyle)) {
			retval = BorderStyle.DOTTED.getCode();
		} else if ("Double".equalsIgnoreCase(lineStyle)) {
			retval = BorderStyle.DOUBLE.getCode();
		} else if ("Continuous".equalsIgnoreCase(lineStyle) && weight == 0) {
			retval = BorderStyle.HAIR.getCode();
		} else if ("Continuous".equalsIgnoreCase(lineStyle) && weight == 2) {
			retval = BorderStyle.MEDIUM.getCode();
		} else if ("DashDot".equalsIgnoreCase(lineStyle) && weight == 2) {
			retval = BorderStyle.MEDIUM_DASH_DOT_DOT.getCode();
		} else if ("Dash".equalsIgnoreCase(lineStyle) && weight == 2) {
			retval = BorderStyle.MEDIUM_DASHED.getCode();
		} else if ("SlantDashDot".equalsIgnoreCase(lineStyle)) {
			retval = BorderStyle.SLANTED_DASH_DOT.getCode();
		} else if ("Continuous".equalsIgnoreCase(lineStyle) && weight == 3) {
			retval = BorderStyle.THICK.getCode();
		} else if ("Continuous".equalsIgnoreCase(lineStyle) && weight == 1) {
			retval = BorderStyle.THIN.getCode();
		}

		return retval;
	}

	/**
	 * Sets horizontal and vertical alignment and text wrapping on the current style; unknown
	 * alignment names are logged and leave that alignment unchanged.
	 */
	private class AlignmentHandler implements ElementHandler {

		public void onEnd(ElementPath path) {
		}

		public void onStart(ElementPath path) {
			final Element element = path.getCurrent();

			String alignmentValue = element.attributeValue("Horizontal");
			if (alignmentValue != null) {
				HorizontalAlignment alignment = null;
				if ("Left".equalsIgnoreCase(alignmentValue)) {
					alignment = HorizontalAlignment.LEFT;
				} else if ("Right".equalsIgnoreCase(alignmentValue)) {
					alignment = HorizontalAlignment.RIGHT;
				} else if ("Fill".equalsIgnoreCase(alignmentValue)) {
					alignment = HorizontalAlignment.FILL;
				} else if ("Justify".equalsIgnoreCase(alignmentValue)) {
					alignment = HorizontalAlignment.JUSTIFY;
				} else if ("CenterAcrossSelection".equalsIgnoreCase(alignmentValue)) {
					alignment = HorizontalAlignment.CENTER_SELECTION;
				} else if ("Center".equalsIgnoreCase(alignmentValue)) {
					alignment = HorizontalAlignment.CENTER;
				} else {
					Tracer.warn("Unknown horizontal alignment: " + alignmentValue);
				}
				if (alignment != null) {
					currentCellStyle.setAlignment(alignment);
					Tracer.debug("Horizontal alignment: " + alignmentValue);
				}
			}
			alignmentValue = element.attributeValue("Vertical");
			if (alignmentValue != null) {
				VerticalAlignment alignment = null;
				if ("Top".equalsIgnoreCase(alignmentValue)) {
					alignment = VerticalAlignment.TOP;
				} else if ("Bottom".equalsIgnoreCase(alignmentValue)) {
					alignment = VerticalAlignment.BOTTOM;
				} else if ("Center".equalsIgnoreCase(alignmentValue)) {
					alignment = VerticalAlignment.CENTER;
				} else if ("Justify".equalsIgnoreCase(alignmentValue)) {
					alignment = VerticalAlignment.JUSTIFY;
				} else {
					Tracer.warn("Unknown vertical alignment: " + alignmentValue);
				}
				if (alignment != null) {
					currentCellStyle.setVerticalAlignment(alignment);
					Tracer.debug("Vertical alignment: " + alignmentValue);
				}
			}

			Tracer.debug("WrapText " + element.attributeValue("WrapText"));
			// Wrapping is turned off whenever WrapText is missing or anything but "1".
			currentCellStyle.setWrapText("1".equals(element.attributeValue("WrapText")));

		}
	}

	/**
	 * Sets the current style's data format. The five named formats are swapped for POI format
	 * patterns, e.g. "Percent" becomes "0.00%"; any other value is used as a format pattern as it
	 * stands.
	 */
	private class NumberFormatHandler implements ElementHandler {

		public void onEnd(ElementPath path) {

		}

		public void onStart(ElementPath path) {
			final Element formatElement = path.getCurrent();
			String formatValue = formatElement.attributeValue("Format");
			if (StringUtil.isSet(formatValue)) {
				if ("Short Date".equals(formatValue)) {
					formatValue = "m/d/yy";
				} else if ("Short Time".equals(formatValue)) {
					formatValue = "hh:mm";
				} else if ("Percent".equals(formatValue)) {
					formatValue = "0.00%";
				} else if ("Fixed".equals(formatValue)) {
					formatValue = "0.00";
				} else if ("Medium Date".equals(formatValue)) {
					formatValue = "d-mmm-yy";
				}

				// getFormat returns the index of the pattern in the workbook's format table and
				// adds the pattern there if it is not yet present.
				currentCellStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(formatValue));
			}

		}

	}

	/**
	 * Sets fill colour and fill pattern on the current style from an Interior element; unlike the
	 * other style handlers it skips quietly when there is no current style.
	 */
	private class InteriorHandler implements ElementHandler {

		public void onEnd(ElementPath path) {

		}

		public void onStart(ElementPath path) {

			if (currentCellStyle == null) {
				Tracer.info("No style to add interior - maybe last style had no ID ? - skipping interior");
				return;
			}

			final Element intElement = path.getCurrent();
			// Color fills the foreground, which is the colour a solid fill shows.
			Color theColor = getColor(intElement.attributeValue("Color"));
			if (theColor != null) {
				if (currentCellStyle instanceof XSSFCellStyle) {
					((XSSFCellStyle) currentCellStyle).setFillForegroundColor((XSSFColor) theColor);
				} else {
					currentCellStyle.setFillForegroundColor(((HSSFColor) theColor).getIndex());
				}
			}

			final String pattern = intElement.attributeValue("Pattern");
			if ("None".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.NO_FILL);
			} else if ("Solid".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			} else if ("HorzStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THICK_HORZ_BANDS);
			} else if ("VertStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THICK_VERT_BANDS);
			} else if ("ThinHorzStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THIN_HORZ_BANDS);
			} else if ("ThinVertStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THIN_VERT_BANDS);
			} else if ("ReverseDiagStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THICK_BACKWARD_DIAG);
			} else if ("DiagStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THICK_FORWARD_DIAG);
			} else if ("ThinDiagStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THIN_FORWARD_DIAG);
			} else if ("ThinReverseDiagStripe".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.THIN_BACKWARD_DIAG);
			} else if ("ThinHorzCross".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.SQUARES);
			} else if ("ThinDiagCross".equalsIgnoreCase(pattern)) {
				currentCellStyle.setFillPattern(FillPatternType.DIAMONDS);
			} else {
				// A missing or unknown Pattern only logs and leaves the style's fill pattern
				// unchanged.
				Tracer.warn("Unknown pattern:" + pattern);
			}

			// PatternColor goes to the fill background for every Pattern value other than exactly
			// "Solid".
			if (!"Solid".equals(pattern)) {
				theColor = getColor(intElement.attributeValue("PatternColor"));
				if (theColor != null) {
					if (currentCellStyle instanceof XSSFCellStyle) {
						((XSSFCellStyle) currentCellStyle).setFillBackgroundColor((XSSFColor) theColor);
					} else {
						currentCellStyle.setFillBackgroundColor(((HSSFColor) theColor).getIndex());
					}
				}
			}
		}
	}

	/**
	 * Creates a new font for each Font element and puts it on the current style, so a Style has at
	 * most one font in effect.
	 */
	private class FontHandler implements ElementHandler {

		public void onEnd(ElementPath path) {

		}

		public void onStart(ElementPath path) {
			final Element fontElement = path.getCurrent();
			Font font = workbook.createFont();
			if (StringUtil.isSet(fontElement.attributeValue("FontName"))) {
				font.setFontName(fontElement.attributeValue("FontName"));
			}
			if (StringUtil.isSet(fontElement.attributeValue("Size"))) {
				// Size must be a whole number; a value like "10.5" throws NumberFormatException
				// and ends the read.
				font.setFontHeightInPoints(Short.parseShort(fontElement.attributeValue("Size")));
			}
			final String bold = fontElement.attributeValue("Bold");
			// Bold and Italic are true only for "1"; anything else, including absence, sets them
			// false.
			if ("1".equals(bold)) {
				font.setBold(true);
			} else {
				font.setBold(false);
			}
			font.setItalic("1".equals(fontElement.attributeValue("Italic")));
			final String underline = fontElement.attributeValue("Underline");
			// Underline names map to POI byte codes; a missing or unknown value leaves the new
			// font's default.
			if ("None".equalsIgnoreCase(underline)) {
				font.setUnderline((byte) 0);
			} else if ("Single".equalsIgnoreCase(underline)) {
				font.setUnderline((byte) 1);
			} else if ("Double".equalsIgnoreCase(underline)) {
				font.setUnderline((byte) 2);
			} else if ("SingleAccounting".equalsIgnoreCase(underline)) {
				font.setUnderline((byte) 0x21);
			} else if ("DoubleAccounting".equalsIgnoreCase(underline)) {
				font.setUnderline((byte) 0x22);
			}

			final Color theColor = getColor(fontElement.attributeValue("Color"));
			if (theColor != null) {
				if (font instanceof XSSFFont) {
					((XSSFFont) font).setColor((XSSFColor) theColor);
				} else {
					font.setColor(((HSSFColor) theColor).getIndex());
				}
			}
			currentCellStyle.setFont(font);

		}
	}

	/**
	 * Starts a new cell style for every Style element and registers it under its ID before any
	 * child handler runs, since the children write into currentCellStyle.
	 */
	private class StyleHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element style = path.getCurrent();
			final String id = style.attributeValue("ID");

			if (StringUtil.isNotSet(id)) {
				// Without an ID the style could never be referenced, so the whole read is aborted.
				throw new RuntimeException("Missing Style ID-Attribute.");
			}

			currentCellStyle = workbook.createCellStyle();
			myCellStyles.put(id, currentCellStyle);

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Style ID: " + id);
			}
		}

		public void onEnd(ElementPath path) {

		}
	}

	/**
	 * Turns a "#RRGGBB"-shaped string into a POI colour of the workbook's own kind. Characters 1
	 * to 2, 3 to 4 and 5 to 6 are taken as red, green and blue, e.g. "#FF8000" gives "FF", "80"
	 * and "00". Strings shorter than 7 characters, unparseable pieces or a failed lookup give
	 * null, which callers treat as no colour.
	 */
	private Color getColor(String col) {
		if (col == null)
			return null;
		Tracer.debug("getColorIndex " + col);
		Color o = null;
		if (col.length() < 7) {
			Tracer.debug("Invalid color value: " + col);
		} else {
			final String rs = col.substring(1, 3);
			final String gs = col.substring(3, 5);
			final String bs = col.substring(5, 7);
			try {
				final int r = Hex.parseInt(rs);
				final int g = Hex.parseInt(gs);
				final int b = Hex.parseInt(bs);
				// HSSF workbooks can only use palette colours, so an exact palette match is tried
				// first, then the nearest one.
				if (workbook instanceof HSSFWorkbook) {
					Tracer.debug("HSSF color handling...");
					o = ((HSSFWorkbook) workbook).getCustomPalette().findColor((byte) r, (byte) g, (byte) b);
					if (o == null) {
						Tracer.debug("Color not in standard palette, find similar...");
						o = ((HSSFWorkbook) workbook).getCustomPalette().findSimilarColor(r, g, b);
						if (o != null) {
							Tracer.debug("Use similar color: " + POI500XMLConverter.getColorString(((HSSFColor) o).getTriplet()));
						}
					}
				} else {
					Tracer.debug("XSSF color handling");
					// XSSF stores the exact RGB value, so no palette lookup is needed.
					o = new XSSFColor(new java.awt.Color(r, g, b), new DefaultIndexedColorMap());
				}
			} catch (Exception ex) {
				Tracer.debug(ex);
			}
		}
		Tracer.debug("Color: " + o);

		return o;
	}

	/**
	 * Creates a sheet per Worksheet element; the Name attribute is required, and a sheet is
	 * protected when Protected is "1".
	 */
	private class WorksheetHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element worksheet = path.getCurrent();
			final String name = worksheet.attributeValue("Name");
			if (StringUtil.isNotSet(name)) {
				throw new RuntimeException("Missing Worksheet Name-attribute.");
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Creating sheet " + name);
			}

			currentSheet = workbook.createSheet(name);
			if ("1".equals(worksheet.attributeValue("Protected"))) {
				currentSheet.protectSheet("");
			}

		}

		/**
		 * Runs after all of the sheet's rows, so the next Worksheet numbers rows and columns from
		 * the start again.
		 */
		public void onEnd(ElementPath path) {
			// new worksheet - reset currentRow and currentColumnIndex
			currentRow = null;
			currentColumnIndex = -1;
		}
	}

	/**
	 * Applies the table-wide default column width and row height to the current sheet.
	 */
	private class TableHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element table = path.getCurrent();
			String attributeValue = table.attributeValue("DefaultColumnWidth");
			if (StringUtil.isSet(attributeValue)) {
				// The cast applies to the parsed float before the integer division, e.g. "65.5"
				// becomes 65, and 65 / 6 gives a default width of 10 characters.
				currentSheet.setDefaultColumnWidth((int) Float.parseFloat(attributeValue) / defaultFontWidth);
			}
			attributeValue = table.attributeValue("DefaultRowHeight");
			if (StringUtil.isSet(attributeValue)) {
				currentSheet.setDefaultRowHeightInPoints(Float.parseFloat(attributeValue));
			}
			
		}

		public void onEnd(ElementPath path) {

		}
	}

	/**
	 * font width used to convert width from xml sheet to excel columnwidth
	 */
	private static final int defaultFontWidth = 6;

	/** index of the current column */
	private int currentColumnIndex = -1;

	/**
	 * Sets the width or auto-size of one column. Index is 1-based; a Column without Index follows
	 * the previous column, or becomes column 0 if it is the first.
	 */
	private class ColumnHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element column = path.getCurrent();
			String attributeValue = column.attributeValue("Index");
			if (StringUtil.isSet(attributeValue)) {
				// E.g. Index="3" gives column 2, and a following Column without Index gives column
				// 3.
				currentColumnIndex = Integer.parseInt(attributeValue) - 1;
			} else {
				if (currentColumnIndex != -1) {
					currentColumnIndex++;
				} else {
					currentColumnIndex = 0;
				}
			}

			attributeValue = column.attributeValue("Width");
			if (StringUtil.isSet(attributeValue)) {
				// E.g. Width="10" gives (int)(10 * 48.759) = 487 width units.
				currentSheet.setColumnWidth(currentColumnIndex, (int) (Float.parseFloat(attributeValue) * 48.759));
			}

			if ("1".equals(column.attributeValue("AutoFitWidth"))) {
				// Only the cells that exist when the Column element is read count toward this
				// size.
				currentSheet.autoSizeColumn(currentColumnIndex);
			}
		}
		
		

		public void onEnd(ElementPath path) {

		}
	}

	/**
	 * Creates a row in the current sheet. Index is 1-based; a Row without Index goes directly
	 * below the previous row, or at row 0 for the first row of a sheet.
	 */
	private class RowHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element row = path.getCurrent();

			final String attributeValue = row.attributeValue("Index");
			if (attributeValue != null) {
				// E.g. Index="5" creates row 4, and the next Row without Index creates row 5.
				currentRow = currentSheet.createRow(Integer.parseInt(attributeValue) - 1);
			} else {
				if (currentRow != null) {
					currentRow = currentSheet.createRow(currentRow.getRowNum() + 1);
				} else {
					currentRow = currentSheet.createRow(0);
				}
			}

			final String heightAttribute = row.attributeValue("Height");
			if (StringUtil.isSet(heightAttribute)) {
				currentRow.setHeightInPoints(Float.parseFloat(heightAttribute));
			}
		}

		/**
		 * Clears the cell cursor so the first cell of the next row without an Index goes to column
		 * 0.
		 */
		public void onEnd(ElementPath path) {
			currentCell = null;
		}
	}

	/**
	 * Creates a cell in the current row and sets its hyperlink, formula and style. Index is
	 * 1-based and otherwise the column follows the previous cell; e.g. a Cell with Index="3" then
	 * one without Index fill columns 2 and 3.
	 */
	private class CellHandler implements ElementHandler {

		public void onStart(ElementPath path) {
			final Element cell = path.getCurrent();
			final String cellIndex = cell.attributeValue("Index");
			if (cellIndex != null) {
				currentCell = currentRow.createCell(Integer.parseInt(cellIndex) - 1);
			} else {
				if (currentCell != null) {
					currentCell = currentRow.createCell(currentCell.getColumnIndex() + 1);
				} else {
					currentCell = currentRow.createCell(0);
				}
			}
			if (cell.attributeValue("HRef") != null) {
				Hyperlink l = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
				l.setAddress(cell.attributeValue("HRef"));
				currentCell.setHyperlink(l);
			}
			final String formula = cell.attributeValue("Formula");
			if (StringUtil.isSet(formula)) {
				try {
					// If the formula is rejected, the cell keeps its previous type, so DataHandler
					// still writes the Data value into it.
					currentCell.setCellFormula(formula);
				} catch (Exception ex) {
					Tracer.warn("Unsupported formular syntax. A1 style required without leading '='.", ex);
				}
			}

			final String attributeValue = cell.attributeValue("StyleID");
			if (StringUtil.isSet(attributeValue)) {
				// An unknown StyleID aborts the read, which is why the Styles section has to come
				// before the worksheets.
				if (!myCellStyles.containsKey(attributeValue)) {
					throw new RuntimeException("Unknown cell style " + attributeValue);
				}
				currentCell.setCellStyle(myCellStyles.get(attributeValue));
			}
		}

		public void onEnd(ElementPath path) {

		}
	}

	/**
	 * Writes a Data element's value into the current cell. The work is done in onEnd because only
	 * then has dom4j collected the element's full text.
	 */
	private class DataHandler implements ElementHandler {

		public void onStart(ElementPath path) {

		}

		public void onEnd(ElementPath path) {
			// A cell with a formula keeps the formula, and its Data value is ignored.
			if (currentCell.getCellType() == CellType.FORMULA) {
				Tracer.debug("Cell ist Formula.");
			} else { // der Zellentyp ist nicht Formular
				final Element data = path.getCurrent();
				final String value = data.getText();
				final String type = data.attributeValue("Type");

				if (type == null) {
					Tracer.info("Cell data has no Type - skipping");
					return;
				}
				
				if ("String".equals(type)) {
					currentCell.setCellValue(value);
				} else if ("Error".equals(type)) {
					try {
						// The text is parsed as a decimal byte; a value that does not parse only
						// logs a warning and leaves the cell unchanged.
						currentCell.setCellErrorValue(new Byte(value));
					} catch (Exception ex) {
						Tracer.warn("Cell Error has wrong data: " + value);
					}
				} else if ("Boolean".equals(type)) {
					// Only "1" counts as true; "0", "true" or empty text all give false.
					currentCell.setCellValue("1".equals(value));
				} else if ("Number".equals(type)) {
					try {
						currentCell.setCellValue(Double.parseDouble(value));
					} catch (Exception ex) {
						Tracer.log(ex);
						Tracer.warn("Cell Numeric has wrong data: " + value);
					}
				} else if ("DateTime".equals(type)) {
					Tracer.debug("Cell is Datetime " + value);
					Date date = null;
					try {
						// A new SimpleDateFormat is made per cell; a value that does not fit
						// xmlDateFormat aborts the whole read.
						final DateFormat df = new SimpleDateFormat(xmlDateFormat);
						date = df.parse(value);
					} catch (Exception ex) {
						Tracer.debug(ex);
						throw new RuntimeException("Illegal date value (" + xmlDateFormat + "):" + value);
					}
					if (date != null) {
						// dates before year 1900 are shifted by one year
						if (date.getYear() < 0) {
							// Date.getYear counts from 1900, so a negative year means a date
							// before 1900.
							date = new Date(date.getTime() + 31536000000L);
						}
						currentCell.setCellValue(date);
					}
				} else {
					// A missing Type was handled above, so this branch covers every Type other
					// than the five known ones and marks the cell with an error value.
					currentCell.setCellErrorValue((byte) 0xF);
				}
			}
		}
	}

}
