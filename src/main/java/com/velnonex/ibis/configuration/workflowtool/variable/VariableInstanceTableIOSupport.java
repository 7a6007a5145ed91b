/*
 * Builds seven Swing Actions, each with a localized label and a 16-pixel icon, whose
 * actionPerformed forwards to one of seven abstract open or save hooks. Subclasses supply what
 * those hooks do, and the toolbar reads the actions through the protected getters to fill its Open
 * and Save menus. The hooks run only when an action fires, never during construction, so subclass
 * fields are initialized by the time they are called.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public abstract class VariableInstanceTableIOSupport
{

  /**
   * Created once in the constructor and handed out as the same instances, so changes to an action
   * (such as enabling) apply wherever it is placed.
   */
  private final Action openAction;
  private final Action openFromRepositoryAction;
  private final Action openFromClipboardAction;
  private final Action saveAction;
  private final Action saveAsAction;
  private final Action saveToRepositoryAction;
  private final Action saveToClipboardAction;

  public VariableInstanceTableIOSupport()
  {
    ImageIcon openIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);
    // Shares the label key "XmlPanelFile" with saveAction; the two are told apart only by the Open
    // or Save menu that holds them.
    openAction = new AbstractAction(BasePanel.getLangString("XmlPanelFile"), openIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        open();
      }
    };

    // Uses the same label key as saveToRepositoryAction, with a different icon.
    openFromRepositoryAction = new AbstractAction(BasePanel.getLangString("Repository.Loader.menu"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_repository-open_16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        openFromRepository();
      }
    };

    openFromClipboardAction = new AbstractAction(BasePanel.getLangString("TestResultsClipboard.loader.menuEntry"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        openFromClipboard();
      }
    };

    ImageIcon saveIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SAVE_16);
    saveAction = new AbstractAction(BasePanel.getLangString("XmlPanelFile"), saveIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        save();
      }
    };

    // Reuses the save icon, so Save and Save As look alike apart from their labels.
    saveAsAction = new AbstractAction(BasePanel.getLangString("XmlPanelSaveAs"), saveIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveAs();
      }
    };

    saveToRepositoryAction = new AbstractAction(BasePanel.getLangString("Repository.Loader.menu"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_repository-save_16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveToRepository();
      }
    };

    saveToClipboardAction = new AbstractAction(BasePanel.getLangString("SaveToClipboard"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveToClipboard();
      }
    };
  }

  /**
   * Called from actionPerformed, so it runs on the thread that dispatches the Swing action event.
   */
  protected abstract void save();

  protected abstract void saveAs();

  protected abstract void saveToClipboard();

  protected abstract void saveToRepository();

  protected abstract void open();

  protected abstract void openFromClipboard();

  protected abstract void openFromRepository();

  protected Action getOpenAction() {
    return openAction;
  }

  protected Action getOpenFromRepositoryAction() {
    return openFromRepositoryAction;
  }

  protected Action getOpenFromClipboardAction() {
    return openFromClipboardAction;
  }

  protected Action getSaveAction() {
    return saveAction;
  }

  protected Action getSaveAsAction() {
    return saveAsAction;
  }

  protected Action getSaveToRepositoryAction() {
    return saveToRepositoryAction;
  }

  protected Action getSaveToClipboardAction() {
    return saveToClipboardAction;
  }
}
