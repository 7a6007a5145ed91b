/*
 * Describes how a report column's cells are shown. A "Text" style carries colours, font style,
 * alignment and a symbol, each with an enable flag. Any other type carries an image path instead.
 * Every style also has a compare mode with two compare values. The Element constructor reads the
 * child elements that store writes, with the same names and the same type split, so a stored style
 * can be read back. The Icon in image is neither read nor written by either of them and is not
 * copied by the copy constructor.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;

import javax.swing.Icon;

import org.dom4j.Element;

public class ColumnStyle {

    static final IBISTracer Tracer = IBISTracer.getTracer(ColumnStyle.class);

    /**
     * Only an exact "Text" selects the text branch in reading and storing; every other type value
     * uses ImagePath.
     */
    public static final String TYPE_IMAGE = "Image";

    public static final String TYPE_TEXT = "Text";

    /**
     * Repository folder path for report icons, exposed as a constant.
     */
    public static final String REPOSITORY_PATH = "/Global/System/Reporting/Icons/";

    /**
     * Decides which fields store writes and the Element constructor reads.
     */
    private String type;

    /**
     * Each enable flag travels with its value through store and the Element constructor. The value
     * itself is kept even while the flag is false.
     */
    private boolean enableTextFGColor;

    private Color textFGColor;

    private boolean enableTextBGColor;

    private Color textBGColor;

    private boolean enableTextFontAlignment;

    private String textFontAlignment;

    private boolean enableTextFontStyle;

    private String textFontStyle;

    private boolean enableSymbol;

    private String symbol;

    private String imagePath;

    /**
     * Stored and read for every type; defaults to "IsAny" with empty compare values.
     */
    private String compareMode;

    private String compareValue1;

    private String compareValue2;

    /**
     * Only set through setImage. It is not persisted, and a copied style starts without one.
     */
    private Icon image;

    /**
     * Default style: "Text" type, black text on white, "Bold", "Center", an empty image path,
     * "IsAny", and every enable flag off.
     */
    public ColumnStyle() {

        type = ColumnStyle.TYPE_TEXT;
        enableTextFGColor = false;
        textFGColor = new Color(0, 0, 0);
        enableTextBGColor = false;
        textBGColor = new Color(255, 255, 255);
        enableTextFontStyle = false;
        textFontStyle = "Bold";
        enableTextFontAlignment = false;
        textFontAlignment = "Center";
        imagePath = "";
        compareMode = "IsAny";
        compareValue1 = "";
        compareValue2 = "";

        enableSymbol = false;
        symbol = "\u00a4";

    }

    /**
     * Copies every persisted field, sharing the Color and String references, but leaves image
     * null.
     */
    public ColumnStyle(ColumnStyle style) {
        type = style.getType();
        enableTextFGColor = style.isEnableTextFGColor();
        textFGColor = style.getTextFGColor();
        enableTextBGColor = style.isEnableTextBGColor();
        textBGColor = style.getTextBGColor();
        enableTextFontAlignment = style.isEnableTextFontAlignment();
        textFontAlignment = style.getTextFontAlignment();
        enableTextFontStyle = style.isEnableTextFontStyle();
        textFontStyle = style.getTextFontStyle();
        imagePath = style.getImagePath();
        compareMode = style.getCompareMode();
        compareValue1 = style.getCompareValue1();
        compareValue2 = style.getCompareValue2();

        enableSymbol = style.isEnableSymbol();
        symbol = style.getSymbol();

    }

    /**
     * Starts from the same defaults as the no-argument constructor, so fields of the branch not
     * taken keep them. For example, with Type "Image" the colours stay black on white. Every
     * element the chosen branch reads must exist, because getText is called on each lookup result
     * directly.
     */
    public ColumnStyle(Element root) {

        type = ColumnStyle.TYPE_TEXT;

        enableTextFGColor = false;
        textFGColor = new Color(0, 0, 0);

        enableTextBGColor = false;
        textBGColor = new Color(255, 255, 255);
        enableTextFontStyle = false;
        textFontStyle = "Bold";
        enableTextFontAlignment = false;
        textFontAlignment = "Center";
        imagePath = "";
        compareMode = "IsAny";
        compareValue1 = "";
        compareValue2 = "";

        enableSymbol = false;
        symbol = "\u00a4";

        // Overwrites the default type, so the branch below follows the XML and not the default.
        type = root.selectSingleNode("Type").getText();

        if (type.equals(ColumnStyle.TYPE_TEXT)) {
            String value = root.selectSingleNode("EnableForegroundColor").getText();
            // Only the exact text "true" enables a flag; "TRUE" or "yes" leaves it off.
            enableTextFGColor = value.equals("true");

            value = root.selectSingleNode("ForegroundColor").getText();
            // Color.decode takes decimal, "#", "0x" or octal notation and throws
            // NumberFormatException on other text.
            textFGColor = Color.decode(value);

            value = root.selectSingleNode("EnableBackgroundColor").getText();
            enableTextBGColor = value.equals("true");

            value = root.selectSingleNode("BackgroundColor").getText();
            textBGColor = Color.decode(value);

            value = root.selectSingleNode("EnableFontStyle").getText();
            enableTextFontStyle = value.equals("true");

            textFontStyle = root.selectSingleNode("FontStyle").getText();

            value = root.selectSingleNode("EnableFontAlignment").getText();
            enableTextFontAlignment = value.equals("true");

            textFontAlignment = root.selectSingleNode("FontAlignment").getText();

            value = root.selectSingleNode("EnableSymbol").getText();
            enableSymbol = value.equals("true");

            symbol = root.selectSingleNode("Symbol").getText();
        } else {
            // Image styles read only ImagePath here, so their text fields keep the defaults.
            imagePath = root.selectSingleNode("ImagePath").getText();
        }

        // Compare settings are read for both types.
        compareMode = root.selectSingleNode("CompareMode").getText();

        compareValue1 = root.selectSingleNode("CompareValue1").getText();

        compareValue2 = root.selectSingleNode("CompareValue2").getText();

    }

    /**
     * Appends child elements to root without clearing it, so storing twice into one element
     * duplicates every child. Flags are written as "true" or "false", which is the text the
     * Element constructor tests for.
     */
    public void store(Element root) {
        Element elem = root.addElement("Type");
        elem.setText(type);
        if (type.equals(ColumnStyle.TYPE_TEXT)) {

            elem = root.addElement("EnableForegroundColor");
            if (enableTextFGColor) {
                elem.setText("true");
            } else {
                elem.setText("false");
            }
            elem = root.addElement("ForegroundColor");
            // Colours go through Colors.toHexString, and the Element constructor reads them back
            // with Color.decode.
            elem.setText(Colors.toHexString(textFGColor));

            elem = root.addElement("EnableBackgroundColor");
            if (enableTextBGColor) {
                elem.setText("true");
            } else {
                elem.setText("false");
            }
            elem = root.addElement("BackgroundColor");
            elem.setText(Colors.toHexString(textBGColor));
            elem = root.addElement("EnableFontStyle");
            if (enableTextFontStyle) {
                elem.setText("true");
            } else {
                elem.setText("false");
            }

            elem = root.addElement("FontStyle");
            elem.setText(textFontStyle);
            elem = root.addElement("EnableFontAlignment");
            if (enableTextFontAlignment) {
                elem.setText("true");
            } else {
                elem.setText("false");
            }

            elem = root.addElement("FontAlignment");
            elem.setText(textFontAlignment);

            elem = root.addElement("EnableSymbol");
            if (enableSymbol) {
                elem.setText("true");
            } else {
                elem.setText("false");
            }

            elem = root.addElement("Symbol");
            elem.setText(symbol);

        } else {
            // Image styles write only ImagePath, so their text settings are not persisted.
            elem = root.addElement("ImagePath");
            elem.setText(imagePath);
        }

        // Written for both types, matching the constructor's unconditional reads.
        elem = root.addElement("CompareMode");
        elem.setText(compareMode);

        elem = root.addElement("CompareValue1");
        elem.setText(compareValue1);

        elem = root.addElement("CompareValue2");
        elem.setText(compareValue2);
    }

    public Icon getImage() {
        return image;
    }

    public void setImage(Icon image) {
        this.image = image;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isEnableTextFGColor() {
        return enableTextFGColor;
    }

    public void setEnableTextFGColor(boolean enableTextFGColor) {
        this.enableTextFGColor = enableTextFGColor;
    }

    public boolean isEnableTextBGColor() {
        return enableTextBGColor;
    }

    public void setEnableTextBGColor(boolean enableTextBGColor) {
        this.enableTextBGColor = enableTextBGColor;
    }

    public boolean isEnableTextFontAlignment() {
        return enableTextFontAlignment;
    }

    public void setEnableTextFontAlignment(boolean enableTextFontAlignment) {
        this.enableTextFontAlignment = enableTextFontAlignment;
    }

    public boolean isEnableTextFontStyle() {
        return enableTextFontStyle;
    }

    public void setEnableTextFontStyle(boolean enableTextFontStyle) {
        this.enableTextFontStyle = enableTextFontStyle;
    }

    public boolean isEnableSymbol() {
        return enableSymbol;
    }

    public void setEnableSymbol(boolean enableSymbol) {
        this.enableSymbol = enableSymbol;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Color getTextFGColor() {
        return textFGColor;
    }

    public void setTextFGColor(Color textFGColor) {
        this.textFGColor = textFGColor;
    }

    public Color getTextBGColor() {
        return textBGColor;
    }

    public void setTextBGColor(Color textBGColor) {
        this.textBGColor = textBGColor;
    }

    public String getTextFontAlignment() {
        return textFontAlignment;
    }

    public void setTextFontAlignment(String textFontAlignment) {
        this.textFontAlignment = textFontAlignment;
    }

    public String getTextFontStyle() {
        return textFontStyle;
    }

    public void setTextFontStyle(String textFontStyle) {
        this.textFontStyle = textFontStyle;
    }

    public String getType() {
        return type;
    }

    /**
     * Changing the type changes which fields store writes; the values for the other type are kept
     * in memory but are not stored.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getCompareMode() {
        return compareMode;
    }

    public void setCompareMode(String compareMode) {
        this.compareMode = compareMode;
    }

    public String getCompareValue1() {
        return compareValue1;
    }

    public void setCompareValue1(String compareValue1) {
        this.compareValue1 = compareValue1;
    }

    public String getCompareValue2() {
        return compareValue2;
    }

    public void setCompareValue2(String compareValue2) {
        this.compareValue2 = compareValue2;
    }

}
