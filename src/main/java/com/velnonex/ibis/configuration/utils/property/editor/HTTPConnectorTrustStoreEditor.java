/*
 * Edits a property that holds a Java KeyStore. The text field shows only the number of entries.
 * The edit button loads a new store from a file the user picks. The open button lists every alias
 * and certificate in a read-only dialog. setValue is the one place that stores the value and
 * switches the open and clear buttons, so the table renderer and a finished load both pass through
 * it. After a successful load, listeners get the old and new store through firePropertyChange.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.HTTPConnectorTrustStoreViewer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Property Editor for HTTPConnectorTrustStore
 * 
 */
public class HTTPConnectorTrustStoreEditor extends ComplexEditor {

  /**
   * The nested view dialog also logs through this tracer, so it is package-wide and not private.
   */
  static IBISTracer Tracer = IBISTracer.getTracer(HTTPConnectorTrustStoreEditor.class);
  /**
   * The current store. It is null whenever setValue last received anything that was not a
   * KeyStore.
   */
  private KeyStore myValue;

  /**
   * The text field is not editable, so the user cannot type a value and the store changes only
   * through the buttons.
   */
  public HTTPConnectorTrustStoreEditor() {
    getTextField().setEditable(false);
    getTextField().setBorder(null);
    getClearButton().setVisible(true);
    getEditButton().setEnabled(true);
    getEditButton().setVisible(true);
    getOpenButton().setVisible(true);
  }

  /**
   * Gets the value object.
   * 
   * @return the value object.
   */
  public Object getValue() {
    return myValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(Object value) {
    // Anything that is not a KeyStore, null included, clears the value. It also disables open and
    // clear, since there is nothing to view or remove.
    if (value instanceof KeyStore) {
      
      myValue = (KeyStore) value;
      getOpenButton().setEnabled(true);
      getClearButton().setEnabled(true);
    } else {
      myValue = null;
      getOpenButton().setEnabled(false);
      getClearButton().setEnabled(false);
    }
    if (myValue != null) {
      // KeyStore.size throws if the store was never loaded. The exception is dropped, and the text
      // field then keeps its previous text.
      try {
        getTextField().setText(BasePanel.getLangString("HTTPConnectorTrustStoreEditorViewDialogEntries") + " " +
        		String.valueOf(myValue.size()));        
      } catch (Exception e) {
        // not really something we need to worry about.
      }
    } else {
      getTextField().setText("");
    }
  }
  
  
  /**
   * One editor component serves every row. setValue first refreshes the text and buttons, then the
   * row colour is applied.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
          int row, int column) {
    setValue(value);
    getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
    // The viewer subclass reuses this renderer but must stay read-only, so clear and edit are
    // switched off after setValue has set them.
    if (this instanceof HTTPConnectorTrustStoreViewer) {
      getClearButton().setEnabled(false);
      getEditButton().setEnabled(false);
    }
    return editor;
  }

  /**
   * Edits the input dialog.
   */
  @Override
  protected void editDialog() {
    try {
      // Cancelling the file chooser returns at once, leaving the value and the listeners
      // untouched.
      IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("HttpConnectorDialogKeyStoreUpload"));
      if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION)
        return;
      File f = new File(fileChooser.getSelectedFile().getAbsolutePath());
      // The store uses the JVM default type and is loaded with a null password, so the user is
      // never asked for one.
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      // The try-with-resources block closes the file even when load throws.
      try (FileInputStream in = new FileInputStream(f)) {
        ks.load(in, null);
      }
      // The old store is taken before setValue replaces myValue, so listeners receive both values.
      Object old = myValue;
      setValue(ks);      
      firePropertyChange(old, myValue);
    } catch (Exception ex) {
      Tracer.log(ex);
      IBISMessage.getInstance().showError(
              getOwner(),
              BasePanel.getLangString("HTTPConnectorTrustStoreEditorViewDialogChangeKeyStoreError") + "\n"
                      + ex.getMessage());
    }
  }

  /**
   * This method is called, when the view key store button is pushed.
   */
  protected void openDialog() {
    // A new dialog is built on each press and filled from the current store. With a null store,
    // its text area stays empty.
    TrustStoreViewDialog dialog = new TrustStoreViewDialog(getOwner());
    dialog.setValue(myValue);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(getOwner());
    dialog.setVisible(true);
  }

  /**
   * Inner Class, which shows the key store data to the user.
   * 
   * 
   */
  protected static class TrustStoreViewDialog extends AbstractDialog {

    /**
     * The read-only text area that setValue fills. The constructor's buildDialog call is expected
     * to create it through createInputPane.
     */
    protected JTextArea info;
    protected JScrollPane scrollPane;

    /**
     * The dialog only displays data, so the cancel button is hidden.
     */
    public TrustStoreViewDialog(Component parent) {
      super(parent);
      buildDialog();
      getCancelButton().setVisible(false);

    }

    protected String getDialogTitle() {
      return getLangString("HTTPConnectorTrustStoreEditorViewDialogTitle");
    }

    protected String getDialogDescription() {
      return null;
    }

    protected JComponent getFirstFocusComponent() {
      return info;
    }

    protected JComponent createInputPane() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);

      // The area is not editable and wraps at word boundaries, so long certificate lines fit the
      // 60-column width.
      info = (JTextArea) IBISComponentFactory.createTextArea(30, 60).withName("Info");
      info.setLineWrap(true);

      info.setBackground(Color.black);
      info.setWrapStyleWord(true);
      info.setOpaque(false);
      info.setVisible(true);
      info.setEditable(false);

      scrollPane = new JScrollPane();
      scrollPane.getViewport().add(info, null);
      scrollPane.setBackground(Colors.backgroundColor);
      panel.add(scrollPane, BorderLayout.CENTER);
      return panel;
    }

    /**
     * Nothing can be entered, so there is nothing to check.
     */
    protected boolean validateDialog() {
      return true;
    }

    /**
     * Lists every alias and prints each certificate entry. A null store leaves the text unchanged.
     */
    public void setValue(KeyStore ks) {
      // Each alias gets a label line. Only certificate entries add the certificate text, so key
      // entries show just their alias. The text is set after the loop, so a failure part way
      // leaves the previous text in place.
      if (ks != null) {
        try {
          StringBuffer buf = new StringBuffer();
          Enumeration<String> e = ks.aliases();
          while (e.hasMoreElements()) {
            String ksAlias = e.nextElement();
            buf.append(BasePanel.getLangString("HTTPConnectorTrustStoreEditorViewDialogAliasLabel"));
            buf.append(" " + ksAlias);
            buf.append('\n');
            if (ks.isCertificateEntry(ksAlias)) {
              X509Certificate cert = (X509Certificate) ks.getCertificate(ksAlias);
              buf.append(cert.toString());
              buf.append('\n');
            }
          }
          info.setText(buf.toString());
          // Moves the caret to the start, so the view opens at the first alias and not the end of
          // the text.
          info.setCaretPosition(0);
        } catch (Exception ex) {
          // Failures while reading the store are only logged. The dialog still opens, with its
          // earlier text.
          HTTPConnectorTrustStoreEditor.Tracer.error("Ignoring exception reading keystore data:");
          HTTPConnectorTrustStoreEditor.Tracer.log(ex);
        }
      }
    }

    /**
     * The name under which this dialog is identified as a component.
     */
    public String getComponentName() {
      return "TrustStoreView";
    }
  }
}
