/*
 * Provides a syntax-highlighting text area for editing XPath expressions. Each constructor runs
 * initXPathTextArea once, which applies a layouter, the "text/lua" style, no current-line
 * highlight, a caret that keeps selections shown and no auto-indent. setFont pushes a new font
 * into every token style of a cloned syntax scheme before handing it to the superclass.
 * select(line, offset, line, offset) turns zero-based line and offset pairs into document offsets
 * through getPosition. When the area is marked mandatory, a document listener restyles the
 * background after every edit, so an empty mandatory field shows the mandatory color.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.components.I_IBISMandatoryComponent;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.editor.RSyntaxTextAreaLayouter;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rtextarea.CaretStyle;
import org.fife.ui.rtextarea.ConfigurableCaret;

public class XPathTextArea extends RSyntaxTextArea implements I_IBISComponent, I_IBISMandatoryComponent {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(XPathTextArea.class);

	private String componentName;

	private boolean mandatory = false;

	public XPathTextArea() {
		super();
		initXPathTextArea();
	}

	public XPathTextArea(int rows, int columns) {
		super(rows, columns);
		initXPathTextArea();
	}

	private void initXPathTextArea() {
		new RSyntaxTextAreaLayouter(this).initLayout();
		setSyntaxEditingStyle("text/lua");
		setHighlightCurrentLine(false);
		setCaret(new AlwaysSelectionVisibleCaret());
		setCaretStyle(0, CaretStyle.VERTICAL_LINE_STYLE);
		setAutoIndentEnabled(false);
	}

	@Override
	public void setFont(Font font) {
		// A null font is ignored completely: neither the syntax scheme nor the superclass font
		// changes.
		if (font != null) {
			SyntaxScheme ss = getSyntaxScheme();
			if (ss != null) {
				// The styles are edited on a clone, and the clone is then installed with
				// setSyntaxScheme.
				ss = (SyntaxScheme) ss.clone();
				for (int i = 0; i < ss.getStyleCount(); i++) {
					if (ss.getStyle(i) != null) {
						// Boldness is read before the font is replaced, because the assignment
						// below overwrites it. Styles that were bold get a black foreground
						// instead.
						boolean isBold = ss.getStyle(i).font != null && ss.getStyle(i).font.isBold();
						ss.getStyle(i).font = font;
						if (isBold) {
							ss.getStyle(i).foreground = Color.black;
						}
					}
				}
				setSyntaxScheme(ss);
			}			
			// The superclass font is set only after the token styles already carry the new font.
			super.setFont(font);
		}
	}

	@Override
	public Insets getInsets() {
		Insets i = super.getInsets();
		// Only the top inset changes: it is one pixel smaller than the superclass value, and the
		// left, bottom and right insets are passed through.
		return new Insets(i.top - 1, i.left, i.bottom, i.right);
	}
	
	@Override
	public void addNotify() {
		// Any exception from the superclass is caught and written to the debug trace, so it does
		// not reach the caller.
		try {
			super.addNotify();
		} catch(Exception ex) {
			Tracer.debug(ex);
		}
	}
	
	@Override
	public void paint(Graphics g) {
		// As with addNotify, a failure while painting is only traced at debug level and does not
		// stop the caller.
		try {
			super.paint(g);
		} catch(Exception ex) {
			Tracer.debug(ex);
		}
	}
	
	
	/**
	 * Selects the text between the specified beginning and ending tokens, locations. beginLine and endLine start
	 * with line zero.
	 *
	 * @param beginLine
	 * @param beginLineOffset
	 * @param endLine
	 * @param endLineOffset
	 */
	public void select(int beginLine, int beginLineOffset, int endLine, int endLineOffset) {
		// Each line and offset pair becomes an absolute document offset, and the plain
		// offset-based select then applies them.
		select(getPosition(beginLine, beginLineOffset), getPosition(endLine, endLineOffset));
	}

	private int getPosition(int line, int lineOffset) {
		if (line <= 0) {
			return lineOffset;
		}
		try {
			return getLineEndOffset(line - 1) + lineOffset; // -1, RSyntaxTextArea beginLine = 0
		} catch (BadLocationException e) {
			Tracer.debug(e);
			return 0;
		}
	}

	/**
	 * A caret that keeps the text selection drawn when the area loses focus.
	 */
	static class AlwaysSelectionVisibleCaret extends ConfigurableCaret {

		private static final long serialVersionUID = 1L;

		/**
		 * Starts false, so an initial call reporting no focus changes nothing.
		 */
		private boolean isFocused;

		// Workaround to always show selected text
		@Override
		public void setSelectionVisible(boolean hasFocus) {
			// Runs only on a real focus change. Switching visibility off and then on refreshes the
			// selection and always leaves it visible, whatever the focus.
			if (hasFocus != isFocused) {
				isFocused = hasFocus;
				super.setSelectionVisible(false);
				super.setSelectionVisible(true);
			}
		}
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public boolean isMandatory() {
		return mandatory;
	}

	@Override
	public void setMandatory(boolean isMandatory) {
		// Removing the listener before adding it keeps repeated setMandatory(true) calls from
		// registering it twice.
		mandatory = isMandatory;
		if (isMandatory) {
			getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
			getDocument().addDocumentListener(mandatoryStyleDocumentListener);
		} else {
			getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
		}
		// Applied at once so the background matches the current text without waiting for an edit.
		styleMandatory();
	}

	private void styleMandatory() {
		// The mandatory color is used only while the field is mandatory and its text is not set
		// according to StringUtil.
		if (isMandatory() && StringUtil.isNotSet(getText())) {
			setBackground(WorkSpace.getColorProperty(WorkbenchFieldColors.MandatoryFieldBackground));
		} else {
			// The normal background is taken from a freshly built XPathTextArea, which is created
			// on every call.
			setBackground(new XPathTextArea().getBackground());
		}
	}

	/**
	 * Every kind of document change, whether insert, remove or attribute change, reapplies the
	 * mandatory styling.
	 */
	private final DocumentListener mandatoryStyleDocumentListener = new DocumentListener() {
		@Override
		public void removeUpdate(DocumentEvent e) {
			styleMandatory();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			styleMandatory();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			styleMandatory();
		}
	};
}
