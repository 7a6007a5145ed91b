/*
 * Read-only counterpart of the edit action: it prepares the element's metadata and then opens a
 * properties view dialog for the element. Link metadata goes through the same refresh, keeping a
 * link entry only if its module resolves and giving it that module's current name, and the result
 * is written back to the element's metadata. For a "head" workflow version, default metadata for
 * the element's diagram object type is added to the copy passed to the dialog. Nothing is written
 * back after the dialog closes.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.GeneralModulePropertiesViewDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.event.ActionEvent;
import java.util.List;

public class GeneralModulePropertiesViewAction extends AbstractToolsetAction {

  private static IBISTracer Tracer = IBISTracer.getTracer(GeneralModulePropertiesViewAction.class);

  private DrawSurface drawSurface;

  private DrawElement drawElement;


  public GeneralModulePropertiesViewAction(DrawSurface drawSurface, DrawElement drawElement) {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;
    setName(getLangString("BusinessWorkflowContextMenuViewModule"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // A missing surface or element leaves nothing to show.
    if (drawSurface == null || drawElement == null) {
      /* nothing to do */
      return;
    }

    DrawElementValue drawElementValue = drawElement.getDrawElementValue();

    // Unlike the edit action, an element without a value is not given one; the action simply ends.
    if (drawElementValue == null) {
      /* nothing to do */
      return;
    }

    MapProperty metadata = drawElementValue.getMetadata().copy();

    MapProperty copyMetaData = new MapProperty();
    copyMetaData.clear();

    updateMetaDataBeforeSet(metadata, copyMetaData);

    metadata.clear();
    metadata.setProperties(copyMetaData);
    // The link refresh is stored on the element even when no dialog follows, for example for image
    // elements.
    drawElementValue.getMetadata().setProperties(metadata);
    if (drawSurface.getCurrentWorkflowTreeNode() != null
        && drawSurface.getCurrentWorkflowTreeNode().getWorkflow() != null
        && "head".equals(drawSurface
            .getCurrentWorkflowTreeNode().getWorkflow().getVersion())) {

      // Here the defaults are looked up by diagram object type and added only to the copy handed
      // to the dialog.
      String type = MetadataManagerHelper.getDiagramObjectType(drawElement, drawElementValue);

      MetadataManagerHelper.applyDefaultMetadata(type, metadata);
    }

    // This check comes after the metadata refresh, so image elements still get their links
    // filtered but no dialog.
    if (drawElement instanceof ImageDrawElement) {
      // no properties view for image elements
      return;
    }

    AbstractFrame dialog =
        new GeneralModulePropertiesViewDialog(
            BasePanel.myIBISConfigurationSuite.getParentFrame(), drawSurface, drawElement,
            drawElementValue, metadata);

    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.saveAndShowFrame();

  }

  /**
   * @param metadata {@link MapProperty}
   * @param copyMetaData {@link MapProperty}
   */
  private void updateMetaDataBeforeSet(MapProperty metadata, MapProperty copyMetaData) {
    // Same filter as in the edit action: a link entry survives only if its value is set, both
    // names are non-empty and the module lookup succeeds; any other entry is copied as it is.
    List<String> propertyNames = metadata.getPropertyNames();
    for (String property : propertyNames) {
      IBISProperty ibisProperty = metadata.get(property);
      if (ibisProperty != null && ibisProperty.getCategory().equals("Link")) {
        Object valueObj = ibisProperty.getValue();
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
                value.setObjectName(moduleById.getName());
                copyMetaData.setProperty(ibisProperty);
              }
            }
          } catch (Exception e) {
            // The lookup error is logged at debug level and the entry is left out.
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
