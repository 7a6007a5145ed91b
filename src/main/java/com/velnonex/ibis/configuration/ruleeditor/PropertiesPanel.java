/*
 * Edits the attributes of one dom4j rule element (a message, segment, segment group, element,
 * composite element or sub-element) through a Swing form. One of the init*Layout methods builds
 * the form and records its kind in panelType. setValues then copies the element's attributes into
 * the fields and keeps the element as currentElement. Key, change and item listeners write each
 * edit straight back into that element through saveValue, which also drops attributes of other
 * data types and refreshes the selected tree node. validatePanel and saveValues check the form,
 * and the RuleTree from setControlTree supplies the message standard and layout that decide which
 * sub-panels appear.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonListener;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Panel for message, segment, element properties. Specifies data format for tree node.
 */
public class PropertiesPanel extends IBISJPanel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PropertiesPanel.class);

    /**
     * Panel kinds stored in panelType by the init*Layout methods and switched on by setValues,
     * updateLayout and validatePanel. NOT_INITIALIZED_PANEL is the state before any layout has
     * been built, and it falls into the default branch of setValues.
     */
    private static final int NOT_INITIALIZED_PANEL = -1;
    private static final int HELP_PANEL = 0;
    public static final int MESSAGE_PANEL = 1;
    private static final int SEGMENT_PANEL = 2;
    private static final int SEGMENT_GROUP_PANEL = 3;
    public static final int ELEMENT_PANEL = 4;
    public static final int COMPOSITE_ELEMENT_PANEL = 5;
    private static final int SUB_ELEMENT_PANEL = 6;

    /**
     * First entry of the standard combo box. Selecting it unlocks the free-text standard field and
     * the layout combo, and validatePanel then checks that typed standard name.
     */
    private static final String FORMAT_Custom = "Custom";

    /**
     * Shared insets for the GridBag rows of the fixed position and output panels: 5 pixels on the
     * left and 5 below each row.
     */
    private static final Insets DEFAULT_ROW_INSETS = new Insets(0, 5, 5, 0);

    /**
     * Kind of form currently built, set only through setPanelType. validatePanel does nothing
     * unless its argument equals this value.
     */
    private int panelType = NOT_INITIALIZED_PANEL;

    // general gdv panel
    private DialogGroupPanel gdvPanel = null;
    /**
     * GDV-only segment fields, stored as the attributes "version", "sparte" and "nummer". They
     * stay null unless addGDVPanel has run, so initGDVValues checks each one for null.
     */
    private IBISJTextField gdvVersion = null;
    private IBISJTextField gdvSparte = null;
    private IBISJTextField gdvSegmentPart = null;

    // general properties panel
    private IBISJCheckBox enableCheckBox = null;
    private IBISJTextField idField = null;
    private IBISJTextArea nameField = null;
    private IBISJTextField tagField = null;

    // condition panel
    private IBISJRadioButton mandatoryButton = null;
    private IBISJRadioButton optionalButton = null;

    // type panel
    private IBISJRadioButton numberButton = null;
    private IBISJRadioButton decimalButton = null;
    private IBISJRadioButton base64BinaryButton = null;
    private IBISJRadioButton alphaButton = null;
    private IBISJRadioButton customButton = null;
    private IBISJRadioButton listButton = null;
    private IBISJRadioButton regExButton = null;
    private IBISJTextField customType = null;
    private IBISJTextField decimalPlaces = null;
    private IBISJTextField qualifierType = null;
    private IBISJButton qualifierEditBt = null;
    private IBISJTextField regExTxtField = null;
    private RolloverButton regExValidateButton = null;

    // repetition panel
    private IBISJRadioButton noLoopButton = null;
    private IBISJRadioButton limitLoopButton = null;
    private IBISJRadioButton unLimitLoopButton = null;
    private IBISJTextField loopField = null;

    // length panel
    private IBISJTextField lenMinField = null;
    private IBISJTextField lenMaxField = null;

    // fixed position panel
    private IBISJTextField lenFixedField = null;
    private IBISJTextField startField = null;
    private IBISJTextField endField = null;

    // message properties panel
    private DialogGroupPanel msgPanel = null;
    private IBISJTextField msgTypeField = null;
    private IBISJTextArea msgDiscField = null;
    private IBISJTextField msgVersionField = null;
    private IBISJTextField msgReleaseField = null;
    private IBISJTextField msgAgencyField = null;
    private IBISJTextField msgAssociationAssignedField = null;

    // message advanced options panel
    private DialogGroupPanel idPositionPanel = null;
    private IBISJTextField msgIDPositionField = null;

    // message standard panel
    private DialogGroupPanel standardPanel = null;
    private IBISJTextField msgStandardField = null;
    private IBISJComboBox<String> msgStandardCB = null;
    private IBISJComboBox<String> msgLayoutCB = null;

    // alignment panel
    private IBISJRadioButton leftAlignButton = null;
    private IBISJRadioButton rightAlignButton = null;
    private IBISJTextField fillCharField = null;

    /**
     * Background shared by every sub-panel and radio button so the form reads as one white
     * surface.
     */
    private final Color bgColor = new Color(255, 255, 255);

    /**
     * current selected tree element
     */
    private Element currentElement = null;

    /**
     * Tree that owns the edited rule. It supplies the message standard and layout and the
     * qualifier data, and it is repainted after edits. It may be null, and several methods test
     * for that, but setValues for segment and element panels calls it directly.
     */
    private RuleTree controlTree = null;

    /**
     * Layout last seen by updateLayout, starting at "hwed". isHL7Standard reads this cached value
     * rather than asking the tree, so it only changes after updateLayout has run.
     */
    private String controlTreeLayout = "hwed";

    /**
     * Kind given at construction. It is kept apart from panelType and is used only by
     * addOutputPanel to decide whether the fill character field is built (element or segment kind
     * only).
     */
    private final int type;


    /**
     * Stacks the sub-panels vertically. Nothing is built here; one of the init*Layout methods must
     * be called before setValues.
     */
    public PropertiesPanel(int type) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(bgColor);
        this.type = type;
    }

    /**
     * Same as the other constructor, adding a gradient titled border with the given title and
     * 5/10/10/10 pixels of padding inside it.
     */
    public PropertiesPanel(String name, int type) {
        this(type);
        setBorder(new CompoundBorder(
                new GradientTitledBorder(name),
                BorderFactory.createEmptyBorder(5, 10, 10, 10)
        ));
    }

    /**
     * Fills the panel with the values of the selected tree element
     *
     * @param element selected tree element
     */
    public void setValues(Element element) {

        // Stored before any init call because the listeners fired while the fields are being
        // filled write into currentElement. That lets radio buttons and combos re-save the loaded
        // values onto this same element.
        currentElement = element;
        // initialize corresponding panel
        switch (panelType) {
            // Message forms load the standard and layout combos unless the tree's layout is
            // flatfile; with no tree they are loaded anyway. The ID position field is loaded only
            // for flatfile. initStandardValues itself does nothing when the standard panel was
            // never built.
            case MESSAGE_PANEL:
                if (controlTree != null && !controlTree.getMessageLayout().equals("flatfile")) {
                    initStandardValues(element);
                }
                if (controlTree == null) {
                    initStandardValues(element);
                }
                initMessageValues(element);
                if (controlTree != null && controlTree.getMessageLayout().equals("flatfile")) {
                    initFlatAdvacedValues(element);
                }
                break;
            // Segments get the main, condition and repeat values. The GDV sub-panel is shown and
            // filled only when the tree's standard is "gdv" (ignoring case), and is hidden
            // otherwise.
            case SEGMENT_PANEL:
                initMainValues(element);
                initConditionValue(element);
                initRepeatValue(element);
                if (controlTree.getMessageStandard().equalsIgnoreCase("gdv")) {
                    if (!gdvPanel.isVisible()) {
                        gdvPanel.setVisible(true);
                    }
                    initGDVValues(element);
                } else {
                    gdvPanel.setVisible(false);
                }
                break;
            // Segment groups share the segment form (see initSegmentGroupLayout), but the GDV part
            // is never shown or filled for them here.
            case SEGMENT_GROUP_PANEL:
                initMainValues(element);
                initConditionValue(element);
                initRepeatValue(element);
                break;
            case ELEMENT_PANEL:
                initMainValues(element);
                initConditionValue(element);
                initTypeValue(element);
                // This must pick the same branch as initElementLayout. The fixed position and
                // output panels exist only for hwfpe or flatfile layouts, and the length panel
                // only for the others.
                if (controlTree.getMessageLayout().equals("hwfpe") || controlTree.getMessageLayout().equals("flatfile")) {
                    initFixedPositionValue(element);
                    initOutputValue(element);
                } else {
                    initLengthValue(element);
                }
                break;
            // Composite elements show repeat, type and length only in HL7 mode, matching the
            // sub-panels that initCompositeElementLayout adds.
            case COMPOSITE_ELEMENT_PANEL:
                initMainValues(element);
                initConditionValue(element);
                if (isHL7Standard()) {
                    initRepeatValue(element);
                    initTypeValue(element);
                    initLengthValue(element);
                }
                break;
            case SUB_ELEMENT_PANEL:
                initMainValues(element);
                initTypeValue(element);
                break;
            // Any panel kind without a case is only logged, and the fields are left as they were.
            default:
                TRACER.error("Unknown panel type: " + panelType);
        }
    }

    /**
     * Returns the element last passed to setValues. Edits are written into it as the user types,
     * so it already holds the current field values.
     */
    public Element getValues() {
        return currentElement;
    }

    /**
     * Validates the panel data and recalculates the fixed element positions
     *
     * @param currElement            current selected tree element
     * @param showValidationWarnings true, if warnings should be shown
     * @return false, if the validation failed
     */
    public boolean saveValues(Element currElement, boolean showValidationWarnings) {

        // Validation runs only when warnings are wanted. validatePanel returns null when the form
        // is valid, or a pair of message text and offending component. On failure the message is
        // shown, focus moves to that component, and the position recalculation below is skipped.
        Object[] errorParams;
        if (showValidationWarnings && ((errorParams = validatePanel(getPanelType())) != null)) {
            IBISMessage.getInstance().showWarning(this, (String) errorParams[0],
                    BasePanel.getLangString("Error"));
            ((Component) errorParams[1]).requestFocus();
            return false;
        }
        // Reached when validation passed or was not asked for. The attributes are already on the
        // element, so this step only recalculates the fixed positions from currElement.
        controlTree.calculateFixedElementPositions(currElement);
        return true;
    }

    /**
     * Writes one attribute onto the element, replacing any earlier value. A null value or null
     * element makes the call do nothing, so listeners can run before any element is loaded.
     */
    private void saveValue(Element currElement, String attribute, String attrValue, boolean doPaint) {
        if (attrValue != null && currElement != null) {
            currElement.addAttribute(attribute, attrValue);

            // A type change removes attributes that belong only to other types. qRef and qRestrict
            // are kept only for "QL", dPlaces only for "D", and regex only for "RX". For example,
            // saving type "N" on a "D" element with dPlaces="2" removes dPlaces.
            if (attribute.equals("type")) {
                if (!attrValue.equals("QL")) {
                    Attribute link = currElement.attribute("qRef");
                    if (link != null) {
                        link.detach();
                    }
                    link = currElement.attribute("qRestrict");
                    if (link != null) {
                        link.detach();
                    }
                }

                if (!attrValue.equals("D")) {
                    Attribute link = currElement.attribute("dPlaces");
                    if (link != null) {
                        link.detach();
                    }
                }

                if (!attrValue.equals("RX")) {
                    Attribute link = currElement.attribute("regex");
                    if (link != null) {
                        link.detach();
                    }
                }
            }

            // When doPaint is set, the selected tree node is told its structure changed, so the
            // tree redraws it with the new attributes. The qRestrict save passes false and skips
            // this refresh.
            if (doPaint && controlTree != null
                    && controlTree.getSelectionPath() != null) {
                XmlProcessingTreeNode node = (XmlProcessingTreeNode) controlTree.getSelectionPath().getLastPathComponent();
                controlTree.getTreeModel().nodeStructureChanged(node);
            }
        }
    }

    public int getPanelType() {
        return panelType;
    }

    public void setControlTree(RuleTree value) {
        controlTree = value;
    }

    /**
     * Rebuilds the form in place when the tree's layout differs from the cached one. This applies
     * only to element and sub-element forms of the given kind, because their sub-panels depend on
     * layout. Composite forms are rebuilt on every call while isHL7Standard holds, even when the
     * layout has not changed. removeAll drops the old components, and the init method creates new
     * fields and listeners.
     */
    public void updateLayout(int type) {
        String testlayout = controlTree.getMessageLayout();
        if (!controlTreeLayout.equals(testlayout)) {
            controlTreeLayout = controlTree.getMessageLayout();
            // The cache is updated before the rebuild, so isHL7Standard and the init methods
            // already see the new layout.
            if (panelType == type && ((panelType == ELEMENT_PANEL) || (panelType == SUB_ELEMENT_PANEL))) {
                TRACER.log("updateLayout() in element new layout: " + controlTreeLayout);
                this.removeAll();
                if (panelType == SUB_ELEMENT_PANEL) {
                    initSubElementLayout();
                } else {
                    initElementLayout();
                }
            }
        }
        if (isHL7Standard() && panelType == type && (panelType == COMPOSITE_ELEMENT_PANEL)) {
            TRACER.log("updateLayout() setting HL7 changes");
            this.removeAll();
            initCompositeElementLayout();
        }
    }

    /**
     * The help form builds no components. It only records its kind.
     */
    public void initHelpLayout() {
        setPanelType(HELP_PANEL);
    }

    /**
     * Full message form: standard and layout choice above the message properties. The divider of
     * both dialog groups is aligned afterwards so their labels line up.
     */
    public void initMessageLayout() {
        addMessageStandardPanel();
        addSeparator();
        addMessagePropPanel();
        // aligns the dividers of both dialog panels
        DialogPanel.normalizeDividerPosition(standardPanel, msgPanel);
        setPanelType(MESSAGE_PANEL);
    }

    /**
     * Flatfile message form. It has no standard panel, so standardPanel stays null and
     * validatePanel skips the standard checks. It adds the ID position option instead.
     */
    public void initFlatMessageLayout() {
        addMessagePropPanel();
        addSeparator();
        addFlatAdvancedOptionsPanel();
        setPanelType(MESSAGE_PANEL);
    }

    /**
     * The GDV panel is added last and starts hidden; setValues shows it only for GDV rules.
     */
    public void initSegmentLayout() {
        addMainPanel();
        addSeparator();
        addConditionPanel();
        addSeparator();
        addRepetitionPanel();
        addGDVPanel();
        setPanelType(SEGMENT_PANEL);
    }

    /**
     * Builds exactly the segment form, then overwrites the kind so that setValues takes the
     * segment group branch, which never shows the GDV fields.
     */
    public void initSegmentGroupLayout() {
        initSegmentLayout();
        setPanelType(SEGMENT_GROUP_PANEL);
    }

    /**
     * Repetition, type and length are added only in HL7 mode. Without them, the loop, type and
     * length fields keep whatever the last build left in them.
     */
    public void initCompositeElementLayout() {
        addMainPanel();
        addSeparator();
        addConditionPanel();
        // only if HL7 standard
        if (isHL7Standard()) {
            addSeparator();
            addRepetitionPanel();
            addSeparator();
            addTypePanel();
            addSeparator();
            addLengthPanel();
        }
        setPanelType(COMPOSITE_ELEMENT_PANEL);
    }

    /**
     * Sub-elements get no condition, repetition or length sub-panels, only their identity and data
     * type.
     */
    public void initSubElementLayout() {
        addMainPanel();
        addSeparator();
        addTypePanel();
        setPanelType(SUB_ELEMENT_PANEL);
    }

    /**
     * The choice between the fixed position/output panels and the length panel depends on the
     * tree's layout at build time. With no tree, the length panel is built.
     */
    public void initElementLayout() {
        addMainPanel();
        addSeparator();
        addConditionPanel();
        addSeparator();
        addTypePanel();
        addSeparator();
        if (controlTree != null && (controlTree.getMessageLayout().equals("hwfpe") || controlTree.getMessageLayout().equals("flatfile"))) {
            addFixedPositionPanel();
            addSeparator();
            addOutputPanel();
        } else {
            addLengthPanel();
        }
        setPanelType(ELEMENT_PANEL);
    }

    /**
     * Called last by each init*Layout method, after every sub-panel is in place.
     */
    protected void setPanelType(int panelType) {
        this.panelType = panelType;
    }

    /**
     * The enable box is ticked on every load even though addMainPanel keeps it hidden. The text
     * fields are null-checked and get the id, name and xmlTag attributes. The caret is moved to
     * the start so long names show their beginning.
     */
    protected void initMainValues(Element element) {

        enableCheckBox.setSelected(true);

        if (idField != null) {
            idField.setText(element.attributeValue("id"));
        }
        if (nameField != null) {
            nameField.setText(element.attributeValue("name"));
            nameField.setCaretPosition(0);
        }
        if (tagField != null) {
            tagField.setText(element.attributeValue("xmlTag"));
        }
    }

    /**
     * Copies the GDV attributes into their fields. A field that was never built is skipped.
     */
    protected void initGDVValues(Element element) {
        if (gdvSegmentPart != null) {
            gdvSegmentPart.setText(element.attributeValue("nummer"));
        }
        if (gdvVersion != null) {
            gdvVersion.setText(element.attributeValue("version"));
        }
        if (gdvSparte != null) {
            gdvSparte.setText(element.attributeValue("sparte"));
        }
    }

    /**
     * Maps the loop attribute onto the three repetition buttons. Integer.parseInt throws
     * NumberFormatException for a missing attribute as well as for text. So "3" selects the
     * limited button with "3", "n" selects unlimited, and "1", "0", null or any other text select
     * no-loop with "1".
     */
    protected void initRepeatValue(Element element) {
        String rep = element.attributeValue("loop");
        int nr = 0;
        boolean noLimit = false;
        try {
            nr = Integer.parseInt(rep);
        } catch (NumberFormatException ne) {
            // "n" is the only non-numeric value kept as is. Any other unparsable value is logged
            // and treated as a single occurrence.
            if ("n".equals(rep)) {
                noLimit = true;
            } else {
                TRACER.info("unknown loop attribute value: " + rep);
                nr = 1; // default value
            }
        } catch (Exception e) {
            nr = 1;
        }
        loopField.setText("");
        // Only counts above one use the limited button. Selecting a button fires its listener, and
        // the no-loop and unlimited listeners write "1" or "n" back into the element.
        if (nr > 1) {
            limitLoopButton.setSelected(true);
            loopField.setText(nr + "");
        } else if (noLimit) {
            unLimitLoopButton.setSelected(true);
            loopField.setText("n");
        } else {
            noLoopButton.setSelected(true);
            loopField.setText("1");
        }
    }

    /**
     * "M" selects mandatory. "C", any other value and a missing attribute select optional, whose
     * listener then stores "C" on the element, so unknown values are replaced on load.
     */
    protected void initConditionValue(Element element) {
        String con = element.attributeValue("required");
        if (con != null) {
            if (con.equals("M")) {
                mandatoryButton.setSelected(true);
            } else if (con.equals("C")) {
                optionalButton.setSelected(true);
            } else {
                TRACER.info("unknown requirement attribute value: " + con);
                optionalButton.setSelected(true);
            }
        } else {
            TRACER.info("unknown requirement attribute value: " + con);
            optionalButton.setSelected(true);
        }
    }

    /**
     * The custom type is offered only in HL7 mode and base64 only outside it.
     */
    protected void initTypeValue(Element element) {
        customButton.setVisible(isHL7Standard());
        base64BinaryButton.setVisible(!isHL7Standard());
        String type = element.attributeValue("type");
        if (type != null) {
            customType.setText("");
            qualifierType.setText("");
            // Each type code selects its button. The fields a button's listener reads (decimal
            // places, qualifier, regex) are filled before the button is selected. For example,
            // type "D" with dPlaces="4" sets the field to "4" first, so the decimal listener does
            // not fall back to its default of "2".
            if (type.equals("N")) {
                numberButton.setSelected(true);
            } else if (type.equals("AN")) {
                alphaButton.setSelected(true);
            } else if (type.equals("B")) {
                base64BinaryButton.setSelected(true);
            } else if (type.equals("QL")) {
                qualifierType.setText(element.attributeValue("qRef"));
                listButton.setSelected(true);
            } else if (type.equals("D")) {
                decimalPlaces.setText(element.attributeValue("dPlaces"));
                decimalButton.setSelected(true);
            } else if (type.equals("RX")) {
                regExTxtField.setText(element.attributeValue("regex", ""));
                regExButton.setSelected(true);
            } else {
                // Any other code, for example "ST", is shown in the custom field. The custom
                // listener only refills the field from the element and saves nothing.
                customButton.setSelected(true);
                customType.setText(type);
            }
        } else {
            // No type attribute means alphanumeric. The alpha listener then writes "AN" into the
            // element.
            TRACER.info("unknown type attribute value: " + type);
            alphaButton.setSelected(true);
        }
    }

    /**
     * Fills the minimum and maximum length fields. In HL7 mode, the fields are locked for children
     * of a CompositeElement and unlocked for other elements.
     */
    protected void initLengthValue(Element element) {
        try {
            if (lenMinField != null) {
                lenMinField.setText(element.attributeValue("minLength"));
            }
            if (lenMaxField != null) {
                lenMaxField.setText(element.attributeValue("maxLength"));
            }
            if (isHL7Standard()) {
                // For HL7 children of a CompositeElement, the fields are cleared and locked, and
                // minLength and maxLength are removed from the element itself. Loading such an
                // element therefore changes the rule. validatePanel skips the length checks while
                // the fields are not editable.
                if (element.getParent().getName().equals("CompositeElement")) {
                    if (lenMinField != null) {
                        //TODO: Check saving: save value to ""?
                        lenMinField.setText("");
                        lenMinField.setEditable(false);
                    }
                    if (lenMaxField != null) {
                        //TODO: Check saving: save value to ""?
                        lenMaxField.setText("");
                        lenMaxField.setEditable(false);
                    }
                    try {
                        // lengths inside a composite element are removed from the rule
                        if (element.attribute("minLength") != null) {
                            element.remove(element.attribute("minLength"));
                        }
                        if (element.attribute("maxLength") != null) {
                            element.remove(element.attribute("maxLength"));
                        }
                    } catch (Exception e) {
                        TRACER.error("initLengthValue()", e);
                    }
                } else {
                    if (lenMinField != null) {
                        lenMinField.setEditable(true);
                    }
                    if (lenMaxField != null) {
                        lenMaxField.setEditable(true);
                    }
                }
            }
        } catch (Exception e) {
            TRACER.error("initLengthValue()", e);
        }
    }

    /**
     * Shows posStart and posEnd and derives the length as end - start + 1, for example 5 to 10
     * gives 6. If a position is missing or not a number, the parse fails and only a log entry is
     * written, and the length field keeps its previous text.
     */
    protected void initFixedPositionValue(Element element) {
        try {
            if (startField != null) {
                startField.setText(element.attributeValue("posStart"));
            }
            if (endField != null) {
                endField.setText(element.attributeValue("posEnd"));
            }
            if (lenFixedField != null) {
                try {
                    String endValue = "0";
                    if (endField != null) {
                        endValue = endField.getText();
                    }
                    int end = Integer.parseInt(endValue);
                    String startValue = "0";
                    if (startField != null) {
                        startValue = startField.getText();
                    }
                    int start = Integer.parseInt(startValue);
                    int len = (end - start + 1);
                    lenFixedField.setText(len + "");
                } catch (Exception e) {
                    TRACER.error("initFixedPositionValue()", e);
                }
            }
        } catch (Exception e) {
            TRACER.error("initFixedPositionValue()", e);
        }
    }

    /**
     * Loads the fill character and alignment. Only "right" selects right alignment. A missing or
     * other value is written back as "left" on load, so the rule gains an explicit align
     * attribute.
     */
    protected void initOutputValue(Element element) {
        try {
            if (fillCharField != null) {
                fillCharField.setText(element.attributeValue("fillChar"));
            }
            String align = element.attributeValue("align");
            if ((align != null) && align.equals("right")) {
                rightAlignButton.setSelected(true);
            } else {
                saveValue(element, "align", "left", true);
                leftAlignButton.setSelected(true);
            }
        } catch (Exception e) {
            TRACER.error("initOutputValue()", e);
        }
    }

    /**
     * Copies the message attributes into their fields. assoc_assigned defaults to empty text when
     * absent.
     */
    protected void initMessageValues(Element element) {

        if (msgTypeField != null) {
            msgTypeField.setText(element.attributeValue("type"));
        }
        if (msgDiscField != null) {
            msgDiscField.setText(element.attributeValue("name"));
        }
        if (msgVersionField != null) {
            msgVersionField.setText(element.attributeValue("version"));
        }
        if (msgReleaseField != null) {
            msgReleaseField.setText(element.attributeValue("release"));
        }
        if (msgAgencyField != null) {
            msgAgencyField.setText(element.attributeValue("agency"));
        }
        if (msgAssociationAssignedField != null) {
            msgAssociationAssignedField.setText(element.attributeValue("assoc_assigned", ""));
        }
    }

    /**
     * The ID position defaults to "1" when idPos is absent. This only fills the field; nothing is
     * written to the element.
     */
    protected void initFlatAdvacedValues(Element element) {
        if (msgIDPositionField != null) {
            msgIDPositionField.setText(element.attributeValue("idPos", "1"));
        }
    }

    /**
     * Loads standard and layout into the combos. Both attributes are read into locals first
     * because selecting a standard fires the combo listener. That listener rewrites "standard",
     * resets the layout combo to index 0 (saving "hwed") and may set it to another index. The
     * saved layout local is what the code below restores.
     */
    protected void initStandardValues(Element element) {

        if (msgStandardCB != null) {
            String std = element.attributeValue("standard");
            String layout = element.attributeValue("layout");
            if (std != null) {
                msgStandardField.setText(std);
            }
            // A rule without a standard is shown as Custom with the text "unknown", and that value
            // is also stored on the element.
            if (std == null) {
                msgStandardCB.setSelectedIndex(0);
                msgStandardField.setText("unknown");
                element.addAttribute("standard", "unknown");

            } else if (std.equalsIgnoreCase("EDIFACT")) {
                msgStandardCB.setSelectedItem("EDIFACT");
            } else if (std.equalsIgnoreCase("X12")) {
                msgStandardCB.setSelectedItem("X12");
            } else if (std.equalsIgnoreCase("HL7")) {
                msgStandardCB.setSelectedItem("HL7");
            } else if (std.equalsIgnoreCase("ODETTE")) {
                msgStandardCB.setSelectedItem("ODETTE");
            } else if (std.equalsIgnoreCase("VDA")) {
                msgStandardCB.setSelectedItem("VDA");
            } else if (std.equalsIgnoreCase("BEMIS")) {
                msgStandardCB.setSelectedItem("BEMIS");
            } else if (std.equalsIgnoreCase("DATANORM")) {
                msgStandardCB.setSelectedItem("DATANORM");
            } else if (std.equalsIgnoreCase("GDV")) {
                msgStandardCB.setSelectedItem("GDV");
            } else if (std.equalsIgnoreCase("IDOC")) {
                msgStandardCB.setSelectedItem("IDOC");
            } else {
                // Any other name, for example "ACME", is treated as Custom. The combo listener has
                // just stored an empty standard and cleared the text field, so both the text and
                // the attribute are set back to the original name here.
                msgStandardCB.setSelectedIndex(0);
                msgStandardField.setText(std);
                element.addAttribute("standard", std);
            }

            // Layout codes map to combo positions hwed 0, hwfpe 1, mswed 2 and flatfile 3. A
            // missing or unknown code falls back to position 0, whose listener stores "hwed".
            if (layout == null) {
                msgLayoutCB.setSelectedIndex(0);
            } else if (layout.equalsIgnoreCase("hwed")) {
                msgLayoutCB.setSelectedIndex(0);
            } else if (layout.equalsIgnoreCase("hwfpe")) {
                msgLayoutCB.setSelectedIndex(1);
            } else if (layout.equalsIgnoreCase("mswed")) {
                msgLayoutCB.setSelectedIndex(2);
            } else if (layout.equalsIgnoreCase("flatfile")) {
                msgLayoutCB.setSelectedIndex(3);
            } else {
                msgLayoutCB.setSelectedIndex(0);
            }

            // Standard and layout can be changed only while the message has no child elements. The
            // layout combo and custom text field are unlocked only when Custom is selected. Once
            // the message has content, all three are disabled.
            if (element.elements().isEmpty()) {
                msgStandardCB.setEnabled(true);
                if (msgStandardCB.getSelectedIndex() == 0) {
                    msgLayoutCB.setEnabled(true);

                    msgStandardField.setEditable(true);
                    msgStandardField.setEnabled(true);
                }
            } else {
                msgStandardCB.setEnabled(false);
                msgLayoutCB.setEnabled(false);

                msgStandardField.setEnabled(false);
            }
        }
    }

    /**
     * Adds whitespace
     */
    private void addSeparator() {
        // Five pixels of vertical space between two dialog groups.
        this.add(Box.createVerticalStrut(5));
    }

    /**
     * Builds the identity group: a hidden enable box, the ID, a wrapping three-row name area in a
     * scroll pane, and the XML tag. Each field saves its attribute on every key release.
     */
    private void addMainPanel() {

        // initialize components
        enableCheckBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("REPropEnable"))
                                                             .withName("Enable");
        enableCheckBox.setBackground(bgColor);
        enableCheckBox.setVisible(false);

        idField = IBISComponentFactory.createTextField().withName("ID");
        idField.setMandatory(true);
        idField.setHint("12345");
        // The ID and tag are marked mandatory and validatePanel rejects them when blank. The hints
        // only show example input.
        idField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "id", idField.getText(), true);
            }
        });
        nameField = IBISComponentFactory.createTextArea(3, 10).withName("Name");
        nameField.setLineWrap(true);
        nameField.setWrapStyleWord(true);
        nameField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "name", nameField.getText(), true);
            }
        });
        JScrollPane scPane = new JScrollPane(nameField);
        scPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        tagField = IBISComponentFactory.createTextField().withName("xmlTag");
        tagField.setMandatory(true);
        tagField.setHint("Field_ABC");
        tagField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "xmlTag", tagField.getText(), true);
            }
        });

        DialogGroupPanel basePanel = new DialogGroupPanel(BasePanel.getLangString("REProperties"));
        basePanel.setBackground(bgColor);

        // add components
        basePanel.addAsRow(enableCheckBox);
        basePanel.addAsRow("REPropID", idField);
        basePanel.addAsRow("REPropDisc", scPane);
        basePanel.addAsRow("REPropTag", tagField);

        this.add(basePanel);
    }

    /**
     * Builds the message properties group. Every key release writes the field's attribute: type,
     * name (from the description area), version, release, agency and assoc_assigned.
     */
    private void addMessagePropPanel() {
        // initialize components
        msgTypeField = IBISComponentFactory.createTextField().withName("MsgType");
        msgTypeField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "type", msgTypeField.getText(), true);
            }
        });
        msgDiscField = IBISComponentFactory.createTextArea(3, 10).withName("Description");
        msgDiscField.setLineWrap(true);
        msgDiscField.setWrapStyleWord(true);
        msgDiscField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "name", msgDiscField.getText(), true);
            }
        });
        JScrollPane scPane = new JScrollPane(msgDiscField);
        scPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        msgVersionField = IBISComponentFactory.createTextField().withName("MsgVersion");
        msgVersionField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "version", msgVersionField.getText(), true);
            }
        });
        msgReleaseField = IBISComponentFactory.createTextField().withName("MsgRelease");
        msgReleaseField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "release", msgReleaseField.getText(), true);
            }
        });
        msgAgencyField = IBISComponentFactory.createTextField().withName("MsgAgency");
        msgAgencyField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "agency", msgAgencyField.getText(), true);
            }
        });
        msgAssociationAssignedField = IBISComponentFactory.createTextField()
                                                                           .withName("MsgAssociationAssigned");
        msgAssociationAssignedField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "assoc_assigned",
                        msgAssociationAssignedField.getText(), true);
            }
        });

        msgPanel = new DialogGroupPanel(BasePanel.getLangString("REProperties"));
        msgPanel.setBackground(bgColor);
        // add components
        msgPanel.addAsRow(new IBISJLabel(getLangString("REPropName") + ":"), msgTypeField);
        msgPanel.addAsRow("REPropDisc", scPane);
        msgPanel.addAsRow(new IBISJLabel(getLangString("REPropVersion") + ":"), msgVersionField);
        msgPanel.addAsRow(new IBISJLabel(getLangString("REPropRelease") + ":"), msgReleaseField);
        msgPanel.addAsRow(new IBISJLabel(getLangString("REPropAgency") + ":"), msgAgencyField);
        msgPanel.addAsRow(new IBISJLabel(getLangString("REPropAssocAssigned") + ":"), msgAssociationAssignedField);

        this.add(msgPanel);
    }

    /**
     * Builds the flatfile advanced options group with the single ID position field, saved as idPos
     * on each key release. validatePanel requires it to be a whole number of at least 1.
     */
    private void addFlatAdvancedOptionsPanel() {
        // initialize components

        // id position
        msgIDPositionField = IBISComponentFactory.createTextField().withName("MsgIDPosition");
        msgIDPositionField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "idPos", msgIDPositionField.getText(), true);
            }
        });

        idPositionPanel = new DialogGroupPanel(BasePanel.getLangString("REAdvancedOptions"));
        idPositionPanel.setBackground(bgColor);

        // add components
        idPositionPanel.addAsRow("REIDPosition", msgIDPositionField);

        this.add(idPositionPanel);
    }

    /**
     * Builds the standard group: the standard combo, a free-text standard field, and the layout
     * combo. The layout combo has three entries, and its listener maps indexes 0, 1 and 2 to hwed,
     * hwfpe and mswed. It starts disabled, and the text field starts read-only.
     */
    private void addMessageStandardPanel() {
        // initialize components
        String[] layoutOpt = new String[]{BasePanel.getLangString("ruleLayoutHWED"),
                BasePanel.getLangString("ruleLayoutHWFPE"),
                BasePanel.getLangString("ruleLayoutMSWED")};
        msgLayoutCB = IBISComponentFactory.createComboBox(layoutOpt).withName("MsgLayout");
        msgLayoutCB.setEnabled(false);
        // Reacts only to SELECTED events, so moving the selection saves just the new layout once.
        msgLayoutCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                int idx = msgLayoutCB.getSelectedIndex();
                if (idx == 0) {
                    saveValue(currentElement, "layout", "hwed", true);
                } else if (idx == 1) {
                    saveValue(currentElement, "layout", "hwfpe", true);
                } else if (idx == 2) {
                    saveValue(currentElement, "layout", "mswed", true);
                }
            }
        });

        msgStandardField = IBISComponentFactory.createTextField().withName("MsgStandard");
        msgStandardField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                TRACER.info("std field: " + msgStandardField.getText());
                saveValue(currentElement, "standard", msgStandardField.getText(), true);
            }
        });
        msgStandardField.setEditable(false);
        // The standard list is the licensed EDI formats, sorted, with Custom inserted at index 0.
        // That is why index 0 stands for Custom elsewhere in this class.
        List<String> formats = new ArrayList<>(LicenseUtil.getLicensedEDIFormats());
        Collections.sort(formats);
        formats.add(0, FORMAT_Custom);
        msgStandardCB = IBISComponentFactory.createComboBox(
                formats.toArray(String[]::new)).withName("MsgStandard");
        // Runs on every item event from the standard combo, without filtering on the state change.
        // Each run locks and resets the layout to index 0, clears the custom text, and stores the
        // item as the standard. Custom then unlocks the layout combo and text field and stores an
        // empty standard.
        msgStandardCB.addItemListener(e -> {
            String item = (String) e.getItem();
            msgLayoutCB.setEnabled(false);
            msgLayoutCB.setSelectedIndex(0);
            msgStandardField.setEditable(false);
            msgStandardField.setText("");
            saveValue(currentElement, "standard", item, true);
            if (item.equals(FORMAT_Custom)) {
                msgLayoutCB.setEnabled(true);
                msgLayoutCB.setSelectedIndex(0);
                msgStandardField.setEditable(true);
                msgStandardField.setEnabled(true);
                saveValue(currentElement, "standard", "", true);
            } else if (item.equals("VDA") || item.equals("GDV")) {
                msgLayoutCB.setSelectedIndex(1);
            } else if (item.equals("DATANORM")) {
                msgLayoutCB.setSelectedIndex(2);
            }
        });

        standardPanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleStandard"));
        standardPanel.setBackground(bgColor);

        // add components
        standardPanel.addAsRow("REPropStandard", msgStandardCB);
        standardPanel.addAsRow("REPropStandardCustom", msgStandardField);
        standardPanel.addAsRow("REPropLayout", msgLayoutCB);

        this.add(standardPanel);
    }


    /**
     * Builds the GDV group with segment part, version and branch fields, saved as nummer, version
     * and sparte on each key release. The group starts hidden; setValues makes it visible only for
     * the GDV standard.
     */
    private void addGDVPanel() {
        gdvSegmentPart = IBISComponentFactory.createTextField().withName("GdvSegmentPart");
        gdvSegmentPart.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "nummer", gdvSegmentPart.getText(), true);
            }
        });

        gdvVersion = IBISComponentFactory.createTextField().withName("GdvVersion");
        gdvVersion.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "version", gdvVersion.getText(), true);
            }
        });

        gdvSparte = IBISComponentFactory.createTextField().withName("GdvSparte");
        gdvSparte.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "sparte", gdvSparte.getText(), true);
            }
        });

        gdvPanel = new DialogGroupPanel(BasePanel.getLangString("REGDVOptions"));
        gdvPanel.setBackground(bgColor);

        // add components

        gdvPanel.addAsRow(enableCheckBox);
        gdvPanel.addAsRow("REGDVSegmentPart", gdvSegmentPart);
        gdvPanel.addAsRow("REGDVVersion", gdvVersion);
        gdvPanel.addAsRow("REGDVSparte", gdvSparte);
        gdvPanel.setVisible(false);

        this.add(gdvPanel);
    }

    /**
     * Builds the condition group with two grouped radio buttons. Mandatory stores required="M" and
     * optional stores "C". Optional starts selected.
     */
    private void addConditionPanel() {

        // initialize components
        mandatoryButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropMandatory")).withName("Mandatory");
        mandatoryButton.setBackground(bgColor);
        // A button model's change listener also fires on rollover and press. The isSelected guard
        // limits saving to the selected state, and repeated saves of the same value leave the
        // element unchanged.
        mandatoryButton.addChangeListener(new BasicButtonListener(mandatoryButton) {
            public void stateChanged(ChangeEvent e) {
                if (mandatoryButton.isSelected()) {
                    saveValue(currentElement, "required", "M", true);
                }
            }
        });
        optionalButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropOptional")).withName("Optional");
        optionalButton.setBackground(bgColor);
        optionalButton.setSelected(true);
        optionalButton.addChangeListener(new BasicButtonListener(mandatoryButton) {
            public void stateChanged(ChangeEvent e) {
                if (optionalButton.isSelected()) {
                    saveValue(currentElement, "required", "C", true);
                }
            }
        });

        // Grouping makes the two choices exclusive, so selecting one deselects the other.
        ComponentUtils.group(mandatoryButton, optionalButton);

        // condition panel
        DialogGroupPanel conditionPanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleCondition"));
        conditionPanel.setBackground(bgColor);
        conditionPanel.addAsRow(mandatoryButton);
        conditionPanel.addAsRow(optionalButton);

        this.add(conditionPanel);
    }

    /**
     * Builds the type group: number N, alpha AN, qualifier list QL, decimal D with places, regular
     * expression RX with a validate button, base64 B and custom. Each button's listener saves the
     * type code and clears the custom and qualifier inputs, and saveValue drops the attributes of
     * the previous type.
     */
    private void addTypePanel() {
        // initialize components
        numberButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropNumeric")).withName("Number");
        numberButton.setBackground(bgColor);
        numberButton.addChangeListener(new BasicButtonListener(numberButton) {
            public void stateChanged(ChangeEvent e) {
                if (numberButton.isSelected()) {
                    saveValue(currentElement, "type", "N", true);
                    customType.setText("");
                    qualifierType.setText("");
                    customType.setEditable(false);
                    qualifierEditBt.setEnabled(false);
                }
            }
        });

        base64BinaryButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropBase64")).withName("Base64Binary");
        base64BinaryButton.setBackground(bgColor);
        base64BinaryButton.addChangeListener(new BasicButtonListener(base64BinaryButton) {
            public void stateChanged(ChangeEvent e) {
                if (base64BinaryButton.isSelected()) {
                    saveValue(currentElement, "type", "B", true);
                    customType.setText("");
                    qualifierType.setText("");
                    customType.setEditable(false);
                    qualifierEditBt.setEnabled(false);
                }
            }
        });

        alphaButton = IBISComponentFactory.createRadioButton(
                BasePanel.getLangString("REPropAlpha")).withName("Alpha");
        alphaButton.setBackground(bgColor);
        alphaButton.setSelected(true);
        alphaButton.addChangeListener(new BasicButtonListener(alphaButton) {
            public void stateChanged(ChangeEvent e) {
                if (alphaButton.isSelected()) {
                    saveValue(currentElement, "type", "AN", true);
                    customType.setText("");
                    customType.setEditable(false);
                    qualifierType.setText("");
                    qualifierEditBt.setEnabled(false);
                }
            }
        });

        customButton = IBISComponentFactory.createRadioButton(
                BasePanel.getLangString("REPropTypeCust")).withName("Custom");
        customButton.setBackground(bgColor);
        customButton.setSelected(true);
        // The custom button saves nothing by itself. It copies the element's current type code
        // into the now-editable field, and typing there saves the text as the type.
        customButton.addChangeListener(new BasicButtonListener(customButton) {
            public void stateChanged(ChangeEvent e) {
                if (customButton.isSelected()) {
                    customType.setText(
                            currentElement.attributeValue("type"));
                    qualifierType.setText("");
                    qualifierEditBt.setEnabled(false);
                    customType.setEditable(true);
                }
            }
        });

        listButton = IBISComponentFactory.createRadioButton(
                BasePanel.getLangString("REPropQualifier")).withName("List");
        listButton.setBackground(bgColor);
        listButton.setSelected(true);
        // Selecting the list does not save type "QL". That happens only when a qualifier is chosen
        // in the dialog behind qualifierEditBt. The edit button is enabled only while isEnabled()
        // reports true. The qualifier field background shows whether the list option is active.
        listButton.addChangeListener(new BasicButtonListener(listButton) {
            public void stateChanged(ChangeEvent e) {
                if (listButton.isSelected()) {
                    customType.setText("");
                    customType.setEditable(false);
                    if (isEnabled()) {
                        qualifierEditBt.setEnabled(true);
                    }
                    qualifierType.setBackground(Colors.textFieldColor);
                } else {
                    qualifierType.setBackground(Colors.textFieldDisabledColor);
                }
            }
        });

        decimalPlaces = IBISComponentFactory.createTextField().withName("DecimalPlaces");
        decimalPlaces.setPreferredSize(new Dimension(20, 20));
        decimalPlaces.setColumns(3);
        decimalPlaces.setEditable(false);
        decimalPlaces.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "dPlaces", decimalPlaces.getText(), true);
            }
        });

        decimalButton = IBISComponentFactory.createRadioButton(
                BasePanel.getLangString("REPropDecimalPlaces")).withName("Decimal");
        decimalButton.setBackground(bgColor);
        decimalButton.setSelected(true);
        // Selecting decimal stores "D" and unlocks the places field. If the field is empty it is
        // set to "2" and saved as dPlaces, for example turning an alpha element into D with
        // dPlaces="2". Deselecting clears and locks the field; the attribute itself is removed
        // when the next type is saved.
        decimalButton.addChangeListener(new BasicButtonListener(decimalButton) {
            public void stateChanged(ChangeEvent e) {
                if (decimalButton.isSelected()) {
                    saveValue(currentElement, "type", "D", true);
                    customType.setText("");
                    customType.setEditable(false);
                    qualifierType.setText("");
                    qualifierEditBt.setEnabled(false);
                    qualifierType.setBackground(Colors.textFieldDisabledColor);
                    decimalPlaces.setEditable(true);
                    decimalPlaces.setBackground(Colors.textFieldColor);
                    if (decimalPlaces.getText().trim().isEmpty()) {
                        decimalPlaces.setText("2");
                        saveValue(currentElement, "dPlaces", decimalPlaces.getText(), true);
                    }
                } else {
                    decimalPlaces.setBackground(Colors.textFieldDisabledColor);
                    decimalPlaces.setEditable(false);
                    decimalPlaces.setText("");
                }
            }
        });

        // Read-only; its text changes only through the qualifier dialog or when loading a QL
        // element.
        qualifierType = IBISComponentFactory.createTextField().withName("QualifierType");
        qualifierType.setPreferredSize(new Dimension(102, 20));
        qualifierType.setEditable(false);

        // Validates the regular expression on demand by compiling it through EDIUtils. A success
        // message is shown, or the formatted error from the VelnonexException.
        regExValidateButton = ComponentUtils.createButton(
                new AbstractToolsetAction() {
                    @Override
                    public void perform(ActionEvent event) {
                        try {
                            EDIUtils.compileRegularExpression(regExTxtField.getText());
                            IBISMessage.getInstance().showInformation(PropertiesPanel.this,
                                    getLangString("RERegularExpressionCompile.Success"));
                        } catch (VelnonexException ex) {
                            IBISMessage.getInstance().showError(PropertiesPanel.this, ex.getFormattedMessageForLog());
                        }
                    }
                }, "ValidateRegEx");
        regExValidateButton.setIcon(ImageServer.getInstance().getScaledImageIcon(
                "16x16/colored/context-menu_validation-results_16.png", 16, 16));
        regExValidateButton.setToolTipText(EDIUIUtil.getLangString(""));
        regExValidateButton.setEnabled(false);

        regExTxtField = IBISComponentFactory.createTextField().withName("RegEx");
        regExTxtField.setMinimumSize(new Dimension(60, 20));
        regExTxtField.setPreferredSize(new Dimension(300, 20));
        regExTxtField.setEnabled(false);

        regExButton = IBISComponentFactory.createRadioButton(
                BasePanel.getLangString("REPropRegEx")).withName("RegEx");
        regExButton.setBackground(bgColor);
        regExButton.setSelected(true);
        // An item listener reacts only to selection changes. Selecting stores "RX", enables the
        // text field, and enables validation only if text is present. Deselecting disables both
        // and clears the text; the regex attribute itself is dropped when the new type is saved.
        regExButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                saveValue(currentElement, "type", "RX", true);
                regExTxtField.setEnabled(true);
                regExValidateButton.setEnabled(!regExTxtField.getText().isEmpty());
                regExTxtField.setBackground(Colors.textFieldColor);
                customType.setText("");
                customType.setEditable(false);
                qualifierType.setText("");
                qualifierEditBt.setEnabled(false);
            } else {
                regExTxtField.setEnabled(false);
                regExValidateButton.setEnabled(false);
                regExTxtField.setBackground(Colors.textFieldDisabledColor);
                regExTxtField.setText("");
            }
        });

        // Each key release stores the text as the regex attribute, even while it does not compile.
        regExTxtField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "regex", regExTxtField.getText(), true);
            }
        });

        // Keeps the validate button in step with the text, so it is enabled only while the field
        // is non-empty. Any insert, removal or attribute change is covered.
        regExTxtField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                regExValidateButton.setEnabled(e.getDocument().getLength() > 0);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                regExValidateButton.setEnabled(e.getDocument().getLength() > 0);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                regExValidateButton.setEnabled(e.getDocument().getLength() > 0);
            }
        });

        // The seven type buttons form one exclusive group, so selecting one fires the deselect
        // path of the one before it.
        ComponentUtils.group(numberButton, alphaButton, customButton, listButton, decimalButton,
                base64BinaryButton, regExButton);

        // Every key release saves the typed text as the type code. Any text other than QL, D or RX
        // therefore also removes qRef, qRestrict, dPlaces and regex.
        customType = IBISComponentFactory.createTextField().withName("CustomType");
        customType.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "type", customType.getText(), true);
            }
        });
        customType.setPreferredSize(new Dimension(60, 20));
        qualifierEditBt = IBISComponentFactory.createButton(
                ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST)).withName("QualifierEdit");
        qualifierEditBt.setMargin(new Insets(0, 0, 0, 0));
        qualifierEditBt.setBorderPainted(false);
        qualifierEditBt.setToolTipText(
                BasePanel.getLangString("EDIQualifierSelect"));
        // Opens the qualifier dialog for the selected node. Its identity path, the tree's
        // qualifier data and the current qualifier are passed in. The result is read right after
        // setVisible returns.
        qualifierEditBt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String spath = getSymbolicIDPath();
                RuleQualifierDialog qualifierDialog = new RuleQualifierDialog(qualifierEditBt, controlTree.getEDIQualifier(), qualifierType.getText(), spath);
                qualifierDialog.setLocationRelativeToOwner();
                qualifierDialog.pack();

                qualifierDialog.setVisible(true);
                // On confirm, the order is: qualifier reference first, then type "QL", which keeps
                // qRef and qRestrict, then the restriction marker. With restrictions, qRestrict is
                // set to this node's path without a tree refresh; without them, any old qRestrict
                // is removed.
                if (!qualifierDialog.isCanceled()) {
                    String qq = qualifierDialog.getSelectedQualifier();
                    qualifierType.setText(qq);
                    saveValue(currentElement, "qRef", qq, true);
                    saveValue(currentElement, "type", "QL", true);
                    if (qualifierDialog.hasRestrictions()) {
                        saveValue(currentElement, "qRestrict", spath, false);
                    } else {
                        Attribute link = currentElement.attribute("qRestrict");
                        if (link != null) {
                            link.detach();
                        }
                    }
                    // Restrictions given up in the dialog that belong to other nodes are cleared.
                    // For each path other than this node's own, the first Element in the rule
                    // document carrying that qRestrict value loses the attribute.
                    ArrayList<String> detachedRestrictions = qualifierDialog.getDetachedRestrictions();

                    for (String restriction : detachedRestrictions) {
                        if (!restriction.equals(spath)) {
                            Document rule = currentElement.getDocument();
                            Element restrictedElement = (Element) rule.selectSingleNode("//Element[@qRestrict='" + restriction + "']");
                            if (restrictedElement != null) {
                                Attribute link = restrictedElement.attribute("qRestrict");
                                if (link != null) {
                                    link.detach();
                                }
                            }
                        }

                    }
                    customType.setText("");
                    customType.setEditable(false);
                }
            }
        });
        qualifierEditBt.setBorder(BorderFactory.createEmptyBorder());
        // Small flow rows put each input next to its radio button: qualifier with its edit button,
        // decimal places, custom type, and the regex field with its validate button.
        IBISJPanel listPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING));
        listPanel.setBackground(bgColor);

        listPanel.add(qualifierType);
        listPanel.add(qualifierEditBt);

        IBISJPanel decimalPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING));
        decimalPanel.setBackground(bgColor);
        decimalPanel.add(decimalPlaces);

        IBISJPanel custPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING));
        custPanel.setBackground(bgColor);
        custPanel.add(customType);

        IBISJPanel regExPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING));
        regExPanel.setBackground(bgColor);
        regExPanel.add(regExTxtField);
        regExPanel.add(regExValidateButton);

        DialogGroupPanel typePanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleType"));
        typePanel.setBackground(bgColor);

        typePanel.addAsRow(numberButton);
        typePanel.addAsRow(alphaButton);
        typePanel.addAsRow(listButton, listPanel);
        typePanel.addAsRow(decimalButton, decimalPanel);
        typePanel.addAsRow(regExButton, regExPanel);
        typePanel.addAsRow(base64BinaryButton);
        typePanel.addAsRow(customButton, custPanel);

        this.add(typePanel);
    }

    /**
     * HL7 mode needs both the cached layout "hwed" and a tree standard of exactly "HL7", compared
     * case-sensitively. Without a tree the standard is empty, so the result is false.
     */
    private boolean isHL7Standard() {
        String standard = "";
        if (controlTree != null) {
            standard = controlTree.getMessageStandard();
        }
        return (controlTreeLayout.equals("hwed") && (standard.equals("HL7")));
    }

    /**
     * Builds the repetition group. No-loop stores loop="1", unlimited stores "n", and limited only
     * unlocks the count field. While limited is selected, typing in the field stores its text as
     * the loop attribute.
     */
    private void addRepetitionPanel() {
        // initialize components
        IBISJLabel nrLabel = new IBISJLabel(BasePanel.getLangString("REPropLoopNr"), SwingConstants.RIGHT);

        loopField = IBISComponentFactory.createTextField().withName("LoopField");
        loopField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "loop", loopField.getText(), true);
            }
        });
        loopField.setPreferredSize(new Dimension(60, 20));
        noLoopButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropNoLoop")).withName("NoLoop");
        noLoopButton.setBackground(bgColor);
        noLoopButton.setSelected(true);
        noLoopButton.addChangeListener(new BasicButtonListener(noLoopButton) {
            public void stateChanged(ChangeEvent e) {
                if (noLoopButton.isSelected()) {
                    saveValue(currentElement, "loop", "1", true);
                    loopField.setText("1");
                    loopField.setEditable(false);
                }
            }
        });

        limitLoopButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropLimitLoop")).withName("LimitLoop");
        limitLoopButton.setBackground(bgColor);
        // Selecting limited saves nothing and leaves the old "1" or "n" in the field until the
        // user types a count. validatePanel then requires digits for segment forms.
        limitLoopButton.addChangeListener(new BasicButtonListener(limitLoopButton) {
            public void stateChanged(ChangeEvent e) {
                if (limitLoopButton.isSelected()) {
                    loopField.setEditable(true);
                }
            }
        });

        unLimitLoopButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropUnLimitLoop")).withName("UnLimitLoop");
        unLimitLoopButton.setBackground(bgColor);
        unLimitLoopButton.addChangeListener(new BasicButtonListener(unLimitLoopButton) {
            public void stateChanged(ChangeEvent e) {
                if (unLimitLoopButton.isSelected()) {
                    saveValue(currentElement, "loop", "n", true);
                    loopField.setText("n");
                    loopField.setEditable(false);
                }
            }
        });

        ComponentUtils.group(noLoopButton, limitLoopButton, unLimitLoopButton);

        IBISJPanel nrPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT));
        nrPanel.setBackground(bgColor);
        nrPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

        nrPanel.add(nrLabel);
        nrPanel.add(loopField);

        DialogGroupPanel loopPanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleLoop"));
        loopPanel.setBackground(bgColor);

        loopPanel.addAsRow(noLoopButton);
        loopPanel.addAsRow(limitLoopButton, nrPanel);
        loopPanel.addAsRow(unLimitLoopButton);

        this.add(loopPanel);
    }

    /**
     * Builds the length group. The min and max fields save minLength and maxLength on each key
     * release. validatePanel requires both to be digits with min no greater than max.
     */
    private void addLengthPanel() {
        // initialize components
        lenMinField = IBISComponentFactory.createTextField().withName("LenMin");
        lenMinField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "minLength", lenMinField.getText(), true);
            }
        });

        lenMaxField = IBISComponentFactory.createTextField().withName("LenMax");
        lenMaxField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "maxLength", lenMaxField.getText(), true);
            }
        });

        DialogGroupPanel lenPanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleLen"));
        lenPanel.setBackground(bgColor);
        lenPanel.addAsRow("REPropMin", lenMinField);
        lenPanel.addAsRow("REPropMax", lenMaxField);

        this.add(lenPanel);
    }

    /**
     * Builds the fixed position group. Start is read-only, and end and length derive each other
     * with the inclusive formula length = end - start + 1. The grid puts start and end on row 0
     * with small spacers, and length on row 1.
     */
    private void addFixedPositionPanel() {

        // initialize components
        IBISJLabel lenLabel = new IBISJLabel(BasePanel.getLangString("REPropLen"), SwingConstants.RIGHT);

        lenFixedField = IBISComponentFactory.createTextField().withName("LenFixed");
        // Typing a length moves the end. For example, start 5 and length 6 give end 10, which is
        // saved as posEnd. A length below 1 makes the end fall before the start, so nothing
        // changes.
        lenFixedField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                try {
                    int len = Integer.parseInt(lenFixedField.getText());
                    int end = Integer.parseInt(startField.getText()) + len - 1;

                    if (end >= Integer.parseInt(startField.getText())) {
                        endField.setText(end + "");
                        saveValue(currentElement, "posEnd", endField.getText(), true);
                    }
                } catch (Exception ex) {
                    // A non-numeric length or start clears the end field without saving posEnd.
                    endField.setText("");
                }

            }
        });
        lenFixedField.setPreferredSize(new Dimension(60, 20));

        IBISJLabel startLabel = new IBISJLabel(BasePanel.getLangString("REPropStart"), SwingConstants.RIGHT);

        startField = IBISComponentFactory.createTextField().withName("Start");
        startField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                saveValue(currentElement, "posStart", startField.getText(), true);
            }
        });
        startField.setPreferredSize(new Dimension(60, 20));
        // Start cannot be typed, so posStart changes only by loading an element; the start key
        // listener above never receives keystrokes.
        startField.setEditable(false);

        IBISJLabel endLabel = new IBISJLabel(BasePanel.getLangString("REPropEnd"), SwingConstants.RIGHT);

        endField = IBISComponentFactory.createTextField().withName("End");
        // Typing an end updates the derived length, or blanks it when the result is below 1 or a
        // value is not a number.
        endField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                try {
                    int end = Integer.parseInt(endField.getText());
                    int start = Integer.parseInt(startField.getText());
                    int len = (end - start) + 1; // inclusive range, e.g. 5 to 10 gives 6 positions
                    if (len > 0) {
                        lenFixedField.setText(len + "");
                    } else {
                        lenFixedField.setText("");
                    }
                } catch (Exception ex) {
                    lenFixedField.setText("");
                }
                // posEnd is stored whatever the text, so an invalid end reaches the element.
                // validatePanel reports it when the form is checked.
                saveValue(currentElement, "posEnd", endField.getText(), true);
            }
        });
        endField.setPreferredSize(new Dimension(60, 20));

        IBISJPanel fixedPositionPanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleFixed"));
        fixedPositionPanel.setLayout(new GridBagLayout());
        fixedPositionPanel.setBackground(bgColor);
        fixedPositionPanel.setAlignmentX(LEFT_ALIGNMENT);

        // All cells anchor west with a weight of 1, so the extra width is spread across the
        // columns instead of stretching the fields.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = DEFAULT_ROW_INSETS;
        c.fill = -1;

        c.gridx = 0;
        c.gridy = 0;
        fixedPositionPanel.add(startLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        fixedPositionPanel.add(startField, c);
        c.gridx = 2;
        c.gridy = 0;
        Component area = Box.createRigidArea(new Dimension(5, 5));
        fixedPositionPanel.add(area, c);
        c.gridx = 3;
        c.gridy = 0;
        fixedPositionPanel.add(endLabel, c);
        c.gridx = 4;
        c.gridy = 0;
        fixedPositionPanel.add(endField, c);
        c.gridx = 5;
        c.gridy = 0;
        area = Box.createRigidArea(new Dimension(5, 5));
        fixedPositionPanel.add(area, c);
        c.gridx = 0;
        c.gridy = 1;
        fixedPositionPanel.add(lenLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        fixedPositionPanel.add(lenFixedField, c);
        this.add(fixedPositionPanel);
    }

    /**
     * Builds the output group with left and right alignment, stored as align="left" or "right".
     * The fill character field is added only when the constructor kind was element or segment;
     * otherwise fillCharField stays null and initOutputValue skips it.
     */
    public void addOutputPanel() {
        // initialize components

        // Align panel
        leftAlignButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropLeft")).withName("LeftAlign");

        leftAlignButton.setSelected(true);
        leftAlignButton.addChangeListener(new BasicButtonListener(leftAlignButton) {
            public void stateChanged(ChangeEvent e) {
                if (leftAlignButton.isSelected()) {
                    saveValue(currentElement, "align", "left", true);
                }
            }
        });
        leftAlignButton.setBackground(bgColor);
        rightAlignButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("REPropRight")).withName("RightAlign");

        rightAlignButton.addChangeListener(new BasicButtonListener(rightAlignButton) {
            public void stateChanged(ChangeEvent e) {
                if (rightAlignButton.isSelected()) {
                    saveValue(currentElement, "align", "right", true);
                }
            }
        });
        rightAlignButton.setBackground(bgColor);

        ComponentUtils.group(leftAlignButton, rightAlignButton);

        IBISJPanel numFillPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        numFillPanel.setBackground(bgColor);

        IBISJLabel fillLabel = new IBISJLabel(BasePanel.getLangString("REPropFill") + ":");
        fillLabel.setBackground(bgColor);


        // Fill panel
        if ((type == ELEMENT_PANEL) || (type == SEGMENT_PANEL)) {
            fillCharField = IBISComponentFactory.createTextField().withName("FillChar");

            fillCharField.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent event) {
                    String fillChar = fillCharField.getText();
                    // An empty fill character removes the attribute instead of storing empty text;
                    // any other text is saved as fillChar.
                    if ((fillChar == null) || fillChar.isEmpty()) {
                        if (currentElement.attribute("fillChar") != null) {
                            currentElement.remove(currentElement.attribute("fillChar"));
                        }
                    } else {
                        saveValue(currentElement, "fillChar", fillCharField.getText(), true);
                    }
                }
            });
            fillCharField.setMaximumSize(new Dimension(30, 20));
            fillCharField.setPreferredSize(new Dimension(30, 20));

            numFillPanel.add(fillLabel);
            numFillPanel.add(Box.createRigidArea(new Dimension(10, 10)));
            numFillPanel.add(fillCharField);
        }

        // Alignment buttons share row 0, each taking half the weight, and the fill row sits under
        // the left button on row 1.
        DialogGroupPanel outputPanel = new DialogGroupPanel(BasePanel.getLangString("REPropTitleOutput"));
        outputPanel.setLayout(new GridBagLayout());
        outputPanel.setBackground(bgColor);
        outputPanel.setAlignmentX(LEFT_ALIGNMENT);

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0.5;
        c.insets = DEFAULT_ROW_INSETS;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.gridy = 0;
        outputPanel.add(leftAlignButton, c);
        c.gridx = 1;
        c.gridy = 0;
        outputPanel.add(rightAlignButton, c);
        c.gridx = 0;
        c.gridy = 1;
        outputPanel.add(numFillPanel, c);

        this.add(outputPanel);
    }

    /**
     * Validates panel data
     *
     * @param panelType panel identifier
     * @return error label text and component that is misevaluated
     */
    public Object[] validatePanel(int panelType) {

        // null means valid. Otherwise the array holds the message text at index 0 and the
        // component to focus at index 1, as saveValues expects.
        Object[] invalid = null;

        // Only the form currently built is checked. Asking for another panel kind returns null, so
        // it counts as valid.
        if (panelType != getPanelType()) {
            return invalid;
        }

        // all panel check
        if (panelType != MESSAGE_PANEL) {
            // Every non-message form needs a non-blank ID and XML tag. The trimmed tag must also
            // match the pattern given to IBISRegExp.match, or REErrorXmlTagInvalid is returned.
            // Checks stop at the first failure.
            if (idField.getText().trim().equals("")) {
                return new Object[]{ BasePanel.getLangString("REErrorID"), idField };
            } else if (tagField.getText().trim().equals("")) {
                return new Object[]{ BasePanel.getLangString("REErrorXmlTag"), tagField };
            } else if (!(IBISRegExp.match("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", tagField.getText().trim()))) {
                return new Object[]{ BasePanel.getLangString("REErrorXmlTagInvalid"), tagField };
            }
        }

        switch (panelType) {
            case MESSAGE_PANEL:

                // The standard checks run only on the full message form. A Custom standard must be
                // non-empty and use only letters, digits, "_" and "-". A name matching a known but
                // unlicensed EDI format, compared in upper case, is refused with the plugin
                // licence message.
                if (standardPanel != null) {
                    if (msgStandardCB.getSelectedItem().equals(FORMAT_Custom)) {
                        String format = msgStandardField.getText().trim();
                        if (format.equals("")
                                || IBISRegExp.match("/[^0-9A-Za-z_-]/i", format)) {
                            TRACER.debug("op 1");
                            return new Object[]{ BasePanel.getLangString("REErrorStandard"), msgStandardField };
                        } else if (LicenseUtil.isEDIFormatAvailable(format.toUpperCase()) && !LicenseUtil.isEDIFormatAvailableAndLicensed(format.toUpperCase())) {
                            TRACER.debug("op 2");
                            return new Object[]{ BasePanel.getLangString("WrongLicensePlugin", new String[]{ format }), msgStandardField };
                        }
                    }

                    // The message type follows the same rule: non-empty, letters, digits, "_" and
                    // "-" only.
                    if (msgTypeField.getText().trim().equals("") || IBISRegExp.match("/[^0-9A-Za-z_-]/i", msgTypeField.getText().trim())) {
                        TRACER.debug("op 3");
                        return new Object[]{ BasePanel.getLangString("REErrorName"), msgTypeField };
                    }
                }
                // On the flatfile form, the ID position may hold only digits and must parse to at
                // least 1; "0" is rejected. Empty text has no non-digit, and its parse failure is
                // only logged, so it passes.
                if (idPositionPanel != null) {
                    if (controlTree.getMessageLayout().equals("flatfile")) {
                        if (IBISRegExp.match("/[^0-9]/i", msgIDPositionField.getText().trim())) {
                            TRACER.debug("op 4");
                            return new Object[]{ BasePanel.getLangString("REErrorNumber"), msgIDPositionField };
                        }
                        try {
                            int start = Integer.parseInt(msgIDPositionField.getText());
                            if (start < 1) {
                                TRACER.debug("op 5");
                                return new Object[]{ BasePanel.getLangString("REErrorNumber"), msgIDPositionField };
                            }
                        } catch (Exception e) {
                            TRACER.debug("op 6");
                            TRACER.error("validatePanel()", e);
                        }
                    }
                }
                break;
            case SEGMENT_PANEL:
                // Segment forms check only a limited repetition count, which must be non-empty
                // digits. A segment group form has its own kind and is not checked here.
                if (limitLoopButton.isSelected()) {
                    if (IBISRegExp.match("/[^0-9]/i", loopField.getText().trim()) || loopField.getText().trim().equals("")) {
                        return new Object[]{ BasePanel.getLangString("REErrorNumber"), loopField };
                    }
                }
                break;
            case ELEMENT_PANEL:
                // Fixed layouts check the positions. Start and end must contain only digits, and
                // the start may not exceed the end; start 7 and end 5 returns REErroreEndPos on
                // the end field. A blank field passes the digit test, and its parse failure is
                // only logged.
                if (controlTree != null && (controlTree.getMessageLayout().equals("hwfpe") || controlTree.getMessageLayout().equals("flatfile"))) {
                    if (IBISRegExp.match("/[^0-9]/i", startField.getText().trim())) {
                        return new Object[]{ BasePanel.getLangString("REErrorNumber"), startField };
                    }
                    if (IBISRegExp.match("/[^0-9]/i", endField.getText().trim())) {
                        return new Object[]{ BasePanel.getLangString("REErrorNumber"), endField };
                    }
                    try {
                        int start = Integer.parseInt(startField.getText());
                        int end = Integer.parseInt(endField.getText());

                        if (start > end) {
                            return new Object[]{ BasePanel.getLangString("REErroreEndPos"), endField };
                        }
                    } catch (Exception e) {
                        TRACER.error("validatePanel()", e);
                    }
                } else {
                    // Lengths are checked only while both fields are editable, so locked HL7
                    // composite children skip this. Both must be non-blank digits with min not
                    // above max; min 8 and max 4 returns REErrorMaxLen on the max field.
                    if (lenMinField.isEditable() && lenMaxField.isEditable()) {
                        if (lenMinField.getText().trim().equals("")) {
                            return new Object[]{ BasePanel.getLangString("REErrorMin"), lenMinField };
                        } else if (lenMaxField.getText().trim().equals("")) {
                            return new Object[]{ BasePanel.getLangString("REErrorMax"), lenMaxField };
                        } else if (IBISRegExp.match("/[^0-9]/i", lenMinField.getText().trim())) {
                            return new Object[]{ BasePanel.getLangString("REErrorNumber"), lenMinField };
                        } else if (IBISRegExp.match("/[^0-9]/i", lenMaxField.getText().trim())) {
                            return new Object[]{ BasePanel.getLangString("REErrorNumber"), lenMaxField };
                        }

                        try {
                            int start = Integer.parseInt(lenMinField.getText());
                            int end = Integer.parseInt(lenMaxField.getText());
                            if (start > end) {
                                return new Object[]{ BasePanel.getLangString("REErrorMaxLen"), lenMaxField };
                            }
                        } catch (Exception e) {
                            TRACER.error("validatePanel()", e);
                        }
                    }
                }
                break;
        }
        return invalid;
    }

    /**
     * Builds the identity of the selected node: the dom4j unique path of its XML node, passed
     * through Misc.encodeMD5. The qualifier dialog receives it, and it is stored as qRestrict. The
     * result is null when there is no tree or the node has no XML node.
     */
    protected String getSymbolicIDPath() {
        String path = null;
        if (controlTree != null) {
            Node node = ((XmlProcessingTreeNode) controlTree.getSelectionPath().getLastPathComponent()).getXmlNode();
            if (node != null) {
                path = Misc.encodeMD5(node.getUniquePath());
            }
        }
        return path;
    }

    /**
     * Short form of BasePanel.getLangString for the labels and messages built in this class.
     */
    private String getLangString(String key) {
        return BasePanel.getLangString(key);
    }
}
