/*
 * Applies a fixed look to one RSyntaxTextArea. It first sets editing behavior and highlight
 * colors, then installs a syntax scheme copied from the area's current one and recolored per token
 * type. Every style in the copy first gets the library's default font. Comment styles are then
 * replaced with italic ones, and keyword, separator and operator styles with bold ones. Finally,
 * other token types get styles given colors only. Nothing is changed until initLayout is called.
 */
package com.velnonex.ibis.configuration.utils.editor;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.StyleContext;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextAreaBase;

/**
 * This class is used to set the correct layout and color to the {@link RSyntaxTextArea}.
 */
public class RSyntaxTextAreaLayouter {

  private final RSyntaxTextArea syntaxTextArea;

  public RSyntaxTextAreaLayouter(RSyntaxTextArea syntaxTextArea) {
    this.syntaxTextArea = syntaxTextArea;
  }

  public void initLayout() {
    // Behavior and colors come first. The scheme step then sets the area's font, so font changes
    // belong there.
    configureSyntaxArea(syntaxTextArea);

    setSyntaxScheme(syntaxTextArea);
  }

  private void configureSyntaxArea(RSyntaxTextArea syntaxTextArea) {
    syntaxTextArea.setAutoIndentEnabled(true);
    syntaxTextArea.setBracketMatchingEnabled(true);
    syntaxTextArea.setCaretColor(Color.black);
    syntaxTextArea.setClearWhitespaceLinesEnabled(false);
    syntaxTextArea.setDisabledTextColor(Color.darkGray);
    syntaxTextArea.setFadeCurrentLineHighlight(true);
    syntaxTextArea.setHighlightCurrentLine(true);
    syntaxTextArea
        .setCurrentLineHighlightColor(new java.awt.Color(235, 235, 235));
    syntaxTextArea.setHyperlinkForeground(Color.blue);
    syntaxTextArea.setHyperlinksEnabled(true);
    syntaxTextArea.setMarginLineColor(Color.lightGray);
    syntaxTextArea.setMarginLineEnabled(false);
    // The margin line is disabled, so its position and color only matter if it is enabled later.
    syntaxTextArea.setMarginLinePosition(80);
    syntaxTextArea.setMarkAllHighlightColor(Colors.VELNONEX_BEIGE);
    syntaxTextArea.setMarkOccurrences(true);
    syntaxTextArea.setMarkOccurrencesColor(new java.awt.Color(235, 242, 255));
    syntaxTextArea.setRoundedSelectionEdges(false);
    // The selection color is the background darkened by 30 through GfxUtil. It is read at this
    // point, so a later background change won't alter it.
    syntaxTextArea.setSelectionColor(GfxUtil.changeBrightness(
        syntaxTextArea.getBackground(), -30));
    syntaxTextArea.setTabsEmulated(true);
    syntaxTextArea.setAntiAliasingEnabled(true);
    syntaxTextArea.setWhitespaceVisible(false);
    syntaxTextArea.setCodeFoldingEnabled(true);
    syntaxTextArea.setCloseMarkupTags(true);
  }

  private void setSyntaxScheme(RSyntaxTextArea syntaxTextArea) {
    // Edits a clone, which is only installed by setSyntaxScheme at the end of this method.
    SyntaxScheme syntaxScheme =
        (SyntaxScheme) syntaxTextArea.getSyntaxScheme().clone();

    // Both font helpers return without changes when this font is null.
    Font font = RTextAreaBase.getDefaultFont();
    // setFont overwrites the font of every style present, so it must run before the bold and
    // italic styles are set, or they would lose those fonts.
    setFont(syntaxScheme, font);
    setCommentFontAndStyle(syntaxScheme, font);

    // Runs last and only touches token types the comment and keyword step leaves alone. The styles
    // it creates replace ones that setFont had just given the base font.
    setStyles(syntaxScheme);

    syntaxTextArea.setSyntaxScheme(syntaxScheme);
    // The area's own font is set to the same font, and revalidate lets the layout pick up the new
    // metrics.
    syntaxTextArea.setFont(font);
    syntaxTextArea.revalidate();
  }

  private void setStyles(SyntaxScheme syntaxScheme) {
    // Functions get the beige darkened by 60 and strings the green darkened by 80. Booleans and
    // all number literals share the blue.
    Color functionColor = GfxUtil.changeBrightness(Colors.VELNONEX_BEIGE, -60);
    Color literalNumberColor = Colors.VELNONEX_BLUE;
    Color literalStringColor = GfxUtil.changeBrightness(Colors.VELNONEX_GREEN, -80);
    Color error = Colors.VELNONEX_RED;

    syntaxScheme.setStyle(Token.FUNCTION, new Style(
        functionColor, null));
    syntaxScheme.setStyle(Token.LITERAL_BOOLEAN, new Style(
        literalNumberColor, null));
    syntaxScheme.setStyle(Token.LITERAL_NUMBER_DECIMAL_INT, new Style(literalNumberColor,
        null));
    syntaxScheme
        .setStyle(Token.LITERAL_NUMBER_FLOAT, new Style(literalNumberColor,
            null));
    syntaxScheme
        .setStyle(Token.LITERAL_NUMBER_HEXADECIMAL, new Style(literalNumberColor,
            null));
    syntaxScheme.setStyle(Token.LITERAL_STRING_DOUBLE_QUOTE, new Style(literalStringColor,
        null));
    syntaxScheme
        .setStyle(Token.LITERAL_CHAR, new Style(literalStringColor,
            null));
    syntaxScheme.setStyle(Token.LITERAL_BACKQUOTE, new Style(literalStringColor,
        null));
    syntaxScheme.setStyle(Token.DATA_TYPE, new Style(
        new Color(0, 128, 128), null));
    syntaxScheme.setStyle(Token.VARIABLE, new Style(
        new Color(0, 0, 158), null));
    // Identifiers and whitespace get a style with no colors set.
    syntaxScheme.setStyle(Token.IDENTIFIER, new Style(null, null));
    syntaxScheme.setStyle(Token.WHITESPACE, new Style(null, null));

    syntaxScheme
        .setStyle(Token.PREPROCESSOR, new Style(new Color(128, 128, 128), null));

    syntaxScheme.setStyle(Token.ERROR_IDENTIFIER, new Style(error, null));
    syntaxScheme.setStyle(Token.ERROR_NUMBER_FORMAT, new Style(error, null));
    syntaxScheme.setStyle(Token.ERROR_STRING_DOUBLE, new Style(error, null));
    syntaxScheme.setStyle(Token.ERROR_CHAR, new Style(error, null));

  }

  private void setCommentFontAndStyle(SyntaxScheme syntaxScheme, Font baseFont) {

    // Without a base font no bold or italic variant can be built, so these tokens keep the styles
    // from the clone.
    if (baseFont == null) {
      return;
    }

    Color commentColor = new java.awt.Color(132, 132, 132);
    Color keywordColor = new java.awt.Color(44, 75, 101);
    Color operatorColor = new java.awt.Color(0, 0, 80);
    Color separatorColor = new java.awt.Color(0, 80, 0);

    StyleContext sc = StyleContext.getDefaultStyleContext();
    // The bold and italic variants keep the base font's family and size, so only the weight or
    // slant differs from other tokens.
    Font boldFont = sc.getFont(baseFont.getFamily(), Font.BOLD,
        baseFont.getSize());
    Font commentFont = sc.getFont(baseFont.getFamily(), Font.ITALIC,
        baseFont.getSize());

    syntaxScheme.setStyle(Token.COMMENT_EOL, new Style(commentColor, null,
        commentFont));
    syntaxScheme.setStyle(Token.COMMENT_MULTILINE, new Style(commentColor,
        null, commentFont));
    syntaxScheme.setStyle(Token.COMMENT_DOCUMENTATION, new Style(commentColor,
        null, commentFont));
    syntaxScheme.setStyle(Token.RESERVED_WORD, new Style(keywordColor, null,
        boldFont));
    syntaxScheme.setStyle(Token.SEPARATOR, new Style(separatorColor, null,
        boldFont));
    syntaxScheme.setStyle(Token.OPERATOR, new Style(operatorColor, null,
        boldFont));
  }

  private void setFont(SyntaxScheme syntaxScheme, Font font) {

    if (font == null) {
      return;
    }

    // Null style slots are skipped. Each existing style object in the cloned scheme has its font
    // field assigned directly.
    for (int i = 0; i < syntaxScheme.getStyleCount(); i++) {
      if (syntaxScheme.getStyle(i) != null) {
        syntaxScheme.getStyle(i).font = font;
      }
    }
  }

}
