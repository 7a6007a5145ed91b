/*
 * Represents a BPMN data store on the diagram as a 50 by 50 rectangular shape. It can be connected
 * as source and target, shows its label below, and carries changeable background, border and font
 * styles. Unlike the data object and data output shapes, it does not implement
 * LinkableWithSchemaDrawElement. Anchored children, such as the label and whatever the comment
 * indicator attaches, are moved and re-arranged with the element. Module settings are read through
 * a fresh BPMNDataStore wrapper and saved back into the element's draw element value.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.DataStoreSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataStore;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

public class DataStore extends RectangularDrawElement
        implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, LabeledDrawElement, WorkflowLinkParentDrawElement,
                   TooltipCaptionSupport, ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement,
                   ModuleWithSpecificDataElement<BPMNDataStore> {
    /* ########  Styling attributes  ######## */
    /** Background color of the element **/
    private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
    /** Border color of the element **/
    private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
    /** Font that is used when rendering the labelText **/
    private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);

    /**
     * Anchored children of the store, including the label that getLabel finds. BPDChildArranger
     * positions them on each arrange, and clone rebinds a copy to the new element.
     */
    private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());

    public DataStore(Point position) {
        // Data stores start larger than data objects, at 50 by 50; the StyleSheet constructor
        // delegates here as well.
        super(position, 50, 50);
        // The indicator receives this element but is not referenced from it here, so any
        // attachment is made by the indicator's constructor.
        new CommentIndicator(this); // Add comment indicator
    }

    public DataStore(StyleSheet s) {
        // Only the sheet's position is used when creating a store from a style sheet.
        this(s.getPosition());
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "DataStore";
    }

    @Override
    public String getStyleIdentifier() {
        return "DataStore";
    }

    @Override
    public String getTooltipCaption() {
        // The localized caption is looked up by key on every call rather than held in a field.
        return BasePanel.getLangString("BPD_DataStore");
    }

    @Override
    public ChangeableColor getChangeableBackgroundColor() {
        return changeableBackgroundColor;
    }

    @Override
    public ChangeableColor getChangeableBorderColor() {
        return changeableBorderColor;
    }

    @Override
    public ChangeableFont getChangeableFont() {
        return changeableFont;
    }

    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    @Override
    public ElementLabel getLabel() {
        // Returns the first ElementLabel anchored to the store, narrowed from the lookup's general
        // type; any further labels are not considered.
        return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
    }

    @Override
    public ElementLabelLocation getLabelLocation() {
        // The label is always placed at the bottom of the shape.
        return ElementLabelLocation.BOTTOM;
    }

    @Override
    public void translate(double x, double y) {
        super.translate(x, y);
        // The children receive the same delta as the element, so the label moves with the store;
        // translate(-4, 0) shifts both 4 to the left.
        anchoredChildren.translate(x, y);
    }

    @Override
    public void setBounds(double x, double y, double width, double height) {
        super.setBounds(x, y, width, height);
        // Arrangement follows the bounds update so children are laid out around the new size and
        // position rather than the old.
        anchoredChildren.arrange(this);
    }

    @Override
    public Class[] getModuleSpecificPaneClasses() {
        // The settings dialog for data stores consists of this one pane class.
        return new Class[] {DataStoreSettingsPane.class};
    }

    @Override
    public BPMNDataStore getModuleSpecificDataObject() {
        // A fresh wrapper is returned on each call; changes to it are kept only after passing it
        // to setModuleSpecificDataObject.
        return new BPMNDataStore(this);
    }

    @Override
    public void setModuleSpecificDataObject(BPMNDataStore moduleSpecificDataObject) {
        // The wrapper saves its settings into the draw element value, the store for all
        // module-specific data of this element.
        moduleSpecificDataObject.saveSettingsTo(this.getDrawElementValue());
    }

    @Override
    public Object clone() {
        DataStore result = (DataStore)super.clone();
        // Each styling object is cloned so that restyling the copy leaves the original's colors
        // and font unchanged.
        result.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
        result.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
        result.changeableFont = (ChangeableFont)changeableFont.clone();
        // The children are cloned against result, so they belong to and follow the copy.
        result.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(result);
        return result;
    }
}
