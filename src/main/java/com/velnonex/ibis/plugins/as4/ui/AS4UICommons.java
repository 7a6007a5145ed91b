package com.velnonex.ibis.plugins.as4.ui;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.awt.Component;

/**
 * Contains common methods needed by more than one panels
 */
public class AS4UICommons {

  /**
   * Package-private; the class only holds static helpers.
   */
  AS4UICommons() {
    //hide constructor
  }

  /**
   * Opens a dialog to select a file from the repository.
   * @param parent The parent component. The dialog is only shown in relation to parent
   * @param detailsPanel The panel, that is used to show the repository objects in the dialog
   * @param pathTextField The text field holding the path that is preselected in the dialog
   * @return The RepositoryObject that was selected by the user or null if no file was selected.
   */
  public static RepositoryObject openRepositoryPathBrowser(Component parent, AbstractRepositoryFilterPanel detailsPanel, IBISJTextField pathTextField) {
    RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(parent, detailsPanel, RepositoryFileBrowserDialog.TYPE_OPEN);
    // Preselects the path currently in the text field.
    dialog.setSelectedRepositoryObject(pathTextField.getText());
    dialog.setVisible(true);
    // Cancel and an empty selection both return null; the text field is not changed here.
    if (!dialog.isCanceled()) {
      RepositoryObject repObj = dialog.getSelectedRepositoryObject();
      if (repObj != null) {
        return repObj;
      }
    }
    return null;
  }

}
