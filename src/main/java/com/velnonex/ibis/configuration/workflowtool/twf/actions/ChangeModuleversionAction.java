/*
 * Lets the user choose another version of a module placed in a technical workflow and, when the
 * choice differs, rewrites the module's key in the diagram. perform loads the module data, its
 * version list and its current version into fields. It records the element's old values for undo
 * and then builds the dialog, which reads those fields, so they must be set first. The dialog
 * lists HEAD and then the versions newest first, and the chosen index is mapped back to the
 * ascending list. On a real change, the key gets the new version and the tag is cleared. The model
 * and view are updated, and an undo entry and a save request go to observers.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.RadioButtonList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Action that changes the version of a module in a technical workflow
 *
 */
public class ChangeModuleversionAction extends AbstractToolsetAction
{
  private static IBISTracer Tracer = IBISTracer.getTracer( ChangeModuleversionAction.class );

  private DrawPanelTechnicalWorkflowBase drawSurface;
  private TechnicalWorkflowModule drawElement;

  /**
   * Set by perform and read by the inner dialog while it builds its title, description and version
   * list.
   */
  private ModuleData moduleData;
  private ArrayList<VersionData> moduleVersionDatas;
  private String oldVersion;

  public ChangeModuleversionAction(DrawPanelTechnicalWorkflowBase drawSurface, TechnicalWorkflowModule drawElement)
  {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;

    setName(getLangString("ChangeModuleVersion"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException
  {
    TechnicalWorkflowDrawElementValue drawElementValue =
        (TechnicalWorkflowDrawElementValue) this.drawElement.getDrawElementValue();

    this.moduleData = drawElementValue.getModuleData();
    this.moduleVersionDatas =
        VersioningClient.getModuleVersionDatas(this.moduleData);
    // Used to preselect the module's current version in the dialog.
    this.oldVersion = this.moduleData.getVersion();

    UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(
        this.drawSurface);
    // Old values are captured before the dialog opens, so the undo edit holds the state from
    // before any change.
    undoableEdit.keepOldDrawElementValues(new DrawElement[] { this.drawElement });

    ChangeModuleVersionDialog dialog = new ChangeModuleVersionDialog(
        BasePanel.myIBISConfigurationSuite.getParentFrame());
    dialog.setSize(new Dimension(450, 340));
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    // Cancelling leaves the diagram untouched and notifies no observers.
    if(dialog.isCanceled())
      return;

    String newVersion = dialog.getNewVersion();
    // Choosing the version already in use changes nothing and sends no notification.
    if (!this.moduleData.getVersion().equals(newVersion))
    {
      ModuleKey oldModuleKey = drawElementValue.getModuleKey();
      drawElementValue.setModuleKey(new ModuleKey(oldModuleKey
          .getModuleName(), newVersion));
      drawElementValue.setModuleTag(null);
      this.drawSurface.getModel().update(this.drawElement);
      this.drawSurface.repaintDrawElement(this.drawElement);
      // New values are recorded only after the key change and model update, so the edit holds the
      // post-change state.
      undoableEdit.keepNewDrawElementValues(new DrawElement[] { this.drawElement });
      // Notify observers
      ObservationManager.notifySync(
          "WORKFLOW_UNDOREDO_ADD", undoableEdit);
      // Sent only when the version actually changed.
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
  }

  private class ChangeModuleVersionDialog extends AbstractDialog
  {
    private RadioButtonList versionsList;

    public ChangeModuleVersionDialog(Frame owner)
    {
      super(owner);
      buildDialog();
      setPluginIconInTitel();
    }

    /**
     * Any failure while loading the plugin image is logged and the dialog opens without an icon; a
     * null image is simply skipped.
     */
    private void setPluginIconInTitel()
    {
      try
      {
        Image pluginImage = ImageServer.getInstance()
            .getImageForPlugin(
                ChangeModuleversionAction.this.moduleData.getPluginName(),
                null, false);
        if (pluginImage != null)
        {
          ImageIcon imageIcon = new ImageIcon(pluginImage);
          getTitlePanel().setImageIcon(imageIcon);
        }
      }
      catch (Exception ex)
      {
        Tracer.error("Could not set the plugin icon in the title.", ex);
      }
    }

    @Override
    protected String getDialogTitle()
    {
      return getLangString("ChangeModuleVersion.title");
    }

    @Override
    protected String getDialogDescription()
    {
      return getLangString("ChangeModuleVersion.description",
          new String[] { ChangeModuleversionAction.this.moduleData
          .getModuleName() });
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
      return this.versionsList.getDefaultButton();
    }

    @Override
    protected boolean validateDialog()
    {
      return true; // Nothing to validate here
    }

    public String getNewVersion()
    {
      // The list is sorted ascendingly, but we need the highest version
      // first:
      int idx = this.versionsList.getSelectedIndex();
      // Index 0 is the HEAD button. With versions 1.0, 1.1 and 1.2 stored ascending, indices 1 to
      // 3 show 1.2, 1.1 and 1.0, and size minus index maps index 1 to position 2 (1.2) and index 3
      // to position 0 (1.0). A negative index gives null.
      if (idx == 0)
        return "head";
      else if (idx > 0)
        return ChangeModuleversionAction.this.moduleVersionDatas.get(
            ChangeModuleversionAction.this.moduleVersionDatas.size() - idx)
            .getVersion();
      return null;
    }

    @Override
    protected JComponent createInputPane()
    {
      this.versionsList = new RadioButtonList();
      // HEAD is always the first button and is preselected when the module currently uses head,
      // which keeps the index mapping in getNewVersion aligned.
      this.versionsList.addButton("HEAD", ("head"
          .equals(ChangeModuleversionAction.this.oldVersion)));
      // With no stored versions, only the HEAD button is shown.
      if (!ChangeModuleversionAction.this.moduleVersionDatas.isEmpty())
      {
        // Fill the list with versions, newest first
        for (int i = ChangeModuleversionAction.this.moduleVersionDatas.size() - 1; i >= 0; i--)
        {
          VersionData moduleVersionData = ChangeModuleversionAction.this.moduleVersionDatas
              .get(i);
          // Each label joins the version and its translated check-in comment; the button matching
          // the current version is preselected.
          this.versionsList.addButton(moduleVersionData.getVersion() + " "
              + moduleVersionData.getTranslatedCheckinComment(),
              moduleVersionData.getVersion().equals(
                  ChangeModuleversionAction.this.oldVersion));
        }
      }

      // Build and return component
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
      panel.add(new ListDecorator(this.versionsList), BorderLayout.CENTER);
      return panel;
    }

    @Override
    public String getComponentName()
    {
      return "ChangeModuleVersion";
    }

  }
}
