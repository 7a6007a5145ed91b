/*
 * Lets the user pick a file from the repository, shows its text and, on OK, writes the chosen path
 * and that text into the property handler given to the constructor. The constructor builds the
 * dialog and only then prefills the browse field and text area from the handler's repoConfigPath
 * and keyCkoakJSONConfig entries. The browse action opens a repository browser. After a choice
 * that is not cancelled, the selected object's URI path goes into the field and repositoryPath,
 * and getJSON loads that path as UTF-8 text into the area.
 */
package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.io.IOUtils;

public class SelectConfigurationFileDialog extends AbstractDialog {

  /**
   * Browse field whose text component holds the repository path; getJSON and setData both read the
   * path from this text, not from repositoryPath.
   */
  private BrowsableTextComponent repoChooser;
  private String repositoryPath;
  /**
   * Holds the loaded file content; setData stores whatever text it has when OK is pressed.
   */
  private IBISJTextArea fTxtConfig;
  private String dialogTitle;
  IBISPropertyHandler properties;

  public SelectConfigurationFileDialog(Component owner, IBISPropertyHandler ph) {

    super(owner);
    setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
    dialogTitle = getLangString("SelectKeyCloakJSONFile");
    properties = ph;
    setTitle(dialogTitle);
    buildDialog();
    // Has to follow buildDialog, because it dereferences repoChooser and fTxtConfig, which must
    // already be created by then.
    setDataIfAvailableInProperties(properties);

  }

  @Override
  protected JComponent createInputPane() {
    return createApplicationConfPanel();
  }

  private DialogPanel createApplicationConfPanel() {

    DialogPanel staticOpenIDPanel = new DialogPanel();
    staticOpenIDPanel.setBorder(INPUT_PANE_BORDER);
    fTxtConfig = IBISComponentFactory.createTabTextArea(15, 40).withName("ConfigFile");
    JScrollPane checkinCommentScrollPane = ScrollPaneFactory.createScrollPane(fTxtConfig);
    checkinCommentScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // Keeps the scroll pane from shrinking below the text area's preferred size, since horizontal
    // scrolling is switched off.
    checkinCommentScrollPane.setMinimumSize(fTxtConfig.getPreferredSize());
    staticOpenIDPanel.addAsRow("SelectConfigFileType", createArchivePathPanel());
    staticOpenIDPanel.addAsRow("ConfigFileContent", checkinCommentScrollPane);
    return staticOpenIDPanel;

  }

  private IBISJPanel createArchivePathPanel() {

    IBISJPanel archivePanel = new IBISJPanel(new BorderLayout(5, 5));
    repoChooser = createRepoField();
    archivePanel.add(repoChooser);
    return archivePanel;

  }

  private BrowsableTextComponent createRepoField() {

    IBISJTextField textField = IBISComponentFactory.createTextField().withName("ChooseRepo");
    // The action reads repoChooser, which is assigned once createArchivePathPanel stores this
    // method's result, before any click can reach it.
    BrowsableTextComponent browseButtonComponent = new BrowsableTextComponent(textField, BasePanel.getLangString("BrowseFile"), new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {

        repoChooser.setVisible(true);
        repoChooser.setEditable(false);
        repoChooser.getBrowseButton().setVisible(true);
        openFromRepository();

      }

    });
    ComponentUtils.setEnableComponents(browseButtonComponent, true);
    add(browseButtonComponent, BorderLayout.CENTER);

    return browseButtonComponent;

  }

  protected void openFromRepository() {

    RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, 1);
    dialog.setVisible(true);
    repoChooser.setVisible(true);
    repoChooser.setEditable(false);
    repoChooser.getBrowseButton().setVisible(true);
    // Cancelling leaves the current path, repositoryPath and text unchanged.
    if (dialog.isCanceled()) {
      return;
    }
    final RepositoryObject repositoryObject = dialog.getSelectedRepositoryObject();
    if (!dialog.isCanceled()) {

      // Only the path part of the selected object's repository URI is put in the field.
      repoChooser.getTextComponent().setText(RepositoryUtils.getRepositoryURI(repositoryObject).getPath());
      String repoPath = repoChooser.getTextComponent().getText();
      setRepositoryPath(repoPath);
      // getJSON reads the path from the field set just above, so this call has to come after it.
      fTxtConfig.setText(getJSON());

    }

  }

  /**
   * Set only by a completed browse and never filled from the properties, so it stays null until
   * the user picks a file.
   */
  public String getRepositoryPath() {

    return repositoryPath;

  }

  public void setRepositoryPath(String repositoryPath) {

    this.repositoryPath = repositoryPath;

  }

  @Override
  protected String getDialogTitle() {

    return dialogTitle;

  }

  @Override
  protected String getDialogDescription() {

    return null;

  }

  @Override
  protected JComponent getFirstFocusComponent() {

    return null;

  }

  @Override
  protected boolean validateDialog() {

    // No checks are made, so an empty path or text is accepted and doOkAction takes the
    // store-and-close branch.
    return true;

  }

  @Override
  protected void doOkAction() {

    if (validateDialog()) {
      setData(properties);
      closeDialog();
    } else {
      toFront();
    }

  }

  /**
   * Opens the path currently in the field through the shared repository access and decodes the
   * whole stream as UTF-8; on IOException the trace is printed and null is returned.
   */
  public String getJSON() {

    String jsonContent = null;
    InputStream fileInputStream = null;

    try {
      fileInputStream = GenericRepositoryAccess.getInstance().getInputStream(repoChooser.getTextComponent().getText(), null);
      jsonContent = IOUtils.toString(fileInputStream, StandardCharsets.UTF_8);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return jsonContent;

  }

  public void setData(IBISPropertyHandler properties) {

    String configPath = repoChooser.getTextComponent().getText();
    properties.setProperty("repoConfigPath", configPath);
    // Stores the area's current text rather than a fresh read of the file.
    properties.setProperty("keyCkoakJSONConfig", fTxtConfig.getText());

  }

  public void setDataIfAvailableInProperties(IBISPropertyHandler properties) {

    // A missing key clears the field to empty text; presence is tested with get and the value is
    // read with getProperty.
    if (null != properties.get("repoConfigPath")) {
      repoChooser.getTextComponent().setText(properties.getProperty("repoConfigPath"));
    } else {
      repoChooser.getTextComponent().setText("");
    }

    if (null != properties.get("keyCkoakJSONConfig")) {
      fTxtConfig.setText(properties.getProperty("keyCkoakJSONConfig"));
    } else {
      fTxtConfig.setText("");
    }

  }

  @Override
  public String getComponentName() {

    return "SelectJsonConfigFile";

  }

}
