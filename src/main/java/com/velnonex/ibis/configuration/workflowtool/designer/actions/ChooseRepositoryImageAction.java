package com.velnonex.ibis.configuration.workflowtool.designer.actions;

import com.velnonex.ibis.configuration.repository.browser.RepositoryImageBrowser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableRepositoryImageEdit;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * This class implements the feature of drawing or modifying a repository-based image on the DrawSurface.
 */
public class ChooseRepositoryImageAction extends AbstractToolsetAction {

  /*
   * The draw surface the operations refer to.
   */
  private DrawSurface drawSurface;

  /*
   * The repository image to be set or modified.
   */
  private RepositoryImage repositoryImageDrawElement;

  /*
   * The repository path the image browser starts in
   */
  private String defaultRepositoryPath;

  /**
   * Starts the image browser with no preset path, leaving the browser's own default.
   */
  public ChooseRepositoryImageAction(DrawSurface drawSurface, RepositoryImage repositoryImageDrawElement) {
    this.drawSurface = drawSurface;
    this.repositoryImageDrawElement = repositoryImageDrawElement;
    this.defaultRepositoryPath = null;
    setName(getLangString("RepositoryImage.menu.select"));
  }

  public ChooseRepositoryImageAction(DrawSurface drawSurface, RepositoryImage repositoryImageDrawElement,
      String defaultRepositoryPath) {
    this.drawSurface = drawSurface;
    this.repositoryImageDrawElement = repositoryImageDrawElement;
    this.defaultRepositoryPath = defaultRepositoryPath;
    setName(getLangString("RepositoryImage.menu.select"));
  }

  /**
   * Does nothing without a target element. Cancelling the browser returns null and leaves the
   * element unchanged. A missing DrawElementValue is created first so that setRepositoryImage has
   * a value to store the path in.
   */
  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    if (repositoryImageDrawElement != null) {
      DrawElementValue activityDrawElementValue = repositoryImageDrawElement.getDrawElementValue();
      if (activityDrawElementValue == null) {
        activityDrawElementValue = drawSurface.createDrawElementValue();
        repositoryImageDrawElement.setDrawElementValue(activityDrawElementValue);
      }

      // Ask for the image
      RepositoryObject repositoryImage = RepositoryImageBrowser.browse(drawSurface, defaultRepositoryPath,
          40, 40);

      if (repositoryImage != null) {
        setRepositoryImage(repositoryImage.getPath());
      }
    }
  }

  public void setRepositoryImage(String repositoryImagePathInRepository) {
    /*
     * Get cached copy of all CLs connected to that RepositoryImage - before changing
     * the size -, because the CLs positions are maybe corrected due a tuned bounds size,
     * but that original positions should be kept for UNDO!
     */
    List<ConnectionDrawElement> selectedCLs = drawSurface.getConnectedConnectionLines(repositoryImageDrawElement);

    /*
     * Get all DrawElements related to that RepositoryImage.
     */
    List<DrawElement> selectedDrawElements = drawSurface.getRelatedDrawElements(repositoryImageDrawElement);

    /*
     * Create an UndoableEdit object, which will represent this complex change on an RepositoryImage FE.
     */
    UndoableRepositoryImageEdit repositoryImageEdit = new UndoableRepositoryImageEdit(drawSurface);
    // The old state and the old line junctures must be captured before setBounds and the line
    // adjustment below, or undo would restore the already changed layout.
    repositoryImageEdit.keepOldData(repositoryImageDrawElement);
    repositoryImageEdit.keepOldJunctures(selectedCLs);

    /*
     * Clear DrawSurface area of the highlighted FE and also the highlighted connectors.
     */
    drawSurface.damageDrawElements(selectedDrawElements);
    drawSurface.damageDrawElement(repositoryImageDrawElement);

    /*
     * Determine the sizes of the repository image.
     */
    int imageWidth = 0;
    int imageHeight = 0;

    // SVG files are never loaded here, so they always get the default size below.
    if (!ChooseRepositoryImageAction.isSVG(repositoryImagePathInRepository)) {
      Image image = StringUtil.isSet(repositoryImagePathInRepository) ? ImageServer.getInstance().getRepositoryImage(
          repositoryImagePathInRepository) : null;
      if (image != null) {
        imageWidth = image.getWidth(drawSurface);
        imageHeight = image.getHeight(drawSurface);
      }
    }

    // Fallback for an unset path, SVG, an image that could not be loaded, or a size not yet known,
    // since AWT reports -1 until it is. Example: getWidth returns -1, so the default width and
    // height are used.
    if (imageWidth <= 0 || imageHeight <= 0) {
      imageWidth = repositoryImageDrawElement.getChangeableSizeDefaultValues().getDefaultWidth();
      imageHeight = repositoryImageDrawElement.getChangeableSizeDefaultValues().getDefaultHeight();
    }
    /*
     * Correct the bounds of the RepositoryImage
     */
    ExtBounds bounds = repositoryImageDrawElement.getExtBounds();
    // Keeps the top-left position and replaces only the width and height, so the image grows or
    // shrinks from that corner.
    repositoryImageDrawElement.setBounds(bounds.x, bounds.y, imageWidth, imageHeight);

    /*
     * Adjust the manually modified CLs to the changed bounds, using the old bounds of the FE
     * and the new one.
     */
    RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(drawSurface, repositoryImageDrawElement,
        selectedCLs, bounds, repositoryImageDrawElement.getExtBounds());

    /*
     * Set the new image path in the RepositoryImage.
     */
    DrawElementValue drawElementValue = repositoryImageDrawElement.getDrawElementValue();
    repositoryImageDrawElement.setRepositoryImagePath(repositoryImagePathInRepository, drawElementValue);
    repositoryImageDrawElement.setDrawElementValue(drawElementValue);

    // Repaint the DrawSurface area of the highlighted FE and also highlighted connectors.
    drawSurface.damageDrawElements(selectedDrawElements);
    drawSurface.repaintDrawElement(repositoryImageDrawElement);

    // Record the new state so the change can be undone and redone
    repositoryImageEdit.keepNewData(repositoryImageDrawElement);
    repositoryImageEdit.keepNewJunctures(selectedCLs);
    // Published only once both old and new states are complete, because listeners take the edit as
    // it is at this call.
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", repositoryImageEdit);

    drawSurface.getModel().update(repositoryImageDrawElement);
  }

  /**
   * evaluates the filename, whether if it leads to an SVG image.
   * 
   * @param imagePathInRepository the path of the image in the repository
   * @return true if and only if the path represents an SVG image
   */
  public static boolean isSVG(String imagePathInRepository) {
    // Only the exact endings ".svg" and ".SVG" match. "logo.Svg", null and unset paths give false.
    return StringUtil.isSet(imagePathInRepository)
        && (imagePathInRepository.endsWith(".svg") || imagePathInRepository.endsWith(".SVG"));
  }

  @Override
  public boolean canPerform() {
    return super.canPerform();
  }

}
