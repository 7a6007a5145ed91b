/*
 * A transparent text pane for frame text. Its vertical alignment comes from one of three shared
 * editor kits and its horizontal alignment from one of three shared paragraph attribute sets.
 * setStyle picks both and writes the font's color, size, bold and italic into the chosen attribute
 * set. It then applies that set to the first paragraph of the document. The kits and attribute
 * sets are static, so every FramesLabel uses the same instances.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.DiagramEditorKit;

import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class FramesLabel extends JTextPane {

	private static DiagramEditorKit TOP_ALIGNED_EDITOR_KIT = new DiagramEditorKit(SwingConstants.TOP);
	private static DiagramEditorKit CENTER_ALIGNED_EDITOR_KIT = new DiagramEditorKit(SwingConstants.CENTER);
	private static DiagramEditorKit BOTTOM_ALIGNED_EDITOR_KIT = new DiagramEditorKit(SwingConstants.BOTTOM);

	private static SimpleAttributeSet LEFT_ALIGNED_ATTRIBUTE_SET = createSimpleAttributeSet(StyleConstants.ALIGN_LEFT);
	private static SimpleAttributeSet CENTER_ALIGNED_ATTRIBUTE_SET = createSimpleAttributeSet(StyleConstants.ALIGN_CENTER);
	private static SimpleAttributeSet RIGHT_ALIGNED_ATTRIBUTE_SET = createSimpleAttributeSet(StyleConstants.ALIGN_RIGHT);

	public FramesLabel() {
		setOpaque(false);
	}
	
	public void setStyle(int vertical, int horizontal, ChangeableFont changeableFont) {
		DiagramEditorKit editorKit = getDiagramEditorKit(vertical);
		// JEditorPane.setEditorKit installs a fresh document created by the kit, so any text
		// already present is dropped; text has to be set after setStyle.
		setEditorKit(editorKit);
		SimpleAttributeSet attributeSet = getAttributeSet(horizontal);
		// The shared static set is changed in place, so these font values stay on it for every
		// FramesLabel using this alignment until the next setStyle call.
		StyleConstants.setForeground(attributeSet, changeableFont.getColor());
		
		StyleConstants.setFontSize(attributeSet, changeableFont.getSize());
		// Only a style exactly equal to BOLD or ITALIC matches; a combined BOLD | ITALIC style
		// sets neither.
		StyleConstants.setBold(attributeSet, changeableFont.getStyle() == Font.BOLD);
		StyleConstants.setItalic(attributeSet, changeableFont.getStyle() == Font.ITALIC);

		StyledDocument doc = getStyledDocument();
		// Replaces the attributes of the paragraph at offset 0; replace = true drops whatever
		// attributes that paragraph had before.
		doc.setParagraphAttributes(0, 1, attributeSet, true);
	}

	private static SimpleAttributeSet getAttributeSet(int swingConstant) {
		// Any value other than CENTER or RIGHT, LEFT included, gives left alignment.
		if(swingConstant == SwingConstants.CENTER) {
			return CENTER_ALIGNED_ATTRIBUTE_SET;
		}
		else if(swingConstant == SwingConstants.RIGHT) {
			return RIGHT_ALIGNED_ATTRIBUTE_SET;
		}
		else {
			return LEFT_ALIGNED_ATTRIBUTE_SET;
		}
	}

	private static DiagramEditorKit getDiagramEditorKit(int verticalAlignment) {
		// Any value other than CENTER or BOTTOM, TOP included, gives the top-aligned kit.
		if(verticalAlignment == SwingConstants.CENTER) {
			return CENTER_ALIGNED_EDITOR_KIT;
		}
		else if(verticalAlignment == SwingConstants.BOTTOM) {
			return BOTTOM_ALIGNED_EDITOR_KIT;
		}
		else {
			return TOP_ALIGNED_EDITOR_KIT;
		}
	}

	private static SimpleAttributeSet createSimpleAttributeSet(int horizontalAlignment) {
		SimpleAttributeSet currentAttributes = new SimpleAttributeSet();
		StyleConstants.setAlignment(currentAttributes, horizontalAlignment);
		// "Dialog" is a Java logical font name, so the family is resolved on each platform.
		StyleConstants.setFontFamily(currentAttributes, "Dialog");
		return currentAttributes;
	}

}
