package com.velnonex.ibis.configuration.tasklist.actions;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.form.XulCreator;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dom4j.Document;

/**
 * Action to show a {@link Form} in a separate frame. The {@link Form} is rendered using
 * {@link Form#showForm(java.awt.Container, Document)}, taking the document produced by the {@link XulCreator} as
 * argument.
 */
public abstract class TaskShowFormPreviewInWorkbenchAction extends AbstractToolsetAction {

  /** The action icon. */
  private static final Icon ICON =  ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf06e'), 16, 16);

  /** The form to be rendered in the form frame. */
  private final transient Form form;

  /** The frame showing the form. */
  private final JFrame formFrame;

  /**
   * Creates a new action using a given form and frame.
   * 
   * @param form the form to use.
   * @param formFrame the frame to show the form.
   */
  protected TaskShowFormPreviewInWorkbenchAction(Form form, JFrame formFrame) {
    super(BasePanel.getLangString("FormPreview"), ICON);
    this.form = form;
    this.formFrame = formFrame;
  }

  @Override
  public boolean canUseAction() {
    return false;
  }

  private boolean isFormTask() {
    TaskGeneratorModel model = getTaskGeneratorModel();
    return model.isFormTask() || model.isWebAppTask();
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // The listener is registered before the background transform starts, so the result panel's
    // change event cannot fire before anyone listens for it.
    prepareXulCreator(form, formFrame, getGlassPane());

    // The transform runs off the event thread. The frame is shown from the property listener, not
    // from finished(), so finished() has nothing left to do.
    new SwingWorker(true) {
      @Override
      public Object construct() {

        // transform the XUL document in the background
        getXulCreator().transform(false, ComponentUtils.getTopParentFrame(getXulCreator()));
        return null;
      }

      @Override
      public void finished() {
        // nothing to do
      }
    }.start();
  }

  /**
   * Binds the result panel to the form and shows the form in the form frame.
   * 
   * @param form the form to show.
   * @param formFrame the frame to show the form.
   * @param glassPane the glass pane of the configuration panel.
   */
  private void prepareXulCreator(final Form form, final JFrame formFrame, final Component glassPane) {
    getXulCreator().getResultPanel().addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // The listener removes itself on the first event, before the checks. An event with another
        // property name, or an empty document, therefore ends this listener without showing the
        // frame, and each perform call shows the form at most once.
        getXulCreator().getResultPanel().removePropertyChangeListener(this);
        if (!"xml_panel_content_changed".equals(evt.getPropertyName())) {
          return;
        }
        Document formOutput = getXulCreator().getResultPanel().getDocument();
        if ((formOutput == null) || (formOutput.getRootElement() == null)) {
          return;
        }
        form.showForm(formFrame.getContentPane(), formOutput);
        // APPLICATION_EXCLUDE keeps the preview frame usable while application-modal dialogs are
        // open.
        formFrame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        // The frame is inset by 30 pixels on each side of the glass pane. For example, a 1000x700
        // glass pane gives a 940x640 frame.
        Point point = new Point(glassPane.getX() + 30, glassPane.getY() + 30);
        // The point is converted from glass-pane coordinates to screen coordinates, because
        // setBounds on a top-level frame takes screen positions.
        SwingUtilities.convertPointToScreen(point, glassPane);
        formFrame.setBounds(point.x, point.y, glassPane.getWidth() - 60, glassPane.getHeight() - 60);
        formFrame.setAlwaysOnTop(true);
        formFrame.setVisible(true);
      }
    });
  }

  /**
   * @return the model of the currently selected task.
   */
  protected abstract TaskGeneratorModel getTaskGeneratorModel();

  /**
   * Returns the XUL creator.
   * 
   * @return the XUL creator.
   */
  protected abstract XulCreator getXulCreator();

  /**
   * @return the configuration panel's glass pane component.
   */
  protected abstract Component getGlassPane();

}
