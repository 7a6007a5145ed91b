/*
 * Draws each qualifier tree row as a newly built MultiColorLabel. An element with a non-empty id
 * attribute is labelled with its id and, if present, its name attribute; every other node shows
 * its node name. The icon follows the node kind, and the background depends on whether the row is
 * selected and whether its index is even. Colors and icons passed as null fall back to black,
 * white and the look-and-feel tree icons.
 */
package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Renders qualifier tree nodes with their id and name, alternating row
 * backgrounds and node type icons.
 */
public class QualifierTreeCellRenderer extends BaseTreeCellRenderer {
  
  static IBISTracer Tracer = IBISTracer
      .getTracer(QualifierTreeCellRenderer.class);
  
  /**
   * Added to each channel of the second background to get the selection color, so selected rows
   * are darker.
   */
  static final int DELTA_BRIGHT_SELECTED_BACKGROUND = -40;

  static final int DELTA_BRIGHT_ATTRIBUTES = 70;

  private Color _foreground;

  private Color _background;

  private Color _selectedBackground;

  private Color _secondBackground;

  private Icon _icon;
  private Icon _leafIcon;
  private Icon _attributeIcon;

  private Icon _iconM;

  private Icon _iconS;

  private Icon _iconSG;

  private Icon _iconC;

  private Icon _iconE;
  
  /** XML View Perspective */
  private int node_view_type = 1;
  
  /** View Name */
  private String treeName = "";
  
  /** Properties keeping relations between view type and properties view */
  private Properties displayProps = new Properties();
  
  /**
   * Creates an instance of TreeCellRenderer with foreground, background,
   * second background colors and icons.
   * 
   * @param foreground foreground color
   * @param background background color
   * @param secondBackground color for each second tree line
   * @param icon the non-leaf icon
   * @param leafIcon the leaf icon
   * @param attributeIcon the attribute icon
   */
  public QualifierTreeCellRenderer(Color foreground, Color background, Color secondBackground,
      Icon icon, Icon leafIcon, Icon attributeIcon) {
    // Missing icons fall back to the look-and-feel closed-folder and leaf icons; in that case
    // attributes share the leaf icon.
    _icon = icon != null? icon : 
    	UIManager.getLookAndFeelDefaults().getIcon("Tree.closedIcon");
    _leafIcon = leafIcon != null? leafIcon : 
    	UIManager.getLookAndFeelDefaults().getIcon("Tree.leafIcon");
    _attributeIcon = attributeIcon != null? attributeIcon : 
      	UIManager.getLookAndFeelDefaults().getIcon("Tree.leafIcon");
    _foreground = foreground != null ? foreground : Color.black;
    _background = background != null ? background : Color.white;
    // Without a second background, even and odd rows both use the plain background and look the
    // same.
    _secondBackground = secondBackground != null ? secondBackground
        : _background;
    
    // Example: a second background of (230,230,230) gives a selection color of (190,190,190); with
    // every color null, white is darkened to (215,215,215).
    _selectedBackground = changeBrightness(_secondBackground,
        DELTA_BRIGHT_SELECTED_BACKGROUND);
    initIcons(icon);
  }

  private void initIcons(Icon icon) {
      ImageServer imgServer = ImageServer.getInstance();

      int size = 16;
      _iconM = imgServer.getScaledImageIcon("16x16/xml_message_16.png", size, size);
      _iconS = imgServer.getScaledImageIcon("16x16/xml_segment_16.png", size, size);
      _iconSG = imgServer.getScaledImageIcon("16x16/xml_segment-group_16.png", size, size);
      _iconC = imgServer.getScaledImageIcon("16x16/xml_composite-element_16.png", size, size);
      _iconE = imgServer.getScaledImageIcon("16x16/xml_element_16.png", size, size);
  }  
  
  
  /**
   * @param type the label type
   */
  public void setLabelType(final int type) {
    node_view_type = type;
  }
  
  /**
   * @return the label type
   */
  public int getLabelType() {
    return node_view_type;
  }
  
  /**
   * @param name the tree name
   */
  public void setTreeName(final String name) {
      treeName = name;
    }
    
    /**
     * @return the tree name
     */
    public String getTreeName() {
      return treeName;
    }
    
    /**
     * @return the display properties
     */
    public Properties getProperties() {
      return displayProps;
    }
    
  /**
   * @param key String
   * @return boolean
   */
  public boolean isSetProperty(final String key) {
      // Only a stored value equal to true, in any letter case, counts; a missing key or any other
      // value gives false.
      boolean result = false;
      if (getProperties() != null) {
        String val = getProperties().getProperty(key);
        if (val != null && val.equalsIgnoreCase("true")) result = true;
      }
      return result;
  }
  
  /**
   * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
   *      java.lang.Object, boolean, boolean, boolean, int, boolean)
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    String text;
    
    // The value must be an XmlProcessingTreeNode, since the cast fails for any other object.
    Node node = ((XmlProcessingTreeNode) value).getXmlNode();
    String nodeName = node.getName()!=null? node.getName() : "";
    String nodeText = node.getText().trim();
    
    String att = null; 
    // Only elements can carry the id and name attributes used in the label.
    if (node.getNodeType() == Node.ELEMENT_NODE) { 
    	att = ((Element)node).attributeValue(QualifierTree.ATTRIBUTE_NAME_ID);
    }
    // Example: id Q1 with name Age gives "Q1 - Age", id Q1 without a name gives "Q1", and an empty
    // or missing id falls back to the node name, or to an empty label if the node has no name.
    if ((att == null) || (att.equals(""))) {
      text = ""+ nodeName;
    } else {
      String name = ((Element)node).attributeValue(QualifierTree.ATTRIBUTE_NAME_NAME);
      text = att;
    	if (name != null) {
    		text += " - "+ name;
    	}
  	}
    
    MultiColorLabel renderer = new MultiColorLabel(text);

    Color fgColor = _foreground;
    
    renderer.setFont(tree.getFont());
    renderer.setForeground(fgColor);

    // Attribute nodes always get the attribute icon even though they are leaves, which is why this
    // test comes before the leaf test.
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
    	renderer.setIcon(_attributeIcon);
    } else if (leaf) {
      renderer.setIcon(_leafIcon);
    } else {
      renderer.setIcon(_icon);
    }

    
    // Row 0 and every other even row use the second background and odd rows use the plain one; the
    // foreground stays the same for selected rows.
    if (selected) {
      renderer.setBackground(_selectedBackground);
    } else {      
      if (row % 2 == 0) {
        renderer.setBackground(_secondBackground);
    } else {
        renderer.setBackground(_background);
    }
    }
    
    renderer.doLayout();

    return renderer;
  }

  

  private Color changeToGray(Color color) {
    int r = shortize((color.getRed() + color.getGreen() + color.getBlue()) / 3);
    return new Color(r, r, r);
  }

  /**
   * Shifts each channel by delta and clamps it with shortize, so 20 - 40 becomes 0 instead of a
   * negative value, which Color would reject.
   */
  private Color changeBrightness(Color color, int delta) {
    return new Color(shortize(color.getRed() + delta), shortize(color
        .getGreen()
        + delta), shortize(color.getBlue() + delta));
  }

  /**
   * Clamps the value to the 0 to 255 channel range; the short result widens back to int when it is
   * passed to Color.
   */
  private short shortize(int i) {
    if (i > 255)
      i = 255;
    else if (i < 0) i = 0;    

    return (short) i;
  }
}
