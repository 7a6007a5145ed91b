/*
 * Holds the display settings for a table: grid lines, a header row, a footer row with a
 * description, the first column, and the remaining columns, each with colors, a font style string
 * and an alignment string. A style is built in one of three ways: from hard-coded defaults, from a
 * dom4j XML element, or from an IBISPropertyHandler. It is written back either as XML text through
 * asXML or into a handler through store. The XML path and the handler path use separate key sets
 * (child element names versus the PROPERTY_ constants), so a new field must be added to each
 * reader and writer of both paths. The footer description is held twice, as a plain string and as
 * a TranslatableText, and store and the handler constructor copy between these two forms in
 * opposite directions.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Color;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Cloneable allows copies through clone. Only the XML constructor assigns name, so a style built
 * by either other constructor returns null from getName, and asXML writes a placeholder display
 * name for it.
 */
public class TableStyle implements Cloneable {
	/**
	 * The shared tracer is used only by the header and footer font-style setters.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(TableStyle.class);
	
	/** predefined alignments */
	public static final String FONT_ALIGNMENT_LEFT = "Left";
	public static final String FONT_ALIGNMENT_CENTER = "Center";
	public static final String FONT_ALIGNMENT_RIGHT = "Right";
	
	/** predefined font-styles */
	public static final String FONT_STYLE_PLAIN = "Plain";
	/**
	 * Font styles, like the alignments above, are plain strings. No field in this class is checked
	 * against these constants, so any text read from XML or config is kept and written back
	 * unchanged.
	 */
	public static final String FONT_STYLE_BOLD = "Bold";
	public static final String FONT_STYLE_ITALIC = "Italic";
	public static final String FONT_STYLE_UNDERLINED = "Underlined";
	
	// properties
	private static final String PROPERTY_SHOW_VERTICAL_GRID = "showVerticalGrid";
	/**
	 * These keys are used only by the handler constructor and by store. The XML path uses its own
	 * element names, so renaming a key here means a value stored under the old key is no longer
	 * found, and the fallback applies instead.
	 */
	private static final String PROPERTY_SHOW_HORIZONTAL_GRID = "showHorizontalGrid";
	
	private static final String PROPERTY_SHOW_TABLE_HEADER = "showTableHeader";
	private static final String PROPERTY_TABLE_HEADER_FG_COLOR = "tableHeaderFGColor";
	private static final String PROPERTY_TABLE_HEADER_BG_COLOR = "tableHeaderBGColor";
	private static final String PROPERTY_TABLE_HEADER_FONT_STYLE = "tableHeaderFontStyle";
	private static final String PROPERTY_TABLE_HEADER_FONT_ALIGNMENT = "tableHeaderFontAlignment";
	
	private static final String PROPERTY_SHOW_TABLE_FOOTER = "showTableFooter";
	private static final String PROPERTY_TABLE_FOOTER_FG_COLOR = "tableFooterFGColor";
	private static final String PROPERTY_TABLE_FOOTER_BG_COLOR = "tableFooterBGColor";
	private static final String PROPERTY_TABLE_FOOTER_FONT_STYLE = "tableFooterFontStyle";
	private static final String PROPERTY_TABLE_FOOTER_FONT_ALIGNMENT = "tableFooterFontAlignment";
	private static final String PROPERTY_TABLE_FOOTER_DESCRIPTION = "tableFooterDescription";
	/**
	 * This key holds a map-valued property for the translatable footer text, separate from the
	 * plain description stored under the key above.
	 */
	private static final String PROPERTY_TRANSLATABLE_TABLE_FOOTER_DESCRIPTION = "translatableTableFooterDescription";
	
	private static final String PROPERTY_FIRST_COLUMN_FORMAT = "firstColumnFormat";
	private static final String PROPERTY_FIRST_COLUMN_FG_COLOR = "firstColumnFGColor";
	private static final String PROPERTY_FIRST_COLUMN_BG_COLOR = "firstColumnBGColor";
	private static final String PROPERTY_FIRST_COLUMN_SECOND_BG_COLOR_ENABLED = "firstColumnSecondBGColorEnabled";
	private static final String PROPERTY_FIRST_COLUMN_SECOND_BG_COLOR = "firstColumnSecondBGColor";
	private static final String PROPERTY_FIRST_COLUMN_FONT_STYLE = "firstColumnFontStyle";
	private static final String PROPERTY_FIRST_COLUMN_FONT_ALIGNMENT = "firstColumnFontAlignment";
	
	private static final String PROPERTY_COLUMNS_FG_COLOR = "columnsFGColor";
	private static final String PROPERTY_COLUMNS_BG_COLOR = "columnsBGColor";
	private static final String PROPERTY_COLUMNS_SECOND_BG_COLOR_ENABLED = "columnsSecondBGColorEnabled";
	private static final String PROPERTY_COLUMNS_SECOND_BG_COLOR = "columnsSecondBGColor";
	private static final String PROPERTY_COLUMNS_FONT_STYLE = "columnsFontStyle";
	private static final String PROPERTY_COLUMNS_FONT_ALIGNMENT = "columnsFontAlignment";
	
	/** vertical grid */
	private boolean showVerticalGrid;
	
	/** horizontal grid */
	private boolean showHorizontalGrid;
	
	/** table header */
	private boolean showTableHeader;
	private Color tableHeaderFGColor;
	private Color tableHeaderBGColor;
	private String tableHeaderFontAlignment;
	private String tableHeaderFontStyle;
	
	/** table footer */
	private boolean showTableFooter;
	private Color tableFooterFGColor;
	private Color tableFooterBGColor;
	private String tableFooterFontAlignment;
	private String tableFooterFontStyle;
	private String tableFooterDescription;
	/**
	 * This is the second copy of the footer description. Store copies its default-language text
	 * into tableFooterDescription when it has one. The handler constructor makes the plain text
	 * its default-language text. Those are the only points where the two are brought in step.
	 */
	private TranslatableText translatableTableFooterDescription;
	
	/** first column */
	private boolean firstColumnFormat;
	private Color firstColumnFGColor;
	private Color firstColumnBGColor;
	/**
	 * This flag only records whether the second background color is enabled. The color itself is
	 * stored and written even when the flag is false.
	 */
	private boolean firstColumnSecondBGColorEnabled;
	private Color firstColumnSecondBGColor;
	private String firstColumnFontAlignment;
	private String firstColumnFontStyle;
	
	/** columns */
	private Color columnsFGColor;
	private Color columnsBGColor;
	private boolean columnsSecondBGColorEnabled;
	private Color columnsSecondBGColor;
	private String columnsFontAlignment;
	private String columnsFontStyle;
	
	/** name / ID */
	private String name;
	
	/**
	 * constructor
	 */
	public TableStyle() {
		// grids
		this.showHorizontalGrid = false;
		// Grids default to off here, whereas the handler constructor falls back to true for both
		// when no value is stored.
		this.showVerticalGrid = false;
		
		// table header
		this.showTableHeader = true;
		// Header and footer share the same colors in these defaults. Name stays null on this path.
		this.tableHeaderFGColor = new Color(0, 0, 0);
		this.tableHeaderBGColor = new Color(145, 125, 107);
		this.tableHeaderFontAlignment = FONT_ALIGNMENT_CENTER;
		this.tableHeaderFontStyle = FONT_STYLE_BOLD;
		
		// table footer
		this.showTableFooter = false;
		this.tableFooterFGColor = new Color(0, 0, 0);
		this.tableFooterBGColor = new Color(145, 125, 107);
		this.tableFooterFontAlignment = FONT_ALIGNMENT_CENTER;
		this.tableFooterFontStyle = FONT_STYLE_BOLD;
		this.tableFooterDescription = "";
		// The translatable form is built from the same empty text as the plain field, so both
		// forms start equal.
		this.translatableTableFooterDescription = new TranslatableText("");
		
		// first column
		this.firstColumnFormat = true;
		this.firstColumnFGColor = new Color(0, 0, 0);
		this.firstColumnBGColor = new Color(209, 195, 187);
		// First-column formatting and its second background start enabled here, while the handler
		// constructor falls back to false for the format flag.
		this.firstColumnSecondBGColorEnabled = true;
		this.firstColumnSecondBGColor = new Color(231, 225, 221);
		this.firstColumnFontStyle = FONT_STYLE_PLAIN;
		this.firstColumnFontAlignment = FONT_ALIGNMENT_LEFT;
		
		// columns
		this.columnsFGColor = new Color(0, 0, 0);
		this.columnsBGColor = new Color(209, 195, 187);
		this.columnsSecondBGColor = new Color(231, 225, 221);
		this.columnsSecondBGColorEnabled = true;
		this.columnsFontStyle = FONT_STYLE_PLAIN;
		// The other columns are centered while the first column is left-aligned, unlike the
		// handler fallbacks, which right-align both.
		this.columnsFontAlignment = FONT_ALIGNMENT_CENTER;
	}
	
	
	/**
	 * constructor
	 */
	public TableStyle (Element styleNode) {
		// The displayName attribute goes through BasePanel.getLangString first.
		this.name = BasePanel.getLangString(styleNode.attributeValue("displayName"));
		// When that lookup yields a single space, the raw attribute text is kept as the name
		// instead.
		if (this.name.equals(" ")) this.name = styleNode.attributeValue("displayName");
		
		// Every child read below must exist. dom4j's selectSingleNode returns null when nothing
		// matches, and the following getText then throws NullPointerException, so an incomplete
		// element aborts construction. A flag is true only for the exact text "true"; "True" or
		// "1" both read as false.
		this.showHorizontalGrid = styleNode.selectSingleNode("ShowHorizontalGrid").getText().equals("true");
		this.showVerticalGrid = styleNode.selectSingleNode("ShowVerticalGrid").getText().equals("true");
		
		// Each section node is cast to Element so the child lookups resolve relative to it. A
		// match that is not an element would throw ClassCastException.
		Element tableHeaderElement = (Element) styleNode.selectSingleNode("TableHeader");
		this.showTableHeader = tableHeaderElement.selectSingleNode("Show").getText().equals("true");
		// Color.decode accepts forms such as "#FF0000" or "0xFF0000", both giving (255, 0, 0).
		// Text it cannot parse, for example "FF0000" without a prefix, throws
		// NumberFormatException and ends construction.
		this.tableHeaderFGColor = Color.decode(tableHeaderElement.selectSingleNode("ForegroundColor").getText());
		this.tableHeaderBGColor = Color.decode(tableHeaderElement.selectSingleNode("BackgroundColor").getText());
		// Style and alignment text is taken verbatim with no check against the FONT_ constants.
		this.tableHeaderFontStyle = tableHeaderElement.selectSingleNode("FontStyle").getText();
		this.tableHeaderFontAlignment = tableHeaderElement.selectSingleNode("FontAlignment").getText();
		
		Element tableFooterElement = (Element) styleNode.selectSingleNode("TableFooter");
		this.showTableFooter = tableFooterElement.selectSingleNode("Show").getText().equals("true");
		this.tableFooterFGColor = Color.decode(tableFooterElement.selectSingleNode("ForegroundColor").getText());
		this.tableFooterBGColor = Color.decode(tableFooterElement.selectSingleNode("BackgroundColor").getText());
		this.tableFooterFontStyle = tableFooterElement.selectSingleNode("FontStyle").getText();
		this.tableFooterFontAlignment = tableFooterElement.selectSingleNode("FontAlignment").getText();
		this.tableFooterDescription = tableFooterElement.selectSingleNode("Description").getText();
		// The XML carries only the plain Description text, so the translatable form is built from
		// that text alone on this path.
		this.translatableTableFooterDescription = new TranslatableText (this.tableFooterDescription);
		
		Element firstColumnFormatElement = (Element) styleNode.selectSingleNode("FirstColumn");
		// The FormatEnabled child maps to the firstColumnFormat flag. It is the only flag in this
		// section besides the second-background switch.
		this.firstColumnFormat = firstColumnFormatElement.selectSingleNode("FormatEnabled").getText().equals("true");
		this.firstColumnFGColor = Color.decode(firstColumnFormatElement.selectSingleNode("ForegroundColor").getText());
		this.firstColumnBGColor = Color.decode(firstColumnFormatElement.selectSingleNode("BackgroundColor").getText());
		this.firstColumnSecondBGColorEnabled = firstColumnFormatElement.selectSingleNode("SecondBackgroundColorEnabled").getText().equals("true");
		this.firstColumnSecondBGColor = Color.decode(firstColumnFormatElement.selectSingleNode("SecondBackgroundColor").getText());
		this.firstColumnFontStyle = firstColumnFormatElement.selectSingleNode("FontStyle").getText();
		this.firstColumnFontAlignment = firstColumnFormatElement.selectSingleNode("FontAlignment").getText();
		
		// The Columns section has no Show or FormatEnabled child, so only colors, the
		// second-background switch, the font style and the alignment are read.
		Element columnsFormatElement = (Element) styleNode.selectSingleNode("Columns");
		this.columnsFGColor = Color.decode(columnsFormatElement.selectSingleNode("ForegroundColor").getText());
		this.columnsBGColor = Color.decode(columnsFormatElement.selectSingleNode("BackgroundColor").getText());
		this.columnsSecondBGColorEnabled = columnsFormatElement.selectSingleNode("SecondBackgroundColorEnabled").getText().equals("true");
		this.columnsSecondBGColor = Color.decode(columnsFormatElement.selectSingleNode("SecondBackgroundColor").getText());
		this.columnsFontStyle = columnsFormatElement.selectSingleNode("FontStyle").getText();
		this.columnsFontAlignment = columnsFormatElement.selectSingleNode("FontAlignment").getText();
	}

	/**
	 * in xml umwandeln
	 * @return
	 */
	public String asXML() {
		// Each call builds a new dom4j document from the current fields and leaves this object
		// unchanged.
		Document doc = DocumentFactory.getInstance().createDocument();
		Element root = doc.addElement("TableStyle");
        // A null name, as left by the other two constructors, is written as the placeholder
        // "Foobar". Reading that XML back sends "Foobar" through the same language lookup as any
        // other name.
        root.addAttribute("displayName", this.name != null ? this.name : "Foobar");
        
        Element tmp;
        Element tmp2;
        
        // grids
        tmp = root.addElement("ShowHorizontalGrid");
        // Flags are written as lowercase "true" or "false", which matches the exact comparison the
        // XML constructor makes, so each flag survives a round trip.
        if (showHorizontalGrid) tmp.setText("true");
        else tmp.setText("false");
        tmp = root.addElement("ShowVerticalGrid");
        if (showVerticalGrid) tmp.setText("true");
        else tmp.setText("false");
        
        // table header
        tmp = root.addElement("TableHeader");
        tmp2 = tmp.addElement("Show");
        if (showTableHeader) tmp2.setText("true");
        else tmp2.setText("false");
        // Colors are written with Colors.toHexString and read back by the XML constructor with
        // Color.decode. The two formats must stay compatible for this output to load again.
        tmp.addElement("ForegroundColor").setText(Colors.toHexString(tableHeaderFGColor));
        tmp.addElement("BackgroundColor").setText(Colors.toHexString(tableHeaderBGColor));
        // FontAlignment is written before FontStyle here, while the reader takes them in the other
        // order. Order does not matter because each child is looked up by name.
        tmp.addElement("FontAlignment").setText(tableHeaderFontAlignment);
        tmp.addElement("FontStyle").setText(tableHeaderFontStyle);
        
        // table footer
        tmp = root.addElement("TableFooter");
        tmp2 = tmp.addElement("Show");
        if (showTableFooter) tmp2.setText("true");
        else tmp2.setText("false");
        tmp.addElement("ForegroundColor").setText(Colors.toHexString(tableFooterFGColor));
        tmp.addElement("BackgroundColor").setText(Colors.toHexString(tableFooterBGColor));
        tmp.addElement("FontAlignment").setText(tableFooterFontAlignment);
        tmp.addElement("FontStyle").setText(tableFooterFontStyle);
        // Only the plain description is written. The translatable form and any other texts it
        // holds are not part of the XML, so a round trip through asXML keeps just this string.
        tmp.addElement("Description").setText(tableFooterDescription);
        
        // first column
        tmp = root.addElement("FirstColumn");
        tmp2 = tmp.addElement("FormatEnabled");
        if (firstColumnFormat) tmp2.setText("true");
        else tmp2.setText("false");
        tmp.addElement("ForegroundColor").setText(Colors.toHexString(firstColumnFGColor));
        tmp.addElement("BackgroundColor").setText(Colors.toHexString(firstColumnBGColor));
        tmp2 = tmp.addElement("SecondBackgroundColorEnabled");
        if (firstColumnSecondBGColorEnabled) tmp2.setText("true");
        else tmp2.setText("false");
        tmp.addElement("SecondBackgroundColor").setText(Colors.toHexString(firstColumnSecondBGColor));
        tmp.addElement("FontAlignment").setText(firstColumnFontAlignment);
        tmp.addElement("FontStyle").setText(firstColumnFontStyle);
        
        // columns
        tmp = root.addElement("Columns");
        // No enable flag is written for Columns, which matches what the XML constructor reads.
        tmp.addElement("ForegroundColor").setText(Colors.toHexString(columnsFGColor));
        tmp.addElement("BackgroundColor").setText(Colors.toHexString(columnsBGColor));
        tmp2 = tmp.addElement("SecondBackgroundColorEnabled");
        if (columnsSecondBGColorEnabled) tmp2.setText("true");
        else tmp2.setText("false");
        tmp.addElement("SecondBackgroundColor").setText(Colors.toHexString(columnsSecondBGColor));
        tmp.addElement("FontAlignment").setText(columnsFontAlignment);
        tmp.addElement("FontStyle").setText(columnsFontStyle);
        
        // The serialized document text is passed to IBISFileHandler.createPrettyPrint, and that
        // result is what callers get.
        return IBISFileHandler.createPrettyPrint(doc.asXML());
	}
	
	
	/**
	 * constructor
	 * @param config store file
	 */
	public TableStyle(final IBISPropertyHandler config) {
		// Each field assigned in this block is assigned again from config further down. To change
		// what an empty handler yields, edit the fallback arguments in those reads rather than
		// these values.
		this.tableHeaderFGColor = new Color(0, 0, 0);
    	this.tableHeaderBGColor = new Color(185, 194, 213);
    	this.tableHeaderFontAlignment = TableStyle.FONT_ALIGNMENT_CENTER;
    	this.tableHeaderFontStyle = TableStyle.FONT_STYLE_BOLD;
    	
    	this.tableFooterFGColor = new Color(0, 0, 0);
    	this.tableFooterBGColor = new Color(185, 194, 213);
    	this.tableFooterFontAlignment = TableStyle.FONT_ALIGNMENT_CENTER;
    	this.tableFooterFontStyle = TableStyle.FONT_STYLE_BOLD;
    	this.tableFooterDescription = "";
    	
    	this.firstColumnFormat = false;
    	this.firstColumnFGColor = new Color(0, 0, 0);
    	this.firstColumnBGColor = new Color(255, 255, 255);
    	this.firstColumnSecondBGColorEnabled = true;
    	this.firstColumnSecondBGColor = new Color(221, 227, 230);
    	this.firstColumnFontStyle = TableStyle.FONT_STYLE_PLAIN;
    	this.firstColumnFontAlignment = TableStyle.FONT_ALIGNMENT_RIGHT;
    	
    	this.columnsFGColor = new Color(0, 0, 0);
    	this.columnsBGColor = new Color(255, 255, 255);
    	this.columnsSecondBGColor = new Color(221, 227, 230);
    	this.columnsSecondBGColorEnabled = true;
    	this.columnsFontStyle = TableStyle.FONT_STYLE_PLAIN;
    	this.columnsFontAlignment = TableStyle.FONT_ALIGNMENT_RIGHT;
    	
		// The second argument of each read is its fallback. Both grids fall back to true here,
		// unlike the no-argument constructor.
		this.showHorizontalGrid = config.getBoolProperty(TableStyle.PROPERTY_SHOW_HORIZONTAL_GRID, true);
		this.showVerticalGrid = config.getBoolProperty(TableStyle.PROPERTY_SHOW_VERTICAL_GRID, true);
		
		this.showTableHeader = config.getBoolProperty(TableStyle.PROPERTY_SHOW_TABLE_HEADER, true);
		// A stored color must be text that Color.decode accepts, or construction fails with
		// NumberFormatException. The fallback "#B9C2D5" is the same color as the (185, 194, 213)
		// assigned above, since B9, C2 and D5 are 185, 194 and 213.
		this.tableHeaderFGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_TABLE_HEADER_FG_COLOR, "#000000"));
		this.tableHeaderBGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_TABLE_HEADER_BG_COLOR, "#B9C2D5"));
		this.tableHeaderFontStyle = config.getProperty(TableStyle.PROPERTY_TABLE_HEADER_FONT_STYLE, TableStyle.FONT_STYLE_BOLD);
		this.tableHeaderFontAlignment = config.getProperty(TableStyle.PROPERTY_TABLE_HEADER_FONT_ALIGNMENT, TableStyle.FONT_ALIGNMENT_CENTER);
		
		this.showTableFooter = config.getBoolProperty(TableStyle.PROPERTY_SHOW_TABLE_FOOTER, false);
		this.tableFooterFGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_TABLE_FOOTER_FG_COLOR, "#000000"));
		this.tableFooterBGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_TABLE_FOOTER_BG_COLOR, "#B9C2D5"));
		this.tableFooterFontStyle = config.getProperty(TableStyle.PROPERTY_TABLE_FOOTER_FONT_STYLE, TableStyle.FONT_STYLE_BOLD);
		// Footer alignment falls back to Right, while header alignment falls back to Center.
		this.tableFooterFontAlignment = config.getProperty(TableStyle.PROPERTY_TABLE_FOOTER_FONT_ALIGNMENT, TableStyle.FONT_ALIGNMENT_RIGHT);
		this.tableFooterDescription = config.getProperty(TableStyle.PROPERTY_TABLE_FOOTER_DESCRIPTION, "");
		// The map-valued entry is fetched with get rather than getProperty. When present it is
		// cast to MapProperty, so a property of any other type under this key throws
		// ClassCastException.
		IBISProperty p = config.get(TableStyle.PROPERTY_TRANSLATABLE_TABLE_FOOTER_DESCRIPTION);
		if (p != null) {
			this.translatableTableFooterDescription = new TranslatableText((MapProperty) p);
		} else {
			this.translatableTableFooterDescription = new TranslatableText(this.tableFooterDescription);
		}
		// Whichever branch ran, the plain description then becomes the default-language text. On
		// this path the plain key therefore wins over the default entry inside the map.
		this.translatableTableFooterDescription.setDefaultLanguageText(this.tableFooterDescription);
		
		// First-column formatting falls back to off here, and its fallback colors "#FFFFFF" and
		// "#DDE3E6" equal the (255, 255, 255) and (221, 227, 230) set above.
		this.firstColumnFormat = config.getBoolProperty(TableStyle.PROPERTY_FIRST_COLUMN_FORMAT, false);
		this.firstColumnFGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_FIRST_COLUMN_FG_COLOR, "#000000"));
		this.firstColumnBGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_FIRST_COLUMN_BG_COLOR, "#FFFFFF"));
		this.firstColumnSecondBGColorEnabled = config.getBoolProperty(TableStyle.PROPERTY_FIRST_COLUMN_SECOND_BG_COLOR_ENABLED, true);
		this.firstColumnSecondBGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_FIRST_COLUMN_SECOND_BG_COLOR, "#DDE3E6"));
		this.firstColumnFontStyle = config.getProperty(TableStyle.PROPERTY_FIRST_COLUMN_FONT_STYLE, TableStyle.FONT_STYLE_PLAIN);
		this.firstColumnFontAlignment = config.getProperty(TableStyle.PROPERTY_FIRST_COLUMN_FONT_ALIGNMENT, TableStyle.FONT_ALIGNMENT_RIGHT);
		
		this.columnsFGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_COLUMNS_FG_COLOR, "#000000"));
		this.columnsBGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_COLUMNS_BG_COLOR, "#FFFFFF"));
		this.columnsSecondBGColorEnabled = config.getBoolProperty(TableStyle.PROPERTY_COLUMNS_SECOND_BG_COLOR_ENABLED, true);
		this.columnsSecondBGColor = Color.decode(config.getProperty(TableStyle.PROPERTY_COLUMNS_SECOND_BG_COLOR, "#DDE3E6"));
		this.columnsFontStyle = config.getProperty(TableStyle.PROPERTY_COLUMNS_FONT_STYLE, TableStyle.FONT_STYLE_PLAIN);
		this.columnsFontAlignment = config.getProperty(TableStyle.PROPERTY_COLUMNS_FONT_ALIGNMENT, TableStyle.FONT_ALIGNMENT_RIGHT);
	}
	
	
	/**
	 * super.clone copies each field reference. Colors and Strings are immutable, but
	 * translatableTableFooterDescription is the same object in both copies, so changing its texts
	 * through one style also changes the other.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
	/**
	 * stores the style at the given config-handler
	 * @param handler
	 */
	public void store(final IBISPropertyHandler handler) {
		// grid
		handler.setProperty(TableStyle.PROPERTY_SHOW_HORIZONTAL_GRID, this.showHorizontalGrid);
		// Flags go through the boolean setProperty overload, so the handler constructor reads them
		// back with getBoolProperty.
		handler.setProperty(TableStyle.PROPERTY_SHOW_VERTICAL_GRID, this.showVerticalGrid);
		
		// table header
		handler.setProperty(TableStyle.PROPERTY_SHOW_TABLE_HEADER, this.showTableHeader);
		// Every color in store is converted with Colors.toHexString so that the handler
		// constructor can read it back with Color.decode.
		String color = Colors.toHexString(this.tableHeaderFGColor);
		handler.setProperty(TableStyle.PROPERTY_TABLE_HEADER_FG_COLOR, color);
		color = Colors.toHexString(this.tableHeaderBGColor);
		handler.setProperty(TableStyle.PROPERTY_TABLE_HEADER_BG_COLOR, color);
		
		handler.setProperty(TableStyle.PROPERTY_TABLE_HEADER_FONT_ALIGNMENT, this.tableHeaderFontAlignment);
		handler.setProperty(TableStyle.PROPERTY_TABLE_HEADER_FONT_STYLE, this.tableHeaderFontStyle);
		
		// table footer
		handler.setProperty(TableStyle.PROPERTY_SHOW_TABLE_FOOTER, this.showTableFooter);
		color = Colors.toHexString(this.tableFooterFGColor);
		handler.setProperty(TableStyle.PROPERTY_TABLE_FOOTER_FG_COLOR, color);
		color = Colors.toHexString(this.tableFooterBGColor);
		handler.setProperty(TableStyle.PROPERTY_TABLE_FOOTER_BG_COLOR, color);
		
		handler.setProperty(TableStyle.PROPERTY_TABLE_FOOTER_FONT_ALIGNMENT, this.tableFooterFontAlignment);
		handler.setProperty(TableStyle.PROPERTY_TABLE_FOOTER_FONT_STYLE, this.tableFooterFontStyle);
		// When the translatable text has a default-language value, that value replaces the plain
		// field on this object before anything is written. Store therefore changes the style
		// itself as well as the handler, and in that case any text set through
		// setTableFooterDescription(String) is overwritten.
		if (this.translatableTableFooterDescription.hasDefaultLanguageText())
			this.tableFooterDescription =  this.translatableTableFooterDescription.getDefaultLanguageText();
		handler.setProperty(TableStyle.PROPERTY_TABLE_FOOTER_DESCRIPTION, this.tableFooterDescription);
		// The whole translatable text is written as a single map property under its own key
		// through asMapProperty, next to the plain description. The handler constructor reads both
		// entries.
		handler.setProperty(this.translatableTableFooterDescription.asMapProperty(TableStyle.PROPERTY_TRANSLATABLE_TABLE_FOOTER_DESCRIPTION));
		
		// first column
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_FORMAT, this.firstColumnFormat);
		color = Colors.toHexString(this.firstColumnFGColor);
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_FG_COLOR, color);
		color = Colors.toHexString(this.firstColumnBGColor);
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_BG_COLOR, color);
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_SECOND_BG_COLOR_ENABLED, this.firstColumnSecondBGColorEnabled);
		color = Colors.toHexString(this.firstColumnSecondBGColor);
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_SECOND_BG_COLOR, color);
		
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_FONT_ALIGNMENT, this.firstColumnFontAlignment);
		handler.setProperty(TableStyle.PROPERTY_FIRST_COLUMN_FONT_STYLE, this.firstColumnFontStyle);
		
		// columns
		color = Colors.toHexString(this.columnsFGColor);
		handler.setProperty(TableStyle.PROPERTY_COLUMNS_FG_COLOR, color);
		color = Colors.toHexString(this.columnsBGColor);
		handler.setProperty(TableStyle.PROPERTY_COLUMNS_BG_COLOR, color);
		// The column switch and second color are written even when the switch is false, so the
		// color is kept for later use.
		handler.setProperty(TableStyle.PROPERTY_COLUMNS_SECOND_BG_COLOR_ENABLED, this.columnsSecondBGColorEnabled);
		color = Colors.toHexString(this.columnsSecondBGColor);
		handler.setProperty(TableStyle.PROPERTY_COLUMNS_SECOND_BG_COLOR, color);
		
		handler.setProperty(TableStyle.PROPERTY_COLUMNS_FONT_ALIGNMENT, this.columnsFontAlignment);
		handler.setProperty(TableStyle.PROPERTY_COLUMNS_FONT_STYLE, this.columnsFontStyle);
	}
	
	
	/**
	 * get the name / ID
	 * @return
	 */
	public String getName() {
		// Returns null unless the XML constructor built this style, since no setter assigns name.
		return this.name;
	}


	/**
	 * getter / setter
	 * @return
	 */
	public boolean isFirstColumnSecondBGColorEnabled() {
		return this.firstColumnSecondBGColorEnabled;
	}


	/**
	 * Setters in this class store values as given, with no null or value checks. A null color or
	 * an unknown style string is kept and later passed on by store and asXML.
	 */
	public void setFirstColumnSecondBGColorEnabled(boolean firstColumnSecondBGColorEnabled) {
		this.firstColumnSecondBGColorEnabled = firstColumnSecondBGColorEnabled;
	}


	public boolean isColumnsSecondBGColorEnabled() {
		return this.columnsSecondBGColorEnabled;
	}


	public void setColumnsSecondBGColorEnabled(boolean columnsSecondBGColorEnabled) {
		this.columnsSecondBGColorEnabled = columnsSecondBGColorEnabled;
	}


	public boolean isShowVerticalGrid() {
		return this.showVerticalGrid;
	}


	public void setShowVerticalGrid(boolean showVerticalGrid) {
		this.showVerticalGrid = showVerticalGrid;
	}


	public boolean isShowHorizontalGrid() {
		return this.showHorizontalGrid;
	}


	public void setShowHorizontalGrid(boolean showHorizontalGrid) {
		this.showHorizontalGrid = showHorizontalGrid;
	}


	public boolean isShowTableHeader() {
		return this.showTableHeader;
	}


	public void setShowTableHeader(boolean showTableHeader) {
		this.showTableHeader = showTableHeader;
	}


	public Color getTableHeaderFGColor() {
		return this.tableHeaderFGColor;
	}


	public void setTableHeaderFGColor(Color tableHeaderFGColor) {
		this.tableHeaderFGColor = tableHeaderFGColor;
	}


	public Color getTableHeaderBGColor() {
		return this.tableHeaderBGColor;
	}


	public void setTableHeaderBGColor(Color tableHeaderBGColor) {
		this.tableHeaderBGColor = tableHeaderBGColor;
	}


	public String getTableHeaderFontAlignment() {
		return this.tableHeaderFontAlignment;
	}


	public void setTableHeaderFontAlignment(String tableHeaderFontAlignment) {
		this.tableHeaderFontAlignment = tableHeaderFontAlignment;
	}


	public String getTableHeaderFontStyle() {
		return this.tableHeaderFontStyle;
	}


	public void setTableHeaderFontStyle(String tableHeaderFontStyle) {
		// Only the method name is logged through the shared tracer, not the new value, and then
		// the field is assigned.
		Tracer.log("setTableHeaderFontStyle");
		this.tableHeaderFontStyle = tableHeaderFontStyle;
	}


	public boolean isShowTableFooter() {
		return this.showTableFooter;
	}


	public void setShowTableFooter(boolean showTableFooter) {
		this.showTableFooter = showTableFooter;
	}


	public Color getTableFooterFGColor() {
		return this.tableFooterFGColor;
	}


	public void setTableFooterFGColor(Color tableFooterFGColor) {
		this.tableFooterFGColor = tableFooterFGColor;
	}


	public Color getTableFooterBGColor() {
		return this.tableFooterBGColor;
	}


	public void setTableFooterBGColor(Color tableFooterBGColor) {
		this.tableFooterBGColor = tableFooterBGColor;
	}


	public String getTableFooterFontAlignment() {
		return this.tableFooterFontAlignment;
	}


	public void setTableFooterFontAlignment(String tableFooterFontAlignment) {
		this.tableFooterFontAlignment = tableFooterFontAlignment;
	}


	public String getTableFooterFontStyle() {
		return this.tableFooterFontStyle;
	}


	public void setTableFooterFontStyle(String tableFooterFontStyle) {
		// This setter follows the same log-then-assign pattern as the header font-style setter.
		Tracer.log("setTableFooterFontStyle");
		this.tableFooterFontStyle = tableFooterFontStyle;
	}


	/**
	 * This value can differ from the translatable form's default-language text until store brings
	 * the two in step.
	 */
	public String getTableFooterDescription() {
		return tableFooterDescription;
	}


	/**
	 * Only the plain text changes here. The translatable object keeps its own default-language
	 * text, and store replaces this value with that text when one exists.
	 */
	public void setTableFooterDescription(String tableFooterDescription) {
		this.tableFooterDescription = tableFooterDescription;
	}
	
	
	/**
	 * The held object itself is returned, so changes made to it apply to this style directly.
	 */
	public TranslatableText getTranslatableTableFooterDescription() {
		return this.translatableTableFooterDescription;
	}
	
	
	/**
	 * Although this overload has the same name as the String one, it replaces the translatable
	 * object and leaves the plain description unchanged. The object passed in is kept by
	 * reference.
	 */
	public void setTableFooterDescription(final TranslatableText tableFooterDescription) {
		this.translatableTableFooterDescription = tableFooterDescription;
	}


	public boolean isFirstColumnFormat() {
		return this.firstColumnFormat;
	}


	public void setFirstColumnFormat(boolean firstColumnFormat) {
		// This flag is written under the FormatEnabled child in XML and under the
		// firstColumnFormat key in config.
		this.firstColumnFormat = firstColumnFormat;
	}


	public Color getFirstColumnFGColor() {
		return this.firstColumnFGColor;
	}


	public void setFirstColumnFGColor(Color firstColumnFGColor) {
		this.firstColumnFGColor = firstColumnFGColor;
	}


	public Color getFirstColumnBGColor() {
		return this.firstColumnBGColor;
	}


	public void setFirstColumnBGColor(Color firstColumnBGColor) {
		this.firstColumnBGColor = firstColumnBGColor;
	}


	public Color getFirstColumnSecondBGColor() {
		return this.firstColumnSecondBGColor;
	}


	public void setFirstColumnSecondBGColor(Color firstColumnSecondBGColor) {
		this.firstColumnSecondBGColor = firstColumnSecondBGColor;
	}


	public String getFirstColumnFontAlignment() {
		return this.firstColumnFontAlignment;
	}


	public void setFirstColumnFontAlignment(String firstColumnFontAlignment) {
		this.firstColumnFontAlignment = firstColumnFontAlignment;
	}


	public String getFirstColumnFontStyle() {
		return this.firstColumnFontStyle;
	}


	public void setFirstColumnFontStyle(String firstColumnFontStyle) {
		this.firstColumnFontStyle = firstColumnFontStyle;
	}


	public Color getColumnsFGColor() {
		return this.columnsFGColor;
	}


	public void setColumnsFGColor(Color columnsFGColor) {
		this.columnsFGColor = columnsFGColor;
	}


	public Color getColumnsBGColor() {
		return this.columnsBGColor;
	}


	public void setColumnsBGColor(Color columnsBGColor) {
		this.columnsBGColor = columnsBGColor;
	}


	public Color getColumnsSecondBGColor() {
		return this.columnsSecondBGColor;
	}


	/**
	 * The second color is stored whatever the enable switch says. The switch is a separate field
	 * set through setColumnsSecondBGColorEnabled.
	 */
	public void setColumnsSecondBGColor(Color columnsSecondBGColor) {
		this.columnsSecondBGColor = columnsSecondBGColor;
	}


	public String getColumnsFontAlignment() {
		return this.columnsFontAlignment;
	}


	public void setColumnsFontAlignment(String columnsFontAlignment) {
		this.columnsFontAlignment = columnsFontAlignment;
	}


	public String getColumnsFontStyle() {
		return this.columnsFontStyle;
	}


	/**
	 * Alignment and style are free strings. The FONT_ALIGNMENT_ and FONT_STYLE_ constants are the
	 * values the constructors use as defaults, but nothing here rejects other text.
	 */
	public void setColumnsFontStyle(String columnsFontStyle) {
		this.columnsFontStyle = columnsFontStyle;
	}
}
