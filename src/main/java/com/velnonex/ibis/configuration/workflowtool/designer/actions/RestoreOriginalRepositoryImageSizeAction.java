/*
 * Returns a repository image to its natural size by passing its current image path back through
 * ChooseRepositoryImageAction.setRepositoryImage. That method measures the image again, resets the
 * bounds, adjusts the connected lines and records the undo edit. For example, a 120x80 bitmap
 * stretched to 300x200 goes back to 120x80. An SVG, or an image that cannot be loaded, gets the
 * element's default width and height instead.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * This class restores the original size of a repository-based image on the DrawSurface.
 */
public class RestoreOriginalRepositoryImageSizeAction extends AbstractToolsetAction {

  /*
   * The draw surface the operations refer to.
   */
  private DrawSurface drawSurface;

  /*
   * The repository image to be set or modified.
   */
  private RepositoryImage repositoryImageDrawElement;

  public RestoreOriginalRepositoryImageSizeAction(DrawSurface drawSurface, RepositoryImage repositoryImageDrawElement) {
    this.drawSurface = drawSurface;
    this.repositoryImageDrawElement = repositoryImageDrawElement;
    setName(getLangString("RepositoryImage.menu.RestoreOriginalSize"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    if (repositoryImageDrawElement != null) {
      DrawElementValue activityDrawElementValue = repositoryImageDrawElement.getDrawElementValue();
      // The value must exist before the path is read, because getRepositoryImagePath takes it as
      // an argument.
      if (activityDrawElementValue == null) {
        activityDrawElementValue = drawSurface.createDrawElementValue();
        repositoryImageDrawElement.setDrawElementValue(activityDrawElementValue);
      }
      // A temporary action is created only to use its setRepositoryImage logic, so no image
      // browser opens.
      ChooseRepositoryImageAction action = new ChooseRepositoryImageAction(drawSurface, repositoryImageDrawElement);
      action.setRepositoryImage(repositoryImageDrawElement.getRepositoryImagePath(activityDrawElementValue));
    }
  }

}
