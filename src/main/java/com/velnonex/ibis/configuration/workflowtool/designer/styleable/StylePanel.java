package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISColorComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.DrawElementStrokes;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class StylePanel extends JPanel {

    /**
     * Source of the initial values shown and of the style identifier used for server defaults.
     */
    private StyleableDrawElement initiatedOnStyleableDrawElement;

    /**
     * If the list contains more than one element the "save..." and "resetTo..."
     * methods will do nothing to not mess up everything at once.
     */
    private List<StyleableDrawElement> styleableDrawElements;

    /**
     * Built in the constructor after the capability flags, which decide its contents.
     */
    private StyleDetailsPanel styleDetailsPanel;
    private StyleDefaultsButtonsPanel styleDefaultsButtonsPanel;

    private boolean allAreProcessUsers = false;
    private boolean allAreWithChangeableBackgroundColorElement = false;
    private boolean allAreWithChangeableBackgroundElement = false;
    private boolean allAreWithChangeableBorderTypeElement = false;
    private boolean allAreWithChangeableBorderColorElement = false;
    private boolean allAreWithChangeableFontStyleElement = false;

    public StylePanel(DrawElement de) {
        // For an element that is not styleable, the initiating element is null and the list is
        // empty. Every flag is then false, no group is built, isSupported() returns false and the
        // buttons are hidden.
        this(de instanceof StyleableDrawElement ? (StyleableDrawElement)de
                        : null, de instanceof StyleableDrawElement ? Arrays
                        .asList((StyleableDrawElement)de)
                        : new ArrayList<StyleableDrawElement>());
    }


    public StylePanel(StyleableDrawElement initiatedOnStyleableDrawElement,
                      List<StyleableDrawElement> styleableDrawElements) {
        super(new BorderLayout());

        this.initiatedOnStyleableDrawElement = initiatedOnStyleableDrawElement;
        this.styleableDrawElements = styleableDrawElements;

        // The flags must be computed before StyleDetailsPanel is built, because its constructor
        // reads them to decide which groups and components to create. Moving this below the panel
        // creation would leave every group out.
        this.allAreProcessUsers = areAllProcessUserElements();

        this.allAreWithChangeableBackgroundColorElement = areAllChangeableBackgroundColorElements();
        this.allAreWithChangeableBackgroundElement = areAllChangeableBackgroundElement();
        this.allAreWithChangeableBorderTypeElement = areAllChangeableBorderTypeElement();
        this.allAreWithChangeableBorderColorElement = areAllChangeableBorderColorElement();
        this.allAreWithChangeableFontStyleElement = areAllChangeableFontStyleElement();

        this.styleDetailsPanel = new StyleDetailsPanel();
        this.styleDefaultsButtonsPanel = new StyleDefaultsButtonsPanel();

        // Details panel, and the default buttons panel only if a single element is selected
        this.add(ScrollPaneFactory.createStrippedScrollPane(styleDetailsPanel), BorderLayout.CENTER);
        this.add(styleDefaultsButtonsPanel, BorderLayout.SOUTH);

        // Buttons are shown only for exactly one element. Zero elements, as well as several, hide
        // them.
        setButtonsVisible(styleableDrawElements.size() == 1);
    }

    /**
     * A null or empty list yields false, so no process user group is built. The other areAll
     * checks below follow the same rule for their own interface.
     */
    boolean areAllProcessUserElements() {
        if (styleableDrawElements == null || styleableDrawElements.isEmpty()) {
            return false;
        }

        for (StyleableDrawElement elem : styleableDrawElements) {
            if (!(elem instanceof ProcessMapProcessUser)) {
                return false;
            }
        }

        return true;
    }

    boolean areAllChangeableBackgroundColorElements() {
        if (styleableDrawElements == null || styleableDrawElements.isEmpty()) {
            return false;
        }

        for (StyleableDrawElement elem : styleableDrawElements) {
            if (!(elem instanceof ChangeableBackgroundColorElement)) {
                return false;
            }
        }

        return true;
    }

    boolean areAllChangeableBackgroundElement() {
        if (styleableDrawElements == null || styleableDrawElements.isEmpty()) {
            return false;
        }

        for (StyleableDrawElement elem : styleableDrawElements) {
            if (!(elem instanceof ChangeableBackgroundElement)) {
                return false;
            }
        }

        return true;
    }

    boolean areAllChangeableBorderTypeElement() {
        if (styleableDrawElements == null || styleableDrawElements.isEmpty()) {
            return false;
        }

        for (StyleableDrawElement elem : styleableDrawElements) {
            if (!(elem instanceof ChangeableBorderTypeElement)) {
                return false;
            }
        }

        return true;
    }

    boolean areAllChangeableBorderColorElement() {
        if (styleableDrawElements == null || styleableDrawElements.isEmpty()) {
            return false;
        }

        for (StyleableDrawElement elem : styleableDrawElements) {
            if (!(elem instanceof ChangeableBorderColorElement)) {
                return false;
            }
        }

        return true;
    }

    boolean areAllChangeableFontStyleElement() {
        if (styleableDrawElements == null || styleableDrawElements.isEmpty()) {
            return false;
        }

        for (StyleableDrawElement elem : styleableDrawElements) {
            if (!(elem instanceof ChangeableFontStyleElement)) {
                return false;
            }
        }

        return true;
    }

    /**
     * This is true once at least one styleable element is present, independently of which groups
     * were built.
     */
    public boolean isSupported() {
        return styleableDrawElements != null && !styleableDrawElements.isEmpty();
    }


    /**
     * With several elements selected, the default buttons (which act on a single
     * StyleableDrawElement) are hidden.
     */
    public void setButtonsVisible(boolean visible) {
        // The panel stays in the layout and is only hidden.
        styleDefaultsButtonsPanel.setVisible(visible);
    }


    public boolean supportsChangeableBackgroundColor() {
        // Support is derived from whether the component was created, which happens only when every
        // selected element has the matching capability. It is never derived from the initiating
        // element alone.
        return styleDetailsPanel.backgroundColorComponent != null;
    }

    public Color getBackgroundColor() {
        return styleDetailsPanel.getBackgroundColor();
    }


    public boolean supportsChangeableBackground() {
        // All three background components are created together, so checking each of them is
        // equivalent to checking one.
        return styleDetailsPanel.backgroundFillStyleBox != null &&
               styleDetailsPanel.backgroundFillColor1Component != null &&
               styleDetailsPanel.backgroundFillColor2Component != null;
    }

    public int getBackgroundFillStyle() {
        return styleDetailsPanel.getBackgroundFillStyle();
    }

    public Color getBackgroundFillColor1() {
        return styleDetailsPanel.getBackgroundFillColor1();
    }

    public Color getBackgroundFillColor2() {
        return styleDetailsPanel.getBackgroundFillColor2();
    }


    public boolean supportsChangeableBorderType() {
        return styleDetailsPanel.borderTypeBox != null;
    }

    public int getBorderType() {
        // Returns 1 when no border type box exists, see getBorderTypeBox.
        return styleDetailsPanel.getBorderTypeBox();
    }

    public float getBorderThickness() {
        // This is the element's default thickness, never a value chosen in the dialog.
        return styleDetailsPanel.getBorderThickness();
    }


    public boolean supportsChangeableBorderColor() {
        return styleDetailsPanel.borderColorComponent != null;
    }

    public Color getBorderColor() {
        return styleDetailsPanel.getBorderColor();
    }


    public boolean supportsChangeableFontStyle() {
        // Font support needs all three components, which createFontPanel creates together.
        return styleDetailsPanel.fontSizeBox != null &&
               styleDetailsPanel.fontStyleBox != null &&
               styleDetailsPanel.fontColorComponent != null;
    }

    public int getFontSize() {
        return styleDetailsPanel.getFontSize();
    }

    public int getFontStyle() {
        return styleDetailsPanel.getFontStyle();
    }

    public Color getFontColor() {
        return styleDetailsPanel.getFontColor();
    }


    public boolean supportsProcessUserStyle() {
        // The three figure colours are created together and only when every element is a
        // ProcessMapProcessUser.
        return styleDetailsPanel.headColorComponent != null &&
               styleDetailsPanel.tieColorComponent != null &&
               styleDetailsPanel.shirtColorComponent != null;
    }

    public Color getProcessUserHeadColor() {
        return styleDetailsPanel.getHeadColor();
    }

    public Color getProcessUserTieColor() {
        return styleDetailsPanel.getTieColor();
    }

    public Color getProcessUserShirtColor() {
        return styleDetailsPanel.getShirtColor();
    }



    /**
     * Holds the save, reset and factory default buttons. Each action goes to StyleDetailsPanel,
     * which acts only when exactly one element is selected.
     */
    public class StyleDefaultsButtonsPanel extends JPanel implements ActionListener {

        private IBISJButton resetToDefaultButton;
        private IBISJButton saveAsDefaultButton;
        private IBISJButton restoreFactoryDefaultsButton;


        public StyleDefaultsButtonsPanel() {
            super(new BorderLayout());
            // Make default buttons smaller and put them at the center
            setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

            saveAsDefaultButton = IBISComponentFactory.createButton(
                    BasePanel.getLangString("StyleEditDialog.saveAsDefault"))
                            .withName("SaveAsDefault");
            // The three default buttons use a 10 point font so they take less room below the
            // details.
            saveAsDefaultButton.setFont(saveAsDefaultButton.getFont().deriveFont(10f));
            saveAsDefaultButton.addActionListener(this);

            resetToDefaultButton = IBISComponentFactory.createButton(
                    BasePanel.getLangString("StyleEditDialog.resetToDefault"))
                    .withName("ResetToDefault");
            resetToDefaultButton.setFont(resetToDefaultButton.getFont().deriveFont(10f));
            resetToDefaultButton.addActionListener(this);

            restoreFactoryDefaultsButton = IBISComponentFactory.createButton(
                    BasePanel.getLangString("StyleEditDialog.restoreFactoryDefaults"))
                    .withName("RestoreFactoryDefaults");
            restoreFactoryDefaultsButton.setFont(restoreFactoryDefaultsButton.getFont().deriveFont(10f));
            restoreFactoryDefaultsButton.addActionListener(this);

            add(DialogPanel
                    .createBoxLayoutPanel(new Component[] {
                        saveAsDefaultButton,
                        resetToDefaultButton,
                        restoreFactoryDefaultsButton
                    }), BorderLayout.CENTER);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // These are independent checks. Each event source matches at most one button, so only
            // one action runs per click.
            if (e.getSource() == resetToDefaultButton) {
                styleDetailsPanel.resetToDefaults();
            }
            if (e.getSource() == saveAsDefaultButton) {
                // Saving server defaults needs the use right. Without it the user only gets an
                // information message and nothing is written.
                if (CurrentUser
                        .hasUseRight("save_format_as_standard_on_server")) {
                    styleDetailsPanel.saveAsDefaults();
                } else {
                    IBISMessage.getInstance().showInformation(
                            BasePanel
                                    .getLangString("save_format_as_standard_on_server.NoRights"));
                }
            }
            if (e.getSource() == restoreFactoryDefaultsButton) {
                styleDetailsPanel.restoreFactoryDefaults();
            }
        }
    }


    /**
     * Builds one group per style capability shared by all selected elements. It also holds the
     * components whose getters StylePanel exposes, and those getters return null (or a fallback
     * number) for components that were not built.
     */
    public class StyleDetailsPanel extends DialogPanel {

        //ChangeableBackgroundColorElement
        private IBISColorComponent backgroundColorComponent;

        //ChangeableBackgroundElement
        private IBISJComboBox backgroundFillStyleBox;
        private JLabel backgroundFillColor1ComponentLabel;
        private IBISColorComponent backgroundFillColor1Component;
        private JLabel backgroundFillColor2ComponentLabel;
        private IBISColorComponent backgroundFillColor2Component;

        //ChangeableBorderColorElement
        private IBISColorComponent borderColorComponent;

        //ChangeableFontStyleElement
        private final Integer[] availableFontSizes = new Integer[] { 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24 };
        /**
         * The size box offers only the sizes in availableFontSizes, from 8 to 24.
         */
        private IBISJComboBox<Integer> fontSizeBox;
        private IBISJComboBox<Integer> fontStyleBox;
        private IBISColorComponent fontColorComponent;

        //ChangeableBorderTypeElement
        private IBISJComboBox<Integer> borderTypeBox;


        //ProcessMapProcessUser
        private IBISColorComponent headColorComponent;
        private IBISColorComponent tieColorComponent;
        private IBISColorComponent shirtColorComponent;


        public StyleDetailsPanel() {
            setBorder(AbstractDialog.INPUT_PANE_BORDER);
            setLayout(new RowLayout());

            DialogGroupPanel processUserColorsPanel = createProcessUserColorsPanel();
            DialogGroupPanel backgroundPanel = createBackgroundPanel();
            DialogGroupPanel borderPanel = createBorderPanel();
            DialogGroupPanel fontPanel = createFontPanel();
            // The process user group is not part of the divider alignment. Only the background,
            // border and font groups are aligned with each other.
            DialogGroupPanel.normalizeDividerPosition(backgroundPanel, borderPanel, fontPanel);

            // A group is added only if it was created, so a selection with no common capability
            // gives an empty details panel. The display order is process user, background, border,
            // font.
            if (processUserColorsPanel != null) {
                add(processUserColorsPanel);
            }
            if (backgroundPanel != null) {
                add(backgroundPanel);
            }
            if (borderPanel != null) {
                add(borderPanel);
            }
            if (fontPanel != null) {
                add(fontPanel);
            }
        }


        private DialogGroupPanel createBackgroundPanel() {
            DialogGroupPanel panel = null;

            // One background group holds whichever of the two capabilities every element shares.
            // It is null when they share neither.
            if (allAreWithChangeableBackgroundColorElement || allAreWithChangeableBackgroundElement) {
                panel = new DialogGroupPanel(getLangString("StyleEditDialog.background.title"));

                if (allAreWithChangeableBackgroundColorElement) {
                    // Initial values come from the initiating element only, even when several
                    // elements are selected. The cast holds only if that element is one of the
                    // listed elements, all of which passed the instanceof check.
                    ChangeableBackgroundColorElement element = (ChangeableBackgroundColorElement)initiatedOnStyleableDrawElement;

                    backgroundColorComponent = IBISComponentFactory
                            .createColorComponent(element.getChangeableBackgroundColor().getColor())
                            .withName("BackgroundColor");
                    panel.addAsRow(
                            "StyleEditDialog.backgroundColor",
                            backgroundColorComponent);
                }

                if (allAreWithChangeableBackgroundElement) {
                    ChangeableBackgroundElement element = (ChangeableBackgroundElement)initiatedOnStyleableDrawElement;

                    final List<Integer> styles = new ArrayList<Integer>();
                    styles.add(ChangeableFillStyle.SOLID);
                    styles.add(ChangeableFillStyle.LINEAR_LEFT_TO_RIGHT);
                    styles.add(ChangeableFillStyle.LINEAR_RIGHT_TO_LEFT);
                    styles.add(ChangeableFillStyle.LINEAR_TOP_TO_BOTTOM);
                    styles.add(ChangeableFillStyle.LINEAR_BOTTOM_TO_TOP);
                    styles.add(ChangeableFillStyle.RADIAL_TOP_LEFT);
                    styles.add(ChangeableFillStyle.RADIAL_TOP_RIGHT);
                    styles.add(ChangeableFillStyle.RADIAL_BOTTOM_LEFT);
                    styles.add(ChangeableFillStyle.RADIAL_BOTTOM_RIGHT);

                    // Both fill colour rows use the same label text.
                    backgroundFillColor1ComponentLabel = new JLabel(getLangString("StyleEditDialog.backgroundColor"));
                    backgroundFillColor1Component = IBISComponentFactory
                            .createColorComponent(element.getFillStyle().getChangeableColor1().getColor())
                            .withName("BackgroundFillColor1");
                    // The fill style box renderer reads the current colours every time it paints.
                    // Repainting on a colour change keeps the gradient previews in the list up to
                    // date.
                    backgroundFillColor1Component.addPropertyChangeListener(new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            backgroundFillStyleBox.repaint();
                        }
                    });
                    backgroundFillColor2ComponentLabel = new JLabel(getLangString("StyleEditDialog.backgroundColor"));
                    backgroundFillColor2Component = IBISComponentFactory
                            .createColorComponent(element.getFillStyle().getChangeableColor2().getColor())
                            .withName("BackgroundFillColor2");
                    backgroundFillColor2Component.addPropertyChangeListener(new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            backgroundFillStyleBox.repaint();
                        }
                    });

                    // The two colour listeners above already refer to this box before it is
                    // assigned. They only fire on later colour changes, so the box exists by then.
                    // Build the colour components after the box and the ordering no longer
                    // matters.
                    backgroundFillStyleBox = (IBISJComboBox)IBISComponentFactory.createComboBox(styles)
                            .withName("BackgroundFillStyle");
                    backgroundFillStyleBox.setEditable(false);

                    backgroundFillStyleBox.setRenderer(new BasicComboBoxRenderer() {
                        @Override
                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                            Integer selectedFillStyle = (Integer)value;
                            // A new fill style is built for every cell from the colours currently
                            // chosen in the dialog, not from the element. Unsaved colour edits
                            // therefore show in the previews.
                            ChangeableFillStyle fillStyle = new ChangeableFillStyle(selectedFillStyle,
                                    getBackgroundFillColor1(),
                                    getBackgroundFillColor2());
                            Icon stylePreviewIcon = new FillStyleIcon(fillStyle);

                            setIcon(stylePreviewIcon);
                            // The text is cleared so that the cell shows only the preview icon and
                            // not the raw style number.
                            setText(null);
                            return this;
                        }
                    });
                    // A solid fill uses only the second colour (FillStyleIcon paints solid with
                    // getChangeableColor2). The first colour row is shown only for gradient
                    // styles.
                    backgroundFillStyleBox.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                Integer selectedItem = (Integer)e.getItem();
                                // Here the selected item's type is Integer. Both rows are toggled
                                // together so that label and colour stay in sync.
                                backgroundFillColor1ComponentLabel.setVisible(selectedItem != ChangeableFillStyle.SOLID);
                                backgroundFillColor1Component.setVisible(selectedItem != ChangeableFillStyle.SOLID);
                            }
                        }
                    });
                    // The item listener is registered before this call, but setSelectedItem fires
                    // no SELECTED event when the value is already the selected one. The solid case
                    // is therefore also handled explicitly below, so the first colour row is
                    // hidden from the start.
                    backgroundFillStyleBox.setSelectedItem(element.getFillStyle().getFillStyle());
                    if (element.getFillStyle().isSolid()) {
                        backgroundFillColor1ComponentLabel.setVisible(false);
                        backgroundFillColor1Component.setVisible(false);
                    }

                    panel.addAsRow(
                            "StyleEditDialog.backgroundFillStyle",
                            createKeepPreferredSizePane(backgroundFillStyleBox));
                    panel.addAsRow(backgroundFillColor1ComponentLabel, backgroundFillColor1Component);
                    panel.addAsRow(backgroundFillColor2ComponentLabel, backgroundFillColor2Component);
                }
            }

            return panel;
        }

        private DialogGroupPanel createBorderPanel() {
            DialogGroupPanel panel = null;

            // One border group holds the type and colour rows. It is null when the elements share
            // neither capability.
            if (allAreWithChangeableBorderTypeElement || allAreWithChangeableBorderColorElement) {
                panel = new DialogGroupPanel(getLangString("StyleEditDialog.border.title"));

                if (allAreWithChangeableBorderTypeElement) {
                    ChangeableBorderTypeElement element = (ChangeableBorderTypeElement)initiatedOnStyleableDrawElement;

                    final List<Integer> borders = new ArrayList<Integer>();
                    // The "no border" type 0 is offered only for Frames. Every other element
                    // starts the list at 1.
                    if (initiatedOnStyleableDrawElement instanceof Frames) {
                        // Type 0 is rendered as "no border" with an empty preview.
                        borders.add(0);
                    }
                    borders.add(1);
                    borders.add(2);
                    borders.add(3);
                    borders.add(4);
                    borders.add(5);

                    borderTypeBox = (IBISJComboBox)IBISComponentFactory.createComboBox(borders)
                            .withName("BorderType");
                    // Not editable, so only the listed types can be chosen.
                    borderTypeBox.setEditable(false);

                    borderTypeBox.setRenderer(new BorderTypeComboBoxRenderer());
                    // A line type that is not in the list, such as 0 for an element that is not a
                    // Frames, leaves the current selection unchanged, because the box is not
                    // editable.
                    borderTypeBox.setSelectedItem(element.getChangeableBorderType().getLineType());

                    panel.addAsRow(
                            "StyleEditDialog.borderType",
                            borderTypeBox);
                }

                if (allAreWithChangeableBorderColorElement) {
                    ChangeableBorderColorElement element = (ChangeableBorderColorElement)initiatedOnStyleableDrawElement;

                    borderColorComponent = IBISComponentFactory
                            .createColorComponent(element.getChangeableBorderColor().getColor())
                            .withName("BorderColor");
                    panel.addAsRow(
                            "StyleEditDialog.borderColor",
                            borderColorComponent);
                }
            }

            return panel;
        }

        private DialogGroupPanel createFontPanel() {
            DialogGroupPanel panel = null;

            if (allAreWithChangeableFontStyleElement) {
                panel = new DialogGroupPanel(getLangString("StyleEditDialog.font.title"));
                ChangeableFontStyleElement element = (ChangeableFontStyleElement)initiatedOnStyleableDrawElement;

                fontSizeBox = IBISComponentFactory.createComboBox(availableFontSizes).withName("FontSize");
                // Not editable, so only the listed sizes can be chosen.
                fontSizeBox.setEditable(false);
                // A size missing from availableFontSizes, for example 13, leaves the box on its
                // previous selection rather than adding the value.
                fontSizeBox.setSelectedItem(element.getChangeableFont().getSize());
                panel.addAsRow(
                        "StyleEditDialog.fontSize",
                        fontSizeBox);

                final List<Integer> availableFontStyles = new ArrayList<Integer>();
                availableFontStyles.add(Font.PLAIN);
                availableFontStyles.add(Font.BOLD);
                availableFontStyles.add(Font.ITALIC);
                fontStyleBox = IBISComponentFactory
                        .createComboBox(availableFontStyles).withName("FontStyle");
                fontStyleBox.setEditable(false);
                fontStyleBox.setRenderer(new FontStyleComboBoxRenderer());
                fontStyleBox.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            @SuppressWarnings("rawtypes")
                            JComboBox fontStyleBox = (JComboBox)e.getSource();
                            // The combo box's own font is switched to the selected style, so the
                            // closed box shows the choice in that style.
                            fontStyleBox.setFont(fontStyleBox.getFont().deriveFont((Integer)fontStyleBox.getSelectedItem()));
                        }
                    }
                });
                // The style listener is already registered here, so this initial selection also
                // restyles the box whenever it changes the selection.
                fontStyleBox.setSelectedItem(element.getChangeableFont().getStyle());
                panel.addAsRow(
                        "StyleEditDialog.fontStyle",
                        fontStyleBox);

                fontColorComponent = IBISComponentFactory
                        .createColorComponent(element.getChangeableFont().getColor())
                        .withName("FontColor");
                panel.addAsRow(
                        "StyleEditDialog.fontColor",
                        fontColorComponent);
            }

            return panel;
        }

        private DialogGroupPanel createProcessUserColorsPanel() {
            DialogGroupPanel panel = null;

            if (allAreProcessUsers) {
                panel = new DialogGroupPanel(getLangString("ProcessMap.Style.ProcessUser.Title"));
                ProcessMapProcessUser element = (ProcessMapProcessUser)initiatedOnStyleableDrawElement;

                headColorComponent = IBISComponentFactory
                        .createColorComponent(element.getStyle().getHeadColor().getColor())
                        .withName("HeadColor");
                panel.addAsRow(
                        "ProcessMap.Style.ProcessUser.Color.Head",
                        headColorComponent);

                tieColorComponent = IBISComponentFactory
                        .createColorComponent(element.getStyle().getTieColor().getColor())
                        .withName("TieColor");
                panel.addAsRow(
                        "ProcessMap.Style.ProcessUser.Color.Tie",
                        tieColorComponent);

                shirtColorComponent = IBISComponentFactory
                        .createColorComponent(element.getStyle().getShirtColor().getColor())
                        .withName("ShirtColor");
                panel.addAsRow(
                        "ProcessMap.Style.ProcessUser.Color.Shirt",
                        shirtColorComponent);
            }

            return panel;
        }


        /**
         * Null means the element has no changeable background colour.
         */
        public Color getBackgroundColor() {
            return backgroundColorComponent == null ? null : backgroundColorComponent.getColor();
        }

        public int getBackgroundFillStyle() {
            // A value of -1 means no fill style box was created. It is not a fill style.
            return backgroundFillStyleBox == null ? -1 : (Integer)backgroundFillStyleBox.getSelectedItem();
        }

        public Color getBackgroundFillColor1() {
            return backgroundFillColor1Component == null ? null
                    : backgroundFillColor1Component.getColor();
        }

        public Color getBackgroundFillColor2() {
            return backgroundFillColor2Component == null ? null
                    : backgroundFillColor2Component.getColor();
        }

        public int getBorderTypeBox() {
            // When no border type box exists this falls back to 1, the type the renderer labels as
            // solid.
            return borderTypeBox == null ? 1 : borderTypeBox.getSelectedItem();
        }

        public float getBorderThickness() {
            // The thickness is not chosen in the dialog. It is the element's default line
            // thickness, and 1f when no border type box exists.
            return borderTypeBox == null ? 1f : ((ChangeableBorderTypeElement)initiatedOnStyleableDrawElement).getChangeableBorderType().getDefaultLineThickness();
        }

        public Color getBorderColor() {
            return borderColorComponent == null ? null : borderColorComponent.getColor();
        }

        /**
         * Unlike the colour getters there is no null fallback here. Callers check
         * supportsChangeableFontStyle() first, since fontSizeBox exists only when every element
         * has a changeable font.
         */
        public int getFontSize() {
            return fontSizeBox.getSelectedItem();
        }

        /**
         * Same precondition as getFontSize: fontStyleBox exists only when
         * supportsChangeableFontStyle() is true.
         */
        public int getFontStyle() {
            return fontStyleBox.getSelectedItem();
        }

        public Color getFontColor() {
            return fontColorComponent == null ? null : fontColorComponent.getColor();
        }

        public Color getHeadColor() {
            return headColorComponent == null ? null : headColorComponent.getColor();
        }

        public Color getTieColor() {
            return tieColorComponent == null ? null : tieColorComponent.getColor();
        }

        public Color getShirtColor() {
            return shirtColorComponent == null ? null : shirtColorComponent.getColor();
        }

        public void saveAsDefaults() {
            // With several elements selected this does nothing, matching the hidden buttons. Only
            // one element's identifier can be saved at a time.
            if (styleableDrawElements.size() != 1) {
                return;
            }

            // Only the first answer option (index 0) goes on to write to the server. Any other
            // answer, or closing the question, saves nothing.
            if (IBISMessage.getInstance().showQuestion(
                    this,
                    getLangString("StyleableDrawElement.SaveStyleAsServerDefault.question")) == JOptionPane.YES_OPTION) {
                String styleIdentifier = initiatedOnStyleableDrawElement.getStyleIdentifier();

                try {
                    // The server keeps one map per style identifier under "ToolsetStyle." plus the
                    // identifier. An existing map is updated in place, so entries not written
                    // below are kept. A new map is created when none exists yet.
                    MapProperty elementStyles = (MapProperty)ServerConfiguration.getProperty("ToolsetStyle." + styleIdentifier);
                    if (elementStyles == null) {
                        elementStyles = new MapProperty("ToolsetStyle." + styleIdentifier);
                    }

                    // These checks test the initiating element's type rather than the flags. With
                    // exactly one element selected, both give the same result, so the matching
                    // components exist.
                    if (initiatedOnStyleableDrawElement instanceof ChangeableBackgroundColorElement) {
                        elementStyles.setProperty(new ColorProperty("BackgroundColor", getBackgroundColor()));
                    }
                    if (initiatedOnStyleableDrawElement instanceof ChangeableBackgroundElement) {
                        elementStyles.setProperty(new IntegerProperty("BackgroundFillStyle", getBackgroundFillStyle()));
                        elementStyles.setProperty(new ColorProperty("BackgroundFillColor1", getBackgroundFillColor1()));
                        elementStyles.setProperty(new ColorProperty("BackgroundFillColor2", getBackgroundFillColor2()));
                    }
                    if (initiatedOnStyleableDrawElement instanceof ChangeableBorderTypeElement) {
                        elementStyles.setProperty(new IntegerProperty("BorderType", getBorderTypeBox()));
                    }
                    if (initiatedOnStyleableDrawElement instanceof ChangeableBorderColorElement) {
                        elementStyles.setProperty(new ColorProperty("BorderColor", getBorderColor()));
                    }
                    if (initiatedOnStyleableDrawElement instanceof ChangeableFontStyleElement) {
                        elementStyles.setProperty(new IntegerProperty("FontStyle", getFontStyle()));
                        elementStyles.setProperty(new IntegerProperty("FontSize", getFontSize()));
                        elementStyles.setProperty(new ColorProperty("FontColor", getFontColor()));
                    }
                    if (initiatedOnStyleableDrawElement instanceof ProcessMapProcessUser) {
                        elementStyles.setProperty(new ColorProperty(
                                "HeadColor", getHeadColor()));
                        elementStyles.setProperty(new ColorProperty(
                                "TieColor", getTieColor()));
                        elementStyles.setProperty(new ColorProperty(
                                "ShirtColor", getShirtColor()));
                    }

                    // The whole map is written back in one call, after all the entries for this
                    // element have been set.
                    ServerConfiguration.setProperty(elementStyles);
                } catch (VelnonexException ex) {
                    InstantMessagingDialog.addToolsetException(
                            "Could not save the the styles for the element '" + styleIdentifier + "' on the server!",
                            ex);
                }
            }
        }

        public void resetToDefaults() {
            // Ignored unless exactly one element is selected, like the other default actions.
            if (styleableDrawElements.size() != 1) {
                return;
            }

            String styleIdentifier = initiatedOnStyleableDrawElement.getStyleIdentifier();

            // Without a stored server style there is nothing to reset to, so the element's factory
            // defaults are used instead.
            MapProperty elementStyles = (MapProperty)ServerConfiguration.getProperty("ToolsetStyle." + styleIdentifier);
            if (elementStyles == null) {
                // Falling back here also applies the size check, which has already passed.
                restoreFactoryDefaults();
            } else {
                if (initiatedOnStyleableDrawElement instanceof ChangeableBackgroundColorElement) {
                    ChangeableBackgroundColorElement element = (ChangeableBackgroundColorElement)initiatedOnStyleableDrawElement;
                    // Each lookup passes a property built from the key and the element's own
                    // default. The result is cast and used directly.
                    ColorProperty backgroundColorProperty = (ColorProperty)elementStyles.get(new ColorProperty("BackgroundColor", element.getChangeableBackgroundColor().getDefaultColor()));
                    backgroundColorComponent.setColor(backgroundColorProperty.getColor());
                }
                if (initiatedOnStyleableDrawElement instanceof ChangeableBackgroundElement) {
                    ChangeableBackgroundElement element = (ChangeableBackgroundElement)initiatedOnStyleableDrawElement;
                    IntegerProperty backgroundFillStyleProperty = (IntegerProperty)elementStyles.get(new IntegerProperty("BackgroundFillStyle", element.getFillStyle().getDefaultFillStyle()));
                    ColorProperty backgroundFillColor1Property = (ColorProperty)elementStyles.get(new ColorProperty("BackgroundFillColor1", element.getFillStyle().getChangeableColor1().getDefaultColor()));
                    ColorProperty backgroundFillColor2Property = (ColorProperty)elementStyles.get(new ColorProperty("BackgroundFillColor2", element.getFillStyle().getChangeableColor2().getDefaultColor()));
                    // The colours are set before the fill style is selected, so the previews and
                    // the colour row visibility reflect the restored values once the selection
                    // event fires.
                    backgroundFillColor1Component.setColor(backgroundFillColor1Property.getColor());
                    backgroundFillColor2Component.setColor(backgroundFillColor2Property.getColor());
                    backgroundFillStyleBox.setSelectedItem(backgroundFillStyleProperty.getIntegerValue());
                }
                if (initiatedOnStyleableDrawElement instanceof ChangeableBorderTypeElement) {
                    ChangeableBorderTypeElement element = (ChangeableBorderTypeElement)initiatedOnStyleableDrawElement;
                    IntegerProperty borderTypeProperty = (IntegerProperty)elementStyles.get(new IntegerProperty("BorderType", element.getChangeableBorderType().getDefaultLineType()));
                    borderTypeBox.setSelectedItem(borderTypeProperty.getIntegerValue());
                }
                if (initiatedOnStyleableDrawElement instanceof ChangeableBorderColorElement) {
                    ChangeableBorderColorElement element = (ChangeableBorderColorElement)initiatedOnStyleableDrawElement;
                    ColorProperty borderColorProperty = (ColorProperty)elementStyles.get(new ColorProperty("BorderColor", element.getChangeableBorderColor().getDefaultColor()));
                    borderColorComponent.setColor(borderColorProperty.getColor());
                }
                if (initiatedOnStyleableDrawElement instanceof ChangeableFontStyleElement) {
                    ChangeableFontStyleElement element = (ChangeableFontStyleElement)initiatedOnStyleableDrawElement;
                    IntegerProperty fontStyleProperty = (IntegerProperty)elementStyles.get(new IntegerProperty("FontStyle", element.getChangeableFont().getDefaultStyle()));
                    fontStyleBox.setSelectedItem(fontStyleProperty.getIntegerValue());
                    IntegerProperty fontSizeProperty = (IntegerProperty)elementStyles.get(new IntegerProperty("FontSize", element.getChangeableFont().getDefaultSize()));
                    fontSizeBox.setSelectedItem(fontSizeProperty.getIntegerValue());
                    ColorProperty fontColorProperty = (ColorProperty)elementStyles.get(new ColorProperty("FontColor", element.getChangeableFont().getDefaultColor()));
                    fontColorComponent.setColor(fontColorProperty.getColor());
                }
                if (initiatedOnStyleableDrawElement instanceof ProcessMapProcessUser) {
                    ProcessMapProcessUser element = (ProcessMapProcessUser)initiatedOnStyleableDrawElement;
                    ColorProperty headColorProperty = (ColorProperty)elementStyles
                            .get(new ColorProperty("HeadColor", element
                                    .getStyle().getHeadColor()
                                    .getDefaultColor()));
                    headColorComponent.setColor(headColorProperty.getColor());
                    ColorProperty tieColorProperty = (ColorProperty)elementStyles
                            .get(new ColorProperty("TieColor", element
                                    .getStyle().getTieColor()
                                    .getDefaultColor()));
                    tieColorComponent.setColor(tieColorProperty.getColor());
                    ColorProperty shirtColorProperty = (ColorProperty)elementStyles
                            .get(new ColorProperty("ShirtColor", element
                                    .getStyle().getShirtColor()
                                    .getDefaultColor()));
                    shirtColorComponent.setColor(shirtColorProperty.getColor());
                }
            }
        }

        public void restoreFactoryDefaults() {
            // Ignored unless exactly one element is selected. The components used below exist only
            // because that single element passed every matching instanceof check.
            if (styleableDrawElements.size() != 1) {
                return;
            }

            if (initiatedOnStyleableDrawElement instanceof ChangeableBackgroundColorElement) {
                ChangeableBackgroundColorElement element = (ChangeableBackgroundColorElement)initiatedOnStyleableDrawElement;
                backgroundColorComponent.setColor(element.getChangeableBackgroundColor().getDefaultColor());
            }
            if (initiatedOnStyleableDrawElement instanceof ChangeableBackgroundElement) {
                ChangeableBackgroundElement element = (ChangeableBackgroundElement)initiatedOnStyleableDrawElement;
                // As in resetToDefaults, the colours are set before the fill style is selected.
                backgroundFillColor1Component.setColor(element.getFillStyle().getChangeableColor1().getDefaultColor());
                backgroundFillColor2Component.setColor(element.getFillStyle().getChangeableColor2().getDefaultColor());
                backgroundFillStyleBox.setSelectedItem(element.getFillStyle().getDefaultFillStyle());
            }
            if (initiatedOnStyleableDrawElement instanceof ChangeableBorderTypeElement) {
                ChangeableBorderTypeElement element = (ChangeableBorderTypeElement)initiatedOnStyleableDrawElement;
                borderTypeBox.setSelectedItem(element.getChangeableBorderType().getDefaultLineType());
            }
            if (initiatedOnStyleableDrawElement instanceof ChangeableBorderColorElement) {
                ChangeableBorderColorElement element = (ChangeableBorderColorElement)initiatedOnStyleableDrawElement;
                borderColorComponent.setColor(element.getChangeableBorderColor().getDefaultColor());
            }
            if (initiatedOnStyleableDrawElement instanceof ChangeableFontStyleElement) {
                ChangeableFontStyleElement element = (ChangeableFontStyleElement)initiatedOnStyleableDrawElement;
                fontStyleBox.setSelectedItem(element.getChangeableFont().getDefaultStyle());
                fontSizeBox.setSelectedItem(element.getChangeableFont().getDefaultSize());
                fontColorComponent.setColor(element.getChangeableFont().getDefaultColor());
            }
            if (initiatedOnStyleableDrawElement instanceof ProcessMapProcessUser) {
                ProcessMapProcessUser element = (ProcessMapProcessUser)initiatedOnStyleableDrawElement;
                headColorComponent.setColor(element.getStyle().getHeadColor().getDefaultColor());
                tieColorComponent.setColor(element.getStyle().getTieColor().getDefaultColor());
                shirtColorComponent.setColor(element.getStyle().getShirtColor().getDefaultColor());
            }
        }
    }


    /**
     * Renders each font style with its own style and a localized name. A value other than PLAIN,
     * BOLD or ITALIC keeps the text set by the base renderer.
     */
    private static class FontStyleComboBoxRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Integer selectedFontStyle = (Integer)value;
            // The Integer is unboxed for these comparisons, so they compare values and not
            // references.
            if (selectedFontStyle == Font.PLAIN) {
                setFont(getFont().deriveFont(Font.PLAIN));
                setText(BasePanel.getLangString("StyleEditDialog.fontStyle.plain"));
            } else if (selectedFontStyle == Font.BOLD) {
                setFont(getFont().deriveFont(Font.BOLD));
                setText(BasePanel.getLangString("StyleEditDialog.fontStyle.bold"));
            } else if (selectedFontStyle == Font.ITALIC) {
                setFont(getFont().deriveFont(Font.ITALIC));
                setText(BasePanel.getLangString("StyleEditDialog.fontStyle.italic"));
            }

            return this;
        }
    }

    /**
     * Shows a stroke preview and a localized name for border types 0 to 5.
     */
    private static class BorderTypeComboBoxRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Integer selectedBorderType = (Integer)value;

            // Type 0 gets no stroke, so its icon shows only the empty frame.
            Stroke borderStroke = selectedBorderType == 0 ? null : DrawElementStrokes
                    .createStroke(selectedBorderType, 1f);

            setIcon(new BorderTypeIcon(borderStroke));
            if (selectedBorderType == 0) {
                setText(BasePanel.getLangString("LineTypeDialog.No"));
            } else if (selectedBorderType == 1) {
                setText(BasePanel.getLangString("LineTypeDialog.Solid"));
            } else if (selectedBorderType == 2) {
                setText(BasePanel.getLangString("LineTypeDialog.Dotted"));
            } else if (selectedBorderType == 3) {
                setText(BasePanel.getLangString("LineTypeDialog.ShortDashed"));
            } else if (selectedBorderType == 4) {
                setText(BasePanel.getLangString("LineTypeDialog.LongDashed"));
            } else if (selectedBorderType == 5) {
                setText(BasePanel.getLangString("LineTypeDialog.DottedDashed"));
            }

            return this;
        }
    }

    /**
     * Preview icon of 80 by 18 pixels showing a horizontal line drawn with the given stroke, or no
     * line when the stroke is null.
     */
    private static class BorderTypeIcon implements Icon {
        private Stroke borderStroke;
        private int width = 80;
        private int height = 18;

        private BorderTypeIcon(Stroke borderStroke) {
            this.borderStroke = borderStroke;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing on a copy keeps the stroke and colour changes from leaking into the
            // renderer's Graphics. The copy is disposed at the end.
            Graphics2D g2d = (Graphics2D)g.create();

            g2d.setColor(Color.WHITE);
            // The 1 pixel inset keeps the outline inside the icon: drawRect(x + 1, y + 1, 78, 16)
            // covers x + 1 to x + 79, the last column of an 80 pixel wide icon.
            g2d.fillRect(x + 1, y + 1, width - 2, height - 2);
            g2d.setColor(Color.BLACK);
            g2d.drawRect(x + 1, y + 1, width - 2, height - 2);
            if (borderStroke != null) {
                g2d.setColor(Color.BLACK);
                g2d.setStroke(borderStroke);
                // With the 80 pixel width the line runs from x + 10 to x + 70, leaving a 10 pixel
                // margin on each side, at y + 8, close to the middle of the 18 pixel height.
                g2d.drawLine(x + 10, y + 8, x + width - 10, y + 8);
            }

            g2d.dispose();
        }
    }

    /**
     * Preview icon of 100 by 20 pixels showing a fill style with the colours passed into it.
     */
    private static class FillStyleIcon implements Icon {
        private ChangeableFillStyle fillStyle;
        private int width = 100;
        private int height = 20;

        private FillStyleIcon(ChangeableFillStyle fillStyle) {
            this.fillStyle = fillStyle;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D)g.create();

            // A solid fill paints with the second colour. This matches hiding the first colour row
            // when SOLID is selected.
            if (fillStyle.isSolid()) {
                g2d.setColor(fillStyle.getChangeableColor2().getColor());
            } else {
                DrawElementBackgroundFiller.setPaint(g2d, null, null, 0, 0, width, height, fillStyle);
            }
            g2d.fillRect(x + 1, y + 1, width - 2, height - 2);

            g2d.setColor(Color.BLACK);
            g2d.drawRect(x + 1, y + 1, width - 2, height - 2);

            g2d.dispose();
        }
    }
}
