/*
 * Context-menu action that opens an edit dialog for one diagram element and, if the user confirms,
 * writes the edited name, comment, properties, metadata, style, line and alignment settings back
 * to the element. Before the dialog opens, link metadata is refreshed: a link entry is kept only
 * when its target module can be found in the server workflow tree, and it then takes that module's
 * current name. An UndoableModuleSettingsEdit records the element's values before and after the
 * changes. It sits inside a CompoundEdit that the dialog may add to, and the finished compound
 * edit is published to the undo/redo observer as one step.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.GeneralModulePropertiesEditDialog;
import com.velnonex.ibis.configuration.workflowtool.el.CompensateScopeUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.undo.CompoundEdit;

public class GeneralModulePropertiesEditAction extends AbstractToolsetAction {

  private static final IBISTracer Tracer =
      IBISTracer.getTracer(GeneralModulePropertiesEditAction.class);

  /**
   * Surface the element belongs to; it supplies a new value when the element has none, and it is
   * the target for the undo edit, repaints and the model update.
   */
  private DrawSurface drawSurface;

  /**
   * Element being edited; when null, perform does nothing.
   */
  private DrawElement drawElement;


  /**
   * The menu label comes from a language string and the icon from the shared image server.
   */
  public GeneralModulePropertiesEditAction(DrawSurface drawSurface, DrawElement drawElement) {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;
    setName(getLangString("BusinessWorkflowContextMenuEditModule"));
    setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    if (drawElement == null) {
      return;
    }
    DrawElementValue drawElementValue = drawElement.getDrawElementValue();
    // An element without a value gets a new one from the surface, attached at once so the dialog
    // and the undo edit work on the same object.
    if (drawElementValue == null) {
      drawElementValue = drawSurface.createDrawElementValue();
      drawElement.setDrawElementValue(drawElementValue);
    }

    UndoableModuleSettingsEdit undoableModuleSettingsEdit =
        new UndoableModuleSettingsEdit(drawSurface);
    // The old state is recorded before any change below, and this edit is added first so it leads
    // the compound edit.
    undoableModuleSettingsEdit.keepOldDrawElementValues(new DrawElement[] {drawElement});
    CompoundEdit assembledUndoableEdits = new CompoundEdit();
    assembledUndoableEdits.addEdit(undoableModuleSettingsEdit);

    // Filtering works on a copy; copyMetaData collects only the entries that pass
    // updateMetaDataBeforeSet.
    MapProperty metadata = drawElementValue.getMetadata().copy();
    MapProperty copyMetaData = new MapProperty();
    copyMetaData.clear();

    updateMetaDataBeforeSet(metadata, copyMetaData);

    // The copy is emptied and refilled with the filtered entries, then pushed into the element's
    // own metadata.
    metadata.clear();
    metadata.setProperties(copyMetaData);
    drawElementValue.getMetadata().setProperties(metadata);

    // Default metadata is applied only when the current workflow's version is "head"; a missing
    // tree node or workflow skips this step.
    if (drawSurface.getCurrentWorkflowTreeNode() != null
        && drawSurface.getCurrentWorkflowTreeNode().getWorkflow() != null
        && "head".equals(drawSurface
            .getCurrentWorkflowTreeNode().getWorkflow().getVersion())) {
      MetadataManagerHelper.applyDefaultMetadata(drawElement, drawElementValue, metadata);
    }
    GeneralModulePropertiesEditDialog dialog =
        new GeneralModulePropertiesEditDialog(
            BasePanel.myIBISConfigurationSuite.getParentFrame(), drawSurface, drawElement,
            drawElementValue, metadata);

    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.saveAndShowFrame();

    if (!dialog.isCanceled()) {
      // Must run before setName below, because the old scope name is still read from
      // drawElementValue here and the new one comes from the dialog.
      CompensateScopeUtil.handleRenamedScope(drawSurface, drawElement, drawElementValue.getName()
          .getDefaultLanguageText(), dialog.getGeneralSettingsPanel().getModuleName()
          .getDefaultLanguageText(), undoableModuleSettingsEdit);
      // Name, comment, properties and metadata are taken from the dialog only when its general
      // settings panel supports this element.
      if (dialog.getGeneralSettingsPanel().isSupported()) {
        drawElementValue.getMetadata().setProperties(dialog.getMetaDataPanel().getMetadata());
        drawElementValue.setName(dialog.getGeneralSettingsPanel().getModuleName());
        drawElementValue.setComment(dialog.getGeneralSettingsPanel().getComment());
        drawElementValue.getProperties().setProperties(
            dialog.getGeneralSettingsPanel().getModuleProperties());

        metadata.setProperties(drawElementValue.getMetadata());
        drawElementValue.getMetadata().setProperties(metadata);
      }
      // A null rule panel means the element has no BPM rule link to store.
      if (dialog.getBpmRulePanel() != null) {
        BpmRuleLink.setBpmRuleLink(dialog.getBpmRulePanel().getBpmRuleLink(), drawElementValue);
      }
      // The dialog must carry module-specific data and the element must accept it; the after-save
      // hook gets the compound edit while it is still open, so any edits it adds are undone
      // together with the settings change.
      if (dialog.hasModuleSpecificData() && drawElement instanceof ModuleWithSpecificDataElement) {
        ModuleWithSpecificDataElement moduleWithSpecificData =
            (ModuleWithSpecificDataElement) drawElement;
        moduleWithSpecificData.setModuleSpecificDataObject(dialog.getModuleSpecificDataObject());
        dialog.doAfterSaveOfModuleSpecificDataObject(assembledUndoableEdits);
      }
      // The metadata is replaced with the panel's content whether or not the panel is supported.
      drawElementValue.getMetadata().clear();
      drawElementValue.getMetadata().setProperties(dialog.getMetaDataPanel().getMetadata());
      // When the panel is supported, the default entries for the element's diagram object type are
      // removed before storing, which mirrors the defaults applied before the dialog opened.
      if (dialog.getMetaDataPanel().isSupported()) {

        metadata = dialog.getMetaDataPanel().getMetadata();
        String moduleType =
            MetadataManagerHelper.getDiagramObjectType(drawElement, drawElementValue);
        MetadataManagerHelper.removeDefaultMetadata(moduleType, metadata);

        drawElementValue.getMetadata().setProperties(metadata);
      }
      if (drawElement instanceof StyleableDrawElement) {
        StyleableDrawElementUtil.setStyleFrom(dialog.getStylePanel(),
            (StyleableDrawElement) drawElement);
      }
      if (dialog.getConnectionLinePanel().isSupported()) {
        // The cast relies on this panel being supported only for ConnectionLine elements.
        ConnectionLine connectionLine = (ConnectionLine) drawElement;
        connectionLine.setLineType(dialog.getConnectionLinePanel().getLineType());
        connectionLine.setSourceArrowType(dialog.getConnectionLinePanel().getSourceArrowType());
        connectionLine.setTargetArrowType(dialog.getConnectionLinePanel().getTargetArrowType());
      }

      if (dialog.getTextAlignmentPanel().isSupported()) {
        // The cast relies on this panel being supported only for elements with changeable text
        // alignment.
        ChangeableTextAlignmentElement element = (ChangeableTextAlignmentElement) drawElement;

        element.getChangeableTextAlignment().setHorizontalAlignment(
            dialog.getTextAlignmentPanel().getHorizontalAlignment());

        element.getChangeableTextAlignment().setVerticalAlignment(
            dialog.getTextAlignmentPanel().getVerticalAlignment());
      }
      drawElement.setDrawElementValue(drawElementValue);
      // The new state is recorded only after every change above, and end() closes the compound
      // edit so nothing more can join it before it is published.
      undoableModuleSettingsEdit.keepNewDrawElementValues(new DrawElement[] {drawElement});
      assembledUndoableEdits.end();
      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", assembledUndoableEdits);
      drawSurface.repaintRegion(null);
      drawSurface.repaintDrawSurface();
      drawSurface.getModel().update(drawElement);
      // The comment view is updated with the comment text in the surface's current language.
      ObservationManager.notifySync("commentview_set", drawElementValue.getComment().getText(
          drawSurface.getLanguage()));
    }

  }

  /**
   * @param metadata {@link MapProperty}
   * @param copyMetaData {@link MapProperty}
   */
  private void updateMetaDataBeforeSet(MapProperty metadata, MapProperty copyMetaData) {
    // Entries outside the "Link" category are copied unchanged. A link entry is copied only if its
    // value is set, has a non-empty model name and object ID, and the module lookup finds a
    // module; otherwise it is dropped.
    List<String> propertyNames = metadata.getPropertyNames();
    for (String property : propertyNames) {
      IBISProperty ibisProperty = metadata.get(property);
      if (ibisProperty != null && ibisProperty.getCategory().equals("Link")) {
        Object valueObj = ibisProperty.getValue();
        // Values in the "Link" category are cast to LinkToObject.
        LinkToObject value = (LinkToObject) valueObj;
        if (value != null) {
          String modelName = value.getModelName();
          String objectID = value.getObjectID();
          try {
            if (modelName.isEmpty() == false && objectID.isEmpty() == false) {
              I_WorkflowModule moduleById =
                  BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(modelName)
                      .getModuleById(objectID);
              if (moduleById != null) {
                // The stored display name is replaced with the module's current name, so a renamed
                // module shows its new name in the dialog.
                value.setObjectName(moduleById.getName());
                copyMetaData.setProperty(ibisProperty);
              }
            }
          } catch (Exception e) {
            // A failed lookup is logged at debug level, and continue skips the entry, so it does
            // not reach copyMetaData.
            Tracer.debug(e.fillInStackTrace());
            continue;
          }
        }
      } else {
        copyMetaData.setProperty(ibisProperty);
      }
    }

  }
}
