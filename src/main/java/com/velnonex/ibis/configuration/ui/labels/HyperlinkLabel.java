package com.velnonex.ibis.configuration.ui.labels;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * The HyperlinkLabel class creates a JTextPane to show HTML content.<br/>
 * It uses the UIManager, so that font styles and colors are the same as those of other labels.
 */
public class HyperlinkLabel extends JTextPane {

	private static final long serialVersionUID = 1L;

	/**
	 * When a hyperlink is activated, the given listener is fired with the
	 * hyperlink URL as action command (an empty string if there is no URL).
	 * 
	 * @param htmlWithHyperlink HTML WITH expected hyperlink
	 */
	public HyperlinkLabel(String htmlWithHyperlink, final ActionListener hyperLinkActionListener) {	
		super();
		addHyperlinkListener( new HyperlinkListener() {
	      public void hyperlinkUpdate( HyperlinkEvent hle ) {
	         if ( HyperlinkEvent.EventType.ACTIVATED.equals( hle.getEventType() ) ) {
	        	String command = hle.getURL() != null ? hle.getURL().toString() : "";
	     		hyperLinkActionListener.actionPerformed(new ActionEvent(hle.getSource(), 0, command));	
	         }
	      }
	    } );
		
		
		
		// The content type must be set before any text or font. Only then is text parsed as HTML,
		// and setFont casts the document to HTMLDocument.
		setContentType("text/html");
		setText(htmlWithHyperlink);
		setOpaque(false);
		setEditable(false);
		setFont(UIManager.getFont("Label.font"));
		setBackground(UIManager.getColor("Label.background"));
		setForeground(UIManager.getColor("Label.foreground"));
		setMargin(new Insets(0,0,0,0));
	}
	/**
	 * Wraps the text in html and body tags unless it already starts with an html tag.
	 */
	@Override
	public void setText(String htmlWithHyperlink) {
		String textToSet = htmlWithHyperlink;
		// The check is case-sensitive and does not skip leading whitespace, so "<HTML>" or "
		// <html>" get wrapped again. A null text throws here.
		if (!textToSet.startsWith("<html")){
			textToSet = "<html><body>" + htmlWithHyperlink + "</body></html>";
		}
		super.setText(textToSet);
	}
	/**
	 * Applies the font to the body style of the document, or adds a matching style sheet rule.
	 */
	@Override
	public void setFont(Font font) {
		
		StyledDocument doc =  getStyledDocument();
		// During construction the document may not exist yet. In that case only the component font
		// is set.
		if (doc != null){
			Style style = doc.getStyle("body");		
			if (style != null){
				StyleConstants.setFontFamily(style , font.getFamily());
				StyleConstants.setFontSize(style , font.getSize());
				StyleConstants.setItalic(style, (font.getStyle() & Font.ITALIC) != 0);
				StyleConstants.setBold(style, (font.getStyle() & Font.BOLD) != 0);
			}else{
				StyleSheet styleSheet = ((HTMLDocument)getDocument()).getStyleSheet();
	            styleSheet.addRule("body { font-family: " + font.getFamily() + 
	                               "; font-size: " + font.getSize() + "pt; margin-top: 0pt; margin-bottom: 0pt }");
	            // Zero paragraph margins keep the pane as compact as a plain label.
	            styleSheet.addRule("div, pre, p { margin-top: 0pt; margin-bottom: 0pt; }");
			}
		}	

		super.setFont(font);
	}
}
