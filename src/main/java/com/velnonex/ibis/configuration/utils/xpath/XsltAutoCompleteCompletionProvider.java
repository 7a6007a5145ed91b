package com.velnonex.ibis.configuration.utils.xpath;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;

/**
 * Code completion provider for the Xpath functions.
 * 
 */
public class XsltAutoCompleteCompletionProvider extends
		DefaultCompletionProvider implements CompletionProvider {
	
	public boolean isBackspaseKeyPressed = false;

	public XsltAutoCompleteCompletionProvider() {

	}

	/**
	 * Determines if a character is valid within an XPath expression.
	 * 
	 * @param ch
	 *            the char value.
	 * @return true if character is valid or else false.
	 */
	protected boolean isValidChar(char ch) {
		// This overrides the base character test, so '$', ':', '_', '-' and ';' also count as part
		// of the text typed before the caret.
		return ch == '$' || ch == ':' || Character.isLetterOrDigit(ch)
				|| ch == '_' || ch == '-' || ch == ';';
	}

	@Override
	public List getCompletions(JTextComponent comp) {
		return super.getCompletions(comp);
	}
	
	public boolean isBackspaseKeyPressed() {
		return isBackspaseKeyPressed;
	}

	public void setBackspaseKeyPressed(boolean backspaseKeyPressed) {
		this.isBackspaseKeyPressed = backspaseKeyPressed;
	}

	/**
	 * This function is helps to get the previous xml tag of the current cursor
	 * position.
	 * 
	 * @param comp
	 *            the JTextComponent.
	 * @return the previous xml tag, "ROOTNODE" if the path has no previous
	 *         tag, null if the text before the cursor contains no "/", or an
	 *         empty string if the text could not be read.
	 */
	public String getPreviousXmlTagText(JTextComponent comp) {
		// get segment
		Document doc = comp.getDocument();
		// The segment runs from the start of the caret's line up to the caret, never past the line
		// start.
		int dot = comp.getCaretPosition();

		Element root = doc.getDefaultRootElement();
		int index = root.getElementIndex(dot);
		Element elem = root.getElement(index);
		int start = elem.getStartOffset();
		int len = dot - start;

		try {
			doc.getText(start, len, seg);
		} catch (BadLocationException e) {
			e.printStackTrace();
			// An empty string marks a read failure, unlike null, which means no "/" was found.
			return "";
		}

		int segEnd = seg.offset + len;
		start = segEnd - 1;

		// Scan back from the caret over tag path characters to find where the path starts. For
		// example, with "x ns:a/b[2]/c" before the caret the scan stops at ':' and the input is
		// "a/b[2]/c".
		while (start >= seg.offset && isValidXmlTagChar(seg.array[start])) {
			start--;
		}

		// move to the first valid character
		start++;

		len = segEnd - start;
		final String inputString = len == 0 ? "" : new String(seg.array,
				start, len);

		// logic to split the string based on "/".
		if (!inputString.isEmpty()) {
			// In "a/b[2]/c" the last "/" is at 6 and the text before it is "a/b[2]". The tag
			// between the two last slashes is "b[2]", which is returned as "b".
			int lastIndex = inputString.lastIndexOf("/");
			if (lastIndex >= 0) {
				String newString = (inputString.substring(0, inputString
						.lastIndexOf("/")));
				if (!newString.isEmpty()) {
					int newLastIndex = newString.lastIndexOf("/") + 1;
					if (newLastIndex >= 0) {
						return getRetunString(inputString.substring(
								newLastIndex, lastIndex));
					}
				}
				// A path with only a leading slash, such as "/c", has no tag before it.
				return "ROOTNODE";
			}
		}

		// return null if no valid element found.
		return null;
	}

	/**
	 * Strips a trailing predicate such as "[1]" from the xml tag.
	 * 
	 * @param substring
	 *            a string containg the xml tag.
	 * @return a string representing the xml tag of the Xpath element.
	 */
	private String getRetunString(String substring) {

		// Only a trailing predicate is cut, from the first '[' on. "b[1][2]" becomes "b", while
		// "b[1]x" is kept as is.
		if (substring.endsWith("]") && substring.contains("[")) {

			return substring.substring(0, substring.indexOf("["));
		}
		return substring;
	}

	/**
	 * Determines if a character is valid within an xml tag path.
	 * 
	 * @param ch
	 *            the character to check.
	 * @return boolean value.
	 */
	protected boolean isValidXmlTagChar(char ch) {
		// Unlike isValidChar, ':' and '$' are not accepted here, so a prefix or variable ends the
		// backward scan.
		return ch == '_' || Character.isLetterOrDigit(ch) || ch == '/'
				|| ch == '[' || ch == ']' || ch == '-';
	}

}
