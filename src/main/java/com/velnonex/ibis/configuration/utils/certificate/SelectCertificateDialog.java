/*
 * Lists the X.509 certificates of a keystore in a table and keeps the one the user chooses. Table
 * rows and certStore are filled in the same alias order, so row index i maps to element i of
 * certStore. A double click, or the Select button after validateDialog, copies that certificate
 * into selectedCert and closes. Cancel closes only after a yes answer and leaves selectedCert
 * null, which getSelectedCert then returns.
 */
package com.velnonex.ibis.configuration.utils.certificate;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that allows to select a certificate from the given keystore.
 */
public class SelectCertificateDialog extends AbstractDialog {

  private final Logger logger = LoggerFactory.getLogger(SelectCertificateDialog.class);

  /**
   * Null until a row is chosen, and reset to null on a confirmed cancel.
   */
  private X509Certificate selectedCert;
  // table
  private final SelectCertificateTableModel model = new SelectCertificateTableModel();
  /**
   * The table is given the model, so rows inserted into the model appear in it.
   */
  private final SelectCertificateTable table = new SelectCertificateTable(model);
  /**
   * Parallel to the model rows by index, so a selected row number is used directly as an index
   * here.
   */
  private final DefaultListModel<X509Certificate> certStore = new DefaultListModel<>();

  public SelectCertificateDialog(Component parent, KeyStore keystore) {
    super(parent);
    buildDialog();
    // Filled after building, so an empty or unreadable keystore reports its message while the
    // dialog is being constructed.
    populateCertificateTable(keystore);
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("Certificate.Dialog.Title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("Certificate.Dialog.Description");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return table;
  }

  @Override
  protected boolean validateDialog() {
   // Used by the Select button; the double-click path checks the row index instead.
   if(table.getSelectedRowCount() == 0){
     IBISMessage.getInstance().showWarning(getLangString("Certificate.Dialog.SelectionMissing"));
     return false;
   }
   return true;
  }

  @Override
  protected JComponent createInputPane() {
    var scollPane = new JScrollPane(createCertificateTable());

    return scollPane;
  }

  private JComponent createCertificateTable()  {

    // on double click select the certificate and close the dialog
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          int selected = table.getSelectedRow();
          // A double click on empty space leaves no selection, giving -1, which is ignored.
          if (selected >= 0) {
            selectedCert = certStore.get(selected);
            closeDialog();
          }
        }
      }
    });

    return table;
  }

  /**
   * For each alias, entries that are not X.509 or cannot be read (the latter logged) are skipped;
   * the rest add a model row inside the map step and are collected in order. Example: aliases A
   * (X.509), B (other type), C (X.509) give rows A, C and certStore [A, C], so row 1 selects C.
   */
  private void populateCertificateTable(final KeyStore keystore) {
    certStore.clear();

    try {
       var certificates = Collections.list(keystore.aliases())
          .stream()
          .map(alias -> {
            try {
              var cert = keystore.getCertificate(alias);
              if (!(cert instanceof X509Certificate x509))
                return null;

              var entry = new CertificateEntry(alias, x509.getSubjectX500Principal().getName(), x509.getSigAlgName(), String.valueOf(x509.getNotAfter()));
              this.model.insertRow(this.model.getRowCount(), entry);
              return x509;
            } catch (KeyStoreException e) {
              logger.error("Error retrieving certificate for alias: {}", alias, e);
              return null; // skip invalid entries
            }
          })
          .filter(Objects::nonNull)
          .toList();

      // With no usable certificate the warning is shown and certStore stays empty.
      if (certificates.isEmpty()) {
        IBISMessage.getInstance().showWarning(getLangString("Certificate.Entry.Not.Found"));
        return;
      }

      certStore.addAll(certificates);
    } catch (KeyStoreException ex) {
      logger.error("Error accessing keystore", ex);
      IBISMessage.getInstance().showErrorByKey(getLangString("Certificate.Keystore.AccessError"), ex);
    }
  }

  @Override
  protected JComponent createButtonPane() {

    IBISJPanel buttons = new IBISJPanel();

    IBISJButton okButton = IBISComponentFactory.createButton(getLangString("Select")).withName("SelectOkButton");
    IBISJButton cancelButton = IBISComponentFactory.createButton(getLangString("Cancel")).withName("SelectCancelButton");

    okButton.addActionListener(e -> {
      if (validateDialog()) {
        // Only read after validateDialog confirmed a selection, so the index is not -1.
        int selected = table.getSelectedRow();
        selectedCert = certStore.get(selected);
        closeDialog();
      }
    });

    cancelButton.addActionListener(e -> {
      int response = IBISMessage.getInstance().showQuestion(getLangString("Certificate.Dialog.Selection.Close.Warning"));
      // Only a yes response counts as confirmation. Any other answer keeps the dialog open.
      if (response == JOptionPane.YES_OPTION) {
        // Ensures callers see no certificate after cancelling.
        selectedCert = null;
        closeDialog();
      }
    });

    buttons.add(okButton);
    buttons.add(cancelButton);

    return buttons;
  }


  public X509Certificate getSelectedCert() {
    return selectedCert;
  }

}
