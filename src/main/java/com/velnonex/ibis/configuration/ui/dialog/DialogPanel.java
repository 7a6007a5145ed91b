/*
 * Builds form-like dialog panels out of rows. A row is either two consecutive children (label,
 * then component) or a single child added with the "FullRow" constraint. When the layout is a
 * PropertyLayout, the label column width (the divider) can be read, set and matched across nested
 * full-row DialogPanels so their labels line up. Static helpers create GridBag rows from DlgCell
 * lists, horizontal box panels, and wrappers that keep a component at its preferred width. Label
 * texts come from BasePanel by i18n key.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * JPanel with methods to create dialog rows
 */
public class DialogPanel extends IBISJPanel {

    public DialogPanel() {
        this(new PropertyLayout());
    }


    public DialogPanel(LayoutManager layout) {
        super(layout);
    }


    /**
     * Empty border with a 15-pixel left indent and no space on the other sides.
     */
    public void setIndentingBorder() {
        setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
    }


    /**
     * Returns -1 for any layout other than PropertyLayout, so a Math.max comparison against a
     * non-negative value never picks such a panel.
     */
    public int getDividerPosition() {
        LayoutManager layoutManager = getLayout();
        if (layoutManager instanceof PropertyLayout) {
            return ((PropertyLayout) layoutManager).computeDivider(getComponents());
        }
        return -1;
    }


    /**
     * Sets the divider here, then recurses only into child DialogPanels that were added as full
     * rows; other children are left alone. Does nothing when the layout is not a PropertyLayout.
     */
    public void setDividerPosition(int position) {
        if (getLayout() instanceof PropertyLayout) {
            PropertyLayout propertyLayout = (PropertyLayout) getLayout();
            propertyLayout.setDivider(position);

            for (Component component : getComponents()) {
                if (component instanceof DialogPanel dialogPanel
                        && propertyLayout.isFullRowConstrained(component)) {
                    dialogPanel.setDividerPosition(position);
                }
            }
        }
    }


    /**
     * Works in two passes: first find the largest divider among this panel and its full-row
     * DialogPanel children, then set that value on those children only. Example: own divider 80
     * and children at 120 and 95 give 120 for both children, while this panel's own divider is not
     * reset.
     */
    public void normalizeDividerPosition() {
        if (getLayout() instanceof PropertyLayout) {
            List<DialogPanel> dialogPanels = new ArrayList<DialogPanel>();
            int maxDividerPosition = getDividerPosition();
            for (Component comp : getComponents()) {
                if (((PropertyLayout) getLayout()).isFullRowConstrained(comp)) {
                    if (comp instanceof DialogPanel) {
                        DialogPanel panel = (DialogPanel) comp;
                        maxDividerPosition = Math.max(maxDividerPosition, panel.getDividerPosition());
                        dialogPanels.add(panel);
                    }
                }
            }
            for (DialogPanel panel : dialogPanels) {
                panel.setDividerPosition(maxDividerPosition);
            }
        }
    }


    /**
     * Starting at 0 means a panel without a PropertyLayout (-1) never wins; a null array or null
     * entries are skipped. Example: dividers 70, -1 and 110 give 110, which is then set on all
     * three, and the middle panel ignores it.
     */
    public static void normalizeDividerPosition(DialogPanel... panels) {
        if (panels != null) {
            int maxDividerPosition = 0;
            for (DialogPanel panel : panels) {
                if (panel != null) {
                    maxDividerPosition = Math.max(maxDividerPosition, panel.getDividerPosition());
                }
            }
            for (DialogPanel panel : panels) {
                if (panel != null) {
                    panel.setDividerPosition(maxDividerPosition);
                }
            }
        }
    }


    /**
     * Marks the component as a full row, which the divider methods detect through
     * isFullRowConstrained.
     */
    public void addAsRow(Component component) {
        add(component, "FullRow");
    }


    public void addAsRow(Component component, int index) {
        add(component, "FullRow", index);
    }


    /**
     * A two-part row is just two consecutive unconstrained children, so the row structure depends
     * on insertion order, and removeRow relies on that pairing.
     */
    public void addAsRow(Component leftComponent, Component rightComponent) {
        add(leftComponent);
        add(rightComponent);
    }


    /**
     * The right component goes in at index + 1, directly after the left one, so the pair stays
     * adjacent.
     */
    public void addAsRow(Component leftComponent, Component rightComponent, int index) {
        int idx = index;
        add(leftComponent, idx);
        idx++;
        add(rightComponent, idx);
    }


    public void addAsRow(String i18nKey, Component rightComponent) {
        addAsRow(createLabel(i18nKey, rightComponent), rightComponent);
    }


    /**
     * The right side becomes a panel that holds the component plus an info button whose balloon
     * text is looked up by the description key.
     */
    public void addAsRow(String i18nKey, Component rightComponent, String i18nDescriptionKey) {
        IBISJLabel label = createLabel(i18nKey, rightComponent);
        IBISJPanel panel = createPanelWithInfoButton(rightComponent, i18nDescriptionKey);
        addAsRow(label, panel);
    }


    public void addAsRow(Component leftComponent, DlgCell... dlgCellEntries) {
        add(leftComponent);
        add(createRow(dlgCellEntries));
    }


    public void addAsRow(String i18nKey, DlgCell... dlgCellEntries) {
        addAsRow(i18nKey, createRow(dlgCellEntries));
    }


    /**
     * Unlike the keyed addAsRow variants, this uses the translated text as is: no colon is added
     * and the label is not top-aligned.
     */
    public void addAsRow(int index, String i18nKey, DlgCell... dlgCellEntries) {
        addAsRow(
            new IBISJLabel(getLangString(i18nKey)),
            createRow(dlgCellEntries),
            index);
    }


    /**
     * A 4-pixel vertical strut added as a full row, giving blank space between rows.
     */
    public void addRowSeparator() {
        addAsRow(Box.createVerticalStrut(4));
    }


    public void addLineSeparator() {
        addAsRow(new JSeparator());
    }


    /**
     * Removes twice at the same index because the second child moves into that slot after the
     * first removal. It therefore expects a two-child row starting at index.
     */
    public void removeRow(int index) {
        remove(index);
        remove(index);
    }


    protected String getLangString(String i18nKey) {
        return BasePanel.getLangString(i18nKey);
    }


    protected String getLangString(String keyString, Object[] params) {
        return BasePanel.getLangString(keyString, params);
    }


    /**
     * Appends a colon only when the text is non-empty and has none, e.g. "Name" becomes "Name:"
     * and "Name:" stays. For text areas, scroll panes and crumb panes, the label's Y alignment is
     * set to 0.0 (top).
     */
    private IBISJLabel createLabel(String i18nKey, Component rightComponent) {
        String labelText = getLangString(i18nKey);
        if (StringUtil.isSet(labelText) && !labelText.endsWith(":")) { // $NON-NLS
            labelText += ':'; // $NON-NLS
        }
        IBISJLabel label = new IBISJLabel(labelText);
        if (rightComponent instanceof JTextArea
            || rightComponent instanceof IBISTranslatableTextArea
            || rightComponent instanceof JScrollPane
            || rightComponent instanceof CrumbPane) {
            label.setAlignmentY(0.0f);
        }
        return label;
    }


    private IBISJPanel createPanelWithInfoButton(Component rightComponent, String i18nDescriptionKey) {
        // Column 0 holds the right component, which takes all extra width (weightx 1, horizontal
        // fill). The info button in column 1 keeps its size and has a 3-pixel left gap.
        IBISJPanel panel = IBISComponentFactory.createPanel(new GridBagLayout()).withName("rightComponent");
        panel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        panel.add(rightComponent, c);
        c.gridx = 1;
        c.weightx = 0;
        c.insets = new Insets(0, 3, 0, 0);
        panel.add(new InfoButtonWithBalloonTip(getLangString(i18nDescriptionKey)), c);
        return panel;
    }


    /**
     * Places the cells left to right in one GridBag row, with a 3-pixel right inset on every cell
     * but the last. Expansion 1 cells stretch with weight 1. Expansion 0 cells keep their size,
     * but when all cells up to the last are fixed, the last one gets weight 1. The extra width
     * then falls to its right instead of the row being centered. Example: expansions 0,0 give
     * weights 0,1; expansions 1,0 give 1,0. A cell with any other expansion value is not added,
     * yet it still uses up its column index.
     */
    public static IBISJPanel createRow(DlgCell... dlgRowCells) {
        IBISJPanel panel = IBISComponentFactory.createPanel(new GridBagLayout()).withName("Row");
        panel.setBorder(null);
        boolean allFixed = true;
        for (int i = 0; i < dlgRowCells.length; i++) {
            final boolean lastCell = i == dlgRowCells.length - 1;
            // layout expansion 1: cell grows horizontally, 0: cell keeps its size
            if (dlgRowCells[i].getLayoutExpansion() == 1) {
                allFixed = false;
                panel.add(dlgRowCells[i].getComponent(),
                    new GridBagConstraints(
                        i, 0, 1, 1, 1, 0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, lastCell ? 0 : 3), 0, 0));
            } else if (dlgRowCells[i].getLayoutExpansion() == 0) {
                panel.add(dlgRowCells[i].getComponent(),
                    new GridBagConstraints(
                        i, 0, 1, 1, (lastCell && allFixed) ? 1 : 0, 0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, lastCell ? 0 : 3), 0, 0));
            }
        }
        return panel;
    }


    public static JPanel createBoxLayoutPanel(Component... components) {
        return createBoxLayoutPanel(5, components);
    }


    /**
     * Null components are skipped. A strut follows each non-null component except the one at the
     * last array index. Example: three components with spacer 5 give component, 5, component, 5,
     * component. X alignment 0 lines the panel up at the left edge when it sits inside a vertical
     * BoxLayout.
     */
    public static JPanel createBoxLayoutPanel(int spacerSize, Component... components) {
        IBISJPanel panel = new IBISJPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0f);
        if (components != null) {
            int numberOfComponents = components.length;
            for (int i = 0; i < numberOfComponents; i++) {
                Component component = components[i];
                if (component != null) {
                    panel.add(component);
                    if (i < numberOfComponents - 1) {
                        panel.add(Box.createHorizontalStrut(spacerSize));
                    }
                }
            }
        }
        return panel;
    }


    /**
     * The WEST slot of a BorderLayout gives the component its preferred width while the wrapper
     * itself may widen, so the component is not stretched horizontally.
     */
    public static JComponent createKeepPreferredSizePane(Component component) {
        IBISJPanel panel = new IBISJPanel(new BorderLayout());
        panel.setBorder(null);
        panel.add(component, BorderLayout.WEST);
        return panel;
    }
}
