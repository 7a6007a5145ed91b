/*
 * A Swing text pane that colors XML with ordered regular expressions, draws line numbers in a left
 * margin and shades the row that holds the caret. Inserted text, setText and caret moves all call
 * setMarks, which queues a StyleUpdater on the event thread. The updater walks the given span,
 * applies the first RegExStyle from setupPatterns that matches at each position, and meanwhile
 * detaches the caret, undo and document listeners, reattaching them in a finally block. The editor
 * kit's view factory supplies NumberedParagraphView and LineHighlighterLabelView, which read the
 * enclosing editor's colors and caret line while painting.
 */
package com.velnonex.ibis.configuration.utils.editor;

import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * <p>
 * A simple XML Source Editor with syntax highlighting.
 * </p>
 */
public class XmlEditor extends JTextPane implements CaretListener 
{
	/** A list of {@link RegExStyle} objects*/
	private final ArrayList<RegExStyle> _patterns = new ArrayList<RegExStyle>();
	
	/** Color of the line number that is shown next to every line */
	private Color _lineCount = Color.lightGray;
	
	/** A color that might be used to highlight the current line in the editor view*/
	private Color _activeLineBackground = new Color(245,245,245);
	
	/** Color of the 'normal' text */
	private Color _textColor = Color.black;
	
	/** Color of tags */
	private Color _tagColor = Colors.VELNONEX_BLUE;
	
	/** Color of attribute names */
	private Color _attributeNameColor = Colors.VELNONEX_RED;
	
	/** Color of attribute values */
	private Color _attributeValueColor = Colors.VELNONEX_GREEN;
	
	/** Color of xml comments */
	private Color _commentColor = Color.lightGray;
	
	/** Color of CDATA elements */
	private Color _cdataColor = Color.darkGray;
	
	/** If set to true, the highlighting of the syntax is active */
	private boolean _useStyles = true;

	/** Listener stub for the undoable edits of the text */
	private UndoableEditListener _undoableEditlistener;

	/** Listener that will mark the modified text segments*/
	private DocumentListener _documentListener;

    /**
     * Reads the whole document from offset 0 to its length; on BadLocationException the exception
     * message is returned instead of the text.
     */
    @Override
	public String getText() {
	      
	      StyledDocument document = (StyledDocument) this.getDocument();
	      try {
	         return document.getText(0,document.getLength());
	      } catch (BadLocationException e) {
	    	  return e.getLocalizedMessage();
	      }
	   }
	/**
	 * Default constructor
	 */
	public XmlEditor()
	{
      // Patterns must exist before any text arrives, since each insertion queues a StyleUpdater
      // that reads them.
      setupPatterns();
      XmlEditorKit xmlEditorKit = new XmlEditorKit();
	  setEditorKit(xmlEditorKit);
	  // The listener is created after setEditorKit because installing a kit also installs a new
	  // document from it; a listener added earlier would stay on the discarded document.
	  _documentListener = new DocumentListener() 
	  {
         @Override
         public void removeUpdate(DocumentEvent e) {
         }
         @Override
         public void insertUpdate(DocumentEvent e) 
         {
        	 // Only insertions trigger restyling; removals and attribute changes are ignored,
        	 // including the attribute changes the updater itself makes.
        	 setMarks((StyledDocument) getDocument(), e.getOffset(), e.getLength());
         }
         @Override
         public void changedUpdate(DocumentEvent e) {
         }
       };
       getDocument().addDocumentListener(_documentListener);
	}

	/**
	 * The listener is only stored here; it is added to the document in the finally block of a
	 * StyleUpdater run and removed again at the start of the next one.
	 */
	public void setUndoableEditListener(UndoableEditListener listener){
		_undoableEditlistener = listener;
	}
	/**
	 * Define default xml style patterns.
	 */
	private void setupPatterns()
	{
		// Every pattern is anchored with ^ so it only matches at the start of the remaining text.
		// CDATA and comment bodies accept any character except the closer, or a single closer
		// character followed by a different one.
		String patternCDATA = "^<!\\[CDATA\\[([^\\]]|\\][^\\]])*\\]\\]>";
		String patternComment = "^<!--([^-]|-[^-])*-->";
		String patternPIStarts = "^<\\?[^\\s]+";
		String patternPIEnds = "^\\?>";
		String patternTagStarts = "^<([^\\s>]|/[^\\s>])+";
		String patternTagEnds = "^(>|/>)";
		String patternAttrValueDQ = "^\"[^\"]*\"";
		String patternAttrValueSQ = "^'[^']*'";
		String patternWhitespace = "^\\s+";
		// Needs a word character plus 1 to 100 further characters before '=', so "id=" matches as
		// a whole while a one-letter name like "x=" does not.
		String patternAttrName = "^\\w([^=\\s<>]|/[^>]){1,100}=";
	    // Can match an empty string, which the updater treats as no match.
	    String patternTagContent = "^[^<>]*";
		
		_patterns.clear();
		Pattern pattern;
		SimpleAttributeSet style;
			 		
		// Comments and CDATA come first because "<!--" or "<![CDATA[" would otherwise be taken by
		// the tag-start pattern.
		pattern = Pattern.compile(patternComment);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _commentColor);
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));

		pattern = Pattern.compile(patternCDATA);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _cdataColor);
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternPIStarts);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _tagColor);
		StyleConstants.setBold(style, true);
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternPIEnds);
		// Reuses the processing-instruction start style object, so both share one attribute set.
		_patterns.add(new RegExStyle(pattern, style));

		// Attribute names are tried before the catch-all tag content pattern, which would
		// otherwise swallow text like id="1" whole.
		pattern = Pattern.compile(patternAttrName);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _attributeNameColor);
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternAttrValueDQ);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _attributeValueColor);
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternAttrValueSQ);
		style = new SimpleAttributeSet();
		// No foreground is set, and because styles replace existing attributes, single-quoted
		// values are drawn in the pane's default foreground.
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternTagStarts);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _tagColor);
		StyleConstants.setBold(style, true);
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternTagEnds);
		// Shares the tag-start attribute set, like the processing-instruction pair above.
		_patterns.add(new RegExStyle(pattern, style));
		
		pattern = Pattern.compile(patternWhitespace);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _textColor);
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));
		
		// Must stay last: it accepts any run without angle brackets, so anything after it would
		// never be reached for such text.
		pattern = Pattern.compile(patternTagContent);
		style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, _textColor);
		StyleConstants.setBold(style, false);
		_patterns.add(new RegExStyle(pattern, style));		
	}

	/**
	 * This function changes the xml text by updating the styles depending on the
	 * patterns created by setupPatterns()
	 *  
	 * @param doc 
	 * 			The document (usually getDocument()) will be parsed
	 * @param offset
	 * 			The offset of the changed text (in {@link DocumentEvent#getOffset()})
	 * @param len
	 * 			The length of the changed text (in {@link DocumentEvent#getLength()})
	 */
	public void setMarks(StyledDocument doc, int offset, int len)
	{
		// Deferred with invokeLater because this is called from inside a DocumentListener
		// notification, where the document rejects changes; the styling runs once the current edit
		// has finished.
		if (_useStyles)
			SwingUtilities.invokeLater(new StyleUpdater(this, doc, offset, len));
	}
	
    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        // Returning false keeps lines from being wrapped to the viewport width, so long lines
        // scroll horizontally.
        return false;
    }
    @Override
    public void setSize(Dimension d) 
    {
        // Widens the pane to at least its parent's width so it fills the viewport when the text is
        // narrow; a parent must be present.
        if(d.width<getParent().getSize().width)
            d.width = getParent().getSize().width;
        super.setSize(d);
    }

	/**
	 * @return the textColor
	 */
	public Color getTextColor() {
		return _textColor;
	}

	/**
	 * @param textColor the textColor to set
	 */
	public void setTextColor(Color textColor) {
		_textColor = textColor;
	}

	/**
	 * @return the tagColor
	 */
	public Color getTagColor() {
		return _tagColor;
	}

	/**
	 * @param tagColor the tagColor to set
	 */
	public void setTagColor(Color tagColor) {
		_tagColor = tagColor;
	}

	/**
	 * @return the attributeNameColor
	 */
	public Color getAttributeNameColor() {
		return _attributeNameColor;
	}

	/**
	 * @param attributeNameColor the attributeNameColor to set
	 */
	public void setAttributeNameColor(Color attributeNameColor) {
		_attributeNameColor = attributeNameColor;
	}

	/**
	 * @return the attributeValueColor
	 */
	public Color getAttributeValueColor() {
		return _attributeValueColor;
	}

	/**
	 * @param attributeValueColor the attributeValueColor to set
	 */
	public void setAttributeValueColor(Color attributeValueColor) {
		_attributeValueColor = attributeValueColor;
	}

	/**
	 * @return the commentColor
	 */
	public Color getCommentColor() {
		return _commentColor;
	}

	/**
	 * @param commentColor the commentColor to set
	 */
	public void setCommentColor(Color commentColor) {
		_commentColor = commentColor;
	}

	/**
	 * Runnable that updates the styles of the given document section
	 */
	private class StyleUpdater implements Runnable
	{
		/**
		 * Each updater covers one span of one document and runs once on the event thread.
		 */
		private StyledDocument _doc;
		private int _offset;
		private int _len;
		private XmlEditor _xmlEditor;
		public StyleUpdater(XmlEditor panel, StyledDocument newDoc, int newOffset, int newLen)
		{
			_doc = newDoc;
			_offset = newOffset;
			int len = newDoc.getLength();
			// The span always reaches one character past the change. Example: document length 50,
			// offset 40: a change of length 20 (60 > 50) gives 50 - 40 + 1 = 11, a change of
			// length 5 gives 6.
			_len = (newOffset + newLen > len) ? len - _offset + 1 : newLen + 1; 
			_xmlEditor = panel;
		}
		@Override
		public void run() 
		{
			XmlEditor.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Listeners are detached so that the attribute edits below do not reach them; the
			// finally block restores them even if styling fails.
			_xmlEditor.removeCaretListener(_xmlEditor);
			_xmlEditor.getDocument().removeUndoableEditListener(_undoableEditlistener);
			_xmlEditor.getDocument().removeDocumentListener(_documentListener);
			try {
				boolean patternFound = false;
				int docStart = _offset;
				CharSequence textToColor = _doc.getText(docStart, _len);

				// Each pass consumes one matched token from the front of textToColor and advances
				// docStart by the same amount.
				while (textToColor.length() > 0) 
				{
					patternFound = false;
					// Example: for <a id="1"> the passes match "<a" (tag start), " " (whitespace),
					// "id=" (attribute name), "\"1\"" (double-quoted value) and ">" (tag end).
					for (int i = 0; i < _patterns.size(); i++) 
					{
						RegExStyle pattern = _patterns.get(i);
						Matcher matcher = pattern.getPattern().matcher(
								textToColor);
						if (matcher.find()) 
						{	
							int end = matcher.end();
							// end should to be >0 to continue 
							if (matcher.end() != 0) 
							{
								// replace is true, so attributes from an earlier pass over the
								// same text are discarded rather than merged.
								_doc.setCharacterAttributes(docStart, end, pattern.getStyle(),
										true);
								docStart += end;
								textToColor = textToColor.subSequence(end, textToColor.length());
								patternFound = true;
							}
							// break on the first match 
							break;
						}
					}
					// If the loop can't find a regex pattern to match the markup, then format the remaining text as the default size and color.
					if (!patternFound) 
					{
						// Only bold is cleared; with replace set, any previous color is dropped
						// too, leaving the pane's default foreground.
						SimpleAttributeSet defaultSet = new SimpleAttributeSet();
						StyleConstants.setBold(defaultSet, false);
						_doc.setCharacterAttributes(docStart, textToColor.length(), defaultSet, true);
						textToColor = "";						
						break;
					}
				}
			} catch (Exception e) 
			{
				// Wrapped as unchecked so it can leave run(); the finally block still restores
				// listeners and the cursor.
				throw new RuntimeException(e);
			} finally {
				_xmlEditor.addCaretListener(_xmlEditor);
				_xmlEditor.getDocument().addUndoableEditListener( _undoableEditlistener);
				_xmlEditor.getDocument().addDocumentListener(_documentListener);
				XmlEditor.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		try {
			// Restyles from the nearest '<' before the caret through the first '>' after it.
			// Example: text ab<cd>ef, caret at 4: start 2, '>' at index 1 of "d>ef", end = 1 + (4
			// - 2) = 3, and StyleUpdater widens that to 4 characters, restyling "<cd>".
			StyledDocument sDoc = ((StyledDocument)this.getDocument());
			int cPos = e.getDot();
			int length = sDoc.getLength();
			String before = sDoc.getText(0, cPos);
			String after = sDoc.getText(cPos, length - cPos);
			int start = before.lastIndexOf('<');
			if (start < 0)
				start = 0;
			int end = after.indexOf('>') + (cPos -start);
			// The value passed on is a length from start; out-of-range values fall back to the
			// document length, which the updater clamps again.
			if (end < 0 || end > length)
				end = length;
			setMarks(sDoc, start, end);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setText(String t) {
		// Listeners are detached so that neither the removal nor the insertion below triggers
		// styling; the whole text is styled once further down instead.
		removeCaretListener(this);
		getDocument().removeDocumentListener(_documentListener);
	    Document doc = getDocument();
	    // A blank document is shown while the content is replaced and again while the caret is
	    // reset, so the view never works on the half-updated document.
	    Document blank = new DefaultStyledDocument(); /* temporarily set document to blank  */ 
	    setDocument(blank); /*so the underline styles aren't preserved */
	    try {
           doc.remove(0, doc.getLength());
           // Inserted with no attributes; colors come later from the queued StyleUpdater.
           doc.insertString(0, t, null);
        }
        catch (BadLocationException e) {
            throw new RuntimeException();
        }
	    setDocument(doc);
        getDocument().addDocumentListener(_documentListener);
        
        if(_useStyles) {
	    	StyledDocument sDoc = ((StyledDocument)this.getDocument());
	    	setDocument(blank); /*so the underline styles aren't preserved */
	    	// Queues styling of the whole text; it runs later on the event thread, after this
	    	// method has restored the document.
	    	setMarks(sDoc,0,sDoc.getLength());
	    	super.setCaretPosition(0);
	    	addCaretListener(this);
	    	setDocument(sDoc);
	    	SimpleAttributeSet attributes = new SimpleAttributeSet();
	    	Font font = sDoc.getFont(attributes);
	    	FontRenderContext frc = ComponentUtils.getFontRenderContext(this);
	    	// Tab stops sit at multiples of the width of two spaces in the document font. Example:
	    	// if two spaces measure 14 pixels, the 15 stops fall at 14, 28, up to 210.
	    	float tab = (float) font.getStringBounds("  ", frc).getWidth();
	    	TabSet tabs = new TabSet(new TabStop[]{new TabStop(tab), new TabStop(2*tab), new TabStop(3*tab), new TabStop(4*tab),
	    	               new TabStop(5*tab), new TabStop(6*tab), new TabStop(7*tab),
	    	               new TabStop(8*tab), new TabStop(9*tab), new TabStop(10*tab),
	    	               new TabStop(11*tab), new TabStop(12*tab), new TabStop(13*tab),
	    	               new TabStop(14*tab), new TabStop(15*tab)});
	    	StyleConstants.setTabSet(attributes, tabs);
	    	// Applied to every paragraph with replace set, so any earlier paragraph attributes are
	    	// dropped.
	    	sDoc.setParagraphAttributes(0, sDoc.getLength(), attributes, true);
	    }
	    else {
	    	// Without styling, the caret listener stays off, so caret moves trigger no restyling.
	    	setCaretPosition(0);
	    	removeCaretListener(this);
	    }
	}

	/**
	 * @param useStyles the useStyles to set
	 */
	public void setUseStyles(boolean useStyles) {
		_useStyles = useStyles;
	}

	/**
	 * @return the useStyles
	 */
	public boolean isUseStyles() {
		return _useStyles;
	}
	
	/**
	 * The root element's children are the lines, so the index of the child holding the caret, plus
	 * one, is a 1-based line number; a caret at offset 0 gives 1.
	 */
	public int getLineAtCaret() {
		   int caretPosition = getCaretPosition();
		    Element root = this.getDocument().getDefaultRootElement();
		    return root.getElementIndex( caretPosition ) + 1;
		} 

	//////////////////////// STYLE RELATED ///////////////////////////////
	/**
	 * Simple holder for a regex and a corresponding style
	 *
	 */
	public static class RegExStyle
	{
		/**
		 * Both fields can be replaced through public setters; the attribute set may be shared
		 * between several entries.
		 */
		private Pattern _pattern;
	    private MutableAttributeSet _attributeSet;
	    public RegExStyle(Pattern aPattern, MutableAttributeSet anAttributeSet)
	    {
	    	_pattern = aPattern;
	    	_attributeSet = anAttributeSet;
	    }
		/**
		 * @return the pattern
		 */
		public Pattern getPattern() {
			return _pattern;
		}
		/**
		 * @return the style
		 */
		public MutableAttributeSet getStyle() {
			return _attributeSet;
		}
		/**
		 * @param aPattern the pattern to set
		 */
		public void setPattern(Pattern aPattern) {
			_pattern = aPattern;
		}
		/**
		 * @param anAttributeSet the style to set
		 */
		public void setStyle(MutableAttributeSet anAttributeSet) {
			_attributeSet = anAttributeSet;
		}
	}
	
	/**
	 * Inner, non-static classes so that the views can read the enclosing editor's colors and caret
	 * line. A new factory is returned on each call.
	 */
	class XmlEditorKit extends StyledEditorKit {
		   @Override
		   public ViewFactory getViewFactory() {
		      return new XmlViewFactory();
		   }
		}

		class XmlViewFactory implements ViewFactory {
		   @Override
		   public View create(Element elem) {
		      // Content elements and any element of unknown or missing name get the highlighting
		      // label view; paragraphs get the numbered view.
		      String kind = elem.getName();
		      if (kind != null) {
		            if (kind.equals(AbstractDocument.ContentElementName)) {
		               return new LineHighlighterLabelView(elem);
		            }
		           if (kind.equals(AbstractDocument.ParagraphElementName)) {
		               return new NumberedParagraphView(elem);
		            } else if (kind.equals(AbstractDocument.SectionElementName)) {
		               return new BoxView(elem, View.Y_AXIS);
		            } else if (kind.equals(StyleConstants.ComponentElementName)) {
		               return new ComponentView(elem);
		            } else if (kind.equals(StyleConstants.IconElementName)) {
		               return new IconView(elem);
		            }
		         }
		      

		      // default to text display
		      return new LineHighlighterLabelView(elem);
		   }
		}
		class NumberedParagraphView extends ParagraphView {
			   /**
			    * Pixels added to the left inset to reserve the margin where numbers are drawn.
			    */
			   public short NUMBERS_WIDTH = 28;
			   public NumberedParagraphView(Element e) {
			      super(e);
			   }

			   @Override
			    protected short getLeftInset() {
			        return (short) (super.getLeftInset() + NUMBERS_WIDTH);
			   }


			   @Override
			   public void paintChild(Graphics g, Rectangle r, int n)
			   {
			      super.paintChild(g, r, n);

			      // n is the row index inside this paragraph. Example: if the two preceding
			      // paragraphs hold 1 and 3 rows, row n = 1 here is numbered 1 + 3 + 1 + 1 = 6.
			      int previousLineCount = getPreviousLineCount();
			      // Subtracting the inset moves the number to the left edge of the reserved
			      // margin; the baseline sits 3 pixels above the row's bottom.
			      int numberX = r.x - getLeftInset() ;
			      int numberY = r.y + r.height - 3;

			      g.setColor(_lineCount);
			      g.setFont(g.getFont().deriveFont(Font.PLAIN));
			      g.drawString(Integer.toString(previousLineCount + n + 1), numberX, numberY);
			   }


			   /**
			   * Gets the number of lines in the paragraphs before this one
			   * (number of real lines, but not sentences).
			   */
			  public int getPreviousLineCount() {
			      // Sums the row counts of the sibling views before this one; the loop stops at
			      // this view.
			      int lineCount = 0;
			      View parent = getParent();
			      int count = parent.getViewCount();
			      for (int i = 0; i < count; i++) {
			         if (parent.getView(i) == this) {
			            break;
			         } else {
			            lineCount += parent.getView(i).getViewCount();
			         }
			      }
			      return lineCount;
			   }
			}
		class LineHighlighterLabelView extends LabelView {
			   public LineHighlighterLabelView(Element elem) {
			      super(elem);
			   }
			   @Override
			   public void paint(Graphics g, Shape a)
			   {
			      Rectangle r = a.getBounds();

			      int numberY = r.y + r.height -3;

			      int caretY = getLineAtCaret() * r.height;
			      if(caretY==numberY){
			           g.setColor(_activeLineBackground);
			           // Filled before super.paint so the text is drawn on top; the huge width
			           // runs the shade to the pane's right edge.
			           g.fillRect(r.x, r.y, Integer.MAX_VALUE, r.height);
			        }
			      super.paint(g,a);
			   }
			}
}
