package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTree;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Renderer for displaying nodes within the XmlTree.
 * It displays the correct icon, text and hint if possible.
 */
public class XmlTreeCellRenderer extends BaseTreeCellRenderer
{
   /**
    * Brightness offset used to derive brighterColor from the text color.
    */
   public static final int DELTA_BRIGHT_ATTRIBUTES = 70;

   private static final byte[] DELTA_TO_ZERO = {-60, -60, -60};

   protected Color secondBackground;

   protected Color brighterColor;

   /**
    * color for using inactive oder proceeded nodes
    */
   protected Color grayColor;

   /**
    * color for differ new nodes
    */
   protected Color deltaNew;

   /**
    * color for differ edited nodes
    */
   protected Color deltaEdited;

   /**
    * color for differ removed nodes
    */
   protected Color deltaRemoved;

   /**
    * color for tail text
    */
   protected Color tailColor = new Color(210, 130, 130);


   /**
    * default icon for nodes which have children
    */
   private ImageIcon icon;

   /**
    * default icon for leaf nodes (those without children)
    */
   private ImageIcon _leafIcon;

   /**
    * default icon for attribute nodes
    */
   private ImageIcon attributeIcon;

   /**
    * default icon for text nodes
    */
   private ImageIcon textIcon;

   /**
    * default icon for comment
    */
   private ImageIcon commentIcon;

   /**
    * default icon for PI
    */
   private ImageIcon piIcon;

   /**
    * default icon for CDATA sections
    */
   private ImageIcon cdataIcon;

   /**
    * default icon for namespace nodes
    */
   private ImageIcon namespaceIcon;

   /**
    * default icon for breakpoints
    */
   private ImageIcon breakpointIcon;

   /**
    * icon for nodes which have children and are new
    */
   private ImageIcon iconNew;

   /**
    * icon for leaf nodes (those without children) and are new
    */
   private ImageIcon leafIconNew;

   /**
    * icon for attribute nodes and are new
    */
   private ImageIcon attributeIconNew;

   /**
    * icon for text nodes and are new
    */
   private ImageIcon textIconNew;

   /**
    * icon for comment and are new
    */
   private ImageIcon commentIconNew;

   /**
    * icon for PI and are new
    */
   private ImageIcon piIconNew;

   /**
    * icon for CDATA sections and are new
    */
   private ImageIcon cdataIconNew;

   /**
    * icon for namespace nodes and are new
    */
   private ImageIcon namespaceIconNew;


   /**
    * icon for nodes which have children and edited
    */
   private ImageIcon iconEdited;

   /**
    * icon for leaf nodes (those without children) and edited
    */
   private ImageIcon leafIconEdited;

   /**
    * icon for attribute nodes and edited
    */
   private ImageIcon attributeIconEdited;

   /**
    * icon for text nodes and edited
    */
   private ImageIcon textIconEdited;

   /**
    * icon for comment and edited
    */
   private ImageIcon commentIconEdited;

   /**
    * icon for PI and edited
    */
   private ImageIcon piIconEdited;

   /**
    * icon for CDATA sections and edited
    */
   private ImageIcon cdataIconEdited;

   /**
    * icon for namespace nodes and edited
    */
   private ImageIcon namespaceIconEdited;

   /**
    * icon for nodes which have children and removed
    */
   private ImageIcon iconRemoved;

   /**
    * icon for leaf nodes (those without children) and removed
    */
   private ImageIcon leafIconRemoved;

   /**
    * icon for attribute nodes and removed
    */
   private ImageIcon attributeIconRemoved;

   /**
    * icon for text nodes and removed
    */
   private ImageIcon textIconRemoved;

   /**
    * icon for comment and removed
    */
   private ImageIcon commentIconRemoved;

   /**
    * icon for PI and removed
    */
   private ImageIcon piIconRemoved;

   /**
    * icon for CDATA sections and removed
    */
   private ImageIcon cdataIconRemoved;

   /**
    * icon for namespace nodes and removed
    */
   private ImageIcon namespaceIconRemoved;

   /**
    * imut bold label
    */
   private IBISJLabel boldLabel;

   /**
    * temp for rendering
    */
   private IBISJLabel label;

   /**
    * temp for rendering
    */
   private XmlProcessingTreeNode treeNode;

   /**
    * One instance is returned for every row, so all its state must be set on each call.
    */
   protected MultiColorRenderer renderer = new MultiColorRenderer();

   /**
    * doubts list for display
    */
   protected List<String> doubts = new ArrayList<String>();

   /**
    * Creates a new XmlTreeCellRenderer without set or listen on a tree.
    * Uses standard icons and standard colors.
    * preconditions:
    * none
    * postconditions:
    * standard XmlTreeCellRenderer ist created.
    * sideeffects:
    * none
    */
   public XmlTreeCellRenderer()
   {
      // setAgeNodeColors is not called here, so all new, edited and removed icons stay null and
      // getIconForNodeType returns null for any node whose age is 1, 2 or 3.
      setIcons(null, null, null, null, null, null, null, null, null);
      setColors(null, null, null);
      init();
   }

   /**
    * Creates a new XmlTreeCellRenderer with the given colors.
    * preconditions:
    * none
    * postconditions:
    * XmlTreeCellRenderer ist created.
    * sideeffects:
    * none
    *
    * @param foreground color of text
    * @param background color of background
    * @param secondBackground color of lineheader
    * @param newNodeColor color for new nodes
    * @param editedNodeColor color for edited nodes
    */
   public XmlTreeCellRenderer(Color foreground, Color background, Color secondBackground, Color newNodeColor, Color editedNodeColor)
   {
      // setIcons must run before setAgeNodeColors, because the new, edited and removed icons are
      // recolored copies of the base icons current at that moment. Calling setIcons later leaves
      // those variants built from the old icons.
      setIcons(null, null, null, null, null, null, null, null, null);
      setColors(foreground, background, secondBackground);
      setAgeNodeColors(newNodeColor, editedNodeColor);
      init();
   }

   /**
    * Adds a validation-detail for display in the tree
    * @param doubt A String to display
    */
   public void addDoubt(String doubt)
   {
      // Doubts accumulate and are never cleared in this class. Every later call passes all of them
      // to getTextForNode.
      doubts.add(doubt);
   }

   /**
    * standard creation stuff.
    * creates the labels.
    * preconditions:
    * none
    * postconditions:
    * label and boldLabel are set
    * sideeffects:
    * none
    *
    */
   protected void init()
   {
      setOpaque(true);

      label = new IBISJLabel();
      boldLabel = new IBISJLabel();
      // The bold font is derived once here. Changing boldLabel's font later does not affect text
      // that was already rendered.
      boldLabel.setFont(boldLabel.getFont().deriveFont(Font.BOLD));
      boldLabel.setOpaque(true);
   }

   /**
    * Set the icons visible in the cell.<BR>
    * You can set one or all of them. null sets the default icon for that
    * setting.<BR>
    * The age dependent icons are derived from these icons by recoloring them
    * in setAgeNodeColors.
    * preconditions:
    * none
    * postconditions:
    * all icons set null are set to their defaults, all given icons are taken
    *
    * @param icon parent node icon.
    * @param leafIcon parent leaf icon.
    * @param attributeIcon attribute node icon.
    * @param textIcon text icon.
    * @param piIcon pi icon.
    * @param commentIcon comment icon.
    * @param cdataIcon cdata icon.
    * @param namespaceIcon namespace icon.
    * @param breakpointIcon breakpoint icon.
    */
   public void setIcons(ImageIcon icon, ImageIcon leafIcon, ImageIcon attributeIcon, ImageIcon textIcon, ImageIcon piIcon, ImageIcon commentIcon, ImageIcon cdataIcon, ImageIcon namespaceIcon, ImageIcon breakpointIcon)
   {
      this.icon = icon != null ? icon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_element-group_14.png");
      this._leafIcon = leafIcon != null ? leafIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_element_14.png");
      this.attributeIcon = attributeIcon != null ? attributeIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_attribute_14.png");
      this.textIcon = textIcon != null ? textIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_text_14.png");
      this.commentIcon = commentIcon != null ? commentIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_comment_14.png");
      this.piIcon = piIcon != null ? piIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_pi_14.png");
      this.cdataIcon = cdataIcon != null ? cdataIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_cdata_14.png");
      this.namespaceIcon = namespaceIcon != null ? namespaceIcon : ImageServer.getInstance().getImageIcon("14x14/colored/xml_namespace_14.png");
      this.breakpointIcon = breakpointIcon != null ? breakpointIcon : ImageServer.getInstance().getImageIcon("16x16/colored/breakpoint_16.png");
   }

   /**
    * Changes color of icon to the given color.
    * preconditions:
    * none
    * postconditions:
    * none
    * sideeffects:
    * none
    *
    * @param icon the icon to recolor
    * @param color the new color, null keeps the icon unchanged
    * @return icon with the right color
    */
   protected ImageIcon changeColor(ImageIcon icon, Color color)
   {
      // With a null color or a null icon, the same icon instance is returned without being
      // recolored.
      if (color != null && icon != null)
      {
         // The icon is first shifted by DELTA_TO_ZERO and only then given the target color; both
         // passes are needed, and swapping their order gives a different result.
         ImageIcon result = GfxUtil.changeColorARGB(icon, DELTA_TO_ZERO);
         result = GfxUtil.changeColorARGB(result, color);
         return result;
      }
      else
         return icon;
   }

   /**
    * Sets the three colors of the XmlTreeCellRenderer.<br>
    * This colors are used when the icons are not changed. This are the colors
    * of the text and the backgrounds.<br>
    * The method sets the three own colors, using defaults for those given as
    * null, and sets the selectionBackgroundColor, grayed and brighter texts.
    * preconditions:
    * none
    * postconditions:
    * to three own Colors and for this deriveted colors are set.
    * sideeffects:
    * none
    *
    * @param foreground color for text normaly
    * @param background color for background normaly
    * @param secondBackground color for every second line for more sight of lines
    */
   public void setColors(Color foreground, Color background, Color secondBackground)
   {
      // Without arguments the defaults are fixed black text on white, not look and feel colors.
      Color lnfWindowText = Color.black;
      Color lnfWindow = Color.white;
      this.textNonSelectionColor = foreground != null ? foreground : lnfWindowText;
      this.backgroundNonSelectionColor = background != null ? background : lnfWindow;
      // secondBackground is derived from the background only when none is given. Calling setColors
      // again recomputes every derived color from the new values.
      this.secondBackground = secondBackground != null ? secondBackground : GfxUtil.changeBrightness(backgroundNonSelectionColor, -15);
      // The selection background is always derived from the non-selection background, so it cannot
      // be set on its own.
      this.backgroundSelectionColor = GfxUtil.changeBrightness(backgroundNonSelectionColor, -35);
      this.grayColor = GfxUtil.changeToGray(textNonSelectionColor);
      // Attribute, comment, namespace and removed-node text uses this color, as does element text
      // after the qualified name.
      this.brighterColor = GfxUtil.changeBrightness(textNonSelectionColor, DELTA_BRIGHT_ATTRIBUTES);
   }

   /**
    * Sets the colors for the age-dependec colored nodes.<br>
    * The color of each icon is cleared before the given color is applied.
    * preconditions:
    * none
    * postconditions:
    * deltaNew, deltaEdited, deltaRemoved and the new, edited and removed
    * variants of all icons are set
    * sideeffects:
    * none
    * @param newNodeColor color for new nodes
    * @param editedNodeColor color for edited nodes
    */
   public void setAgeNodeColors(Color newNodeColor, Color editedNodeColor)
   {
      deltaNew = newNodeColor;

      // With a null color, changeColor returns the base icon itself, so new or edited nodes then
      // look like unchanged ones.
      this.iconNew = changeColor(icon, deltaNew);
      this.leafIconNew = changeColor(_leafIcon, deltaNew);
      this.attributeIconNew = changeColor(attributeIcon, deltaNew);
      this.textIconNew = changeColor(textIcon, deltaNew);
      this.commentIconNew = changeColor(commentIcon, deltaNew);
      this.piIconNew = changeColor(piIcon, deltaNew);
      this.cdataIconNew = changeColor(cdataIcon, deltaNew);
      this.namespaceIconNew = changeColor(namespaceIcon, deltaNew);


      deltaEdited = editedNodeColor;

      this.iconEdited = changeColor(icon, deltaEdited);
      this.leafIconEdited = changeColor(_leafIcon, deltaEdited);
      this.attributeIconEdited = changeColor(attributeIcon, deltaEdited);
      this.textIconEdited = changeColor(textIcon, deltaEdited);
      this.commentIconEdited = changeColor(commentIcon, deltaEdited);
      this.piIconEdited = changeColor(piIcon, deltaEdited);
      this.cdataIconEdited = changeColor(cdataIcon, deltaEdited);
      this.namespaceIconEdited = changeColor(namespaceIcon, deltaEdited);


      // Removed nodes are always red, whatever colors are passed in.
      deltaRemoved = new Color(255, 0, 0);

      this.iconRemoved = changeColor(icon, deltaRemoved);
      this.leafIconRemoved = changeColor(_leafIcon, deltaRemoved);
      this.attributeIconRemoved = changeColor(attributeIcon, deltaRemoved);
      this.textIconRemoved = changeColor(textIcon, deltaRemoved);
      this.commentIconRemoved = changeColor(commentIcon, deltaRemoved);
      this.piIconRemoved = changeColor(piIcon, deltaRemoved);
      this.cdataIconRemoved = changeColor(cdataIcon, deltaRemoved);
      this.namespaceIconRemoved = changeColor(namespaceIcon, deltaRemoved);
   }


   /**
    * Gets the secondBackground color of the XmlTreeCellRenderer.<BR>
    * This is the brackground color of every second line. <BR>
    * preconditions:
    * none
    * postconditions:
    * secondBackground is returned
    * sideeffects:
    * none
    *
    * @return secondBackground color
    */
   public Color getSecondBackground()
   {
      return secondBackground;
   }

   /**
    * Configures the renderer based on the passed in components.
    * preconditions:
    * value instanceof XmlProcessingTreeNode
    * icons are set, leaf, treeNode, row, etc.
    * <p/>
    * postconditions:
    * label, icon and text are set depending on the node.
    * sideeffects:
    * none
    *
    * @param tree the JTree
    * @param value node of tree to render
    * @param selected cell is selected
    * @param expanded cell is expandet
    * @param leaf cell is leaf
    * @param row cellrow in tree
    * @param hasFocus tree do has the focus
    */
   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      Color foreground = textNonSelectionColor;
      treeNode = (XmlProcessingTreeNode) value;
      boolean isProcessed = treeNode.isProcessed();
      boolean isMarked = treeNode.isMarked();
      boolean isBreakpoint = treeNode.isBreakpoint();
      int age = treeNode.getAge();

      // The single renderer is reused for every row, so colored ranges, font and error from the
      // previously rendered row must be reset here before this node is configured.
      renderer.clearColors();
      renderer.setFont(label.getFont());
      renderer.setError(treeNode.getError());

      Node node = treeNode.getXmlNode();
      int nodeType = node.getNodeType();


      String label = treeNode.getTextForNode(expanded, doubts);


      // Attribute, comment and namespace nodes get brighterColor, but a processed node is switched
      // to grayColor below.
      if (nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE || nodeType == Node.NAMESPACE_NODE)
      {
         foreground = brighterColor;
      }
      else if (nodeType == Node.ELEMENT_NODE)
      {
         // For elements, the text after the qualified name is drawn brighter. Example: name
         // "ns:item" (7 chars) with label "ns:item id=1" (12 chars) colors chars 7 to 12. If the
         // label is no longer than the name, nothing is recolored.
         int lenght = ((Element) node).getQualifiedName().length();
         if (lenght < label.length())
            renderer.setColors(lenght, label.length(), brighterColor);
      }
      // age: 0 old, 1 new, 2 edited, 3 deleted
      if (isMarked || isProcessed || age != 0)
      {
         if (isMarked)
         {
            // boldLabel serves only as the source of the bold font for marked nodes.
            renderer.setFont(boldLabel.getFont());
         }
         if (isProcessed)
         {
            foreground = grayColor;
         }
      }
      // The age check comes after the processed check, so a removed node gets brighterColor even
      // if it is processed. The text is wrapped in HTML only to strike it through.
      if (age == 3)
      {
         label =  "<html><strike>" + label + "</strike></html>";
         foreground = brighterColor;
      }

      renderer.setForeground(foreground);
      renderer.setIcon(getIconForNodeType(node.getNodeType(), isBreakpoint, leaf, age));
      renderer.setText(label);


      // Selection wins over striping. Rows 0, 2, 4, ... get secondBackground and odd rows get the
      // normal background.
      if (selected)
      {
         renderer.setBackground(backgroundSelectionColor);
      }
      else if (row % 2 == 0)
      {
         renderer.setBackground(getSecondBackground());
      }
      else
      {
         renderer.setBackground(getBackgroundNonSelectionColor());
      }

      // This cast throws ClassCastException unless the node is also an XmlTreeNode, in addition to
      // the XmlProcessingTreeNode cast above.
      Object tail = ((XmlTreeNode)treeNode).getTail();
      if (tail != null)
      {
         renderer.setText(renderer.getText() + tail);
         int len = renderer.getText().length();
         // Only the appended tail gets tailColor. Example: text of 20 chars after appending a
         // 5-char tail colors chars 15 to 20.
         renderer.setColors(len - tail.toString().length(), len, tailColor );
      }
      return renderer;
   }

   /**
    * Returns the icon for the given type. See org.dom4j.Node for the possible values of nodeType.
    * preconditions:
    * breakpointIcon is set
    * postconditions:
    * returns the found icon
    * sideeffects:
    * none
    *
    * @param nodeType
    * @return the found icon or null
    */
   protected ImageIcon getIconForNodeType(short nodeType, boolean isBreakpoint, boolean leaf, int age)
   {
      ImageIcon icon;
      // A breakpoint icon takes precedence over node type and age. Age values other than 1, 2 or 3
      // fall back to the base icon.
      if (isBreakpoint)
      {
         icon = breakpointIcon;
      }
      else if (nodeType == org.w3c.dom.Node.ATTRIBUTE_NODE)
      {
         if (age == 2)
            icon = attributeIconEdited;
         else if (age == 1)
            icon = attributeIconNew;
         else if (age == 3)
            icon = attributeIconRemoved;
         else
            icon = attributeIcon;
      }
      else if (nodeType == org.w3c.dom.Node.TEXT_NODE)
      {
         if (age == 2)
            icon = textIconEdited;
         else if (age == 1)
            icon = textIconNew;
         else if (age == 3)
            icon = textIconRemoved;
         else
            icon = textIcon;
      }
      else if (nodeType == org.w3c.dom.Node.COMMENT_NODE)
      {
         if (age == 2)
            icon = commentIconEdited;
         else if (age == 1)
            icon = commentIconNew;
         else if (age == 3)
            icon = commentIconRemoved;
         else
            icon = commentIcon;
      }
      else if (nodeType == org.w3c.dom.Node.CDATA_SECTION_NODE)
      {
         if (age == 2)
            icon = cdataIconEdited;
         else if (age == 1)
            icon = cdataIconNew;
         else if (age == 3)
            icon = cdataIconRemoved;
         else
            icon = cdataIcon;
      }
      else if (nodeType == org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE)
      {
         if (age == 2)
            icon = piIconEdited;
         else if (age == 1)
            icon = piIconNew;
         else if (age == 3)
            icon = piIconRemoved;
         else
            icon = piIcon;
      }
      else if (nodeType == Node.NAMESPACE_NODE)
      {
         if (age == 2)
            icon = namespaceIconEdited;
         else if (age == 1)
            icon = namespaceIconNew;
         else if (age == 3)
            icon = namespaceIconRemoved;
         else
            icon = namespaceIcon;
      }
      else if (leaf)
      {
         if (age == 2)
            icon = leafIconEdited;
         else if (age == 1)
            icon = leafIconNew;
         else if (age == 3)
            icon = leafIconRemoved;
         else
            icon = _leafIcon;
      }
      else
      {
         if (age == 2)
            icon = iconEdited;
         else if (age == 1)
            icon = iconNew;
         else if (age == 3)
            icon = iconRemoved;
         else
            icon = this.icon;
      }
      return icon;
   }

   /**
    * node which is target of a dragging. Used for draw a insert lin above
    * this nodes at pos.
   */
   private XmlProcessingTreeNode dropTargetNode;

   /**
    * node where the dragging position is over yet. used for draw a insert lin.
    -1 for above it, 0 for on it and 1 for under it.
   */
   private int dropPosition;

   /**
    * Set the dragging things. Used for draw a insert lin above
    * this nodes at pos.
    *
    * @param dropTargetNode
    */
   public void setDnDStuff( XmlProcessingTreeNode dropTargetNode, int pos)
   {
      this.dropTargetNode = dropTargetNode;
      // pos is -1 for above the node, 0 for on it and 1 for below it. Passing a null node disables
      // the insert line unless the rendered node is null as well.
      dropPosition = pos;
   }

   /**
    * @return Drop position of node
    */
   public int getDnDPosition() {
	   return dropPosition;
   }

   /**
    * Renderer to display MultiColor Labels.
    */
   public class MultiColorRenderer extends MultiColorLabel
   {
      /**
       * Dashed stroke, 1 px drawn and 1 px skipped, used for the error underline.
       */
      private final Stroke underlineStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{1.0f}, 1.0f);

      private String _error;

      /**
       * Overwritten: return the optimal size for the rendered label.
       * @return the optimal size for the rendered label.
       */
      @Override
      public Dimension getPreferredSize()
      {
         try
         {
            Dimension d = super.getPreferredSize();
            // Adds 3 px so the label is not clipped at the right edge.
            d.width += 3;
            return d;
         }
         catch (Exception ex)
         {
            // Fallback size when the superclass fails to compute one.
            return new Dimension(17, 14);
         }
      }

      /**
       * Set the error, to represent a broken node.
       * @param error The error of the node
       */
      public void setError(String error)
      {
         this._error = error;
         // A null error removes the tooltip; otherwise the error text is wrapped inside an HTML
         // list.
         if (_error == null)
            setToolTipText(null);
         else
            setToolTipText("<html><ul>" + error  + "</ul></html>");
      }

      /**
       * Overwritten: draw the insert line while dragging and the underline for broken nodes.
       * @param g the graphics to paint in
       */
      @Override
      public void paint(Graphics g)
      {
         super.paint(g);
         // This is an identity comparison against the node configured last in
         // getTreeCellRendererComponent, which Swing calls just before painting this shared
         // component.
         if (dropTargetNode == treeNode)
         {
            Dimension size = getSize();
            g.setColor(Color.darkGray);
            ((Graphics2D) g).setStroke(new BasicStroke(2.0f));
            // A dropPosition of 0 (drop onto the node) draws no line; only -1 and 1 draw one.
            if (dropPosition < 0)
            {
               // With the 2 px stroke, a line at y = 2 stays inside the top edge of the cell.
               g.drawLine(0, 2, size.width - 1, 2);
            }
            else if (dropPosition > 0)
            {
               g.drawLine(0, size.height - 2, size.width - 1, size.height - 2);
            }
         }

         if (_error != null)
         {
            Graphics2D g2 = (Graphics2D) g;
            g2.setStroke(underlineStroke);

            FontMetrics fm = getFontMetrics(getFont());

            // The underline starts after the icon and the gap, so it sits under the text only. It
            // is 2 px above the bottom edge.
            int x = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            int y = getHeight() - 2;

            g.setColor(Color.red);
            g.drawLine(x, y, x + fm.stringWidth(getText()), y);
         }

      }

   }

}
