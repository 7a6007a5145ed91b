/*
 * Renders each XSD tree node as a multi-colored label with an icon, choosing colors from the
 * node's composition category, its category and whether it is external.
 * getTreeCellRendererComponent reuses one shared label, or a bold one for the types root, and
 * resets its color ranges. It then builds the text from the node's toString, tints the part after
 * the first double space, and appends a schema URI and a recursion marker. getIconForNodeType
 * picks the icon. Both constructors call setColors before init, and any RuntimeException while
 * rendering becomes red error text with an error icon.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Cell renderer used to draw to a XsdTree.
 *
 */
public class XsdTreeCellRenderer extends BaseTreeCellRenderer {
    private static final long serialVersionUID = 1L;

    /**
     * Icons are loaded once for the class from the shared ImageServer; the facet and unknown icons
     * use the same image.
     */
    private static final Icon BRANCH_ICON = ImageServer
            .getInstance().getImageIcon("16x16/colored/xml_element-group_16.png");
    private static final Icon ELEMENT_ICON = ImageServer
            .getInstance().getImageIcon("16x16/colored/xml_element_16.png");
    private static final Icon ATTRIBUTE_ICON = ImageServer
            .getInstance().getImageIcon("16x16/colored/xml_attribute_16.png");
    private static final Icon FACET_ICON = ImageServer
            .getInstance().getImageIcon("16x16/colored/validation_karo_grey_16.png");
    private static final Icon UNKNOWN_ICON = ImageServer
            .getInstance().getImageIcon("16x16/colored/validation_karo_grey_16.png");
    private static final Icon ANNOTATION_ICON = ImageServer
        .getInstance().getImageIcon("16x16/colored/xml_comment_16.png");
    private static final Icon ERROR_ICON = ImageServer
            .getInstance().getImageIcon("16x16/colored/message-type_maintenance-1_16.png");
    private static final Icon DIRECTORY_CLOSED_ICON = ImageServer
        .getInstance().getImageIcon("16x16/colored/folder_neutral_closed_16.png");
    private static final Icon DIRECTORY_OPEN_ICON = ImageServer
        .getInstance().getImageIcon("16x16/colored/folder_neutral_open_16.png");

    /**
     * Set by setColors and exposed through getSecondBackground; the rendering code here never
     * reads it.
     */
    private Color _secondBackground;

    /**
     * Gray used for the info part of the text outside any composition, and as the foreground of
     * annotation nodes.
     */
    private Color _infos;

    /**
     * Base backgrounds for element nodes of composition 10, 12 and any other non-negative
     * composition. The second variants serve as selected backgrounds, and the infos variants color
     * the info text on those backgrounds.
     */
    private Color _all;
    private Color _choice;
    private Color _sequence;
    private Color _infosAll;
    private Color _infosChoice;
    private Color _infosSequence;
    private Color _secondAll;
    private Color _secondChoice;
    private Color _secondSequence;

    /**
     * One label is reused for every cell, so each call must clear the color ranges left by the
     * previous cell.
     */
    protected MultiColorLabel _renderer;

    /**
     * Returned only for XsdTypesTreeNodeRoot nodes; init gives it a bold font.
     */
    protected MultiColorLabel _typesRootRenderer;

    /**
     * Passing nulls makes setColors fall back to look-and-feel defaults.
     */
    public XsdTreeCellRenderer() {
        setColors(null, null, null);
        init();
    }

    public XsdTreeCellRenderer(Color foreground, Color background, Color secondBackground) {
        setColors(foreground, background, secondBackground);
        init();
    }

    private void init() {
        _infos = new Color(140, 140, 140);
        _all = XsdTree.ALL;
        // The second and info shades are derived from the XsdTree base colors, so changing
        // XsdTree.ALL, CHOICE or SEQUENCE shifts all three shades together.
        _secondAll = GfxUtil.changeColor(_all, -30, -30, -35);
        _infosAll = GfxUtil.changeBrightness(_all, -80);
        _choice = XsdTree.CHOICE;
        _secondChoice = GfxUtil.changeColor(_choice, -35, -30, -30);
        _infosChoice = GfxUtil.changeBrightness(_choice, -80);
        _sequence = XsdTree.SEQUENCE;
        _secondSequence = GfxUtil.changeColor(_sequence, -30, -30, -35);
        _infosSequence = GfxUtil.changeBrightness(_sequence, -80);

        _renderer = new MultiColorLabel();
        _typesRootRenderer = new MultiColorLabel();
        _typesRootRenderer.setFont(_typesRootRenderer.getFont().deriveFont(Font.BOLD));
    }

    /**
     * Each null argument takes a default. With all nulls and no "window" entry in the look and
     * feel, the background is white, the second background is white passed through
     * changeBrightness with -15, and the selection color uses -35.
     */
    public void setColors(Color foreground, Color background, Color secondBackground) {
        //take default colors from LnF if null is used
        Color lnfWindowText = UIManager.getLookAndFeelDefaults().getColor("windowText");
        if (lnfWindowText == null) {
            lnfWindowText = Color.black;
        }

        Color lnfWindow = UIManager.getLookAndFeelDefaults().getColor("window");
        if (lnfWindow == null) {
            lnfWindow = Color.white;
        }

        textNonSelectionColor = foreground != null ? foreground : lnfWindowText;
        backgroundNonSelectionColor = background != null ? background : lnfWindow;
        _secondBackground = secondBackground != null ? secondBackground : GfxUtil.changeBrightness(backgroundNonSelectionColor, -15);
        // The selection color is always derived from the non-selection background, even when a
        // second background is supplied.
        backgroundSelectionColor = GfxUtil.changeBrightness(backgroundNonSelectionColor, -35);
    }

    public Color getSecondBackground() {
        return _secondBackground;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
        MultiColorLabel renderer = _renderer;
        renderer.clearColors();
        Color infoColor = _infos;
        String text;
        // Everything that can fail stays inside this block, so a bad node only changes its own
        // cell into an error message.
        try {
            //compose text
            text = value.toString();
            XsdTreeNode treeNode = (XsdTreeNode) value;
            XsdBit bit = treeNode.getXsdBit();
            String compositionInfo = "";
            if (bit instanceof XsdElementReference) {
                XsdElementReference tmpRef = (XsdElementReference) bit;
                // A reference without a resolved top-level element is thrown on purpose, so the
                // catch block shows the missing ref name as the cell text.
                if (tmpRef.getTopLevel() == null) {
                    String ref = bit.getXmlDefinition().attributeValue("ref");
                    throw new RuntimeException("The referenced element '" + ref + "' could not be found!");
                }
            }
            // -1 marks nodes that are not elements, or have no bit, so they keep the normal
            // selection and non-selection backgrounds.
            int composition = -1;
            if (bit != null) {
                if (bit.getCategory() == XsdBit.ELEMENT_NODE) {
                    composition = ((XsdElement) bit).getCompositionCategory();

                }
            }
            //set background color

            Color backgroundColor;
            if (composition < 0) {
                backgroundColor = sel ? backgroundSelectionColor : backgroundNonSelectionColor;
            } else if (composition == 10) {
                backgroundColor = sel ? _secondAll : _all;
                infoColor = _infosAll;
            } else if (composition == 12) {
                backgroundColor = sel ? _secondChoice : _choice;
                infoColor = _infosChoice;
            } else {
                backgroundColor = sel ? _secondSequence : _sequence;
                infoColor = _infosSequence;
            }

            text += compositionInfo;

            //set text
            if (bit != null) {
                if (!treeNode.isOnlyNamesOutput()) {
                    int category = bit.getCategory();
                    // Only these categories get a tinted tail. For example, "name  xs:string" has
                    // its first double space at index 4 and length 15, so characters 4 to 15 take
                    // the info color. Text without a double space stays single-colored.
                    if ((category == 2)
                        || (category == 1)
                        || (category == 15)
                        || (category == 5)
                        || (category == 4)
                        || (category == 3)) {

                        int textLength = text.length();
                        int separatorIndex = text.indexOf("  ");
                        if ((textLength > separatorIndex) && separatorIndex != -1) {
                            renderer.setColors(separatorIndex, textLength, infoColor);
                        }
                    }
                }
            }
            if (treeNode instanceof XsdTypesTreeNodeRoot)
            {
                // Swapping labels here drops any color ranges already set on the shared label, so
                // the types root shows plain bold text.
                renderer = _typesRootRenderer;
            } else  if (treeNode.isExternal()) {
                renderer.setForeground(Color.blue);
                // The URI is added only where an external subtree begins, that is, when the parent
                // is not external itself. This avoids repeating it on every descendant.
                if (treeNode.getParent() != null
                        && !((XsdTreeNode) treeNode.getParent())
                                .isExternal()) {
                    int uriStart = text.length();
                    if (bit.getSchema().getURI() != null) {
                        text += "  [" + bit.getSchema().getURI() + "]";
                    }
                    // The range starts at the old text length, so with no URI it covers nothing
                    // and the text stays unchanged.
                    renderer.setColors(uriStart, text.length(), infoColor, backgroundColor);
                }
            } else if (bit != null && bit.getCategory() == XsdBit.ANNOTATION) {
                renderer.setForeground(_infos);
            } else {
                renderer.setForeground(Color.black);
            }
            renderer.setBackground(backgroundColor);


            //choose the icon
            renderer.setIcon(getIconForNodeType((XsdTreeNode) value, expanded));

            //recursive info
            if (treeNode._isRecursive
                || bit != null
                && (bit.isRecursive() || XsdHelper.isElement(bit)
                    && ((XsdElement) bit).getType().isRecursive())) {
                text += " (R) ";
            }
        } catch (RuntimeException e) {
            // Also catches a ClassCastException when value is not an XsdTreeNode, since the cast
            // happens inside the try.
            text = "Error: " + e.getMessage();
            renderer.setBackground(Color.white);
            renderer.setForeground(Color.red);
            renderer.setIcon(ERROR_ICON);
        }
        renderer.setText(text);
        // Layout must be redone after the text and icon change, because the same label instance is
        // returned for every row.
        renderer.doLayout();
        return renderer;
    }

    /**
     * Checks run in this order: a null bit gives a folder that depends on expansion, then facet,
     * annotation and attribute by category. Only the remaining nodes are split by whether they
     * have children.
     */
    protected Icon getIconForNodeType(XsdTreeNode treeNode, boolean expanded) {
        Icon icon;
        XsdBit bit = treeNode.getXsdBit();
        if(bit == null) //probably it is a directory
        {
            icon = expanded ? DIRECTORY_OPEN_ICON : DIRECTORY_CLOSED_ICON;
        } else if (bit.getCategory() == XsdBit.FACET) {
            icon = FACET_ICON;
        } else if (bit.getCategory() == XsdBit.ANNOTATION) {
            icon = ANNOTATION_ICON;
        } else if (bit.getCategory() == XsdBit.ATTRIBUTE_NODE) {
            icon = ATTRIBUTE_ICON;
        } else if (treeNode.getChildCount() > 0) {
            icon = BRANCH_ICON;
        } else if (treeNode.getChildCount() == 0) {
            icon = ELEMENT_ICON;
        } else {
            icon = UNKNOWN_ICON;
        }
        return icon;
    }


}
