/*
 * Renders XML tree rows like XmlTreeCellRenderer, but gives elements in the XSL namespace their
 * own look. Such rows get a monospaced font, two colors for the prefix and attribute parts, an
 * icon tinted by the node's age, and a separate background. Each call to
 * getTreeCellRendererComponent recomputes _isXsltCommand, and the background getters read that
 * flag, so they reflect the cell being rendered.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.xslt.XsltUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;

import org.dom4j.Element;
import org.dom4j.Node;

public class XslTreeCellRenderer extends XmlTreeCellRenderer {

	//color for namespace prefix
	protected Color _xsltCommandsColor;

	//color for xsl element name
	protected Color _xsltCommandsColor2;

	//font and color templates for xsl commands (plain / marked)
	protected MultiColorRenderer _xsltLabel, _xsltLabelMarked;

	protected JLabel _grayLabel, _grayLabelMarked;

	protected ImageIcon _xsltIcon = ImageServer.getInstance().getImageIcon("16x16/colored/taskgenerator-toolbar_xslt-command_16.png");

	protected ImageIcon _xsltIconNew;

	protected ImageIcon _xsltIconEdited;

	protected Color _commandBackground;
	protected Color _commandSecondBackground;

	boolean _isXsltCommand;

	/**
	 * Adds 50 pixels to the width the superclass reports.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width += 50;
		return d;
	}

	/**
	 * The given color is used for the attribute region and the XSL labels, and a
	 * brightness-shifted copy is used for the prefix and the gray label; the labels must exist
	 * before this runs.
	 */
	public void setCommandsColor(Color color) {
		_xsltCommandsColor2 = color;
		_xsltCommandsColor =  GfxUtil.changeBrightness(_xsltCommandsColor2, 80);
		_grayLabel.setForeground(_xsltCommandsColor);
		_xsltLabelMarked.setForeground(_xsltCommandsColor2);
		_xsltLabel.setForeground(_xsltCommandsColor2);
	}

	/**
	 * A null background turns the command background off, so both background getters fall back to
	 * the superclass.
	 */
	public void setCommandsBackground(Color background) {
		_commandSecondBackground = background;
		if (background!=null)
			_commandBackground = GfxUtil.changeBrightness(background, 15);
		else
			_commandBackground = null;
	}

	/**
	 * The labels are created before setCommandsColor is called, because that method writes to
	 * them.
	 */
	public XslTreeCellRenderer(Color xsltCommandsColor) {
		super();

		_xsltLabel = new MultiColorRenderer();
		// Keeps the default label's font size and only swaps the family to monospaced.
		_xsltLabel.setFont(
				new Font("Monospaced", Font.PLAIN, _xsltLabel.getFont().getSize()));

		_xsltLabelMarked = new MultiColorRenderer();
		_xsltLabelMarked.setFont(_xsltLabel.getFont().deriveFont(Font.BOLD));

		_grayLabel = new JLabel();

		_grayLabelMarked = new JLabel();
		_grayLabelMarked.setFont(
				_grayLabelMarked.getFont().deriveFont(Font.BOLD));

		addDoubt("match");
		addDoubt("select");
		addDoubt("test");

		setCommandsColor(xsltCommandsColor);

		tailColor = new Color(200, 140, 140);
	}

	public void setAgeNodeColors(Color newNodeColor, Color editedNodeColor) {
		super.setAgeNodeColors(newNodeColor, editedNodeColor);
		// The tinted icons are derived after the superclass sets deltaNew and deltaEdited; until
		// this is called they stay null.
		_xsltIconNew = changeColor(_xsltIcon, deltaNew);
		_xsltIconEdited = changeColor(_xsltIcon, deltaEdited);
	}

	public void setXslt(boolean value) {
		_isXsltCommand = value;
	}

	public Color getBackgroundNonSelectionColor() {
		if (!_isXsltCommand || _commandBackground==null)
			return super.getBackgroundNonSelectionColor();
		else {
			return _commandBackground;
		}
	}

	public Color getSecondBackground() {
		return _isXsltCommand&&_commandBackground!=null?
				_commandSecondBackground:super.getSecondBackground();
	}

	public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean selected, boolean expanded, 
			boolean leaf, int row, boolean hasFocus) {

		XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) value;
		Node node = treeNode.getXmlNode();
		Element element = null;
		if (node.getNodeType()==Node.ELEMENT_NODE)
			element = (Element) node;      

		JLabel label = 
			(JLabel) super.getTreeCellRendererComponent(
					tree, value, selected, expanded, leaf, row, hasFocus);

		String text = label.getText();
		// A row counts as an XSL command only when it is an element that XsltUtil places in the
		// XSL namespace and the label has text.
		_isXsltCommand = text!=null&&element!=null&&XsltUtil.isXslNamespace(element);

		if (_isXsltCommand) {

			if (treeNode.isMarked()) {
				renderer.setFont(_xsltLabelMarked.getFont());
				renderer.setForeground(_xsltLabelMarked.getForeground());
			} else {
				renderer.setFont(_xsltLabel.getFont());
				renderer.setForeground(_xsltLabel.getForeground());
			}

			// For xsl:value-of (select='a'), the first 3 characters get the prefix color, the text
			// from index 12 to the end gets the attribute color, and the local name between them
			// keeps the foreground set above.
			renderer.setColors(0,
					//color until element name
					element.getNamespacePrefix().length(),
					_xsltCommandsColor);
			renderer.setColors(element.getQualifiedName().length(),
					//xsl attribute values
					text.length(),
					_xsltCommandsColor2);

			// For breakpoint rows, the icon left by the superclass call is not replaced.
			if (!((XmlProcessingTreeNode) value).isBreakpoint()) {
				if (treeNode.getAge()==2)
					renderer.setIcon(_xsltIconEdited);
				else
					if (treeNode.getAge()==1)
						renderer.setIcon(_xsltIconNew);
					else
						renderer.setIcon(_xsltIcon);

			}

			// The tail is taken to be the end of the rendered text, so its last
			// tail.toString().length() characters are colored with tailColor; the row must be an
			// XmlTreeNode.
			Object tail = ((XmlTreeNode) treeNode).getTail();
			if (tail!=null) {
				int len = renderer.getText().length();
				renderer.setColors(len-tail.toString().length(),
						len,tailColor);
			}
		} else {
			// Non-XSL rows only change font when they are marked text, comment or CDATA rows.
			if ((node.getNodeType()==Node.TEXT_NODE ||
					node.getNodeType()==Node.COMMENT_NODE ||	
					node.getNodeType()==Node.CDATA_SECTION_NODE) &&
					treeNode.isMarked())
				renderer.setFont(_grayLabelMarked.getFont());
		}

		return renderer;
	}

}
