package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.keystore.KeyStoreEditorPanel;

import java.awt.Component;
import java.security.KeyStore;

import javax.swing.JComponent;

/**
 * Dialog hosting a KeyStoreEditorPanel. setValue and getValue pass the keystore straight to and
 * from the panel.
 */
public class KeyStoreEditorDialog extends AbstractDialog
{
  private KeyStoreEditorPanel keyStorePanel;

  /**
   * Creates new KeyStoreEditorDialog.
   *
   * @param owner Component: the owner component
   */
  public KeyStoreEditorDialog(Component owner)
  {
    super(owner);
    buildDialog();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
   */
  protected String getDialogTitle()
  {
    return getLangString("PropertyEditorKeyStoreTitle");
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
   */
  protected String getDialogDescription()
  {
    return getLangString("PropertyEditorKeyStoreInfo");
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
   */
  protected JComponent getFirstFocusComponent()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
   */
  protected boolean validateDialog()
  {
    // There is no validation, so OK is always accepted.
    return true;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
   */
  protected JComponent createInputPane()
  {
    // keyStorePanel is only assigned here. setValue and getValue depend on this method having run.
    keyStorePanel = new KeyStoreEditorPanel();
    keyStorePanel.setBorder(INPUT_PANE_BORDER);

    return keyStorePanel;
  }

  /**
   * Returns the KeyStoreEditorPanel
   *
   * @return KeyStoreEditorPanel
   */
  public KeyStoreEditorPanel getPane()
  {
    return keyStorePanel;
  }

  /**
   * Sets the given <code>KeyStore</code> to be edited.
   *
   * @param ks KeyStore
   * @throws Exception if anything goes wrong.
   */
  public void setValue(KeyStore ks)
      throws Exception
  {
    // Exceptions thrown by the panel while loading the keystore propagate to the caller.
    keyStorePanel.setKeyStore(ks);
  }

  /**
   * Gets the edited <code>KeyStore</code>.
   *
   * @return KeyStore
   */
  public KeyStore getValue()
  {
    return keyStorePanel.getKeyStore();
  }

	public String getComponentName()
	{
		return "KeyStoreEditor";
	}
}
